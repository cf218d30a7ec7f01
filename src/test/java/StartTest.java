import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

// Jobs 1, 2, 3, 5 and 25: the first start, the rules, the cover menu, the help page, the settings kept.
public class StartTest {

    @Test
    public void firstStartShowsRulesAndEnteringIsRemembered() throws Exception {
        Phone.start();
        Phone.waitFor("the welcome", () -> Phone.top() != null);
        MenuView rules = Phone.top();
        assertEquals("\u8fdb\u5165", rules.softKeys[1]);
        assertEquals("\u9000\u51fa", rules.softKeys[3]);
        // No scene exists until the rules are accepted.
        assertNull(AppCanvas.scene);

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the cover", () -> AppCanvas.scene instanceof StartMenuScreen);
        assertTrue(AppCanvas.hud.openMenus.isEmpty());

        // the next start reads the settings record again and finds the rules accepted
        AppCanvas.settings = new Vector();
        // The vector was emptied first, so this reads the record store again and shows the
        // acceptance was written there.
        AppCanvas.loadSettings();
        assertEquals("\u001f", AppCanvas.getSetting("usr"));

        StartMenuScreen cover = (StartMenuScreen) AppCanvas.scene;
        // UP from item 0 wraps to 5; two DOWNs then go from 5 to 0 to 1.
        Phone.press(Phone.UP);
        Phone.frames(2);
        assertEquals(5, cover.selectedIndex);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.frames(2);
        assertEquals(1, cover.selectedIndex);

        // item 4: the help text in a page that 确定 closes
        cover.selectedIndex = 4;
        Phone.press(Phone.FIRE);
        Phone.waitFor("the help page", () -> Phone.top() != null);
        assertTrue(Phone.text(Phone.top()).contains("\u5e2e\u52a9\u4fe1\u606f"));
        assertTrue(Phone.text(Phone.top()).contains("\u65b9\u5411\u952e\u884c\u8d70"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the page closed", () -> Phone.top() == null);

        // item 5 ends the MIDlet
        cover.selectedIndex = 5;
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet destroyed", Phone::destroyed);
    }
}
