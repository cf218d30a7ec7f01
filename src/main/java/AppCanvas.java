/*
 * Full-screen MIDP canvas that starts the application and drives its frame loop on its own thread.
 * The constructor sets up shared static state: font metrics, a fixed 176x208 back buffer, and
 * caches. It then starts the thread. run shows a splash image, loads the resource config and the
 * saved record-store settings, and then loops about every 150 ms. Each pass routes the pending key
 * through the hud and the scene, lets both consume pendingMessages, and paints them into the back
 * buffer with an optional progress bar. Settings live in one flat key/value Vector. postCommand
 * queues outgoing lines in statusLines and starts a ServerPoller when none is running.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state is static and read by other classes directly; the constructor stores itself in
 * instance, which readResource and postCommand go through.
 */
public final class AppCanvas extends FullCanvas implements Runnable {
    public static AppCanvas instance;

    public static Displayable currentDisplayable;
    public static Font font;
    public static int fontHeight;

    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int screenWidth;
    public static int screenHeight;

    public static int confirmTextWidth;

    /**
     * Incremented once per loop pass; keyPressed ignores keys until the first pass has run.
     */
    public static volatile int frameCount;
    public static javax.microedition.midlet.MIDlet midlet;
    public static Display display;

    public static String startUrl;
    public static int msgCount;

    /**
     * Incoming messages handed to scene.update and hud.update each frame; postCommand also adds
     * local messages here.
     */
    public static Vector pendingMessages = new Vector();
    /**
     * Outgoing lines queued by postCommand; cleared when no connection can be started and by
     * reconnect.
     */
    public static Vector statusLines = new Vector();
    /**
     * -1000 means no key is pending; written on the event thread by keyPressed and read and
     * replaced by the loop thread.
     */
    public static volatile int keyCode;
    public static volatile boolean keyDown;

    /**
     * Alternating entries: a String key, then its byte[] data, with the most recently used pair at
     * the end.
     */
    public static Vector mapCache = new Vector();
    public static Vector messageQueue = new Vector();
    public static int idleTicks;
    public static Screen scene;
    public static Dialog hud;

    public static String sessionId = "";
    /**
     * Null means no poller is running, which makes postCommand try to start one.
     */
    public static ServerPoller connection;
    public static Random random;

    /**
     * While true, keyPressed drops keys.
     */
    public static volatile boolean busy;

    public static Stack stateStack;

    public static Vector settings;

    /**
     * Progress-bar state: negative hides the bar and allows keys; values from 1 loop the bar, and
     * values from 201 fill it once and hold.
     */
    public static int toastTimer = -1;

    public static Hashtable imageCache;

    public static String[] itemNames;
    public static String[] itemTexts;
    public static String[] itemHints;

    /**
     * Default used when no "setting" entry is stored; run parses that entry over it.
     */
    public static int networkMode = 2;

    public static boolean mapPending;

    public static byte labelMode;

    public static boolean autoMode;
    /**
     * Filled elsewhere, then stored into mapCache and reset to null by flushMapCache.
     */
    public static String currentMapKey;
    public static byte[] currentMapData;

    /**
     * Reset to 0 every frame; a non-zero result from scene.update stops the key reaching the scene
     * and skips hud.update for that frame.
     */
    public byte sceneResult;

    public Vector loadingTips;

    public static volatile long tickSeed = 1L;
    /**
     * Both arrays are replaced as a whole by parseSection.
     */
    public static String[] httpHosts;
    public static String[] socketHosts;

    public static boolean storyPlaying;
    public static Vector extraItems = new Vector();
    public static int auxCount = 0;

    /**
     * Tokenizer state shared by initTokenizer and nextToken; one tokenizer per canvas instance.
     */
    private String parseSource;
    private int parsePos;
    private String parseDelimiter;

    /**
     * The thread is started last, so run sees every field set here already.
     */
    public AppCanvas(javax.microedition.midlet.MIDlet midlet1,
                     Display display1) {
        midlet = midlet1;
        display = display1;
        instance = this;
        currentDisplayable = this;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight = font.getHeight();

        // Fixed size, independent of the device's real canvas size; every drawing helper lays out
        // against these values.
        screenWidth = 176;
        screenHeight = 208;

        // Width of a two-character label, measured once with the small system font.
        confirmTextWidth = font.stringWidth("\u786e\u5b9a");

        // All drawing goes into this off-screen image; paint only copies it to the screen.
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        backGraphics.setFont(font);

        imageCache = new Hashtable();
        statusLines = new Vector();
        settings = new Vector();
        stateStack = new Stack();
        random = new Random();
        loadingTips = new Vector();
        // Sentinel for no pending key, matching the check in the frame loop.
        keyCode = -1000;
        labelMode = 3;
        (new Thread(this)).start();
    }

