/*
 * Keeps one NPC's map position, facing, movement script and dialog, plus static sprite caches
 * shared by all NPCs. getSprite looks in a permanent table, then asks AppCanvas.loadSprite, then
 * searches a short recently-used list filled by cacheSprite, and finally falls back to key "99".
 * step feeds commandQueue into move, turnToward or setFacingFromChar one character at a time, and
 * only when the NPC is at rest. move checks map edges, interactAt and the per-tile bits in
 * map.tileData, then posts command strings through AppCanvas. getDialogText and defaultDialog
 * build menu markup from script, name, lines[0] and the shared phrases.
 */
import java.util.Hashtable;
import java.util.Vector;

/**
 * NPC 角色。
 * 位置用半格坐标表示（除以 2 得到格子坐标）。
 */
public final class NpcDialog {

    /**
     * Sprites returned by AppCanvas.loadSprite, keyed by name. They are kept until clearCache.
     */
    private static Hashtable cache = new Hashtable();
    /**
     * Sprites supplied through cacheSprite, oldest first. findCached moves each hit to the end, so
     * the front is the least recently used.
     */
    private static Vector recentSprites = new Vector();
    public static Vector phrases;
    /**
     * Once set, it stops getSprite from posting further requests, and no code here sets it back to
     * null.
     */
    public static String lastMissingKey;

    public String name;
    public String title;
    public short npcId;
    public short spriteWidth;
    public short spriteHeight;
    public byte facing; // 0=下 2=上 4=左 6=右
    public String[] lines;
    public int[] lineWidths;
    public int[] lineColors;
    public int tileX;
    public int tileY;
    /**
     * step treats prevX/prevY equal to x/y as standing still, and only then takes the next
     * command.
     */
    public int prevX;
    public int prevY;
    public int x;
    public int y;
    public boolean blocked;
    /**
     * One command per character: 'a'..'d' set facing, '5'..'8' turn and shift, '1'..'4' walk, and
     * anything else is discarded.
     */
    public String commandQueue;
    public String script;
    public boolean active;
    /**
     * Direction codes 1, 6, 2 and 5 come from mapDirection. move maps them to facings 2, 0, 4 and
     * 6 and to the up, down, left and right neighbour.
     */
    public int state;
    public int prevState;
    public byte titleDirection;
    public byte titleOffsetX;
    public byte titleOffsetY;
    public byte unusedByteD;
    public int unusedIntA;
    public int unusedIntB;
    public boolean unusedFlagA;
    public boolean unusedFlagB;
    public boolean unusedFlagC;

    /**
     * Lookup order is the permanent cache, then AppCanvas.loadSprite (a hit is stored
     * permanently), then the recent list. A full miss recurses with "99", so that key must resolve
     * through one of the earlier steps.
     */
    public static Sprite getSprite(String key) {
        Sprite result;
        if ((result = (Sprite) cache.get(key)) != null) {
            return result;
        }
        if ((result = AppCanvas.loadSprite(key)) != null) {
            cache.put(key, result);
            return result;
        }
        if ((result = findCached(key)) != null) {
            return result;
        }
        // At most one request line is posted, only while lastMissingKey is null and fewer than 10
        // recent sprites are held.
        if (!key.equals(lastMissingKey) && recentSprites.size() < 10 && lastMissingKey == null) {
            lastMissingKey = key;
            AppCanvas.statusLines.addElement(new StringBuffer().append("#ch 60 ").append(key).toString());
        }
        return getSprite("99");
    }

    /**
     * Replaces a same-named entry in place or appends a new one, then posts "#chs " with the
     * names. Trimming happens before the add, so the list holds at most 11. For example, with list
     * [a,b], key "c" posts "#chs a,b,c", while key "b" posts "#chs a,b,".
     */
    public static void cacheSprite(String key, byte[] data) {
        if (recentSprites.size() > 10) {
            recentSprites.removeElementAt(0);
        }
        StringBuffer sb = new StringBuffer();
        boolean found = false;
        for (int i = 0; i < recentSprites.size(); i++) {
            Sprite item = (Sprite) recentSprites.elementAt(i);
            if (key.equals(item.name)) {
                found = true;
                recentSprites.setElementAt(new Sprite(data, key), i);
            }
            sb.append(item.name);
            sb.append(",");
        }
        if (!found) {
            recentSprites.addElement(new Sprite(data, key));
            sb.append(key);
        }
        AppCanvas.postCommand(new StringBuffer().append("#chs ").append(sb.toString()).toString());
    }

