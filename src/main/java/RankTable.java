/*
 * Converts a ranking record between NUL-terminated UTF-8 bytes and fields. parse reads four header
 * tokens (label, subtitle, unread count, text) followed by rows of three tokens, and tracks the
 * largest and smallest first-column value. serialize writes the same layout back, keeping only the
 * newest 22 rows, so its output can be fed to parse again.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class RankTable {

    public int id;
    public boolean loaded;
    public String label;
    public String subtitle;
    public String text = "";
    public int unreadCount;
    public Vector rows;
    /**
     * Not reset by parse, so new rows are compared against earlier values, starting from 0 on a
     * fresh object.
     */
    public long maxTime;
    public long minTime;

    public final boolean parse(byte[] buffer, int id) throws UnsupportedEncodingException {
        this.id = id;
        this.rows = new Vector();
        String[] row = null;
        int tokenStart = 0;
        int columnIndex = 0;

        // Bytes after the last NUL are ignored. For example, "Top\0Sub\03\0Hi\0100\0a\0b\0" gives
        // label Top, unread 3, text Hi and one row {"100","a","b"}, with maxTime 100.
        for (int i = 0; i < buffer.length; i++) {
            if (buffer[i] == 0) {
                byte[] tokenBytes = new byte[i - tokenStart];
                System.arraycopy(buffer, tokenStart, tokenBytes, 0, tokenBytes.length);
                String token = new String(tokenBytes, "UTF-8");
                // Indexes 4 and 5 are skipped, because index 3 jumps to 5 and then increments to
                // 6. Every row therefore starts at a multiple of 3, and its first token must parse
                // as a long.
                if (columnIndex >= 4) {
                    if (columnIndex % 3 == 0) {
                        if (row != null) {
                            rows.addElement(row);
                        }
                        row = new String[3];
                    }
                    row[columnIndex % 3] = token;
                    if (columnIndex % 3 == 0) {
                        long value = Long.parseLong(row[0]);
                        if (value > maxTime) {
                            maxTime = value;
                        }
                        if (value < minTime) {
                            minTime = value;
                        }
                    }
                } else if (columnIndex == 0) {
                    label = token;
                } else if (columnIndex == 1) {
                    subtitle = token;
                } else if (columnIndex == 2) {
                    unreadCount = Integer.parseInt(token);
                } else if (columnIndex == 3) {
                    text = token;
                    columnIndex = 5;
                }
                tokenStart = i + 1;
                columnIndex++;
            }
        }

        // A final row is kept even if fewer than three tokens filled it.
        if (row != null) {
            rows.addElement(row);
        }
        loaded = true;
        return true;
    }

    public final byte[] serialize() {
        ByteArrayOutputStream output = null;
        try {
            output = new ByteArrayOutputStream();
            output.write(label.getBytes("UTF-8"));
            output.write(0);
            output.write(subtitle.getBytes("UTF-8"));
            output.write(0);
            output.write(String.valueOf(unreadCount).getBytes("UTF-8"));
            output.write(0);
            output.write(text.getBytes("UTF-8"));
            output.write(0);

            // Removes from the front, and changes rows in place, not just the output.
            while (rows.size() > 22) {
                rows.removeElementAt(0);
            }

            for (int i = 0; i < rows.size(); i++) {
                String[] row = (String[]) rows.elementAt(i);
                for (int j = 0; j < row.length; j++) {
                    output.write(row[j].getBytes("UTF-8"));
                    output.write(0);
                }
            }
            // Any exception, including a null field, is printed and leads to a null return.
            return output.toByteArray();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }
}