    public final void paint(Graphics graphics) {
        if (backBuffer != null) {
            // Anchor 20 is TOP|LEFT, so the buffer covers the canvas from its corner.
            graphics.drawImage(backBuffer, 0, 0, 20);
        }

    }

    public final void keyPressed(int code) {
        // Keys are taken only when the progress bar is off (timer negative), at least one frame
        // has run, and nothing is busy; only the latest key is kept.
        if (toastTimer < 0 && frameCount > 0 && !busy) {
            keyCode = code;
            keyDown = true;
        }
    }

    public final void keyReleased(int code) {
        // Only the held flag is cleared; keyCode stays until the frame loop consumes it.
        keyDown = false;
    }

    public static void showDisplayable(Displayable displayable) {
        display.setCurrent(displayable);
        currentDisplayable = displayable;
    }

    // Settings are stored in one record as "key:value" lines.
    public static boolean saveSettings() {
        RecordStore store = null;

        boolean saved;
        try {
            store = RecordStore.openRecordStore("kop", true);
            byte[] data = new byte[0];

            // Relies on settings keeping an even size: key at i, value at i + 1.
            for (int i = 0; i < settings.size(); i += 2) {
                String line = (String) settings.elementAt(i) + ":"
                        + (String) settings.elementAt(i + 1);
                byte[] lineBytes = line.getBytes("UTF-8");
                // The buffer grows by one line plus the newline byte (10) on every pass, so the
                // whole record is copied each time.
                byte[] grown = new byte[data.length + lineBytes.length + 1];
                System.arraycopy(data, 0, grown, 0, data.length);
                System.arraycopy(lineBytes, 0, grown, data.length, lineBytes.length);
                grown[grown.length - 1] = 10;
                data = grown;
            }

            // The first record added to an empty store gets id 1, which is why later saves
            // overwrite record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }

            saved = true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }

        }