    /**
     * Scans newest first and moves a hit to the end so it counts as most recently used.
     */
    private static Sprite findCached(String key) {
        for (int i = recentSprites.size() - 1; i >= 0; i--) {
            Sprite s = (Sprite) recentSprites.elementAt(i);
            if (key.equals(s.name)) {
                recentSprites.removeElementAt(i);
                recentSprites.addElement(s);
                return s;
            }
        }
        return null;
    }

    /**
     * Empties the permanent cache. The recent list is kept, except that its oldest entry is
     * dropped once it holds 10 or more.
     */
    public static void clearCache() {
        cache.clear();
        for (int i = recentSprites.size() - 1; i >= 0; i--) {
            Sprite s = (Sprite) recentSprites.elementAt(i);
            recentSprites.setElementAt(s, i);
        }
        if (recentSprites.size() >= 10) {
            recentSprites.removeElementAt(0);
        }
    }

    /**
     * Returns 2 while commands remain or the position differs from prevX/prevY, and 0 when idle. A
     * new command is taken only when x/y equal prevX/prevY.
     */
    public final int step(MapScene map) {
        if (commandQueue != null && commandQueue.length() > 0) {
            if (prevX == x && prevY == y) {
                char dir = commandQueue.charAt(0);
                // dir - 48 gives the digit's value, e.g. '6' gives 6. mapDirection(6) then yields
                // code 6, since 6 % 4 is 2.
                if (dir < 'a' || dir > 'd') {
                    if (dir < '5' || dir > '8') {
                        if (dir >= '1' && dir <= '4') {
                            move(mapDirection(dir - 48), map, false, true);
                        }
                    } else {
                        turnToward(mapDirection(dir - 48), map);
                    }
                } else {
                    setFacingFromChar(dir);
                }
                // The character is consumed even when move refused or only turned, so a blocked
                // step is not retried.
                commandQueue = commandQueue.substring(1);
            }
            return 2;
        }

        if (prevX == x && prevY == y) {
            // When idle, an odd facing drops to the even value below it, e.g. 3 becomes 2.
            if (facing % 2 == 1) {
                facing--;
            }
            return 0;
        }
        return 2;
    }

