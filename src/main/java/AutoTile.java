/*
 * Draws one animated auto-tile cell from a packed resource. The constructor splits the bytes into
 * a header, a table of 20 entries per frame and an embedded image. drawCorners builds a 16×16 cell
 * from four 8×8 quarters: mask bits pick one table entry per quarter, and that entry's byte
 * selects the image column shown through the quarter's clip.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AutoTile {

    public byte[] table;
    public byte frameCount;
    public boolean halfWidth;
    public Image sheet;

    public AutoTile(byte[] data, int offset, int length) {
        // The low four header bits hold frames minus one, so there are 1 to 16 frames, and bit 4
        // sets halfWidth. For example, header 0x13 gives 4 frames, halfWidth true, an 80-byte
        // table and image bytes starting at offset + 82. The byte at offset + 1 is skipped.
        this.frameCount = (byte) ((data[offset] & 15) + 1);
        this.halfWidth = (data[offset] & 16) >= 16 ? true : false;
        this.table = new byte[this.frameCount * 20];
        System.arraycopy(data, offset + 2, this.table, 0, 20 * this.frameCount);
        this.sheet = Image.createImage(data, offset + 2 + 20 * this.frameCount,
                length - (2 + 20 * this.frameCount));
    }

    public final void drawCorners(Graphics g, int x, int y, byte mask, int frame) {
        if (!halfWidth) {
            // Without halfWidth the counter is halved, so the animation advances only every second
            // frame.
            frame /= 2;
        }

        byte[] corners = new byte[4];
        final int N = (mask & 1) > 0 ? 1 : 0;
        final int S = (mask & 2) > 0 ? 1 : 0;
        final int W = (mask & 4) > 0 ? 1 : 0;
        final int E = (mask & 8) > 0 ? 1 : 0;
        final int NS = (mask & 16) > 0 ? 1 : 0;
        final int WE = (mask & 32) > 0 ? 1 : 0;
        final int NSWE = (mask & 64) > 0 ? 1 : 0;
        final int NWSE = (mask & 128) > 0 ? 1 : 0;

        // Quarter q uses entry q+12 when both of its two bits are set, q+4 or q+8 when only one is
        // set, q+16 when neither is set but its extra bit is, and q otherwise. For example, mask 3
        // gives entries 12, 9, 6 and 3.
        if (S != 0 && N != 0) {
            corners[0] = 12;
        } else if (S != 0 && N == 0) {
            corners[0] = 4;
        } else if (S == 0 && N != 0) {
            corners[0] = 8;
        } else if (S == 0 && N == 0 && NS != 0) {
            corners[0] = 16;
        } else {
            corners[0] = 0;
        }

        if (W != 0 && N != 0) {
            corners[1] = 13;
        } else if (W != 0 && N == 0) {
            corners[1] = 5;
        } else if (W == 0 && N != 0) {
            corners[1] = 9;
        } else if (W == 0 && N == 0 && WE != 0) {
            corners[1] = 17;
        } else {
            corners[1] = 1;
        }

        if (S != 0 && E != 0) {
            corners[2] = 14;
        } else if (S != 0 && E == 0) {
            corners[2] = 6;
        } else if (S == 0 && E != 0) {
            corners[2] = 10;
        } else if (S == 0 && E == 0 && NSWE != 0) {
            corners[2] = 18;
        } else {
            corners[2] = 2;
        }

        if (W != 0 && E != 0) {
            corners[3] = 15;
        } else if (W != 0 && E == 0) {
            corners[3] = 7;
        } else if (W == 0 && E != 0) {
            corners[3] = 11;
        } else if (W == 0 && E == 0 && NWSE != 0) {
            corners[3] = 19;
        } else {
            corners[3] = 3;
        }

        int blockIndex = frameCount > 0 ? frame % frameCount : 0;

        // Each quarter clips to its 8×8 square and shifts the image left by 8 pixels per table
        // value, so that column lands in the clip. The right-hand quarters add 8 to both the clip
        // and the image position.
        g.setClip(x, y, 8, 8);
        g.drawImage(sheet, x - 8 * table[blockIndex * 20 + corners[0]], y,
                Graphics.LEFT | Graphics.TOP);

        g.setClip(x + 8, y, 8, 8);
        g.drawImage(sheet, x + 8 - 8 * table[blockIndex * 20 + corners[1]], y,
                Graphics.LEFT | Graphics.TOP);

        g.setClip(x, y + 8, 8, 8);
        g.drawImage(sheet, x - 8 * table[blockIndex * 20 + corners[2]], y + 8,
                Graphics.LEFT | Graphics.TOP);

        g.setClip(x + 8, y + 8, 8, 8);
        g.drawImage(sheet, x + 8 - 8 * table[blockIndex * 20 + corners[3]], y + 8,
                Graphics.LEFT | Graphics.TOP);
    }
}
