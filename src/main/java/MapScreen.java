/*
 * Decodes a packed byte record into a grid map of tiles and the links between them, then lets the
 * player move a blinking cursor through the tiles and draws the result. loadData must run first,
 * because it fills the tile, label and link arrays, picks the starting cursor, computes the fitted
 * layout and registers the screen as the hud's active layer. getStatus turns keys into cursor
 * moves, mode toggles, a popup menu or closing. update feeds queued strings to handleCommand,
 * which posts a command carrying mapName and the cursor tile's id. paint reads the same arrays
 * and, outside fit mode, moves the origin so the cursor stays visible.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScreen implements Screen {
    public String mapName;
    public String title;
    /**
     * Index of the tile whose id matched the targetId given to loadData, or -1; paint draws marker
     * frame 0 beside it.
     */
    public int targetIndex;
    /**
     * Index of the tile flagged with bit 2 or matching goalId, or -1; it wins over targetIndex as
     * the starting cursor.
     */
    public int goalIndex;

    /**
     * Index of the selected tile; every lookup multiplies it by 6 to reach that tile's record.
     */
    public int cursor;
    public byte[] extraData;
    public int tileCount;
    // per tile: column, row, flags, colour index, id low byte, id high byte
    public byte[] tiles;
    public String[] tileLabels;
    // per link: from column, from row, to column, to row
    public byte[] links;
    /**
     * Shared by all instances and loaded only once; drawMarker picks one of its 16-pixel frames by
     * shifting the image and clipping.
     */
    public static Image pointerImage;
    public MenuView popup;

    /**
     * Cell size used outside fit mode, eight thirds of the font height, so a 12-pixel font gives
     * 32.
     */
    public int defaultScale;

    /**
     * Pixel size of one grid cell; tiles fill three quarters of it and links join points a third
     * of the way into it.
     */
    public int tileSize;
    /**
     * Pixels the origin moves per paint while the cursor tile is off screen outside fit mode: 12
     * for maps up to 10 by 10, else 18.
     */
    public int scrollStep;
    /**
     * True when the whole map is scaled to the screen; tile labels are then hidden and only the
     * cursor tile's label is drawn at the bottom.
     */
    public boolean fitMode;
    public int originX;
    public int originY;
    /**
     * Bounds of the occupied columns and rows, found by computeLayout; drawing subtracts minCol
     * and minRow so the top-left tile lands on the origin.
     */
    public int minCol;
    public int minRow;
    public int maxCol;
    public int maxRow;
    /**
     * Height left for the map below the title line, less 22 pixels; it also sets the lower scroll
     * limit.
     */
    public int viewHeight;
    /**
     * RGB colours indexed by a tile's colour nibble.
     */
    public int[] palette =
            new int[]{16777215, 65535, 65280, 16711680, 16776960, 12632256, 16711935};


    /**
     * Returns true after parsing, or prints the stack trace and returns false if anything throws.
     * Header bytes 2 and 3 give the tile and link counts. A zero-terminated UTF-8 title starts at
     * byte 4. Each tile then takes four bytes plus a zero-terminated label, and the links follow
     * at two bytes each. An id of 65535 for targetId or goalId means no match is looked for.
     */
    public final boolean loadData(byte[] data, int targetId, int goalId) {
        this.viewHeight = AppCanvas.screenHeight - AppCanvas.fontHeight - 22;
        this.scrollStep = 12;
        this.defaultScale = AppCanvas.fontHeight * 8 / 3;

        this.tileCount = data[2] & 255;
        int linkCount = data[3] & 255;

        this.tiles = new byte[this.tileCount * 6];
        this.links = new byte[linkCount * 4];
        this.tileLabels = new String[this.tileCount];

        try {
            int offset = 4;

            // If no zero byte ends the title, title keeps its old value and tile parsing starts at
            // byte 4.
            for (int j = 4; j < data.length; j++) {
                if (data[j] == 0) {
                    byte[] titleBytes = new byte[j - offset];
                    System.arraycopy(data, offset, titleBytes, 0, titleBytes.length);
                    this.title = new String(titleBytes, "UTF-8");
                    offset = j + 1;
                    break;
                }
            }

            this.targetIndex = -1;
            this.goalIndex = -1;

            for (int j = 0; j < this.tileCount; j++) {
                // The first byte holds the column in its low nibble and the row in its high one;
                // 0x53 puts the tile at column 3, row 5.
                this.tiles[j * 6] = (byte) (data[offset] & 15);
                this.tiles[j * 6 + 1] = (byte) (data[offset] >> 4 & 15);
                // The second byte holds flags in its high nibble and the colour index in its low
                // one, so 0x24 gives flags 2, the goal bit, and colour 4.
                this.tiles[j * 6 + 2] = (byte) (data[offset + 1] >> 4 & 15);
                if ((this.tiles[j * 6 + 2] & 2) > 0) {
                    this.goalIndex = j;
                }

                this.tiles[j * 6 + 3] = (byte) (data[offset + 1] & 15);
                // The last two bytes are the tile id, low byte first; 0x34 then 0x12 give id 4660.
                this.tiles[j * 6 + 4] = data[offset + 2];
                this.tiles[j * 6 + 5] = data[offset + 3];
                offset += 4;
                int end;
                // Reads the label up to its zero byte; without one the label stays null and offset
                // does not move.
                for (end = offset; end < data.length; end++) {
                    if (data[end] == 0) {
                        byte[] labelBytes = new byte[end - offset];
                        System.arraycopy(data, offset, labelBytes, 0, labelBytes.length);
                        this.tileLabels[j] = new String(labelBytes, "UTF-8");
                        offset = end + 1;
                        break;
                    }
                }

                int tileId;
                if ((tileId =
                        (this.tiles[j * 6 + 4] & 255)
                                + ((this.tiles[j * 6 + 5] & 255) << 8))
                        == targetId
                        && targetId != 65535) {
                    this.targetIndex = j;
                }

                // This check runs after the flag check, so an id match overrides a flagged goal,
                // and a later match overrides an earlier one.
                if (tileId == goalId && goalId != 65535) {
                    this.goalIndex = j;
                }
            }

            for (int j = 0; j < linkCount; j++) {
                // Each link is a pair of bytes: the first holds the start column and row, the
                // second the end column and row, each as low nibble then high nibble.
                this.links[j * 4] = (byte) (data[offset + j * 2] & 15);
                this.links[j * 4 + 1] = (byte) (data[offset + j * 2] >> 4 & 15);
                this.links[j * 4 + 2] = (byte) (data[offset + j * 2 + 1] & 15);
                this.links[j * 4 + 3] = (byte) (data[offset + j * 2 + 1] >> 4 & 15);
            }

            // With neither a goal nor a target, cursor keeps whatever value it already had.
            if (this.goalIndex != -1) {
                this.cursor = this.goalIndex;
            } else if (this.targetIndex != -1) {
                this.cursor = this.targetIndex;
            }

            // Tries fit mode first; computeLayout falls back to defaultScale when cells would be
            // under 5 pixels.
            this.computeLayout();

            if (pointerImage == null) {
                pointerImage = AppCanvas.loadImage("mp");
            }

            // Takes the place of any previous active layer in the hud's open list, so this screen
            // is the one on top.
            if (AppCanvas.hud.activeLayer != null) {
                AppCanvas.hud.openMenus.removeElement(AppCanvas.hud.activeLayer);
            }

            AppCanvas.hud.activeLayer = this;
            AppCanvas.hud.openMenus.addElement(this);
            AppCanvas.toastTimer = -1;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Handles one key and always returns -1000. A key of -1000 is ignored, and so is any key while
     * a popup is open. LEFT and RIGHT step through tiles in record order, wrapping at both ends,
     * while UP and DOWN change rows through moveSelection.
     */
    public final int getStatus(int keyState) {
        if (keyState != -1000) {
            if (popup == null) {
                int action = AppCanvas.instance.getGameAction(keyState);
                if (action == Canvas.LEFT) {
                    this.cursor--;
                    if (this.cursor < 0) {
                        this.cursor = this.tileCount - 1;
                    }
                } else if (action == Canvas.RIGHT) {
                    this.cursor++;
                    if (this.cursor > this.tileCount - 1) {
                        this.cursor = 0;
                    }
                } else if (action == Canvas.UP) {
                    this.moveSelection(true);
                } else if (action == Canvas.DOWN) {
                    this.moveSelection(false);
                } else if (keyState == Canvas.KEY_STAR) {
                    this.toggleMode();
                } else if (action != Canvas.FIRE && keyState != -6) {
                    if (keyState == -7) {
                        if (this.popup != null) {
                            AppCanvas.hud.openMenus.removeElement(this.popup);
                        }

                        AppCanvas.hud.openMenus.removeElement(this);
                        AppCanvas.hud.activeLayer = null;
                    }
                } else {
                    if (this.popup != null) {
                        AppCanvas.hud.openMenus.removeElement(this.popup);
                    }

                    // Any older popup is removed first, so this screen owns at most one menu.
                    this.popup =
                            AppCanvas.hud.handleMessage(AppCanvas.hud.defaultLayer, true);
                }

                return -1000;
            }
        }

        return -1000;
    }

    /**
     * Walks the queue in place. Non-array entries go to handleCommand as strings and are removed
     * when it returns non-zero; arrays and zero results stay, and the index moves past them. A
     * negative result stops the walk and is returned; otherwise the result is 0.
     */
    public final byte update(Vector pendingCommands) {
        int index = 0;

        while (index < pendingCommands.size()) {
            Object command = pendingCommands.elementAt(index);
            byte result = 0;
            if (!command.getClass().isArray()) {
                result = this.handleCommand((String) command);
            }

            if (result != 0) {
                // The size check covers handleCommand having shrunk the queue.
                if (pendingCommands.size() > index) {
                    pendingCommands.removeElementAt(index);
                }

                if (result < 0) {
                    return result;
                }
            } else {
                index++;
            }
        }

        return 0;
    }

    /**
     * Always clears popup and returns 1, so update removes every string it passes in, matched or
     * not.
     */
    public final byte handleCommand(String cmd) {
        if (cmd.startsWith("map move")) {
            // Tiles with colour index 5 refuse a move and queue a message instead of posting one.
            if (this.tiles[this.cursor * 6 + 3] == 5) {
                AppCanvas.pendingMessages.addElement("<pmg>那个地方您尚未探索，请探索过再试。");
            } else {
                int tileId =
                        (this.tiles[this.cursor * 6 + 4] & 255)
                                + ((this.tiles[this.cursor * 6 + 5] & 255) << 8);
                // The posted text is "~", the command, mapName and the decimal tile id, separated
                // by spaces; "map move" on tile 4660 of map m gives "~map move m 4660".
                AppCanvas.postCommand("~" + cmd + " " + this.mapName + " " + tileId);
            }
        } else if (cmd.startsWith("map ") && !cmd.endsWith(" ?")) {
            int tileId =
                    (this.tiles[this.cursor * 6 + 4] & 255)
                            + ((this.tiles[this.cursor * 6 + 5] & 255) << 8);
            AppCanvas.postCommand("~" + cmd + " " + this.mapName + " " + tileId);
        }

        this.popup = null;
        return 1;
    }

    /**
     * Entering fit mode recomputes the layout, which may switch fit mode straight back off.
     * Leaving it only restores defaultScale and keeps the current origin.
     */
    public final void toggleMode() {
        this.fitMode = !this.fitMode;
        if (this.fitMode) {
            this.computeLayout();
        } else {
            this.tileSize = this.defaultScale;
        }
    }

    /**
     * Scans all tiles for their column and row bounds, then takes the largest cell that fits both
     * the screen width and viewHeight, capped at 20. It returns false with fit mode off and
     * defaultScale when that cell is under 5 pixels; otherwise it centres the grid and returns
     * true.
     */
    private boolean computeLayout() {
        // 100 is above any nibble value, so the first tile always replaces the minimum.
        this.minCol = 100;
        this.maxCol = 0;
        this.minRow = 100;
        this.maxRow = 0;

        for (int index = 0; index < this.tileCount; index++) {
            if (this.minCol > this.tiles[index * 6]) {
                this.minCol = this.tiles[index * 6];
            }

            if (this.maxCol < this.tiles[index * 6]) {
                this.maxCol = this.tiles[index * 6];
            }

            if (this.minRow > this.tiles[index * 6 + 1]) {
                this.minRow = this.tiles[index * 6 + 1];
            }

            if (this.maxRow < this.tiles[index * 6 + 1]) {
                this.maxRow = this.tiles[index * 6 + 1];
            }
        }

        int columns = this.maxCol - this.minCol + 1;
        int rows = this.maxRow - this.minRow + 1;
        if (columns <= 10 && rows <= 10) {
            this.scrollStep = 12;
        } else {
            this.scrollStep = 18;
        }

        // For 8 columns and 6 rows on a 176-wide screen with viewHeight 170: 176/8 is 22 and 170/6
        // is 28, so 22 is kept and then capped to 20.
        this.tileSize = AppCanvas.screenWidth / columns;
        if (this.tileSize > this.viewHeight / rows) {
            this.tileSize = this.viewHeight / rows;
        }

        this.tileSize = this.tileSize > 20 ? 20 : this.tileSize;
        if (this.tileSize < 5) {
            this.fitMode = false;
            this.tileSize = this.defaultScale;
            return false;
        } else {
            // Centres the block: 8 columns of 20 on a 176-wide screen give originX 88 - 80 = 8.
            this.originX = AppCanvas.screenWidth / 2 - columns * this.tileSize / 2;
            this.originY =
                    (AppCanvas.screenHeight - AppCanvas.fontHeight) / 2 - rows * this.tileSize / 2;
            this.fitMode = true;
            return true;
        }
    }

    // picks the nearest tile on another row, searching backwards when moving up
    private void moveSelection(boolean up) {
        // Moving up from the top row wraps to the last tile; moving down from the bottom row wraps
        // to the first.
        if (this.tiles[this.cursor * 6 + 1] == this.minRow && up) {
            this.cursor = this.tileCount - 1;
        } else if (this.tiles[this.cursor * 6 + 1] == this.maxRow && !up) {
            this.cursor = 0;
        } else {
            // Squared distances keep the same order as real distances without square roots.
            int[] distances = new int[this.tileCount];

            for (int index = 0; index < this.tileCount; index++) {
                distances[index] =
                        (this.tiles[index * 6] - this.tiles[this.cursor * 6])
                                        * (this.tiles[index * 6] - this.tiles[this.cursor * 6])
                                + (this.tiles[index * 6 + 1] - this.tiles[this.cursor * 6 + 1])
                                        * (this.tiles[index * 6 + 1]
                                                - this.tiles[this.cursor * 6 + 1]);
            }

            int bestDistance = 10000;
            int candidate = this.cursor;
            int best = 0;

            // Steps from the cursor in record order, backwards for up and forwards for down, and
            // keeps the closest tile on a different row; the strict comparison keeps the first of
            // equal distances. From (2,3) moving up, (2,2) at distance 1 beats (4,2) at distance
            // 5. If none is found, the cursor goes to tile 0.
            while ((candidate += up ? -1 : 1) >= 0 && candidate < this.tileCount) {
                if (bestDistance > distances[candidate]
                        && this.tiles[candidate * 6 + 1] != this.tiles[this.cursor * 6 + 1]) {
                    best = candidate;
                    bestDistance = distances[candidate];
                }
            }

            this.cursor = best;
        }
    }

    /**
     * Draws frame number variant of pointerImage at x, y; the clip it sets stays in force, so
     * callers reset it afterwards. Anchor 20 is TOP|LEFT.
     */
    private static void drawMarker(Graphics g, int x, int y, int variant) {
        g.setClip(x, y, 16, 16);
        g.drawImage(pointerImage, x - variant * 16, y, 20);
    }

    /**
     * Paints the background, links, tiles with their flag markers and labels, the cursor frame,
     * the target and goal markers, the title with a one-pixel shadow, the fit-mode cursor label,
     * the soft-key bar when no popup is open, and a final marker at the top right.
     */
    public final void paint(Graphics g) {
        AppCanvas.instance.drawTiledPanel(g, "tou5", 0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
        g.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
        g.setColor(16777215);

        int index;
        int x;
        int y;
        int markerX;
        int markerY;
        // Links are drawn before tiles, so the tile squares cover the line ends.
        for (index = 0; index < this.links.length / 4; index++) {
            x = this.tileSize * (this.links[index * 4] - this.minCol) + this.tileSize / 3;
            y =
                    this.tileSize * (this.links[index * 4 + 1] - this.minRow)
                            + this.tileSize / 3;
            int toX =
                    this.tileSize * (this.links[index * 4 + 2] - this.minCol) + this.tileSize / 3;
            int toY =
                    this.tileSize * (this.links[index * 4 + 3] - this.minRow)
                            + this.tileSize / 3;
            g.drawLine(this.originX + x, this.originY + y, this.originX + toX, this.originY + toY);
        }

        for (index = 0; index < this.tileCount; index++) {
            // Flag bit 4 replaces the palette colour with a fixed grey; flag bit 1 adds marker
            // frame 1 at the tile's centre.
            if ((this.tiles[index * 6 + 2] & 4) > 0) {
                g.setColor(12632256);
            } else {
                g.setColor(this.palette[this.tiles[index * 6 + 3] & 15]);
            }

            x = this.tileSize * (this.tiles[index * 6] - this.minCol) + this.originX;
            y =
                    this.tileSize * (this.tiles[index * 6 + 1] - this.minRow) + this.originY;
            g.fillRect(x, y, this.tileSize * 3 / 4, this.tileSize * 3 / 4);
            g.setColor(0);
            g.drawRect(x, y, this.tileSize * 3 / 4, this.tileSize * 3 / 4);
            if ((this.tiles[index * 6 + 2] & 1) > 0) {
                drawMarker(g, x + this.tileSize / 2, y + this.tileSize / 2, 1);
                g.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
            }

            if (!this.fitMode) {
                g.setColor(0);
                // Labels under 3 characters fit on one line; longer ones show their first two
                // characters, then the rest one font height below.
                if (this.tileLabels[index].length() < 3) {
                    g.drawString(this.tileLabels[index], x, y, 20);
                } else {
                    g.drawString(
                            this.tileLabels[index].substring(0, 2),
                            x,
                            y,
                            20);
                    int secondLineY = y + AppCanvas.fontHeight;
                    g.drawString(
                            this.tileLabels[index].substring(2),
                            x,
                            secondLineY,
                            20);
                }
            }
        }

        x = this.tileSize * (this.tiles[this.cursor * 6] - this.minCol) + this.originX;
        y =
                this.tileSize * (this.tiles[this.cursor * 6 + 1] - this.minRow) + this.originY;
        // The cursor frame shows in 3 of every 5 frames, which makes it blink.
        if (AppCanvas.frameCount % 5 < 3) {
            g.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
            g.setColor(10551200);
            int frameSize = this.tileSize * 3 / 4 + 4;
            g.drawRect(x - 2, y - 2, frameSize, frameSize);
            g.drawRect(x - 3, y - 3, frameSize + 2, frameSize + 2);
        }

        // Outside fit mode the origin moves by scrollStep on each paint while the cursor tile is
        // outside the map area, so the view catches up over several frames.
        if (!this.fitMode) {
            if (x < 0) {
                this.originX += this.scrollStep;
            } else if (x + this.tileSize > AppCanvas.screenWidth) {
                this.originX -= this.scrollStep;
            }

            if (y < AppCanvas.fontHeight) {
                this.originY += this.scrollStep;
            } else if (y + this.tileSize > AppCanvas.fontHeight + this.viewHeight) {
                this.originY -= this.scrollStep;
            }
        }

        if (this.targetIndex >= 0) {
            markerX =
                    this.tileSize * (this.tiles[this.targetIndex * 6] - this.minCol)
                            + this.originX;
            markerY =
                    this.tileSize
                                    * (this.tiles[this.targetIndex * 6 + 1] - this.minRow)
                            + this.originY;
            drawMarker(g, markerX + this.tileSize / 4 - 12, markerY + this.tileSize / 2, 0);
        }

        if (this.goalIndex >= 0) {
            markerX =
                    this.tileSize * (this.tiles[this.goalIndex * 6] - this.minCol)
                            + this.originX;
            markerY =
                    this.tileSize * (this.tiles[this.goalIndex * 6 + 1] - this.minRow)
                            + this.originY;
            drawMarker(g, markerX + this.tileSize / 2, markerY + this.tileSize / 2 - 8, 2);
        }

        g.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
        g.setColor(0);
        g.drawString(this.title, 1, 1, 20);
        g.setColor(16777215);
        g.drawString(this.title, 0, 0, 20);
        if (this.fitMode) {
            int labelY = AppCanvas.screenHeight - AppCanvas.fontHeight - 2;
            g.setColor(0);
            // Anchor 17 is TOP|HCENTER, which centres the label on the middle of the screen.
            g.drawString(this.tileLabels[this.cursor], AppCanvas.screenWidth / 2 + 1, labelY + 1, 17);
            g.setColor(16777215);
            g.drawString(this.tileLabels[this.cursor], AppCanvas.screenWidth / 2, labelY, 17);
        }

        if (this.popup == null) {
            AppCanvas.instance.drawSoftKeyBar(g, "选择", "退出", false);
        }

        drawMarker(g, AppCanvas.screenWidth - 24, 8, 4);
    }
}