    /**
     * Tries to move one tile in direction code 1, 6, 2 or 5. runMove enables the turn command,
     * trigger lookup, interactAt checks, posting of the step command and the encounter roll.
     */
    public final void move(int direction, MapScene map, boolean runMove, boolean runInteract) {
        prevState = state;
        state = direction;
        // A new direction first updates facing. Unless both flags are set, the call ends there, so
        // from step (runMove false) a changed direction only turns the NPC.
        if (state != prevState) {
            if (state == 1) {
                facing = 2;
            } else if (state == 6) {
                facing = 0;
            } else if (state == 2) {
                facing = 4;
            } else if (state == 5) {
                facing = 6;
            }

            if (runMove) {
                if (state == 2) {
                    AppCanvas.postCommand("#13");
                } else if (state == 5) {
                    AppCanvas.postCommand("#16");
                } else if (state == 1) {
                    AppCanvas.postCommand("#7");
                } else if (state == 6) {
                    AppCanvas.postCommand("#10");
                }
            }

            if (!runInteract || !runMove) {
                return;
            }
        }

        prevX = x;
        prevY = y;
        // Tile coordinates are half-cell positions divided by 2 and narrowed to a signed byte, so
        // they must stay within 0..127.
        int tx = (int) (byte) (prevX / 2);
        int ty = (int) (byte) (prevY / 2);
        tileX = (byte) tx;
        tileY = (byte) ty;
        // tileData holds 4 bytes per tile, row by row, and the fourth byte carries the bits read
        // here. For example, width 20 and tile (5,2) give (2*20+5)*4+3 = 183. Horizontal
        // neighbours are ±4 away and vertical ones ±width*4.
        int tileIdx = ((ty * map.mapWidthTiles) + tx) * 4 + 3;

        if (runMove) {
            // Ids above 2000 post "t l <id>" and end the move. Ids from 4000 up to but not
            // including 20000 also clear the current map data and may show a loading tip.
            int trigger = map.getTriggerId(prevX, prevY, state);
            if (trigger > 2000) {
                AppCanvas.busy = true;
                AppCanvas.postCommand(new StringBuffer().append("t l ").append(trigger).toString());
                AppCanvas.toastTimer = 1;
                if (trigger >= 4000 && trigger < 20000) {
                    AppCanvas.currentMapData = null;
                    AppCanvas.currentMapKey = null;
                    int n = AppCanvas.instance.loadingTips.size();
                    // A tip is used only if tips exist and the HUD has no lines. It is picked by
                    // frame count and laid out with textY at minus one line height.
                    if (n > 0 && AppCanvas.hud.lines.size() == 0) {
                        String s = (String) AppCanvas.instance.loadingTips.elementAt(AppCanvas.frameCount % n);
                        TextLayout t = new TextLayout();
                        t.layout(s, 0, 1000, '9', '9');
                        AppCanvas.hud.textLayout = t;
                        AppCanvas.hud.scrollPos = 0;
                        AppCanvas.hud.textY = -t.lineHeight;
                        AppCanvas.hud.textX = 0;
                    }
                }
                return;
            }
        }

        String cmd = null;
        // Each direction refuses at the map edge or when interactAt (runMove only) handles the
        // target. The step is taken if the target's byte has the bit for that direction: 4 for
        // left, 2 for right, 8 for up, 1 for down.
        if (state == 2) {
            if (tx == 0) {
                return;
            }
            if (runMove && map.interactAt(prevX - 2, prevY)) {
                return;
            }
            if ((map.tileData[tileIdx - 4] & 4) > 0) {
                x -= 2;
                cmd = "#3";
            }
            // When the straight step fails, bit 16 of the current tile allows a shift to the tile
            // above, and bit 32 a shift to the tile below, each only if that tile has its own
            // entry bit. For example, at index 183 and width 20 the tile above is index 103.
            if (cmd == null && (map.tileData[tileIdx] & 16) > 0 && ty > 0
                    && (map.tileData[tileIdx - map.mapWidthTiles * 4] & 8) > 0) {
                y -= 2;
                cmd = "#11";
            }
            if (cmd == null && (map.tileData[tileIdx] & 32) > 0 && ty < map.mapHeightTiles - 1
                    && (map.tileData[tileIdx + map.mapWidthTiles * 4] & 1) > 0) {
                y += 2;
                cmd = "#12";
            }
        } else if (state == 5) {
            // Mirrors the left case using the right neighbour's bit 2.
            if (tx == map.mapWidthTiles - 1) {
                return;
            }
            if (runMove && map.interactAt(prevX + 2, prevY)) {
                return;
            }
            if ((map.tileData[tileIdx + 4] & 2) > 0) {
                x += 2;
                cmd = "#4";
            }
            if (cmd == null && (map.tileData[tileIdx] & 16) > 0 && ty > 0
                    && (map.tileData[tileIdx - map.mapWidthTiles * 4] & 8) > 0) {
                y -= 2;
                cmd = "#14";
            }
            if (cmd == null && (map.tileData[tileIdx] & 32) > 0 && ty < map.mapHeightTiles - 1
                    && (map.tileData[tileIdx + map.mapWidthTiles * 4] & 1) > 0) {
                y += 2;
                cmd = "#15";
            }
        } else if (state == 1) {
            // Vertical moves use bits 8 and 1 of the tiles above and below. Their fallback, via
            // bits 16 and 32, shifts left or right instead.
            if (ty == 0) {
                return;
            }
            if (runMove && map.interactAt(prevX, prevY - 2)) {
                return;
            }
            if ((map.tileData[tileIdx - map.mapWidthTiles * 4] & 8) > 0) {
                y -= 2;
                cmd = "#1";
            }
            if (cmd == null && (map.tileData[tileIdx] & 16) > 0 && tx > 0
                    && (map.tileData[tileIdx - 4] & 4) > 0) {
                x -= 2;
                cmd = "#5";
            }
            if (cmd == null && (map.tileData[tileIdx] & 32) > 0 && tx < map.mapWidthTiles - 1
                    && (map.tileData[tileIdx + 4] & 2) > 0) {
                x += 2;
                cmd = "#6";
            }
        } else if (state == 6) {
            if (ty == map.mapHeightTiles - 1) {
                return;
            }
            if (runMove && map.interactAt(prevX, prevY + 2)) {
                return;
            }
            if ((map.tileData[tileIdx + map.mapWidthTiles * 4] & 1) > 0) {
                y += 2;
                cmd = "#2";
            }
            if (cmd == null && (map.tileData[tileIdx] & 16) > 0 && tx > 0
                    && (map.tileData[tileIdx - 4] & 4) > 0) {
                x -= 2;
                cmd = "#8";
            }
            if (cmd == null && (map.tileData[tileIdx] & 32) > 0 && tx < map.mapWidthTiles - 1
                    && (map.tileData[tileIdx + 4] & 2) > 0) {
                x += 2;
                cmd = "#9";
            }
        }

        if (runMove) {
            if (cmd != null) {
                AppCanvas.postCommand(cmd);
            }

            // The roll runs after every runMove call that reaches here, even when no step was
            // possible. random.nextInt() % monsterRate is zero about once in monsterRate calls,
            // since negative remainders are also nonzero.
            if (map.monsterRate > 0
                    && AppCanvas.frameCount - MapScene.lastKill > MapScene.killCycle
                    && (AppCanvas.random.nextInt() % map.monsterRate) == 0) {
                MapScene.lastKill = AppCanvas.frameCount;
                AppCanvas.postCommand("kill");
                AppCanvas.toastTimer = 1;
                map.mainManMovingState = -1;
            }
        }
    }