        return saved;
    }

    /**
     * Entries are merged through putSetting, so saved values replace any pairs already loaded from
     * the config file, and unsaved keys survive. Bytes after the last newline are ignored.
     */
    public static void loadSettings() {
        RecordStore store = null;
        if (settings == null) {
            settings = new Vector();
        }

        try {
            store = RecordStore.openRecordStore("kop", true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                int lineStart = 0;

                byte[] lineBytes;
                for (int i = 0; i < record.length; ++i) {
                    if (record[i] == 10) {
                        // Empty lines are skipped, but lineStart still moves past them.
                        if (i > lineStart) {
                            lineBytes = new byte[i - lineStart];
                            System.arraycopy(record, lineStart, lineBytes, 0, lineBytes.length);
                            String line = new String(lineBytes, "UTF-8");
                            // A line without ':' makes substring(0, -1) throw, which ends the load
                            // at that line; the pairs read so far stay.
                            int colon = line.indexOf(":");
                            putSetting(line.substring(0, colon),
                                    line.substring(colon + 1));
                        }

                        lineStart = i + 1;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }

        }

    }

    /**
     * Linear scan over the key slots only; returns null when the key is absent.
     */
    public static String getSetting(String key) {
        for (int i = 0; i < settings.size(); i += 2) {
            if (key.equals((String) settings.elementAt(i))) {
                return (String) settings.elementAt(i + 1);
            }
        }

        return null;
    }

    /**
     * Replaces the value of an existing key in place, otherwise appends the pair, which keeps the
     * key/value alternation intact.
     */
    public static void putSetting(String key, String value) {
        for (int i = 0; i < settings.size(); i += 2) {
            if (key.equals((String) settings.elementAt(i))) {
                settings.setElementAt(value, i + 1);
                return;
            }
        }

        settings.addElement(key);
        settings.addElement(value);
    }

    /**
     * Reads the resource in 128-byte chunks. A missing resource or any read error returns null
     * instead of throwing.
     */
    public static byte[] readResource(String path) {
        InputStream in = null;
        try {
            byte[] chunk = new byte[128];
            in = instance.getClass().getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            int read;
            while ((read = in.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }

            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    // The list file holds sections of lines, each section ended by an empty line.
    private static void loadConfig() throws UnsupportedEncodingException {
        // Example: "a\nb\n\nc\n\n" gives itemNames ["a","b"] and itemTexts ["c"]. Section 3 holds
        // alternating key and value lines for settings, and sections after it are discarded. Lines
        // not followed by an empty line are never stored.
        byte[] data = readResource("/csys/list.dat");
        // The key is the low byte of the file length, the same rule xorBytes uses.
        unxorBytes(data, (byte) (data.length & 255));
        int pos = 0;
        Vector lines = new Vector();
        int section = 0;

        while (pos < data.length) {
            int end = pos;

            while (end < data.length && data[end] != 10) {
                ++end;
            }

            byte[] lineBytes;
            // An empty line closes the current section: its lines are copied out, then the list is
            // cleared for the next one.
            if (end == pos) {
                ++pos;
                if (section == 0) {
                    itemNames = new String[lines.size()];
                    lines.copyInto(itemNames);
                } else if (section == 1) {
                    itemTexts = new String[lines.size()];
                    lines.copyInto(itemTexts);
                } else if (section == 2) {
                    itemHints = new String[lines.size()];
                    lines.copyInto(itemHints);
                } else if (section == 3) {
                    // Assumes an even number of lines in this section.
                    for (int i = 0; i < lines.size(); i += 2) {
                        putSetting((String) lines.elementAt(i),
                                (String) lines.elementAt(i + 1));
                    }
                }

                lines.removeAllElements();
                ++section;
            } else {
                // Non-empty line: stored as UTF-8 text, and pos jumps past its newline.
                lineBytes = new byte[end - pos];
                System.arraycopy(data, pos, lineBytes, 0, lineBytes.length);
                lines.addElement(new String(lineBytes, "UTF-8"));
                pos = end + 1;
            }
        }

    }

    /**
     * Images are stored under /csys as encoded .dat files. Any failure, including a missing file
     * or undecodable image data, returns null.
     */
    public static Image loadImage(String name) {
        try {
            String path = "/csys/" + name + ".dat";
            byte[] data = readResource(path);
            unxorBytes(data, (byte) (data.length & 255));
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    private static Image cachedImage(String name) {
        Image image;
        // Each image is read and decoded once per name; later calls reuse the cached Image.
        if ((image = (Image) imageCache.get(name)) == null) {
            image = loadImage(name);
            imageCache.put(name, image);
        }

        return image;
    }

    /**
     * Searches newest to oldest, stepping over key slots. On a hit the pair is moved to the end,
     * so the list stays in least-recently-used order. Returns null on a miss.
     */
    public static byte[] findMapCache(String cacheKey) {
        for (int i = mapCache.size() - 2; i >= 0; i -= 2) {
            if (cacheKey.equals((String) mapCache.elementAt(i))) {
                byte[] entryData = (byte[]) mapCache.elementAt(i + 1);
                String entryKey = (String) mapCache.elementAt(i);
                mapCache.removeElementAt(i + 1);
                mapCache.removeElementAt(i);
                mapCache.addElement(entryKey);
                mapCache.addElement(entryData);
                return entryData;
            }
        }

        return null;
    }

    public static void flushMapCache() {
        // More than 16 elements means more than 8 pairs; only the single oldest pair is dropped
        // per call.
        if (mapCache.size() > 16) {
            mapCache.removeElementAt(1);
            mapCache.removeElementAt(0);
        }

        StringBuffer keys = new StringBuffer();
        boolean found = false;

        // Overwrites the data of a matching key in place and collects every key into a comma list.
        for (int i = 0; i < mapCache.size(); i += 2) {
            String key = (String) mapCache.elementAt(i);
            if (key.equals(currentMapKey)) {
                found = true;
                mapCache.setElementAt(currentMapData, i + 1);
            }

            keys.append(key);
            keys.append(",");
        }

        // Example: cached keys A,B with current key C post "#maps 60 A,B,C". With current key A,
        // A's data is replaced and "#maps 60 A,B," is posted with a trailing comma.
        if (!found) {
            mapCache.addElement(currentMapKey);
            mapCache.addElement(currentMapData);
            keys.append(currentMapKey);
        }

        String scrollData = 60 + " " + keys.toString();
        StringBuffer command = new StringBuffer();
        command.append("#maps");
        command.append(" ");
        command.append(scrollData);
        postCommand(command.toString());
        // Both are cleared after every flush, so each current map is stored at most once.
        currentMapKey = null;
        currentMapData = null;
    }

    /**
     * The icon sheet holds 9 cells of 16x16 per row. Example: index 11 is column 2, row 1, so the
     * sheet is drawn at x-32, y-16 and only that cell shows through the clip.
     */
    public final void drawIcon(Graphics graphics, int x, int y, int index) {
        graphics.setClip(x, y, 16, 16);
        Image image = cachedImage("ico");
        graphics.drawImage(image, x - index % 9 * 16, y - index / 9 * 16, 20);
    }

    /**
     * Horizontal strip of 9x9 cells; level picks the cell.
     */
    public final void drawSignal(Graphics graphics, int x, int y, int level) {
        graphics.setClip(x, y, 9, 9);
        graphics.drawImage(cachedImage("si"), x - level * 9, y, 20);
    }

    /**
     * The top 9 rows of "jd" are the frame. The fill comes from image rows 9 to 13, clipped to
     * progress pixels wide. Example: progress 40 clips x+2..x+41 and draws the image at x+25, so
     * its first 17 columns end at the fill's right edge.
     */
    private void drawProgressBar(Graphics graphics, int x, int y, int progress) {
        graphics.setClip(x, y, 86, 9);
        graphics.drawImage(cachedImage("jd"), x, y, 20);
        graphics.setClip(x + 2, y + 2, progress, 5);
        graphics.drawImage(cachedImage("jd"), x + 2 + progress - 17, y - 9 + 2, 20);
    }

    /**
     * Combined mode draws one full-width 22-pixel bar with the left label left-aligned and the
     * right label right-aligned (anchor 24 is TOP|RIGHT). Otherwise each label gets its own tab,
     * cut from the bar image's left part plus a 5-pixel cap taken from its right edge.
     */
    public final void drawSoftKeyBar(Graphics graphics, String leftLabel, String rightLabel, boolean combined) {
        Image image = cachedImage("comm");
        graphics.setColor(5249536);
        int textWidth;
        if (leftLabel != null && rightLabel != null && combined) {
            graphics.setClip(0, screenHeight - 22, screenWidth, 22);
            graphics.drawImage(image, 0, screenHeight - 22, 20);
            graphics.drawString(leftLabel, 3, screenHeight - 18, 20);
            graphics.drawString(rightLabel, screenWidth - 3, screenHeight - 18, 24);
        } else {
            if (leftLabel != null) {
                textWidth = font.stringWidth(leftLabel);
                graphics.setClip(0, screenHeight - 22, textWidth + 5, 22);
                graphics.drawImage(image, 0, screenHeight - 22, 20);
                graphics.setClip(textWidth + 5, screenHeight - 22, 5, 22);
                graphics.drawImage(image, textWidth + 10 - image.getWidth(), screenHeight - 22, 20);
                // Text clip is 20 pixels high, so labels stay off the bar's bottom 2 rows.
                graphics.setClip(0, screenHeight - 22, textWidth + 5, 20);
                graphics.drawString(leftLabel, 5, screenHeight - 18, 20);
            }

            if (rightLabel != null) {
                textWidth = font.stringWidth(rightLabel);
                graphics.setClip(screenWidth - textWidth - 10, screenHeight - 22, textWidth + 5, 22);
                graphics.drawImage(image, screenWidth - textWidth - 10, screenHeight - 22, 20);
                graphics.setClip(screenWidth - 5, screenHeight - 22, 5, 22);
                graphics.drawImage(image, screenWidth - image.getWidth(), screenHeight - 22, 20);
                graphics.setClip(screenWidth - textWidth - 5, screenHeight - 22, textWidth + 5, 20);
                graphics.drawString(rightLabel, screenWidth - textWidth - 5, screenHeight - 18, 20);
            }
        }

    }

    /**
     * Repeats the image in 32-pixel slices, then one partial slice. The image is drawn 2 pixels
     * above each slice, so its rows 2 to 33 show. Example: height 70 gives two full slices and one
     * 6-pixel slice.
     */
    public final void drawTiledPanel(Graphics graphics, String imageName, int x, int y, int width, int height) {
        int segments;
        for (segments = height / 32; segments > 0; --segments) {
            graphics.setClip(x, y, width, 32);
            Image image = cachedImage(imageName);
            graphics.drawImage(image, x, y - 2, 20);
            y += 32;
        }

        if (height % 32 != 0) {
            graphics.setClip(x, y, width, height % 32);
            Image image = cachedImage(imageName);
            graphics.drawImage(image, x, y - 2, 20);
        }

    }

    /**
     * Same slicing as drawTiledPanel, but the "ba" image is centered horizontally (anchor 17 is
     * TOP|HCENTER) and not shifted up.
     */
    public final void drawBarPanel(Graphics graphics, int x, int y, int width, int height) {
        int fullSegments = height / 32;

        while (fullSegments > 0) {
            graphics.setClip(x, y, width, 32);
            Image image = cachedImage("ba");
            graphics.drawImage(image, x + width / 2, y, 17);
            y += 32;
            --fullSegments;
        }

        if (height % 32 != 0) {
            graphics.setClip(x, y, width, height % 32);
            Image image = cachedImage("ba");
            graphics.drawImage(image, x + width / 2, y, 17);
        }

    }

    public final void drawBackPanel(Graphics graphics, int x, int y) {
        graphics.setClip(x, y, 144, 98);
        Image image = cachedImage("fback");
        graphics.drawImage(image, x, y, 20);
    }

    public final void drawMenuPanel(Graphics graphics, int x, int y) {
        graphics.setClip(x, y, 80, 128);
        Image image = cachedImage("fmenu");
        graphics.drawImage(image, x, y, 20);
    }

    /**
     * Tiles 48x48 cells from the top-left until past the screen edge; at 176x208 that is 4 columns
     * and 5 rows, with the last ones clipped partially off-screen.
     */
    public final void drawTiledBackground(Graphics graphics) {
        Image image = cachedImage("b2");
        int rowIndex = 0;

        int offsetX;
        do {
            int offsetY = rowIndex * 48;
            if (offsetY >= screenHeight) {
                return;
            }

            int colIndex = 0;

            do {
                offsetX = colIndex * 48;
                if (offsetX >= screenWidth) {
                    break;
                }

                graphics.setClip(offsetX, offsetY, 48, 48);
                graphics.drawImage(image, offsetX, offsetY, 20);
                ++colIndex;
            } while (true);

            ++rowIndex;
        } while (true);
    }

    /**
     * Glyph strip of 7x9 cells: digits in cells 0 to 9, then '-', '+' and ':' in cells 10, 11 and
     * 12; offsetY picks the row. Other characters leave a blank 7-pixel gap. Example: "12" draws
     * cell 1 at x-7, then cell 2 at x+7-14.
     */
    public final void drawNumber(Graphics graphics, int x, int y, String text, int offsetY) {
        Image digitImage = cachedImage("num");
        int charIndex = 0;

        while (charIndex < text.length()) {
            char digit = text.charAt(charIndex);
            graphics.setClip(x, y, 7, 9);
            if (digit >= '0' && digit <= '9') {
                graphics.drawImage(digitImage, x - 7 * (digit - 48), y - 9 * offsetY, 20);
            } else if (digit == '-') {
                graphics.drawImage(digitImage, x - 70, y - 9 * offsetY, 20);
            } else if (digit == '+') {
                graphics.drawImage(digitImage, x - 77, y - 9 * offsetY, 20);
            } else if (digit == ':') {
                graphics.drawImage(digitImage, x - 84, y - 9 * offsetY, 20);
            }

            x += 7;
            ++charIndex;
        }

    }

    public static void drawText(Graphics graphics, int x, int y, String text, int color, int anchor) {
        // The clip is one font-height row starting at y, so text anchored anywhere but its top is
        // cut off.
        graphics.setClip(0, y, screenWidth, fontHeight);
        graphics.setColor(color);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Top and bottom edges come from "heng" centered between left and right. The bottom edge is
     * drawn 12 pixels up under a 6-pixel clip, so image rows 6 to 11 form it. The sides come from
     * "shu": columns 0 to 4 on the left, columns 5 to 9 on the right.
     */
    public final void drawFrame(Graphics graphics, int left, int top, int right, int bottom) {
        Image image = cachedImage("heng");
        graphics.setClip(left + 5, top, right - left - 8, 6);
        graphics.drawImage(image, left + (right - left) / 2, top, 17);
        graphics.setClip(left + 5, bottom - 6, right - left - 8, 6);
        graphics.drawImage(image, left + (right - left) / 2, bottom - 12, 17);
        image = cachedImage("shu");
        graphics.setClip(left, top, 5, bottom - top);
        graphics.drawImage(image, left, top, 20);
        graphics.setClip(right - 5, top, 5, bottom - top);
        graphics.drawImage(image, right - 10, top, 20);
    }

    public static void drawSprite(Graphics graphics, int x, int y, String spriteName) {
        Sprite sprite = NpcDialog.getSprite(spriteName);
        if (sprite != null) {
            // Nothing is drawn when no sprite is found for the name; anchor 24 places the sprite
            // by its top-right corner.
            sprite.drawClipped(graphics, x, y, 24);
        }

    }

    /**
     * Example: data "x#main_sA:1|hB:2#y" with name "#main" becomes socketHosts ["A:1"] and
     * httpHosts ["B:2"]. The search for the closing '#' starts two characters in, which skips the
     * section's own leading '#'. Tokens with other prefixes are dropped. Returns false, leaving
     * the host arrays as they were, when the section is absent.
     */
    private boolean parseSection(String data, String sectionName) {
        if (!sectionName.endsWith("_")) {
            sectionName = sectionName + "_";
        }

        int startIndex = data.indexOf(sectionName);
        if (startIndex < 0) {
            return false;
        } else {
            int endIndex = data.indexOf("#", startIndex + 2);
            if (endIndex < 0) {
                endIndex = data.length();
            }

            String sectionContent = data.substring(startIndex + sectionName.length(), endIndex);
            Vector socketList = new Vector();
            Vector httpList = new Vector();
            this.initTokenizer(sectionContent, 0, "|");

            String token;
            // nextToken returns null for an empty field too, so parsing stops at "||" as well as
            // at the end.
            while ((token = this.nextToken()) != null) {
                char prefix = token.charAt(0);
                String value = token.substring(1);
                if (prefix == 's') {
                    socketList.addElement(value);
                } else if (prefix == 'h') {
                    httpList.addElement(value);
                }
            }

            httpHosts = new String[httpList.size()];
            httpList.copyInto(httpHosts);
            socketHosts = new String[socketList.size()];
            socketList.copyInto(socketHosts);
            return true;
        }
    }

    // The first character selects how the command is handled: local message, cached lookup or server request.
    public static void postCommand(String command) {
        char firstChar = command.charAt(0);
        if (firstChar == '\u001b') {
            if (command.length() > 1) {
                String text = command.substring(1);
                pendingMessages.addElement(text);
            }
            return;
        }
        if (firstChar == '\u001c') {
            String cachedValue = getSetting(command.substring(1));
            if (cachedValue != null) {
                pendingMessages.addElement(cachedValue);
                return;
            }
            statusLines.addElement("cache " + command.substring(1));
            toastTimer = 1;
        } else if (firstChar == '~') {
            statusLines.addElement(command.substring(1));
            toastTimer = 1;
        } else if (firstChar == '`') {
            statusLines.addElement(command.substring(1));
            toastTimer = 201;
        } else {
            statusLines.addElement(command);
        }

        // With no poller running, the part of startUrl from its '#' names a section of the
        // "newproxy" setting. On success startUrl keeps only the part before the '#', so a later
        // start works only if startUrl is set again. On failure every queued line is dropped and
        // the bar hidden.
        if (connection == null && statusLines.size() > 0) {
            String newProxy = getSetting("newproxy");
            if (startUrl != null) {
                int hashIndex = startUrl.indexOf("#");
                if (hashIndex > 0) {
                    String section = startUrl.substring(hashIndex);
                    if (instance.parseSection(newProxy, section)) {
                        startUrl = startUrl.substring(0, hashIndex);
                        connection = new ServerPoller();
                        connection.start();
                        return;
                    }
                }
            }

            statusLines.removeAllElements();
            toastTimer = -1;
        }
    }

    /**
     * Any exception, including a non-numeric "setting" value, ends the loop and with it this
     * thread after printing the trace.
     */
    public final void run() {
        try {
            Image firstImage = loadImage("first");
            // Anchor 3 is HCENTER|VCENTER, so the splash is centered; it stays up for the 1-second
            // sleep.
            backGraphics.drawImage(firstImage, screenWidth / 2, screenHeight / 2, 3);
            repaint();
            serviceRepaints();
            Thread.sleep(1000L);
            // Config must load before saved settings, so that saved values overwrite the config's
            // defaults.
            loadConfig();
            loadSettings();
            String savedMode = getSetting("setting");
            if (savedMode != null) {
                networkMode = Integer.parseInt(savedMode);
            }

            hud = new Dialog();
            String userName = getSetting("usr");
            // Without a stored user name, no scene is created and a scripted message is queued for
            // the hud instead; otherwise the start menu scene opens.
            if (userName == null) {
                pendingMessages.addElement("<pmg(i)(c:[1]\u8fdb\u5165|[0]\u9000\u51fa)(x:\u001b<rule)>\u001d{chat}\u6b22\u8fce\u5404\u4f4d\u52a0\u5165\u661f\u6cb3\u7f51\u6e38\u4ea4\u6d41\u4e2d\u5fc3\uff01\u7f51\u5740:wap.gamecenter.example{:-D}");
            } else {
                scene = new StartMenuScreen();
            }

            do {
                ++frameCount;
                long frameStart = System.currentTimeMillis();
                backGraphics.setClip(0, 0, screenWidth, screenHeight);
                sceneResult = 0;
                // The hud sees a pending key first; whatever it returns becomes the key the scene
                // may see. The scene's return then becomes the pending key.
                if (keyCode != -1000) {
                    keyCode = hud.getStatus(keyCode);
                }

                if (scene != null) {
                    sceneResult = scene.update(pendingMessages);
                    if (sceneResult == 0) {
                        keyCode = scene.getStatus(keyCode);
                    }
                }

                // A non-zero scene result also skips hud.update for that frame, although the hud
                // is still painted.
                if (sceneResult == 0) {
                    hud.update(pendingMessages);
                }

                if (scene != null) {
                    scene.paint(backGraphics);
                }

                hud.paint(backGraphics);
                // The bar is drawn before the timer advances by 3. From 1 it runs 1, 4, ..., 82,
                // then 85 wraps to 1. From 201 it runs to 282 and is clamped there, so the width
                // stays between 1 and 82 either way.
                if (toastTimer > 0) {
                    drawProgressBar(backGraphics, screenWidth / 2 - 44, screenHeight * 3 / 4, toastTimer % 100);
                    toastTimer += 3;
                    if (toastTimer > 200) {
                        if (toastTimer > 282) {
                            toastTimer = 282;
                        }
                    } else if (toastTimer > 82) {
                        toastTimer = 1;
                    }
                }

                repaint();
                serviceRepaints();
                long frameEnd = System.currentTimeMillis();
                long elapsed = frameEnd - frameStart;
                // Frames are paced to 150 ms; a slow frame still sleeps 10 ms so other threads get
                // time.
                if (elapsed < 150L) {
                    Thread.sleep(150L - elapsed);
                } else {
                    Thread.sleep(10L);
                }
            } while (true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops the current poller, cached maps and queued lines, then sends a four-line login through
     * postCommand. Because connection is null, postCommand tries to start a new poller. Session id
     * and message count are reset before sending.
     */
    public static void reconnect(String extraPayload) {
        connection = null;
        hud.active = false;
        mapCache.removeAllElements();
        statusLines.removeAllElements();
        ServerPoller.failCount = 0;
        String usr = getSetting("usr");
        String pwd = getSetting("pwd");
        // Version line: full version, "." and the "ver" setting, a 0x1d separator, then the hud's
        // maxTime. The optional payload is appended after "|".
        String versionData = getVersion(null) + "." + getSetting("ver") + "\u001d" + hud.info.maxTime;
        String authData = "new";
        if (usr != null && pwd != null) {
            // Stored credentials are joined with 0x1f and followed by 0x1e and "ds"; without both,
            // the literal "new" is sent.
            authData = usr + "\u001f" + pwd + "\u001eds";
        }

        if (extraPayload != null) {
            versionData = versionData + "|" + extraPayload;
        }

        String initialCommands = authData + "\n"
                + versionData
                + "\n"
                + "#maps"
                + " "
                + 60
                + "\n"
                + "#chs";
        sessionId = "";
        msgCount = 0;
        postCommand(initialCommands);
        // Set after postCommand, which can reset it to -1, so the bar shows whatever postCommand
        // decided.
        toastTimer = 1;
    }

    // The operator's gateway (HTTP proxy and CONNECT), from the "gateway" setting.
    public static String gatewayHost() {
        String gateway = getSetting("gateway");
        return gateway == null ? "10.0.0.172:80" : gateway;
    }

    /**
     * A non-null buildNumber is stored as "uaver" in memory only, until saveSettings runs.
     * Example: version "1.2" with uaver "7" returns "1.2.7".
     */
    public static String getVersion(String buildNumber) {
        byte[] versionBytes = readResource("/csys/ver.dat");
        unxorBytes(versionBytes, (byte) (versionBytes.length & 0xFF));
        // Decoded with the platform default encoding and trimmed of surrounding whitespace.
        String version = new String(versionBytes).trim();
        if (buildNumber != null) {
            putSetting("uaver", buildNumber);
        }

        String uaver = getSetting("uaver");
        return uaver == null ? version : version + "." + uaver;
    }

    /**
     * Encodes in place: each byte is XORed with the previous encoded byte, the first with the
     * length's low byte. Example: {5,6} with length 2 gives 5^2=7, then 6^7=1, so {7,1}.
     */
    public static byte[] xorBytes(byte[] data) {
        int key = data.length & 0xFF;

        for (int i = 0; i < data.length; ++i) {
            data[i] = (byte) (data[i] ^ key);
            key = data[i];
        }

        return data;
    }

    // Reverses xorBytes: each byte was chained with the previous one, the first with the key.
    public static void unxorBytes(byte[] data, byte key) {
        // Runs backwards so data[i-1] still holds its encoded value when used. Example: {7,1} with
        // key 2 gives 1^7=6, then 7^2=5, so {5,6}.
        for (int i = data.length - 1; i > 0; --i) {
            data[i] = (byte) (data[i] ^ data[i - 1]);
        }

        if (data.length > 0) {
            data[0] = (byte) (data[0] ^ key);
        }
    }

    /**
     * Each stacked string must contain "(g:" followed by its layer character. Entries with a
     * higher layer are popped, an equal layer is replaced, and a lower one is kept and covered.
     * Example: layers [b, d] pushed with c pop d and push c, giving [b, c]. 'a' clears the stack
     * first.
     */
    public static void pushState(String stateData, char layerType) {
        if (stateStack.empty()) {
            stateStack.addElement(stateData);
        } else if (layerType == 'a') {
            stateStack.removeAllElements();
            stateStack.addElement(stateData);
        } else {
            while (!stateStack.empty()) {
                String stackTop = (String) stateStack.peek();
                int gIndex = stackTop.indexOf("(g:") + 3;
                char existingLayer = stackTop.charAt(gIndex);
                if (layerType > existingLayer) {
                    stateStack.push(stateData);
                } else if (layerType == existingLayer) {
                    stateStack.pop();
                    stateStack.push(stateData);
                } else {
                    stateStack.pop();
                }

                // Stops once the new state has been pushed; only a strictly lower layer keeps
                // popping.
                if (layerType >= existingLayer) {
                    return;
                }
            }
            stateStack.push(stateData);
        }
    }

    public static Sprite loadSprite(String spriteName) {
        // A path without a leading slash resolves relative to this class's package; for a class in
        // the default package that is the resource root. Returns null when the file is missing.
        byte[] spriteData = readResource("c/" + spriteName + ".chj");
        if (spriteData != null) {
            Sprite sprite = new Sprite(spriteData, spriteName);
            return sprite;
        }

        return null;
    }

    /**
     * Returns the text up to the next delimiter and moves past it. An empty field returns null but
     * still advances. After the last field the position moves beyond the end, so later calls
     * return null. Example: "ab|c" yields "ab", "c", then null.
     */
    public final String nextToken() {
        int delimiterIndex = this.parseSource.indexOf(this.parseDelimiter, this.parsePos);
        String tokenResult = null;
        if (delimiterIndex == this.parsePos) {
            this.parsePos = delimiterIndex + 1;
        } else if (delimiterIndex > this.parsePos) {
            tokenResult = this.parseSource.substring(this.parsePos, delimiterIndex);
            this.parsePos = delimiterIndex + 1;
        } else if (this.parsePos < this.parseSource.length()) {
            tokenResult = this.parseSource.substring(this.parsePos);
            this.parsePos = this.parseSource.length() + 1;
        }

        return tokenResult;
    }

    /**
     * Must be called before nextToken; a new call replaces any tokenizing in progress on this
     * instance.
     */
    public final void initTokenizer(String source, int startIndex, String delimiter) {
        this.parseSource = source;
        this.parsePos = startIndex;
        this.parseDelimiter = delimiter;
    }
}
