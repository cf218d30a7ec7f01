/*
 * Plays a fight from the server's action lines. update moves each pending string that starts with
 * TAG into records as an ActionRecord stamped with the current frame, then plays, in order, every
 * record at the front whose delay has come. play changes the actor slots, their states, the hit
 * overlay and the caption, and paint draws these over the backdrop and the monster sprite. update
 * returns -1 while any record still waits and 0 once all have played.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The fight: the map's backdrop, the monster, and the server's action lines played in time.
 * The player's choices come as the server's own menus through the HUD.
 */
public final class CombatStart implements Screen {

    // an action line: a tag of six characters, the type, then comma separated arguments
    public static final String TAG = "<bact>";

    /**
     * Where the backdrop's top-left corner is drawn.
     */
    public int offsetX;
    public int offsetY;
    public Image backdrop;
    /**
     * Also a sprite key as its decimal text, and the name actorName gives for an empty slot.
     */
    public short monsterId;

    /**
     * ActionRecords not yet played, in arrival order. Only the front one is checked, so a record
     * with an earlier delay still waits behind it.
     */
    private Vector records = new Vector();
    // per actor slot: sprite, name, life line, status; and its state (0 shown, 1 fallen, 2 its turn)
    private String[][] actors = new String[8][];
    private int[] actorState = new int[8];
    private String text;          // the line shown under the fight
    /**
     * -1 matches no slot in paint, so no hit overlay is drawn until a '1' or '3' record sets it.
     */
    private int hitSlot = -1;     // the actor just acted on, with the text over it
    private String hitText;
    private String hitSprite;     // what one actor throws at another
    /**
     * The frame count at which the hit overlay stops being drawn, 20 frames after the hit.
     */
    private int hitUntil;

    public final void paint(Graphics g) {
        // The clip is reset to the whole screen first, so a smaller clip left by earlier drawing
        // cannot cut the black fill.
        g.setClip(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, AppCanvas.screenWidth, AppCanvas.screenHeight);
        if (backdrop != null) {
            g.drawImage(backdrop, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        }
        // For example, monsterId 12 looks up the sprite "12".
        Sprite monster = NpcDialog.getSprite("" + monsterId);
        if (monster != null) {
            monster.drawFrame(g, AppCanvas.screenWidth / 2 - 8, AppCanvas.screenHeight / 3, 0, AppCanvas.frameCount);
        }
        for (int slot = 0; slot < actors.length; slot++) {
            if (actors[slot] == null) {
                continue;
            }
            // Slots 0 to 3 form the bottom row and 4 to 7 an upper row, four columns 42 px apart;
            // slot 5 gives x 50 and y screenHeight/3 + 40.
            int x = 8 + (slot % 4) * 42;
            int y = slot < 4 ? AppCanvas.screenHeight - 40 : AppCanvas.screenHeight / 3 + 40;
            Sprite sprite = NpcDialog.getSprite(actors[slot][0]);
            // A fallen actor (state 1) loses its sprite but keeps its name and life line.
            if (sprite != null && actorState[slot] != 1) {
                sprite.drawFrame(g, x, y, actorState[slot] == 2 ? 1 : 0, AppCanvas.frameCount);
            }
            if (actors[slot][1] != null) {
                AppCanvas.drawText(g, x, y, actors[slot][1], actorState[slot] == 2 ? 0xFFFF00 : 0xFFFFFF, 20);
            }
            if (actors[slot][2] != null) {
                AppCanvas.drawText(g, x, y + AppCanvas.fontHeight, actors[slot][2], 0x00FF00, 20);
            }
            // The overlay is drawn only on the acted-on slot, and only until hitUntil.
            if (slot == hitSlot && AppCanvas.frameCount < hitUntil) {
                if (hitSprite != null) {
                    NpcDialog.getSprite(hitSprite).drawFrame(g, x + 12, y - 8, 0, AppCanvas.frameCount);
                }
                AppCanvas.drawText(g, x, y - 30, hitText, 0xFF0000, 20);
            }
        }
        if (text != null) {
            AppCanvas.drawText(g, AppCanvas.screenWidth / 2, 2, text, 0xFFFFFF, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public final int getStatus(int key) {
        // Every key gives -1000, the value the HUD returns for a key it has used, so the fight
        // takes no key input of its own.
        return -1000;
    }

    public final byte update(Vector pending) {
        // i only advances past strings that stay, because removing an element shifts the next one
        // into index i.
        int i = 0;
        while (i < pending.size()) {
            Object item = pending.elementAt(i);
            if (item instanceof String && ((String) item).startsWith(TAG)) {
                ActionRecord record = new ActionRecord();
                record.parse((String) item, AppCanvas.frameCount);
                records.addElement(record);
                pending.removeElementAt(i);
            } else {
                ++i;
            }
        }
        // Every record that is due plays in this one call, so several actions with the same delay
        // show together.
        while (records.size() > 0 && ((ActionRecord) records.firstElement()).delay <= AppCanvas.frameCount) {
            play((ActionRecord) records.firstElement());
            records.removeElementAt(0);
        }
        // the HUD routes nothing while actions wait: the world packet after the end waits too
        return (byte) (records.size() > 0 ? -1 : 0);
    }

    private void play(ActionRecord record) {
        // The low three bits pick the slot, so any value lands in 0..7; for example, 9 gives slot
        // 1.
        int slot = record.intArg & 7;
        switch (record.type) {
            case '0':
                // '0' fills the whole slot, replacing all four fields, and shows it as standing.
                actors[slot] = new String[] {record.stringArg1, record.stringArg2, record.stringArg3, record.stringArg4};
                actorState[slot] = 0;
                break;
            case '2':
                if (actors[slot] == null) {
                    actors[slot] = new String[4];
                }
                // '2' merges fields: a null or empty argument keeps the slot's current value.
                String[] changes = {record.stringArg1, record.stringArg2, record.stringArg3, record.stringArg4};
                for (int i = 0; i < changes.length; i++) {
                    if (changes[i] != null && changes[i].length() > 0) {
                        actors[slot][i] = changes[i];
                    }
                }
                break;
            case '1':
            case '3':
                // '1' and '3' are hits from slot to intArg2 & 7. The caption names both sides, and
                // the overlay shows stringArg2 and the thrown sprite for 20 frames.
                hitSlot = record.intArg2 & 7;
                hitText = record.stringArg2;
                hitSprite = record.stringArg1;
                hitUntil = AppCanvas.frameCount + 20;
                text = actorName(slot) + "\u2192" + actorName(hitSlot);
                break;
            case '4':
                actors[slot] = null;
                break;
            case '5':
                actorState[slot] = 1;
                break;
            case '6':
                // '6' gives the turn to one slot only: any slot in state 2 goes back to 0 first.
                for (int i = 0; i < actorState.length; i++) {
                    if (actorState[i] == 2) {
                        actorState[i] = 0;
                    }
                }
                actorState[slot] = 2;
                break;
            case '7':
                text = record.stringArg2;
                break;
            case '8':
                text = null;
                // '8' ends the fight's text and queues a "<pmg>" line, which the HUD's route opens
                // as a message window.
                AppCanvas.pendingMessages.addElement("<pmg>" + record.stringArg2);
                break;
        }
    }

    private String actorName(int slot) {
        // An empty slot is named by the monster's id.
        return actors[slot] != null ? actors[slot][1] : "" + monsterId;
    }
}
