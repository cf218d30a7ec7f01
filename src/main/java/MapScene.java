/*
 * Runs one tile-based map scene: it decodes a binary map blob into autotiles, tile frame tables,
 * decor image records, trigger records and a grid of four bytes per tile, then reads and edits
 * that state each frame. update drains a pending queue of byte packets and text commands; these
 * add, move or remove objects, patch tiles, start a queued story or switch to combat. getStatus
 * advances the story script, steps the moving objects, keeps the camera on the player and maps key
 * codes to posted commands or player moves. paint draws, in order, the scrolled ground buffer,
 * animated tiles, decor, objects sorted by y, overlay tiles, labels, birds and the story prompt.
 * loadMap must run before any drawing, and the ground stays blank until centerViewOn or the combat
 * branch builds groundCache.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapScene implements Screen {

    /**
     * Shared by every instance; the constructor seeds it together with killCycle, and only while
     * it is still 0.
     */
    public static int lastKill;
    /**
     * Rewritten by "<r>killcycle N" as N * 1000 / 150, so N = 30 gives 200.
     */
    public static int killCycle;

    /**
     * Read straight from header byte 18, with mapHeightTiles from byte 19; the row stride of
     * tileData is mapWidthTiles.
     */
    public byte mapWidthTiles;
    public byte mapHeightTiles;
    /**
     * The visible pixel area is the smaller of the map's pixel size and the screen size, set in
     * loadMap.
     */
    public int viewWidth;
    public int viewHeight;

    /**
     * Holds NpcDialog entries. Ids below 1000 are stepped and moved each frame; ids of 1000 and up
     * only turn at random and answer interactAt.
     */
    public Vector objects;
    /**
     * Id of the object the camera follows, set by "<r>walk" or "<r>follow".
     */
    public short playerId;
    /**
     * Frame of the last key-driven player move; -1 means no held-key walk is pending.
     */
    public volatile int lastActionTick;

    /**
     * Spare buffer for drawBackgroundLayer, swapped with groundCache after each scroll so the two
     * images alternate roles.
     */
    public Image fixedLayer;
    public Graphics fixedGfx;
    /**
     * Holds the ground as seen at lastViewX/lastViewY; null until centerViewOn or the combat
     * branch rebuilds it.
     */
    public Image groundCache;
    public Graphics groundGfx;

    /**
     * Key movement is accepted only at 0; "<r>follow" sets -3, and "<r>stop" sets -4, which
     * survives map reloads.
     */
    public byte mainManMovingState;
    public int monsterRate;
    /**
     * Cursor into the packet being parsed; readVarInt and readString move it past what they
     * consume.
     */
    public int readPos;

    public boolean birdsFlying;
    // [0] flight direction, then (active, x, y) for each of two birds
    public int[] birdScript = new int[7];
    /**
     * Sprite name used for the birds; it defaults to "24" when "<r>bird" carries no name.
     */
    public String birdSprite;

    /**
     * Top-left map pixel of the view, always passed through setViewPosition so it stays inside the
     * map.
     */
    public int viewX;
    public int viewY;
    /**
     * View position that groundCache currently shows; drawBackgroundLayer compares it with
     * viewX/viewY to find the freshly exposed strips.
     */
    public int lastViewX;
    public int lastViewY;

    /**
     * Indexed by the low nibble of a tile's first byte, so there are at most 15 entries; nibble
     * value 15 means a plain tile.
     */
    public AutoTile[] autoTiles;

    /**
     * Loaded once and kept for the whole run. There are 24 sheets of 16 tiles each, so frame
     * indexes 0 to 383 (24 * 16) address these sheets.
     */
    public static Image[] tiles;

    /**
     * Extra frames for each frame entry; 0 means the entry does not animate.
     */
    public byte[] tileFrameCounts;
    /**
     * First frame index of each entry. Values of 384 or more address tileExtraImages after
     * subtracting 384.
     */
    public short[] tileFrameOffsets;
    /**
     * Extra sheets of 16 tiles each for frame indexes of 384 and up; null when the map needs none.
     */
    public Image[] tileExtraImages;

    // 12-byte records: image index, source info, x, y, width, height, visible flag, sprite id
    public byte[] imageAssets;
    /**
     * Alternates Integer offset and Image, so byte 0 of an imageAssets record always points at an
     * odd index. Null when the map has no decor images.
     */
    public Vector decorImages;

    // 4-byte records: tile x, tile y, trigger id (little endian)
    public byte[] tileFlags;

    // 4 bytes per tile
    public byte[] tileData;
    /**
     * Holds (tile x, tile y) byte pairs of tiles that animate; drawHotSpots redraws them every
     * frame over the cached ground.
     */
    public Vector aniTiles;
    /**
     * Holds sprite id, mode, target x and target y, as parsed by setSpriteMove; moveSprite uses it
     * on every paint.
     */
    public int[] spriteMove;

    /**
     * Cached player object, looked up lazily through findObject(playerId) and reset by "<r>walk"
     * and "<r>follow".
     */
    public NpcDialog mainMan;
    /**
     * Translation that centres a map smaller than the screen; the shake step ('k') also wobbles
     * offsetX by 2 pixels either way.
     */
    public int offsetX;
    public int offsetY;

    /**
     * Non-null while a story plays; it queues "<a>" lines that advanceScript consumes one step at
     * a time.
     */
    public Vector messageQueue;
    /**
     * Current story step; element 0 is its kind: 1 shake, 2 pan, 3 text wait, 4 frame wait, 5
     * hold.
     */
    public int[] scriptStep;
    /**
     * Sent along with "storyend" when the story finishes, then cleared.
     */
    public String nextMapId;
    public Image promptImage;
    public String skin;

    public MapScene() {
        this.objects      = new Vector();
        this.aniTiles      = new Vector();

        // lastKill is static, so these defaults apply only the first time a scene is built.
        if (lastKill == 0) {
            killCycle = 134;
            lastKill = -200;
        }
    }

    private static void loadTiles() {
        if (tiles == null) {
            tiles = new Image[24];
            for (int i = 0; i < 24; i++) {
                String path = "/d/" + i + ".dat";
                byte[] _data = AppCanvas.readResource(path);
                // Uses the low byte of the data length as the argument to AppCanvas.unxorBytes
                // before the bytes are decoded as an image.
                AppCanvas.unxorBytes(_data, (byte)(_data.length & 0xFF));
                tiles[i] = Image.createImage(_data, 0, _data.length);
            }
        }
    }

    /**
     * The header holds little-endian offsets into mapData for each table: bytes 2 and 4-5 give the
     * autotiles, 6 and 8-9 the frame table, 10 and 12-13 the decor records, 14 and 16-17 the
     * trigger records, and 18-19 the map size. The tile grid starts at byte 20.
     */
    private void loadMap(byte[] mapData) {
        loadTiles();

        // Objects and animated-tile entries from a previous map are dropped before the new tables
        // are read.
        objects.removeAllElements();
        aniTiles.removeAllElements();

        imageAssets      = new byte[0];
        decorImages     = null;

        int autoCount        = mapData[2] & 15;
        int autoMaskOffset   = (mapData[4] & 255) + ((mapData[5] & 255) << 8);

        autoTiles = new AutoTile[autoCount];
        for (int i = 0; i < autoCount; i++) {
            // Each autotile entry is 4 bytes: a little-endian offset, then a length.
            int offset = (mapData[autoMaskOffset + i * 4] & 255) + ((mapData[autoMaskOffset + i * 4 + 1] & 255) << 8);
            int len    = (mapData[autoMaskOffset + i * 4 + 2] & 255) + ((mapData[autoMaskOffset + i * 4 + 3] & 255) << 8);
            // An offset of 0 means the autotile data sits in a resource file named by the length
            // field, and its first two bytes are skipped.
            if (offset == 0) {
                byte[] _data = AppCanvas.readResource("/d/" + len + ".tij");
                autoTiles[i] = new AutoTile(_data, 2, _data.length - 2);
            } else {
                autoTiles[i] = new AutoTile(mapData, offset, len);
            }
        }

        int totalFrames = mapData[6] & 255;

        int tileMaskInfoOffset = (mapData[8] & 255) + ((mapData[9] & 255) << 8);

        tileFrameCounts = new byte[totalFrames];

        tileFrameOffsets = new short[totalFrames];

        short maxFrame = 0;
        // Frame records are 3 bytes: a frame count, then a little-endian first-frame index. The
        // largest index decides how many extra sheets are needed.
        for (int i = 0; i < totalFrames; i++) {
            tileFrameCounts[i] = mapData[tileMaskInfoOffset + i * 3];
            tileFrameOffsets[i] = (short)(mapData[tileMaskInfoOffset + i * 3 + 1] & 255);
            tileFrameOffsets[i] += ((mapData[tileMaskInfoOffset + i * 3 + 2] & 255) << 8);
            if (tileFrameOffsets[i] > maxFrame) {
                maxFrame = tileFrameOffsets[i];
            }
        }

        if (maxFrame >= 384) {
            // This rounds up to whole sheets of 16. For example, maxFrame 400 gives 17 frames past
            // 383, which is 1 sheet with a remainder, so 2 sheets.
            int count = ((maxFrame  - 384 + 1) / 16);
            if (((maxFrame  - 384 + 1) % 16) != 0) {
                count = count + 1;
            }

            tileExtraImages = new Image[count];

            // The 4-byte extra-sheet entries (offset, length) follow right after the frame
            // records.
            int tileExtraImageInfoOffset = tileMaskInfoOffset + totalFrames * 3;
            for (int i = 0; i < count; i++) {
                int offset = (mapData[tileExtraImageInfoOffset + i * 4] & 255) + ((mapData[tileExtraImageInfoOffset + i * 4 + 1] & 255) << 8);
                int len = (mapData[tileExtraImageInfoOffset + i * 4 + 2] & 255) + ((mapData[tileExtraImageInfoOffset + i * 4 + 3] & 255) << 8);
                 tileExtraImages[i] = Image.createImage(mapData, offset, len);
            }
        } else {
            tileExtraImages = null;
        }

        int imgCount = mapData[10] & 255;

        if (imgCount > 0) {
            decorImages = new Vector();

            int imageAssetsInfoOffset = (mapData[12] & 255) + ((mapData[13] & 255) << 8);

            imageAssets = new byte[imgCount * 12];
            // The records are copied so that byte 0 can be rewritten into a decorImages index
            // without touching mapData.
            System.arraycopy(mapData, imageAssetsInfoOffset, imageAssets, 0, imageAssets.length);

            for (int i = 0; i < imgCount; i++) {
                int offset = (mapData[imageAssetsInfoOffset + i * 12] & 255) + ((mapData[imageAssetsInfoOffset + i * 12 + 1] & 255) << 8);
                int len = (mapData[imageAssetsInfoOffset + i * 12 + 2] & 255) + ((mapData[imageAssetsInfoOffset + i * 12 + 3] & 255) << 8);

                // decorImages holds (offset, image) pairs so identical images are created once
                boolean freshen = false;
                for (int j = 0; j < decorImages.size(); j += 2) {
                    if (offset == ((Integer)decorImages.elementAt(j)).intValue()) {
                        // A repeated offset reuses the existing Image; j + 1 is the index of the
                        // Image that follows its offset.
                        imageAssets[i * 12] = (byte)(j + 1);
                        freshen = true;
                        break;
                    }
                }

                if (!freshen) {
                    decorImages.addElement(new Integer(offset));
                    decorImages.addElement(Image.createImage(mapData, offset, len));
                    imageAssets[i * 12] = (byte)(decorImages.size() - 1);
                }
            }
        }

        int lightVerticesCount = mapData[14] & 255;

        int lightVerticesInfoOffset = (mapData[16] & 255) + ((mapData[17] & 255) << 8);

        // Trigger records are copied into an array of their own so that packet type 29 can later
        // grow or edit them.
        tileFlags = new byte[lightVerticesCount * 4];
        System.arraycopy(mapData, lightVerticesInfoOffset, tileFlags, 0, tileFlags.length);

        mapWidthTiles = mapData[18];
        mapHeightTiles = mapData[19];

        tileData = new byte[mapWidthTiles * mapHeightTiles * 4];
        System.arraycopy(mapData, 20, tileData, 0, tileData.length);
        // Each tile is listed in aniTiles at most once: the continue statements skip the later
        // checks once the tile is listed. A static base layer falls through to the overlay check
        // on byte 2.
        for (int i = 0; i < mapHeightTiles; i++) {
            for (int j = 0; j < mapWidthTiles; j++) {
                int aniId;
                int mask;
                if (((tileData[(i * mapWidthTiles + j) * 4]) & 0x0F) < 15) {
                    aniId = ((tileData[(i * mapWidthTiles + j) * 4]) & 0x0F);
                    // An autotile animates only when it has more than one frame. A single-frame
                    // autotile falls through to the overlay check.
                    if (autoTiles[aniId].frameCount <= 1) {
                    } else {
                        byte[] ani = new byte[2];
                        ani[0] = (byte)j;
                        ani[1] = (byte)i;
                        aniTiles.addElement(ani);
                        continue ;
                    }
                } else {
                    aniId = tileData[(i * mapWidthTiles + j) * 4 + 1] & 0xFF;
                    if (aniId < 255) {
                        mask = tileData[(i * mapWidthTiles + j) * 4 + 3];
                        // Bit 7 of byte 3 is tested here for the base layer as well as for the
                        // overlay; when it is set, the tile is not listed from this check.
                        if ((mask & 0x80) == 0) {
                            if (tileFrameCounts[aniId] > 0) {
                                byte[] ani = new byte[2];
                                ani[0] = (byte)j;
                                ani[1] = (byte)i;
                                aniTiles.addElement(ani);
                                continue ;
                            }
                        }
                    }
                }

                aniId = tileData[(i * mapWidthTiles + j) * 4 + 2] & 0xFF;
                if (aniId < 255) {
                    mask = tileData[(i * mapWidthTiles + j) * 4 + 3];
                    if ((mask & 0x80) == 0) {
                        if (tileFrameCounts[aniId] > 0) {
                            byte[]ani = new byte[2];
                            ani[0] = (byte)j;
                            ani[1] = (byte)i;
                            aniTiles.addElement(ani);
                            continue ;
                        }
                    }
                }
            }
        }
        // For example, a 10-tile map is 160 pixels wide; on a 240-pixel screen viewWidth becomes
        // 160 and offsetX becomes (240 - 160) / 2 = 40.
        this.viewWidth = (mapWidthTiles * 16 > AppCanvas.screenWidth ? AppCanvas.screenWidth : mapWidthTiles * 16);
        this.viewHeight = (mapHeightTiles * 16 > AppCanvas.screenHeight ? AppCanvas.screenHeight : mapHeightTiles * 16);

        if (mapWidthTiles * 16 < AppCanvas.screenWidth) {
            this.offsetX = (AppCanvas.screenWidth - mapWidthTiles * 16) / 2;
        } else {
            this.offsetX = 0;
        }

        if (mapHeightTiles * 16 < AppCanvas.screenHeight) {
            this.offsetY = (AppCanvas.screenHeight - mapHeightTiles * 16) / 2;
        } else {
            this.offsetY = 0;
        }
        // Clears the shared back buffer to white across the full screen before the new map is
        // drawn.
        AppCanvas.backGraphics.setFont(AppCanvas.font);
        AppCanvas.backGraphics.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
        AppCanvas.backGraphics.setColor(0xFFFFFF);
        AppCanvas.backGraphics.fillRect(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
    }

    /**
     * Takes a raw key code and returns it, or returns -1000 once the key has been used; it also
     * runs the per-frame logic.
     */
    public final int getStatus(int state) {
        // While a story plays, each call advances the script and the key is swallowed. A result of
        // -1 ends the story and drops its queue and prompt image.
        if (messageQueue != null) {
            if (advanceScript() < 0) {
                messageQueue = null;
                promptImage = null;
            }
            state = -1000;
        }

        for (int i = 0; i < objects.size(); i++) {
            NpcDialog npc = (NpcDialog)objects.elementAt(i);
            if (npc.npcId < 1000) {
                // When step reports 2, the object moves one half-tile through stepObject.
                if (npc.step(this) == 2) {
                    stepObject(npc);
                }

                // The camera tracks the player only outside a story, so the story's pans are not
                // undone.
                if (npc.npcId == playerId && messageQueue == null) {
                    setViewPosition(npc.prevX * 8 - (this.viewWidth / 2), npc.prevY * 8 - (this.viewHeight / 2));
                }
            } else if (npc.active && AppCanvas.frameCount % 40 == 0) {
                // Every 40 frames, each active object with an id of 1000 or more turns to a random
                // facing of 0, 2, 4 or 6.
                npc.facing = (byte)(Math.abs(AppCanvas.random.nextInt() % 4) * 2);
            }
        }

        if (state != -1000) {
            int key = AppCanvas.instance.getGameAction(state);
            if (!AppCanvas.busy) {
                int keyNumber;
                // Number keys 0, 1, 3, 7 and 9 post their digit with one prefix, and key 5 posts
                // with "~". The raw codes -6 and -7 post the same text as keys 1 and 0.
                if ((keyNumber = state - Canvas.KEY_NUM0) == 0 || keyNumber == 1 || keyNumber == 3 || keyNumber == 7 || keyNumber == 9) {
                    AppCanvas.postCommand(new StringBuffer().append("\u001c").append(String.valueOf(keyNumber)).toString());

                } else if (keyNumber == 5) {
                    AppCanvas.postCommand(new StringBuffer().append("~").append(keyNumber).toString());
                } else if (state == -6) {
                    AppCanvas.postCommand("\u001c1");
                } else if (state == -7) {
                    AppCanvas.postCommand("\u001c0");
                } else if (key == Canvas.UP || key == Canvas.DOWN || key == Canvas.LEFT || key == Canvas.RIGHT) {
                    if (this.mainMan == null) {
                        this.mainMan = findObject(playerId);
                    }
                    // A move starts only when the player is blocked, movement is free, and the
                    // player stands exactly on its target (x and y match prevX and prevY), so no
                    // step is already under way.
                    if (this.mainMan != null && this.mainMan.blocked && mainManMovingState == 0 && this.mainMan.prevX == this.mainMan.x && this.mainMan.prevY == this.mainMan.y) {
                        this.mainMan.move(key, this, true, AppCanvas.keyDown);
                        lastActionTick = AppCanvas.frameCount;
                    }
                }

                // The key counts as used even when it matched no case.
                state = -1000;
            } else {
                // While busy, one message is queued, and only if no menu is open; the key is then
                // returned unused.
                if (AppCanvas.hud.openMenus.size() == 0) {
                    AppCanvas.pendingMessages.addElement("<pmg>\u4f60\u73b0\u5728\u8fd8\u4e0d\u80fd\u8d70\u52a8");
                }
            }
        }

        // On key release, one more step is made after the move frame and the held-walk tick is
        // cleared.
        if (!AppCanvas.keyDown && lastActionTick > 0 && AppCanvas.frameCount > (lastActionTick)) {
            lastActionTick = -1;

            if (this.mainMan != null) {
                this.mainMan.step(this);
            }
            state = -1000;
        }

        if (lastActionTick > 0 && mainManMovingState == 0 ) {
            if (AppCanvas.busy) {
                lastActionTick = -1;
            } else {
                // While the key is held, from two frames after the move onward, the walk continues
                // in the player's current state, and only when it stands on a whole tile (both
                // half-tile coordinates even).
                if (AppCanvas.frameCount > (lastActionTick + 1)) {
                    if (this.mainMan == null) {
                        this.mainMan = findObject(playerId);
                    }
                    if (this.mainMan != null) {
                        if (this.mainMan.prevX % 2 == 0 && this.mainMan.prevY % 2 == 0) {
                            this.mainMan.move(this.mainMan.state, this, true, false);
                        }
                    }
                }
            }
        }

        return state;
    }

    public final void paint(Graphics g) {
        if (this.offsetX != 0 || this.offsetY != 0) {
            g.translate(this.offsetX, this.offsetY);
        }

        // The tile range has a one-tile margin on each side, so partly visible edge tiles are
        // included.
        int startTx = (this.viewX / 16) - 1;
        int endTx = ((this.viewX + this.viewWidth) / 16) + 1;
        int startTy = (this.viewY / 16) - 1;
        int endTy = ((this.viewY + this.viewHeight) / 16) + 1;
        drawBackgroundLayer(g, startTx, endTx, startTy, endTy);
        drawHotSpots(g);

        if (this.imageAssets != null) {
            drawSprites(g);
        }

        // Sorting by prevY puts objects further down the map later in the list, so they are drawn
        // over those above them.
        sort(this.objects);

        for (int i = 0; i < this.objects.size(); i++) {
            NpcDialog npc = (NpcDialog)this.objects.elementAt(i);

            // Objects use half-tile coordinates of 8 pixels each, so prevX * 8 is a pixel
            // position.
            int curViewX = npc.prevX * 8 - this.viewX;
            int curViewY = npc.prevY * 8 - this.viewY;
            // Culling allows a sprite width of overhang on the left but none above the view.
            if (curViewX < -npc.spriteWidth || curViewX > this.viewWidth || curViewY < 0 || curViewY > this.viewHeight) {
            } else {
                drawObject(g, npc, curViewX, curViewY);
            }
        }

        // Overlay tiles with bit 7 of byte 3 set are drawn after the objects, so they cover them.
        drawOverlayTiles(g, startTx, endTx, startTy, endTy);

        // Below label mode 3, every visible blocked object with text gets a label; otherwise only
        // the player does.
        if (AppCanvas.labelMode < 3) {
            for (int i = 0; i < this.objects.size(); i++) {
                NpcDialog npc = (NpcDialog)this.objects.elementAt(i);

                int curViewX = npc.prevX * 8 - this.viewX;
                int curViewY = npc.prevY * 8 - this.viewY;
                if (curViewX < -npc.spriteWidth || curViewX > this.viewWidth || curViewY < 0 || curViewY > this.viewHeight) {
                } else if (npc.blocked && npc.lines != null) {
                    drawObjectLabel(g, npc, curViewX, curViewY);
                }
            }
        } else if (this.mainMan != null) {
            int curViewX = this.mainMan.prevX * 8 - this.viewX;
            int curViewY = this.mainMan.prevY * 8 - this.viewY;
            drawObjectLabel(g, this.mainMan, curViewX, curViewY);
        }

        if (this.birdsFlying) {
            drawBird(g);
        }

        if (this.spriteMove != null) {
            // The decor sprite moves one 8-pixel step toward its target on each paint.
            moveSprite(this.spriteMove, false);
        }

        if (this.messageQueue != null) {
            // The prompt blinks: it is shown for 3 frames, then hidden for 3.
            int ff = AppCanvas.frameCount / 3;
            if (ff % 2 == 0) {
                g.setClip(AppCanvas.screenWidth / 2 - 20, 5, 41, 20);
                g.drawImage(this.promptImage, AppCanvas.screenWidth / 2 - 20, 5, 0x14);
            }
        }

        if (this.skin != null) {
            AppCanvas.instance.drawTiledPanel(g, this.skin, 0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
        }


        // Undoes the centring translation, so the caller's Graphics has its origin back.
        if (this.offsetX != 0 || this.offsetY != 0) {
            g.translate(-this.offsetX, -this.offsetY);
        }
    }

    /**
     * Returns -1 while a requested map has not arrived or a packet asks for one, -2 when combat
     * takes over, and 0 after the whole queue is scanned.
     */
    public final byte update(Vector pending) {
        // A map asked for through "#map" is loaded here once AppCanvas holds its key and data.
        if (AppCanvas.mapPending) {
            if (AppCanvas.currentMapKey == null || AppCanvas.currentMapData == null) {
                return -1;
            } else {
                loadMapAndReset(AppCanvas.currentMapData);
                AppCanvas.flushMapCache();
                AppCanvas.mapPending = false;
            }
        }

        int i = 0;

        byte result;
        while (i < pending.size()) {
            Object item = pending.elementAt(i);
            if (item.getClass().isArray()) {
                result = parsePacket((byte[])item);
            } else {
                result = executeCommand((String)item);
            }

            // Handled items are removed and i stays put, because removal shifts the next item into
            // slot i. Unhandled items (result 0) stay queued for a later call.
            if (result != 0) {
                if (pending.size() > i) {
                    pending.removeElementAt(i);
                }
                // A negative result stops the scan at once, leaving the later items for the next
                // update.
                if (result < 0) {
                    return result;
                }
            } else {
                i++;
            }
        }
        return 0;
    }

    /**
     * Returns 1 when the command is used, 0 when it is not recognised (it stays queued), and -2
     * after switching the scene to combat.
     */
    private byte executeCommand(String m) {
        if (m.startsWith("<a>")) {
            // The first "<a>" line starts a story; later lines only add to its queue.
            if (messageQueue == null) {
                AppCanvas.storyPlaying = true;
                messageQueue = new Vector();
                promptImage = AppCanvas.loadImage("dh");
                AppCanvas.toastTimer = -1;
            }
            messageQueue.addElement(m);
            return 1;
        } else if (m.startsWith("<cid")) {
            // The session id starts after the fifth character. msgCount becomes the sum of its
            // char codes, so "AB" gives 65 + 66 = 131.
            AppCanvas.sessionId = m.substring(5);
            AppCanvas.msgCount = 0;
            for (int i = 0; i < AppCanvas.sessionId.length(); i++) {
                AppCanvas.msgCount += AppCanvas.sessionId.charAt(i);
            }
            return 1;
        } else if (m.startsWith("<r>bird")) {
            this.birdsFlying = true;
            this.birdScript = new int[7];
            // A name starts after "<r>bird" plus one separator character, at index 8.
            if (m.length() > 8) {
                this.birdSprite = m.substring(8);
            } else {
                this.birdSprite = "24";
            }
            return 1;
        } else if (m.equals("<r>stop")) {
            this.mainManMovingState = -4;
            return 1;
        } else if (m.equals("<r>noenter")) {
            AppCanvas.busy = false;
            AppCanvas.toastTimer = -1;
            return 1;
        } else if (m.equals("<r>cnt")) {
            AppCanvas.busy = false;
            AppCanvas.toastTimer = -1;
            return 1;
        } else if (m.startsWith("<r>intros")) {
            NpcDialog.loadPhrases(m);
            return 1;
        } else if (m.startsWith("<r>npc")) {

            int colon = m.indexOf(":");
            // The id runs from index 7 up to the first colon; a colon at the end of the text
            // clears the object's script.
            NpcDialog npc = findObject(Integer.parseInt(m.substring(7, colon)));
            if (npc != null) {
                if (colon == m.length() - 1) {
                    npc.script = null;
                } else {
                    npc.script = m.substring(colon + 1);
                }
            }
            return 1;
        } else if (m.startsWith("<r>auto")) {
            // Index 8 is the flag character after "<r>auto" and a separator; only '1' turns auto
            // mode on.
            if (m.charAt(8) == '1') {
                AppCanvas.autoMode = true;
            } else {
                AppCanvas.autoMode = false;
            }
            return 1;
        } else if (m.startsWith("<r>turn")) {
            AppCanvas.instance.initTokenizer(m, 8, ",");
            String nStr;
            while ((nStr = AppCanvas.instance.nextToken()) != null) {
                NpcDialog npc = findObject(Integer.parseInt(nStr));
                if (npc != null) {
                    npc.active = (true);
                }
            }
            return 1;
        } else if (m.startsWith("<r>walk")) {
            // Switching the followed object also recentres the view and rebuilds the ground buffer
            // at once.
            playerId = (short)(Integer.parseInt(m.substring(8)));
            this.mainMan = findObject(playerId);
            if (this.mainMan != null) {
                centerViewOn(this.mainMan);
            }
            mainManMovingState = 0;
            return 1;
        } else if (m.startsWith("<r>follow")) {
            playerId = (short)(Integer.parseInt(m.substring(10)));
            this.mainMan = findObject(playerId);
            if (this.mainMan != null) {
                centerViewOn(this.mainMan);
            }
            mainManMovingState = -3;
            return 1;
        } else if (m.startsWith("<r>monster")) {
            monsterRate = Integer.parseInt(m.substring(11));
            return 1;
        } else if (m.startsWith("<r>killcycle ")) {
            killCycle = Integer.parseInt(m.substring(13)) * 1000 / 150;
            return 1;
        } else if (m.startsWith("<r>combat")) {
            CombatStart combat = new CombatStart();
            combat.offsetX = this.offsetX;
            combat.offsetY = this.offsetY;
            AppCanvas.hud.overlay = null;
            combat.monsterId = (short)Integer.parseInt(m.substring(10));
            Graphics gOff;

            // With a loaded map, the backdrop is the rebuilt ground buffer, centred on the map
            // middle and with the overlays drawn in. Without one, viewWidth is 0 and a blank
            // screen-sized image is used.
            if (this.viewWidth > 0 && this.viewHeight > 0) {
                setViewPosition((mapWidthTiles / 2) * 16  - (viewWidth / 2), (mapHeightTiles / 2) * 16 - (viewHeight / 2));
                rebuildBackBuffer(this.viewX, this.viewY);
                combat.backdrop = this.groundCache;

                gOff = combat.backdrop.getGraphics();
                drawOverlayTiles(gOff, this.viewX / 16 - 1, (this.viewX + this.viewWidth) / 16 + 1,
                        this.viewY / 16 - 1, (this.viewY + this.viewHeight) / 16 + 1);
            } else {
                this.viewWidth = AppCanvas.screenWidth;
                this.viewHeight = AppCanvas.screenHeight;
                combat.backdrop = Image.createImage(viewWidth, viewHeight);
                gOff = combat.backdrop.getGraphics();
            }

            // The panel position is moved back by the centring offset, because the backdrop is
            // later drawn with that translation.
            AppCanvas.instance.drawBackPanel(gOff, AppCanvas.screenWidth / 2 - 72 - this.offsetX, AppCanvas.screenHeight / 2 - 49 - this.offsetY);
            AppCanvas.instance.drawTiledPanel(gOff, "tou5", 0, 0, this.viewWidth, this.viewHeight);

            AppCanvas.scene = combat;
            AppCanvas.hud.openMenus.removeAllElements();
            // -2 makes update return at once, so no further queued items are handled by this
            // scene.
            return -2;

        } else if (m.startsWith("<r>hide")) {
            setSpriteVisibility(m, (byte) 0);
            return 1;
        } else if (m.startsWith("<r>show")) {
            setSpriteVisibility(m, (byte) 1);
            return 1;
        } else if (m.startsWith("<r>anim")) {
            setSpriteMove(m);
            return 1;
        } else if (m.startsWith("<r>")) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Packet layout: bytes 0-1 give the big-endian length of what follows them, byte 2 the type,
     * and the payload starts at 3. For example, 0x00, 0x05 needs 7 bytes in all. Short or
     * truncated packets return 1 and are dropped.
     */
    private byte parsePacket(byte[] picture) {
        if (picture.length < 3) {
            return 1;
        }

        int len = picture[0] * 256 + (picture[1] &  0xff) + 2;

        if (picture.length < len) {
            return 1;
        }

        this.readPos = 3;
        if (picture[2] == 1) {
            // Map change: byte 3 is the name length plus 128, and the name starts at byte 4 in the
            // platform's default charset.
            if (picture[readPos] == 0 || picture.length < 7) {
                return 1;
            }
            String mapKey = new String(picture, 4, (picture[3] & 255) - 128 ).trim();
            if ("".equals(mapKey)) {
                return 1;
            } else {
                System.out.println("创建场景： "  + mapKey);
            }

            // The last two characters of the name are swapped for "sj" to form the cache key, so
            // "town01" becomes "townsj".
            mapKey = mapKey.substring(0, mapKey.length() - 2) + "sj";
            byte[] mapData = null;
            // When a map is already held, it is used only if its key matches. Otherwise the cache
            // is searched, but only when nothing is held.
            if (AppCanvas.currentMapKey != null && AppCanvas.currentMapData != null) {
                if (mapKey.equals(AppCanvas.currentMapKey)) {
                    mapData = AppCanvas.currentMapData;
                    AppCanvas.flushMapCache();
                }
            } else {
                mapData = AppCanvas.findMapCache(mapKey);
            }
            if (mapData == null) {
                // The map is requested and -1 stops update. The next update loads the map once it
                // has arrived, because mapPending is set.
                AppCanvas.postCommand("#map 60 " + mapKey);
                AppCanvas.mapPending = true;
                AppCanvas.toastTimer = 1;
                return -1;
            } else {
                NpcDialog.clearCache();
                loadMapAndReset(mapData);
            }
        } else if (picture[2] == 4) {
            // Each record is a string followed by five varints. The loop stops when 6 or fewer
            // bytes remain, and sprites below 10 are read but not added.
            while (readPos < picture.length - 6) {
                String label = readString(picture, readPos);
                int sprite = readVarInt(picture, readPos);
                byte facing = (byte)readVarInt(picture, readPos);
                short id = (short)readVarInt(picture, readPos);
                int tileX = readVarInt(picture, readPos);
                int tileY = readVarInt(picture, readPos);

                if (sprite < 10) {
                    continue;
                }

                addObject(label, sprite, facing, id, tileX, tileY);
            }
        } else if (picture[2] == 5) {
            // The first varint is skipped. After it come (id, action) pairs, and each action is
            // appended to the object's commandQueue as decimal text.
            readVarInt(picture, readPos);

            while (readPos < picture.length) {
                short sessionId = (short)readVarInt(picture, readPos);
                byte act = (byte)readVarInt(picture, readPos);
                NpcDialog npc = findObject(sessionId);
                if (npc != null) {
                    if (npc.commandQueue == null) {
                        npc.commandQueue = "";
                    }
                    npc.commandQueue = (npc.commandQueue + act);
                }
            }
        } else if (picture[2] == 6) {
            while (readPos < picture.length) {
                int deleteSessionId = readVarInt(picture, readPos);
                removeObject(deleteSessionId);
            }
        } else if (picture[2] == 7) {

            // Reads id, x, y, two skipped values, then the facing; the object is placed there at
            // once, without walking.
            int id = readVarInt(picture, readPos);
            byte x = (byte)readVarInt(picture, readPos);
            byte y = (byte)readVarInt(picture, readPos);
            readVarInt(picture, readPos);
            readVarInt(picture, readPos);
            byte look = (byte)readVarInt(picture, readPos);
            NpcDialog npc = findObject(id);
            if (npc != null) {
                placeObject(npc, x, y);
                npc.facing = (look);
                updateAnimation(npc);
            }
        } else if (picture[2] == 13) {

            NpcDialog npc = findObject(readVarInt(picture, readPos));
            if (npc != null) {
                npc.loadLines(readString(picture, readPos), npc.npcId);
            }
        } else if (picture[2] == 15) {
            // Puts the first object onto the second object's tile with the given facing; two
            // values in between are skipped.
            NpcDialog movePlayer = findObject(readVarInt(picture, readPos));
            NpcDialog target = findObject(readVarInt(picture, readPos));

            readVarInt(picture, readPos);
            readVarInt(picture, readPos);
            byte look = (byte)readVarInt(picture, readPos);

            if (movePlayer != null && target != null) {
                placeObject(movePlayer, target.tileX, target.tileY);
                movePlayer.facing = look;
                updateAnimation(movePlayer);
            }
        } else if (picture[2] == 19) {
            NpcDialog npc = findObject(readVarInt(picture, readPos));
            int sprite = readVarInt(picture, readPos);
            if (npc != null) {
                // The sprite number becomes the object's sprite name, and its size is reset to 0.
                npc.name = ("" + sprite);
                npc.spriteWidth = (0);
                npc.spriteHeight = (0);
            }
        } else if (picture[2] == 23) {

            // Types 23, 25 and 27 patch tileData in place: bytes 0-1, bytes 2-3, and byte 3 only,
            // given as (x, y, values...) groups.
            while (readPos < picture.length) {
                byte l1x = (byte)readVarInt(picture, readPos);
                byte l1y = (byte)readVarInt(picture, readPos);

               byte l1 = (byte)readVarInt(picture, readPos);
               byte l3 = (byte)readVarInt(picture, readPos);
                tileData[(l1y * mapWidthTiles + l1x) * 4] = l1;
                tileData[(l1y * mapWidthTiles + l1x) * 4 + 1] = l3;
            }
        } else if (picture[2] == 25) {

            while (readPos < picture.length) {
                byte l1x = (byte)readVarInt(picture, readPos);
                byte l1y = (byte)readVarInt(picture, readPos);

               byte l1 = (byte)readVarInt(picture, readPos);
               byte l3 = (byte)readVarInt(picture, readPos);
                tileData[(l1y * mapWidthTiles + l1x) * 4 + 2] = l1;
                tileData[(l1y * mapWidthTiles + l1x) * 4 + 3] = l3;
            }
        } else if (picture[2] == 27) {

            while (readPos < picture.length) {
                byte l1x = (byte)readVarInt(picture, readPos);
                byte l1y = (byte)readVarInt(picture, readPos);

               byte l1 = (byte)readVarInt(picture, readPos);
                tileData[(l1y * mapWidthTiles + l1x) * 4 + 3] = l1;
            }
        } else if (picture[2] == 29) {
            while (readPos < picture.length) {
                byte l1x = (byte)readVarInt(picture, readPos);
                byte l1y = (byte)readVarInt(picture, readPos);
                short info = (short)readVarInt(picture, readPos);

                boolean freshen = false;
                // An existing trigger record for the tile is updated in place; otherwise the array
                // grows by one 4-byte record.
                for (int i = 0; i < tileFlags.length / 4; i++) {
                    if (tileFlags[i * 4] == l1x && tileFlags[i * 4 + 1] == l1y) {
                        tileFlags[i * 4 + 2] = (byte)(info & 0xFF);
                        tileFlags[i * 4 + 3] = (byte)((info >> 8) & 0xFF);
                        freshen = true;
                        break;
                    }
                }
                if (!freshen) {
                    byte[] tmp = new byte[tileFlags.length + 4];
                    System.arraycopy(tileFlags, 0, tmp, 0, tileFlags.length);
                    tmp[tileFlags.length] = l1x;
                    tmp[tileFlags.length + 1] = l1y;

                    tmp[tileFlags.length + 2] = (byte)(info & 0xFF);
                    tmp[tileFlags.length + 3] = (byte)((info >> 8) & 0xFF);
                    tileFlags = tmp;
                }
            }
        } else if (picture[2] == 31) {
            NpcDialog npc = findObject(readVarInt(picture, readPos));
            if (npc != null) {
                // With further data, a title sprite number, direction and offsets follow; with
                // none left, the title is removed.
                if (readPos < picture.length) {
                    npc.title = "" + readVarInt(picture, readPos);

                    npc.titleDirection = (byte)readVarInt(picture, readPos);
                    npc.titleOffsetX = (byte)readVarInt(picture, readPos);
                    npc.titleOffsetY = (byte)readVarInt(picture, readPos);
                } else {
                    npc.title = null;
                }
            }
        }
        // Every type that reaches here, known or not, counts as handled.
        return 1;
    }

    /**
     * Runs once a frame while a story plays. It returns 0 while a step is running or a new one has
     * started, and -1 when the queue has run out.
     */
    private byte advanceScript() {
        if (scriptStep != null) {
            // Shake: offsetX swings 2 pixels either side of the saved value for scriptStep[1]
            // frames, then the saved value is restored.
            if (scriptStep[0] == 1) {
                if ((AppCanvas.frameCount & 1) == 0) {
                    offsetX = scriptStep[2] + 2;
                } else {
                    offsetX = scriptStep[2] - 2;
                }

                scriptStep[1]--;
                if (scriptStep[1] <= 0) {
                    offsetX = scriptStep[2];
                    scriptStep = null;
                }
            } else if (scriptStep[0] == 2) {
                if (scriptStep[1] <= 0) {
                    setViewPosition(scriptStep[2], scriptStep[3]);
                    scriptStep = null;
                } else {
                    // Pan: each frame covers 1/n of the remaining distance. From 0 to 100 with n =
                    // 4, the view goes 25, 50, 75, 100, and the next frame snaps to the exact
                    // target.
                    setViewPosition(viewX + (scriptStep[2] - viewX) / scriptStep[1], viewY + (scriptStep[3] - viewY) / scriptStep[1]);
                    scriptStep[1]--;
                }
            } else if (scriptStep[0] == 3) {
                // Text wait: the count runs down to 0, or the step ends as soon as no menu is
                // open. A count of -1 never reaches 0, so it waits for the menus.
                scriptStep[1]--;
                if (scriptStep[1] == 0 ) {
                    AppCanvas.hud.openMenus.removeAllElements();
                    AppCanvas.hud.waiting = (false);
                    scriptStep = null;
                }

                if (AppCanvas.hud.openMenus.size() == 0) {
                    scriptStep = null;
                }
            } else if (scriptStep[0] == 4) {
                scriptStep[1]--;
                if (scriptStep[1] <= 0) {
                    scriptStep = null;
                }
            }
        }

        // Kind 5 has no branch above, so it holds until scriptStep is cleared elsewhere, as
        // rebuildBackBuffer does.
        if (scriptStep != null) {
            return 0;
        }

        // The story ends by posting "storyend" with any next map id, then recentring on the
        // player.
        if (messageQueue.size() <= 0) {
            if (nextMapId == null) {
                AppCanvas.postCommand("storyend");
            } else {
                AppCanvas.postCommand("storyend " + nextMapId);
                this.nextMapId = null ;
            }

            AppCanvas.storyPlaying  = false;
            if (mainMan != null) {
                setViewPosition(mainMan.prevX * 8 - (viewWidth / 2), mainMan.prevY * 8 - (viewHeight / 2));
            }
            return -1;
        }

        // Lines that set no step (create, delete, move and similar) run one after another in the
        // same frame until a line sets a step or the queue empties.
        do {
            String message = (String)messageQueue.firstElement();
            scriptStep = parseScriptLine(message);
            messageQueue.removeElement(message);
        } while (scriptStep == null&& messageQueue.size() > 0);

        return 0;
    }

    /**
     * Each line looks like "<a>X args": the character at index 3 picks the action, and the
     * arguments start at index 5. It returns the new step, or the current scriptStep (null here)
     * when the line runs instantly.
     */
    private int[] parseScriptLine(String script) {
        int typ = script.charAt(3);
        if (typ == 's') {
            int space = script.indexOf(" ", 5);
            int timer = Integer.parseInt(script.substring(5, space));
            this.scriptStep = new int[2];
            this.scriptStep[0] = 3;
            // A timer of 0 or less becomes -1, which the text wait never counts down to 0.
            this.scriptStep[1] = (timer > 0) ? timer : -1;

            String txt = script.substring(space + 1);
            if (txt.startsWith("<pmg")) {
                AppCanvas.hud.handleMessage(txt, true);
            } else {
                AppCanvas.hud.showText(txt);
            }
            AppCanvas.busy  = (false);

        } else if (typ == 'k') {
            this.scriptStep = new int[4];
            this.scriptStep[0] = 1;
            this.scriptStep[1] = Integer.parseInt(script.substring(5));
            // A duration below 1 falls back to 4 frames, as it does for the pans.
            if (this.scriptStep[1] < 1) {
                this.scriptStep[1] = 4;
            }
            this.scriptStep[2] = offsetX;
            AppCanvas.busy = (true);
        } else if (typ == 'f') {
            int space = script.indexOf(" ", 5);
            this.scriptStep = new int[4];
            this.scriptStep[0] = 2;
            this.scriptStep[1] = Integer.parseInt(script.substring(5, space));
            if (this.scriptStep[1] < 1) {
                this.scriptStep[1] = 4;
            }
            int space1 = script.indexOf(" ", space + 1);
            this.scriptStep[2] = Integer.parseInt(script.substring(space + 1, space1));
            this.scriptStep[3] = Integer.parseInt(script.substring(space1 + 1));
            // 'f' pans to centre on a tile. When the target x differs from the current viewX, y is
            // kept, so only the x axis moves.
            this.scriptStep[2] = this.scriptStep[2] * 16 - (this.viewWidth / 2);
            this.scriptStep[3] = this.scriptStep[3] * 16 - (this.viewHeight / 2);
            if (this.scriptStep[2] != viewX) {
                this.scriptStep[3] = viewY;
            }
            AppCanvas.busy = (true);
        } else if (typ == 'z') {
            int space = script.indexOf(" ", 5);
            this.scriptStep = new int[4];
            this.scriptStep[0] = 2;
            this.scriptStep[1] = Integer.parseInt(script.substring(5, space));
            if (this.scriptStep[1] < 1) {
                this.scriptStep[1] = 4;
            }
            int space1 = script.indexOf(" ", space + 1);
            this.scriptStep[2] = Integer.parseInt(script.substring(space + 1, space1));
            this.scriptStep[3] = Integer.parseInt(script.substring(space1 + 1));
            // 'z' pans by a tile offset relative to the current view, with the same rule of x
            // before y.
            this.scriptStep[2] = this.scriptStep[2] * 16 + viewX;
            this.scriptStep[3] = this.scriptStep[3] * 16 + viewY;
            if (this.scriptStep[2] != viewX) {
                this.scriptStep[3] = viewY;
            }
            AppCanvas.busy = (true);

        } else if (typ == 'c') {
            // Six space-separated fields: label, sprite, facing, id, tile x, tile y.
            int space = script.indexOf(" ", 5);
            String label = script.substring(5, space);
            int space1 = script.indexOf(" ", space + 1);
            int sprite = Integer.parseInt(script.substring(space + 1, space1));
            int space2 = script.indexOf(" ", space1 + 1);
            int facing = Integer.parseInt(script.substring(space1 + 1, space2));
            int space3 = script.indexOf(" ", space2 + 1);
            int id = Integer.parseInt(script.substring(space2 + 1, space3));
            int space4 = script.indexOf(" ", space3 + 1);
            int tileX = Integer.parseInt(script.substring(space3 + 1, space4));
            int tileY = Integer.parseInt(script.substring(space4 + 1));
            addObject(label, sprite, facing, id, tileX, tileY);
        } else if (typ == 'n') {
            this.nextMapId = script.substring(5);
        } else if (typ == 'd') {
            removeObject(Integer.parseInt(script.substring(5)));
        } else if (typ == 'm') {

            // The moves after the last space are appended to the queue of the object whose id
            // comes before it.
            int b = script.lastIndexOf(' ');
            NpcDialog npc = findObject(Integer.parseInt(script.substring(5, b)));
            if (npc != null) {
                if (npc.commandQueue == null) {
                    npc.commandQueue = ("");
                }
                npc.commandQueue = (npc.commandQueue + script.substring(b + 1));
            }
            AppCanvas.busy  = (true);
        } else if (typ == 'a') {
            AppCanvas.postCommand("~t l " + script.substring(5));
            AppCanvas.busy  = (true);
            // Kind 5 keeps the story waiting after the command is posted.
            this.scriptStep = new int[2];
            this.scriptStep[0] = 5;
        } else if (typ == 'w') {
            this.scriptStep = new int[2];
            this.scriptStep[0] = 4;
            this.scriptStep[1] = Integer.parseInt(script.substring(5));
            AppCanvas.busy  = (true);
        } else if (typ == 'p') {
            if (this.mainMan == null) {
                this.mainMan = findObject(playerId);
            }
            if (this.mainMan != null) {
                if (this.mainMan.commandQueue == null) {
                    this.mainMan.commandQueue = ("");
                }
                this.mainMan.commandQueue = (this.mainMan. commandQueue + script.substring(5));
            }
            AppCanvas.busy  = (true);
        } else if (typ == 'l') {
            AppCanvas.busy  = (false);
        } else if (typ == 't') {
            // '0' removes the skin and drops three cached panel images; any other character picks
            // the skin "tou" + that character.
            char out = script.charAt(5);
            if (out == '0') {
                this.skin = null ;
                AppCanvas.imageCache.remove("tou3");
                AppCanvas.imageCache.remove("tou7");
                AppCanvas.imageCache.remove("toua");
            } else {
                this.skin = "tou" + out;
            }
        }
        return scriptStep;
    }

    /**
     * Places a new standing object: its half-tile position equals its target, so no step is
     * pending.
     */
    private void addObject(String label, int sprite, int facing, int id, int tileX, int tileY) {
        NpcDialog npc = new NpcDialog();
        npc.blocked = (true);

        npc.loadLines(label, id);
        if (sprite > 0) {
            npc.name = ( "" + sprite);
        }
        npc.facing = (byte)facing;
        npc.npcId = (short)id;

        npc.tileX = tileX;
        npc.tileY = tileY;

        npc.prevX = (npc.tileX * 2);
        npc.prevY = (npc.tileY * 2);

        npc.x = (npc.prevX);
        npc.y = (npc.prevY);
        // ids above 4096 carry a label colour index in their upper bits
        if (npc.npcId >= 0 && npc.npcId <= 4096) {
            npc.lineColors[0] = 0xffffff;
        } else {
            // For example, id 0x2005 gives colour index 2, which is 0x00ffff, and the id becomes
            // 5.
            npc.lineColors[0] = colorOf((npc.npcId & 0xffff) >> 12);
            npc.npcId &= 0xfff;
        }

        // A "0x" inside the first label line sets its colour from the hex digits after it, so
        // "Bob0xff0000" shows "Bob" in 0xff0000. A "0x" at the very start is left as it is.
        int hex = npc.lines[0].indexOf("0x");
        if (hex > 0) {
            npc.lineColors[0]  = Integer.parseInt(npc.lines[0].substring(hex + 2), 0x10);
            npc.lines[0]  = npc.lines[0].substring(0, hex);
        }

        if (npc.npcId < 999) {
            updateAnimation(npc);
        }

        objects.addElement(npc);
    }

    /**
     * Maps facing pairs to states: 0-1 give 6, 2-3 give 1, 4-5 give 2, and 6 and up give 5.
     */
    private static void updateAnimation(NpcDialog npc) {
        if (npc.facing < 2 ) {
            npc.state = ((6));
        } else if (npc.facing < 4) {
            npc.state = ((1));
        } else if (npc.facing < 6) {
            npc.state = ((2));
        } else {
            npc.state = ((5));
        }
    }

    /**
     * Ids are comma-separated from index 8. Each one sets the visible byte (10) of the first decor
     * record whose id byte (11) matches.
     */
    private void setSpriteVisibility(String script, byte on) {

        AppCanvas.instance.initTokenizer(script, 8, ",");
        String n;
        while ((n = AppCanvas.instance.nextToken()) != null) {
            int sx = Integer.parseInt(n);
            for (int j = 0; j < imageAssets.length / 12; j++) {
                if ((imageAssets[12 * j + 11] & 0xFF) == sx) {
                    imageAssets[12 * j + 10] = (on);
                    break;
                }
            }
        }
    }

    /**
     * Needs four comma-separated integers from index 8; parseInt fails if one is missing.
     */
    private void setSpriteMove(String script) {
        this.spriteMove = new int[4];
        AppCanvas.instance.initTokenizer(script, 8, ",");
        for (int in = 0; in < this.spriteMove.length; in++) {
            String n = AppCanvas.instance.nextToken();
            spriteMove[in] = Integer.parseInt(n);
        }
    }

    /**
     * Finds the first decor record with the sprite id. Mode 0 steps 8 pixels per axis toward the
     * target and stops an axis once within 8; any other mode, or save, jumps straight there.
     */
    private void moveSprite(int[] anim, boolean save) {
        int index = -1;
        for (int j = 0; j < imageAssets .length / 12; j++) {
            if ((imageAssets[j * 12 + 11] &  0xFF) == anim[0]) {
                index = j * 12;
                break;
            }
        }
        if (index == -1) {
            return ;
        }

        int x = (imageAssets[index + 4]  & 0xFF) + ((imageAssets[index + 5] & 0xFF) << 8);
        int y = (imageAssets[index + 6]  & 0xFF) + ((imageAssets[index + 7] & 0xFF) << 8);

        if (anim[1] == 0 && !save) {
            // From x = 100 with target 120, the moves go 108, then 116, then stop, because 4 is
            // less than 8.
            if (Math.abs(x - anim[2]) >= 8) {
                x = x + (x > anim[2] ? -8 : 8);
            }
            if (Math.abs(y - anim[3]) >= 8) {
                y = y + (y > anim[3] ? -8 : 8);
            }
        } else {
            x = anim[2];
            y = anim[3];
        }

        // The new position is written back little-endian into bytes 4-7 of the record.
        imageAssets[index + 4] = (byte)(x & 0xFF);
        imageAssets[index + 5] = (byte)((x >> 8) & 0xFF);
        imageAssets[index + 6] = (byte)(y & 0xFF);
        imageAssets[index + 7] = (byte)((y >> 8) & 0xFF);

        if (Math.abs(x - anim[2]) <= 8 && Math.abs(y - anim[3]) <= 8) {
        }
    }

    /**
     * Builds a new ground image of the view size from scratch for the given top-left. The loops
     * end before endTx and endTy, which already include a one-tile margin.
     */
    private void rebuildBackBuffer(int toX, int toY) {
        this.groundCache = Image.createImage(this.viewWidth, this.viewHeight);
        this.groundGfx = groundCache.getGraphics();
        this.groundGfx.setFont(AppCanvas.font);

        int row = 0;
        int col = 0;

        int startTx = (toX / 16) - 1;
        int endTx = ((toX + this.viewWidth) / 16) + 1;
        int startTy = (toY / 16) - 1;
        int endTy = ((toY + this.viewHeight) / 16) + 1;
        for (int ty = startTy; ty < endTy; ty++) {
            if (ty < 0 || ty >= mapHeightTiles) {
                continue;
            }
            int y = ty * 16 - toY;

            for (int tx = startTx; tx < endTx; tx++) {
                if (tx < 0 || tx >= mapWidthTiles) {
                    continue;
                }
                int x = tx * 16 - toX;

                if (x < -16 || x > this.viewWidth || y < -16 || y > this.viewHeight) {
                    continue;
                }

                drawTile(groundGfx, tx, ty, x, y);
            }
        }

        // A rebuild also clears a running toast timer and any story step.
        if (AppCanvas.toastTimer > 0) {
            AppCanvas.toastTimer = -1;
        }
        scriptStep  = null;
    }

    private void drawBackgroundLayer(Graphics g, int startTx, int endTx, int startTy, int endTy) {
        if (this.groundCache == null)
            return ;

        // scroll the cached ground and redraw only the newly exposed tiles
        if (this.viewX != this.lastViewX || this.viewY != this.lastViewY) {
            if (this.fixedLayer == null) {
                this.fixedLayer = Image.createImage(this.viewWidth, this.viewHeight);
                this.fixedGfx = fixedLayer.getGraphics();
                this.fixedGfx.setFont(AppCanvas.font);
            }
            this.fixedGfx.setClip(0, 0, this.viewWidth, this.viewHeight);
            // The old view is copied shifted by the scroll distance. For example, moving from
            // viewX 32 to 40 draws it at x = -8.
            this.fixedGfx.drawImage(this.groundCache
                    , this.lastViewX - this.viewX, this.lastViewY - this.viewY, 0x14);

            int startTvX = startTx;
            int endTvX = endTx;
            int startTvY = startTy;
            int endTvY = endTy;
            // a move on both axes exposes a column strip and a row strip: each is redrawn whole
            boolean movedX = this.viewX != this.lastViewX;
            boolean movedY = this.viewY != this.lastViewY;
            if (movedX) {
                if (this.lastViewX - this.viewX > 0) {
                    // Moving left redraws columns up to the old left edge. Moving right redraws
                    // from the old right edge onward: with viewWidth 160 and lastViewX 32, from
                    // column 12.
                    endTvX = this.lastViewX / 16;
                } else {
                    startTvX = (this.lastViewX + this.viewWidth) / 16;
                }
                this.lastViewX = this.viewX;
            }

            if (movedY) {
                if (this.lastViewY - this.viewY > 0) {
                    endTvY = this.lastViewY / 16;
                } else {
                    startTvY = (this.lastViewY + this.viewHeight) / 16;
                }
                this.lastViewY = this.viewY;
            }

            for (int ty = startTy; ty <= endTy; ty++) {
                if (ty < 0 || ty >= mapHeightTiles) {
                    continue;
                }
                int y = ty * 16 - this.viewY;

                for (int tx = startTx; tx <= endTx; tx++) {
                    // A tile is redrawn only if it lies in a fresh column strip or a fresh row
                    // strip.
                    if (tx < 0 || tx >= mapWidthTiles || !(movedX && tx >= startTvX && tx <= endTvX || movedY && ty >= startTvY && ty <= endTvY)) {
                        continue;
                    }
                    int x = tx * 16 - this.viewX;

                    if (x <= -16 || x >= this.viewWidth || y <= -16 || y >= this.viewHeight) {
                        continue;
                    }

                    drawTile(fixedGfx, tx, ty, x, y);
                }
            }

            // The swap leaves groundCache holding the current view and keeps the old image for
            // reuse on the next scroll.
            Image fImage = this.fixedLayer;
            this.fixedLayer = this.groundCache;
            this.groundCache = fImage;

            Graphics graph = this.fixedGfx;
            this.fixedGfx = this.groundGfx;
            this.groundGfx = graph;
        }

        // Nothing is drawn while no ground image exists.
        g.setClip(0, 0, this.viewWidth, this.viewHeight);
        g.drawImage(this.groundCache, 0, 0, 0x14);
    }

    /**
     * Draws the base layer: an autotile, or a frame cut from a 16-tile sheet. Frame 37 picks
     * tiles[2] shifted left 80 pixels, so column 5 falls inside the 16x16 clip. The base always
     * uses its first frame.
     */
    private void drawTile(Graphics pnMap, int tx, int ty, int toX, int toY) {
        int idx = (ty * mapWidthTiles + tx) * 4;
        byte td = tileData[idx];
        byte bd = tileData[idx + 1];
        int aud = td & 0xf;
        if (aud < 15) {
            autoTiles[aud].drawCorners(pnMap, toX, toY, bd, AppCanvas.frameCount);
        } else {
            pnMap.setClip(toX ,toY
                    , 16, 16);
            int fp = bd &  0xff;
            if (fp < 255) {
                short fx = tileFrameOffsets[fp];
                if (fx >= 384) {
                    fx -= 384;
                    pnMap.drawImage(tileExtraImages[fx / 16]
                        , toX - 16 * (fx % 16) , toY, 0x14);
                } else {
                    pnMap.drawImage(tiles[fx / 16]
                        , toX - 16 * (fx % 16), toY, 0x14);
                }
            }
        }

        byte fa = tileData[idx + 3];
        // Overlays with bit 7 of byte 3 clear go into this same layer, under the objects.
        if ((fa & 0x80) == 0) {
            drawOverlayTile(pnMap, tx, ty, toX, toY, AppCanvas.frameCount);
        }
    }

    /**
     * The cached ground is not redrawn while the view stays still, so animated tiles are painted
     * fresh on every frame.
     */
    private void drawHotSpots(Graphics g) {
        for (int i = 0, size = aniTiles.size(); i < size; i++) {
            byte[] ani = (byte[])aniTiles.elementAt(i);
            int y = ani[1] * 16 - this.viewY;
            int x = ani[0] * 16 - this.viewX;

            if ((x <= -16) || (x >= this.viewWidth) || (y <= -16) || (y >= this.viewHeight)) {
                continue;
            }

            drawTile(g, ani[0], ani[1], x, y);
        }
    }

    private void drawSprites(Graphics g) {
        for (int i = 0; i < imageAssets.length / 12; i++) {
            if (imageAssets[i * 12 + 10] == 0) continue;

            int x = (imageAssets[i * 12 + 4] & 0xFF) + ((imageAssets[i * 12 + 5] & 0xFF) << 8) - this.viewX;
            int y = (imageAssets[i * 12 + 6] & 0xFF) + ((imageAssets[i * 12 + 7] & 0xFF) << 8) - this.viewY;

            if (x <= -(imageAssets[i * 12 + 8] & 0xFF) || x >= this.viewWidth || y <= -(imageAssets[i * 12 + 9] & 0xFF) || y >= this.viewHeight) {
                continue;
            }

            // Clipping to the record's width and height shows only that top-left part of the
            // image; the clip is then widened back to the full screen.
            g.setClip(x, y, imageAssets[i * 12 + 8] & 0xFF, imageAssets[i * 12 + 9] & 0xFF);
            Image image = (Image)decorImages .elementAt(imageAssets[i * 12]);
            g.drawImage(image, x, y, 0x14);

            g.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
        }
    }

    private void drawOverlayTiles(Graphics g, int startTx, int endTx, int startTy, int endTy) {
        // Both bounds are inclusive here, unlike in rebuildBackBuffer.
        for (int ty = startTy; ty < endTy + 1; ty++) {
            if (ty < 0 || ty >= mapHeightTiles) {
                continue;
            }
            int y = ty * 16 - this.viewY;

            for (int tx = startTx; tx < endTx + 1; tx++) {
                if (tx < 0 || tx >= mapWidthTiles) {
                    continue;
                }
                int x  = tx * 16 - this.viewX;

                if (x <= -16 || x >= this.viewWidth || y <= -16 || y >= this.viewHeight) {
                    continue;
                }

                byte data3 = tileData[(ty * mapWidthTiles + tx) * 4 + 3];
                if ((data3 & 0x80) > 0) {
                    drawOverlayTile(g, tx, ty, x, y, AppCanvas.frameCount);
                }
            }
        }
    }
    /**
     * Frame 255 means no overlay. Animated entries advance one frame every 2 ticks and cycle count
     * + 1 frames: with offset 40, count 3 and f = 10, the frame is 40 + 5 % 4 = 41.
     */
    private void drawOverlayTile(Graphics g, int tx, int ty, int x, int y, int f) {
        int idx = (ty * mapWidthTiles + tx) * 4;
        byte data2 = tileData[idx + 2];
        int effectv = data2 & 255;
        if (effectv == 255) {
        } else {
            g.setClip(x ,y, 16, 16);

            if (tileFrameOffsets[effectv] >= 384) {
                int vv;
                if (tileFrameCounts[effectv] > 0) {
                    vv = tileFrameOffsets[effectv] - 384 + (f / 2) % (tileFrameCounts[effectv] + 1);
                } else {
                    vv = tileFrameOffsets[effectv] - 384;
                }
                g.drawImage(tileExtraImages[vv / 16], x - 16 * (vv % 16), y, 0x14);
                return ;
            }
            int vv;
            if (tileFrameCounts[effectv] > 0) {
                vv = tileFrameOffsets[effectv] + (f / 2) % (tileFrameCounts[effectv] + 1);
            } else {
                vv = tileFrameOffsets[effectv];
            }
            g.drawImage(tiles[vv / 16], x - 16 * (vv % 16), y, 0x14);
        }
    }

    private void drawBird(Graphics g) {
        // With no bird active, a flock starts with a chance of about 1 in 200 per frame. It has
        // one or two birds, by frame parity, and a direction of 2 or 3.
        if (this.birdScript[1] <= 0 && this.birdScript[4] <= 0 ) {
            if (AppCanvas.random.nextInt() % 200 == 0) {
                int max = 1;
                if ((AppCanvas.frameCount & 1) > 0) {
                    max = 2;
                }
                this.birdScript = new int[7];
                this.birdScript[0] = ((AppCanvas.random.nextInt() & 1) + 2);

                for (int i = 0; i < max; i++) {
                    birdScript[ 1 + 3 * i] = 1;

                    this.birdScript[3 + 3 * i] = this.viewHeight / 2 + (AppCanvas.random.nextInt() % 16);
                    // Direction 2 starts at the right edge and flies left; the second bird starts
                    // 16 pixels further in. Heights lie within 15 pixels of the middle.
                    if (this.birdScript[0] == 2) {
                        this.birdScript[2 + 3 * i] = this.viewWidth - i * 16;
                    } else {
                        this.birdScript[2 + 3 * i] = i * 16;
                    }
                }
            }
            return;
        }

        Sprite arrow = NpcDialog.getSprite(this.birdSprite);
        if (arrow == null) {
            return ;
        }
        for (int i = 0; i < 2; i++) {
            if (this.birdScript[1 + 3 * i] <= 0) {
                continue;
            }
            // Birds move 6 pixels a frame, sometimes jitter 3 pixels up or down, and are switched
            // off once outside the view.
            if (this.birdScript[0] == 2) {
                this.birdScript[2 + 3 * i] -= 6;
            } else {
                this.birdScript[2 + 3 * i] += 6;
            }

           if (AppCanvas.random.nextInt() % 5 == 0) {
                if (AppCanvas.random.nextInt() > 0 ) {
                    this.birdScript[3 + 3 * i] += 3;
                } else {
                    this.birdScript[3 + 3 * i] -= 3;
                }
            }

            if (this.birdScript[3 * i + 2] < -12 || this.birdScript[3 * i + 2] > this.viewWidth) {
                this.birdScript[3 * i + 1] = 0;
            }
            arrow.drawFrame(g, this.birdScript[3 * i + 2], this .birdScript[3 + 3 * i], this.birdScript[0] * 2 + 1, AppCanvas.frameCount + (AppCanvas.random.nextInt() % 2) );
        }
    }


    private void drawObject(Graphics g, NpcDialog npc, int curViewX, int curViewY) {
        byte fh = (byte)0;

        if (npc.blocked && npc.name != null) {
            Sprite sprite = null;
            int y = curViewY;

            // upper nibble of the tile's first byte is its height offset
            int tidx = (npc.tileX + npc.tileY * mapWidthTiles) * 4;
            byte dt = tileData[tidx];
            fh = (byte)((dt >> 4) & 0xf);
            if (fh > 11) {
                fh = (byte)(fh - 15);
            }
            y = curViewY + (12 - fh);
            sprite = NpcDialog.getSprite(npc.name);
            if (sprite != null) {
                sprite.drawForNpc(g, npc, curViewX, y, AppCanvas.frameCount);
            }
            if (npc.title != null) {
                sprite = NpcDialog.getSprite(npc.title);
                if (sprite != null) {
                    // A title direction of 0x7f follows the object's facing; while labels are
                    // shown, the title is moved left by half the label width.
                    int dir = npc.titleDirection == 0x7f ? npc.facing : npc.titleDirection;
                    sprite.drawFrame(g, curViewX + npc.titleOffsetX - (AppCanvas.labelMode < 3 ? npc.lineWidths[0] / 2 : 0), y - npc.titleOffsetY, dir, AppCanvas.frameCount);
                }
            }
        }
    }


    private void drawObjectLabel(Graphics g, NpcDialog npc, int curViewX, int curViewY) {
        int tidx = (npc.tileX + npc.tileY * mapWidthTiles) * 4;
        byte dt = tileData[tidx];
        int fh = (byte)((dt >> 4) & 0xf);
        if (fh > 11) {
            fh = (byte)(fh - 15);
        }

        byte labeltype = npc.npcId < 1000 ? AppCanvas.labelMode : 0;
        if (labeltype < 0 || labeltype >= 3) {
            labeltype = 0;
        }
        int groundY = curViewY + (12 - fh);

        // The label is centred on the 16-pixel tile and placed above the sprite, with a black copy
        // offset one pixel as a shadow.
        int labelX = curViewX + 8 - npc.lineWidths[labeltype] / 2;
        int labelY  = groundY - npc.spriteHeight - AppCanvas.fontHeight;
        AppCanvas.drawText(g, labelX + 1, labelY + 1, npc.lines[labeltype], 0x000000, 0x14);
        AppCanvas.drawText(g, labelX, labelY, npc.lines[labeltype], npc.lineColors[labeltype], 0x14);
    }


    private void loadMapAndReset(byte[] mapData) {
        loadMap(mapData);

        // Both buffers are dropped, so the ground stays blank until centerViewOn or a combat
        // rebuild makes a new one.
        this.groundCache = null ;
        this.fixedLayer = null;

        // A stop state (-4) survives the map change; any other state resets to free movement.
        if (this.mainManMovingState != -4) {
            this.mainManMovingState = 0;
        }
        this.lastActionTick = -1;
        this.birdsFlying = false;
        AppCanvas.hud.caption = null;
        monsterRate = 0;
        AppCanvas.busy  = (false);
    }

    /**
     * Moves one half-tile toward the target, x before y, never past position 0 or (size - 1) * 2,
     * and sets a facing of 5, 7, 3 or 1 to match the direction.
     */
    private byte stepObject(NpcDialog npc) {
        if (npc.x < npc.prevX) {
            if (npc.prevX > 0) {
                npc.prevX--;
                npc.tileX  = npc.prevX / 2;
                npc.facing  = (5);
            }
        } else if (npc.x > npc.prevX) {
            if (npc.prevX < (this.mapWidthTiles - 1) * 2) {
                npc.prevX++;
                npc.tileX  = npc.prevX / 2;
                npc.facing  = (7);
            }
        } else if (npc.y < npc.prevY) {
            if (npc.prevY > 0) {
                npc.prevY--;
                npc.tileY = npc.prevY / 2;
                npc.facing = (3);
            }
        } else if (npc.y > npc.prevY) {
            if (npc.prevY < (this.mapHeightTiles - 1) * 2 ) {
                npc.prevY++;
                npc.tileY = npc.prevY / 2;
                npc.facing = (1);
            }
        }

        // Triggers fire only on whole tiles. A trigger of 1500 posts "t l 1500"; 2000 and up also
        // sets busy and starts the toast timer.
        if (npc.prevX % 2 == 0 && npc.prevY % 2 == 0) {
            int trigger = getTriggerId(npc.prevX, npc.prevY, 0);
            if (trigger > 999 && trigger < 2000) {
                AppCanvas.postCommand("t l " + trigger);
            } else if (trigger >= 2000) {
                AppCanvas.busy = ( true);
                AppCanvas.postCommand("t l " + trigger);
                AppCanvas.toastTimer = 1;
            }
        }
        return 2;
    }

    /**
     * Teleports the object to a tile with no walk pending, and empties any queued moves.
     */
    private static byte placeObject(NpcDialog npc, int x, int y) {
        npc.tileX = x;
        npc.tileY = y;
        npc.prevX = x * 2;
        npc.prevY = y * 2;
        npc.x = npc.prevX;
        npc.y = npc.prevY;
        if (npc.commandQueue != null) {
            npc.commandQueue = "";
        }

        return 1;
    }


    /**
     * Searches from the end, so if ids repeat, the newest object is found.
     */
    private NpcDialog findObject(int sc) {
        NpcDialog npc = null;
        for (int i = objects.size() - 1; i >= 0; i--) {
            npc = (NpcDialog)objects.elementAt(i);
            if (npc.npcId == sc) {
                return npc;
            }
        }
        return null;
    }

    /**
     * Removes only the first object with the id.
     */
    private void removeObject(int sc) {
        for (int i = 0; i < objects.size(); i++) {
            NpcDialog npc = (NpcDialog)objects.elementAt(i);
            if (npc.npcId  == sc) {
                objects.removeElementAt(i);
                break;
            }
        }
    }

    /**
     * Clamps to the map. A 40-tile map (640 pixels) viewed 240 wide allows viewX from 0 to 400; a
     * map narrower than the screen pins it at 0.
     */
    private void setViewPosition(int x, int y) {
        viewX = x;
        viewY = y;

        if (viewX < 0) {
            viewX = 0;
        } else if (viewX > mapWidthTiles * 16 - viewWidth) {
            viewX = mapWidthTiles * 16 - viewWidth;
        }

        if (viewY < 0) {
            viewY = 0;
        } else if (viewY > mapHeightTiles * 16 - viewHeight) {
            viewY = mapHeightTiles * 16 - viewHeight;
        }
    }
    private void centerViewOn(NpcDialog npc) {

        int x  =  npc.tileX * 16 - (this.viewWidth / 2);
        int y  = npc.tileY * 16 - (this.viewHeight / 2);

        setViewPosition(x, y);
        rebuildBackBuffer(this.viewX, this.viewY);

        // Syncing the last view with the rebuilt buffer stops the next paint from scroll-copying
        // it.
        this.lastViewX = (viewX);
        this.lastViewY = (viewY);
    }

    /**
     * Takes half-tile coordinates and reports whether a static object (id 1000 or more) sits on
     * that tile. Odd coordinates are ignored unless x or y is 2 or less.
     */
    public final boolean interactAt(int x, int y) {
        if (x % 2 == 1 || y % 2 == 1) {
            if (x > 2 && y > 2) {
                return false;
            }
        }

        int sx;
        int sy;
        for (int i = 0; i < objects.size(); i++) {
            NpcDialog npc = (NpcDialog)objects.elementAt(i);

            sx = npc.tileX;
            sy = npc.tileY;

            if ((sx == x / 2) && (sy == y / 2) && npc.npcId >= 1000) {

                String txt = npc.getDialogText();

                // Local dialog text is queued only when no menu is open; otherwise the object's id
                // is posted, and the scene turns busy until a reply comes.
                if (txt != null) {
                    if (AppCanvas.hud.openMenus.size() == 0) {
                        AppCanvas.pendingMessages.addElement(txt);
                    }
                } else {
                    AppCanvas.busy = ( true);
                    AppCanvas.postCommand("o 1 " + npc.npcId );
                    AppCanvas.toastTimer = 1;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Takes half-tile coordinates. Values from 1001 to 3999 are returned for any type. Higher
     * ranges need a matching type: 5 for 12000 and up, 2 for 8000-11999, 6 for 6000-7999, and 1
     * for 5000-5999. For example, 9000 returns with type 2 but gives 0 with type 0.
     */
    public final int getTriggerId(int x, int y, int type) {
        if (x % 2 == 1 || y % 2 == 1) {
            if (x > 2 && y > 2) {
                return 0;
            }
        }

        x = x / 2;
        y = y / 2;

        for (int i = 0; i < tileFlags.length / 4; i++) {
            if (tileFlags[i * 4] == x && tileFlags[i * 4 + 1] == y) {
                short e = (short)((tileFlags[i * 4 + 2] & 0xFF) + ((tileFlags[i * 4 + 3] & 0xFF) << 8));
                if (e > 1000 && e < 4000) {
                    return e;
                }
                if (e >= 4000 && e < 20000) {
                    if (type == 5 && e >= 12000) {
                        return e;
                    }
                    if (type == 2 && e >= 8000 && e < 12000) {
                        return e;
                    }
                    if (type == 6 && e >= 6000 && e < 8000) {
                        return e;
                    }
                    if (type == 1 && e >= 5000 && e < 6000) {
                        return e;
                    }
                }
            }
        }
        return 0;
    }

    // values below 127 take one byte; 127 introduces a two-byte little-endian value
    private int readVarInt(byte[] packet, int pos) {
        if (packet[pos] == 127) {
            this.readPos = pos + 3;
            return ((packet[pos + 2] & 0xff) << 8) + (packet[pos + 1] & 0xff);
        } else if (packet[pos] < 127 ) {
            this.readPos = pos + 1;
            return packet[pos];
        }

        return -1;
    }

    /**
     * The length byte minus 128 counts the text plus one byte, so 0x85 gives 4 UTF-8 bytes, and
     * readPos moves 6 past pos. On any failure it returns "" and readPos is unchanged.
     */
    private String readString(byte[] packet, int pos) {
        String text = "" ;
        try {
            int len = (packet[pos] & 0xff) - 128;
            byte[] data = new byte[len - 1];
            System.arraycopy(packet, pos + 1, data, 0, len - 1);
            this.readPos = pos + len + 1;
            text = new String(data, "UTF-8");
        } catch (Exception e) {

        }
        return text;
    }

    private static int colorOf(int code) {
        int[] colors = new int[] {
        0xffffff, 0xffff00, 0x00ffff, 0x00ff00
        , 0xff00ff, 0xc0c0c0, 0xff0000, 0x0000ff
        };
        // Codes wrap modulo 8, so 10 gives 0xffff00.
        return colors[code % 8];
    }

    /**
     * Selection sort by prevY, ascending, moving the smallest remaining entry into slot i on each
     * pass. Equal prevY values may change order.
     */
    private static void sort(Vector col) {
        int size = col.size();
        int maxi;
        int minIdx;
        for (int i = 0; i < size - 1; i++) {
            maxi = i;
            minIdx = i;
            NpcDialog cur = (NpcDialog)(col.elementAt(maxi));

            for (int j = i + 1; j < size; j++) {
                NpcDialog npc = (NpcDialog)(col.elementAt(j));
                if (cur.prevY > npc.prevY) {
                    minIdx = j;
                    cur = npc;
                }
            }

            if (maxi != minIdx) {
                NpcDialog npc = (NpcDialog)(col.elementAt(maxi));
                col.setElementAt(cur, maxi);
                col.setElementAt(npc, minIdx);
            }
        }
    }

}