    /**
     * Sets both state fields so a later move sees no direction change. It shifts one tile if still
     * inside the map and ignores tileData, triggers and facing.
     */
    private void turnToward(int direction, MapScene map) {
        prevState = direction;
        state = direction;
        prevX = x;
        prevY = y;
        int tx = (int) (byte) (prevX / 2);
        int ty = (int) (byte) (prevY / 2);
        tileX = (byte) tx;
        tileY = (byte) ty;

        if (state == 2) {
            if (tx > 0) {
                x -= 2;
            }
        } else if (state == 5) {
            if (tx < map.mapWidthTiles - 1) {
                x += 2;
            }
        } else if (state == 1) {
            if (ty > 0) {
                y -= 2;
            }
        } else if (state == 6 && ty < map.mapHeightTiles - 1) {
            y += 2;
        }
    }

    /**
     * 'a' gives 2, 'b' gives 0, 'c' gives 4, and any other character gives 6.
     */
    private void setFacingFromChar(char ch) {
        if (ch == 'a') {
            facing = 2;
        } else if (ch == 'b') {
            facing = 0;
        } else if (ch == 'c') {
            facing = 4;
        } else {
            facing = 6;
        }
    }

    /**
     * Maps by remainder mod 4: 1 gives 1, 2 gives 6, 3 gives 2 and 0 gives 5. Digits 1 and 5, 2
     * and 6, and so on therefore share a direction.
     */
    private static int mapDirection(int action) {
        if (action % 4 == 1) {
            return 1;
        }
        if (action % 4 == 2) {
            return 6;
        }
        if (action % 4 == 3) {
            return 2;
        }
        return 5;
    }

