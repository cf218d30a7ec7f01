import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.Test;

// Jobs 13 to 16 on the stand-in's town (12 x 14, walls around and at x 4, y 2-3; doors east and
// west at row 4; a story tile at 5,6; people at 6,2 (asks the server), 9,5 (script), 8,7 (phrase)).
public class WorldTest {

    /**
     * Static so the helpers below can reach it.
     */
    static MapScene world;

    private static NpcDialog player() {
        return world.mainMan;
    }

    private static void walk(int key, BooleanSupplier until) throws Exception {
        // At most 14 presses, the map's height, before the assertion gives up.
        for (int i = 0; i < 14 && !until.getAsBoolean(); i++) {
            Phone.press(key);
            // A step has ended when the previous position has caught up with the current one.
            Phone.waitFor("the step", () -> player().prevX == player().x && player().prevY == player().y);
        }
        assertTrue("walked there", until.getAsBoolean());
    }

    private static boolean at(int x, int y) {
        // prev coordinates count half tiles: tile 3 is 6 once a move has ended.
        return player().tileX == x && player().tileY == y && player().prevX == x * 2 && player().prevY == y * 2;
    }

    @Test
    public void walkingMeetsWallsDoorsPeopleAndStories() throws Exception {
        world = Phone.enterWorld(2);
        assertTrue(at(3, 3));

        // job 13: a wall stops the player; a step is sent as #N
        int sent = Phone.server.received.size();
        // RIGHT from 3,3 meets the wall at x 4, so no #4 goes out.
        Phone.press(Phone.RIGHT);
        Phone.frames(3);
        assertTrue(at(3, 3));
        assertFalse(Phone.sent(sent).contains("#4"));
        walk(Phone.DOWN, () -> at(3, 4));
        // Each DOWN step is sent as #2.
        assertTrue(Phone.sent(sent).contains("#2"));

        // the east door: a map change with a loading tip, then the new map
        walk(Phone.RIGHT, () -> at(11, 4));
        // One more RIGHT steps onto the door at 11,4 and sends its trigger 12001.
        Phone.press(Phone.RIGHT);
        Phone.waitSent("t l 12001");
        Phone.waitFor("the loading tip", () -> AppCanvas.hud.textLayout != null
                && AppCanvas.hud.textLayout.laidOutText.contains("\u5c0f\u63d0\u793a"));
        Phone.waitSent("#map 60 m2sj");
        Phone.waitFor("the field", () -> !AppCanvas.busy && at(1, 4));
        // The monster rate comes with the new map, after the player is placed.
        Phone.waitFor("the monsters", () -> world.monsterRate == 3);

        // a random encounter comes by rate and cycle
        sent = Phone.server.received.size();
        world.monsterRate = 1;
        // A kill this frame means the cycle has not passed, so even rate 1 starts no fight.
        MapScene.lastKill = AppCanvas.frameCount;
        Phone.press(Phone.DOWN);
        Phone.frames(3);
        assertFalse(Phone.sent(sent).contains("kill"));
        // Rate 0 keeps the later steps on this map from starting a fight.
        world.monsterRate = 0;

        // back west: the town's map comes from the cache
        walk(Phone.UP, () -> at(1, 4));
        walk(Phone.LEFT, () -> at(0, 4));
        sent = Phone.server.received.size();
        Phone.press(Phone.LEFT);
        Phone.waitSent("t l 8001");
        Phone.waitFor("the town", () -> !AppCanvas.busy && at(10, 4) && world.mapWidthTiles == 12);
        // No #map after the mark: the town came from the cache.
        assertFalse(Phone.sent(sent).contains("#map"));

        // job 14: a script's letters make a menu; a choice posts its command
        walk(Phone.DOWN, () -> at(10, 5));
        // LEFT from 10,5 faces the person at 9,5, whose script makes the menu.
        Phone.press(Phone.LEFT);
        Phone.waitTop("\u8001\u4eba");
        assertTrue(Phone.text(Phone.top()).contains("1." + AppCanvas.itemHints[0]));
        Phone.press('4');
        Phone.waitSent("npc 1002 talk");
        Phone.waitTop("npc 1002 talk");
        Phone.press(Phone.FIRE);

        // a person whose script is not letters asks the server
        walk(Phone.UP, () -> at(10, 2));
        walk(Phone.LEFT, () -> at(7, 2));
        // Facing the merchant at 6,2 sends o 1 with its id.
        Phone.press(Phone.LEFT);
        Phone.waitSent("o 1 1001");
        Phone.waitTop("\u5546\u4eba");
        Phone.press('2');
        Phone.waitSent("bye");

        // job 15: the story tile plays its script, then storyend; the tile is plain afterwards
        walk(Phone.DOWN, () -> at(7, 6));
        walk(Phone.LEFT, () -> at(5, 6));
        // Entering 5,6 fires trigger 2500 without a key.
        Phone.waitSent("t l 2500");
        Phone.waitTop("\u4e00\u4f4d\u8001\u4eba");
        Phone.waitTop("\u524d\u9762\u5f88\u5371\u9669");
        // Frames pass to show the text does not close by itself.
        Phone.frames(5);
        assertTrue("the text waits for a key", Phone.text(Phone.top()).contains("\u524d\u9762\u5f88\u5371\u9669"));
        Phone.press(Phone.FIRE);
        Phone.waitSent("storyend");
        Phone.waitFor("the story's end", () -> world.messageQueue == null && !AppCanvas.busy);
        // In half tiles, 10,12 is the story tile 5,6; its trigger is now 0.
        assertEquals(0, world.getTriggerId(10, 12, 0));

        // job 16: number keys ask the server for menus, or take one kept in the settings
        sent = Phone.server.received.size();
        Phone.press('1');
        // Key 1 is not kept in the settings, so the server is asked.
        Phone.waitSent("cache 1");
        Phone.waitTop("\u79c1\u804a\u6d88\u606f");
        // closed with the right key: back to the map, not to the merchant answered before
        Phone.press(Phone.RIGHT_SOFT);
        Phone.frames(3);
        // Nothing is on top, so the merchant's earlier menu did not come back.
        assertNull(Phone.top());
        Phone.press('9');
        Phone.waitTop("\u5feb\u6377\u83dc\u5355");
        // Key 9's menu is kept in the settings, so nothing is asked of the server.
        assertFalse(Phone.sent(sent).contains("cache 9"));
        Phone.press(Phone.RIGHT_SOFT);
        // Key 5 goes out as a bare command and opens nothing.
        Phone.press('5');
        Phone.waitSent("5");
        assertNull(Phone.top());

        // an actor whose id is above 32767 takes its label colour from the id's upper bits
        AppCanvas.pendingMessages.addElement("<a>c \u8def\u4eba 60 0 36865 2 2");
        // 36865 is 0x9001, above 32767. Five objects: the player, the three people and this actor.
        Phone.waitFor("the actor", () -> world.messageQueue == null && world.objects.size() == 5);
        NpcDialog walker = null;
        for (Object actor : world.objects) {
            walker = ((NpcDialog) actor).npcId == 1 ? (NpcDialog) actor : walker;
        }
        assertEquals(0xffff00, walker.lineColors[0]);

        // the player set down far away: the view moves on both axes, and every tile it exposes is
        // drawn as a whole redraw of that view draws it
        Phone.frames(2);
        AppCanvas.pendingMessages.addElement(new byte[] {0, 7, 7, 100, 10, 12, 0, 0, 0});
        Phone.waitFor("the view moved", () -> world.lastViewX == 16 && world.lastViewY == 16);
        // Frames let the scroll finish before its image is kept.
        Phone.frames(2);
        Image scrolled = world.groundCache;
        // This line forces a whole redraw of the same view, which must match the scrolled image
        // pixel for pixel.
        AppCanvas.pendingMessages.addElement("<r>walk 100");
        Phone.waitFor("the view redrawn", () -> world.groundCache != scrolled);
        Phone.frames(2);
        assertArrayEquals(Phone.pixels(world.groundCache), Phone.pixels(scrolled));
    }
}
