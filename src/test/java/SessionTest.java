import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

// Jobs 7, 10 and 12: quick start to the role list, the roles, entering the world.
public class SessionTest {

    @Test
    public void quickStartRolesAndTheWorld() throws Exception {
        StartMenuScreen cover = Phone.login(2);
        // A quick start sends "new"; the fresh account has no roles yet, so the list holds one
        // empty entry.
        assertTrue(Phone.server.received.contains("new"));
        assertEquals(1, cover.entryCount);
        assertNull(cover.entries[0]);

        // an empty name goes back to the gender choice; a name makes the role
        Phone.press(Phone.FIRE);
        Phone.waitFor("the gender choice", () -> cover.state == 60);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the name input", () -> AppCanvas.currentDisplayable instanceof Form);
        Phone.command("\u786e\u5b9a");
        Phone.waitFor("the gender choice again", () -> AppCanvas.currentDisplayable == AppCanvas.instance && cover.state == 60);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the name input", () -> AppCanvas.currentDisplayable instanceof Form);
        Phone.fill("hero");
        Phone.command("\u786e\u5b9a");
        Phone.waitSent("<create>53:hero");
        Phone.waitFor("the list", () -> cover.state == 80 && cover.entries[0] != null);
        // The count is one more than the roles: one role gives two entries.
        assertEquals(2, cover.entryCount);

        // 删除角色 deletes
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Slots in del are counted from 1, so the first entry is "del 1".
        Phone.waitSent("del 1");
        Phone.waitFor("the empty list", () -> cover.state == 80 && cover.entries[0] == null);

        // 进入游戏: the scene packet asks for the map, which is pushed, drawn and cached
        MapScene world = Phone.enterWorld(2);
        Phone.waitSent("#map 60 m1sj");
        assertEquals(12, world.mapWidthTiles);
        assertNotNull(world.groundCache);
        assertTrue(AppCanvas.mapCache.contains("m1sj"));
        assertEquals("hero", world.mainMan.lines[0]);

        // a sprite not shipped is asked for, and the pushed one is used
        assertEquals("99", NpcDialog.getSprite("77").name);
        // While the sprite is asked for, the one named "99" is used in its place.
        Phone.waitSent("#ch 60 77");
        Phone.waitFor("the pushed sprite", () -> "77".equals(NpcDialog.getSprite("77").name));
        // The sprite request must not appear among the status lines.
        assertFalse(AppCanvas.statusLines.contains("#ch 60 77"));
    }
}