    /**
     * With no script it uses defaultDialog. A script starting "<pmg" is returned unchanged, and
     * one starting "x" yields "x". Otherwise it writes a "<menu(g:a)>" header with name and
     * lines[0], then one option per letter before the first ';'.
     */
    public final String getDialogText() {
        if (script == null) {
            return defaultDialog();
        }
        if (script.startsWith("<pmg")) {
            return script;
        }
        if (script.startsWith("x")) {
            return "x";
        }

        StringBuffer sb = new StringBuffer("<menu(g:a)>{.");
        sb.append(name);
        sb.append("}");
        sb.append(lines[0]);

        int end = script.indexOf(";");
        if (end < 0) {
            end = script.length();
        }
        for (int i = 0; i < end; i++) {
            char c = script.charAt(i);
            // Only 'a'..'r' are accepted, mapping to itemHints indexes 0..17. Any other character
            // before the ';' makes the whole result null.
            if (c < 'a' || c >= 's') {
                return null;
            }
            sb.append("|[npc ");
            sb.append(npcId);
            sb.append(" ");
            sb.append(c);
            sb.append("]");
            sb.append(AppCanvas.itemHints[c - 'a']);
        }

        // For example, npcId 7 and script "a;[buy]Shop;[~sell]Sell" add "|[npc 7 a]" plus hint 0,
        // then "|[npc 7 buy]Shop" and "|[~npc 7 sell]Sell". start and close are the first '[' and
        // ']' at or after end. end reaches -1 on the last entry, whose text runs to the end of the
        // script and stops the loop.
        if (end < script.length()) {
            while (end >= 0) {
                int start = script.indexOf("[", end);
                int close = script.indexOf("]", end);
                // skip to the next ";[" that begins another entry
                for (end = script.indexOf(";", end + 1); !script.startsWith(";[", end) && end > 0; end = script.indexOf(";", end + 1)) {
                }
                String item = script.substring(start + 1, close);
                if (item.charAt(0) == '~') {
                    sb.append("|[~npc ");
                    item = item.substring(1);
                } else {
                    sb.append("|[npc ");
                }
                sb.append(npcId);
                sb.append(" ");
                sb.append(item);
                sb.append("]");
                if (end > 0) {
                    sb.append(script.substring(close + 1, end));
                } else {
                    sb.append(script.substring(close + 1));
                }
            }
        }
        return sb.toString();
    }

    public final void loadLines(String text, int showTitle) {
        int count = showTitle < 1000 ? 3 : 1;
        lines = new String[count];
        lineColors = new int[count];
        lineWidths = new int[count];
        int idx = 0;
        AppCanvas.instance.initTokenizer(text, 0, "\u001d");
        String token;
        while ((token = AppCanvas.instance.nextToken()) != null) {
            lines[idx] = token;
            int sep = token.indexOf("\u001e");
            if (sep > 0) {
                lines[idx] = token.substring(0, sep);
                lineColors[idx] = Integer.parseInt(token.substring(sep + 1), 16);
            } else {
                lineColors[idx] = 16777215;
            }
            lineWidths[idx] = AppCanvas.font.stringWidth(lines[idx]);
            idx++;
            if (idx >= count) {
                break;
            }
        }
    }

    /**
     * Replaces the shared phrases with the U+001F-separated tokens of text from index 10 on. The
     * same Vector is reused across calls.
     */
    public static void loadPhrases(String text) {
        if (phrases == null) {
            phrases = new Vector();
        }
        phrases.removeAllElements();
        AppCanvas.instance.initTokenizer(text, 10, "\u001f");
        String token;
        while ((token = AppCanvas.instance.nextToken()) != null) {
            phrases.addElement(token);
        }
    }

    /**
     * Uses a phrase picked by frame count, or a fixed fallback message when none are loaded. It
     * keeps the text up to and including the first '>', then inserts "{.name}", lines[0] and
     * U+001A before the rest. Without a '>', headerEnd is 0 and the whole phrase follows the
     * inserted part.
     */
    private String defaultDialog() {
        String body = null;
        if (phrases == null) {
            body = "<pmg>我正在思考问题，你去找别人吧。";
        } else if (phrases.size() == 0) {
            body = "<pmg>我正在思考问题，你去找别人吧。";
        } else {
            body = (String) phrases.elementAt(AppCanvas.frameCount % phrases.size());
        }

        int headerEnd = body.indexOf(">") + 1;
        StringBuffer sb = new StringBuffer();
        sb.append(body.substring(0, headerEnd));
        sb.append("{.");
        sb.append(name);
        sb.append("}");
        sb.append(lines[0]);
        sb.append("\u001a");
        sb.append(body.substring(headerEnd));
        return sb.toString();
    }
}
