import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job 6: the first start's network test over each network, then the settings info.
public class FirstStartNetworkTest {

    @Test
    public void eachNetworkIsTestedOnceThenTheSettingsShow() throws Exception {
        Phone.server();
        StartMenuScreen cover = Phone.startAtCover();
        cover.selectedIndex = 0;
        Phone.press(Phone.FIRE);
        Phone.waitFor("the test page", () -> Phone.top() != null && Phone.text(Phone.top()).contains("\u7f51\u7edc\u6d4b\u8bd5"));
        Phone.waitTop("\u8bbe\u7f6e\u4fe1\u606f");
        // After one network's test its ua_ed flag is "1", and ua_finish stays unset until the
        // other network is done.
        assertEquals("1", AppCanvas.getSetting("ua_ed0"));
        assertNull(AppCanvas.getSetting("ua_finish"));
        String build = AppCanvas.getSetting("uaver");
        assertNotNull(build);
        // uaver holds the build part the version ends with.
        assertEquals(AppCanvas.getVersion(null), "2.1.0." + build);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitTop("\u98ce\u4e91\u57ce");
        // Clear the windows so the next waitTop only sees windows opened after this point.
        AppCanvas.hud.openMenus.removeAllElements();

        // a failed test says so at once, and goes on to the settings when that is read
        Dialog.testNetwork(1, "http://127.0.0.1:1/ua");
        // Nothing listens on loopback port 1, so this test fails.
        Phone.waitTop("\u7f51\u7edc\u6d4b\u8bd5\u5931\u8d25");
        Phone.frames(3);
        // The failure window is still up a few frames later; only the soft key below closes it.
        assertTrue(Phone.text(Phone.top()).contains("\u7f51\u7edc\u6d4b\u8bd5\u5931\u8d25"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitTop("\u8bbe\u7f6e\u4fe1\u606f");
        // A failed network leaves its ua_ed flag unset.
        assertNull(AppCanvas.getSetting("ua_ed1"));
        AppCanvas.hud.openMenus.removeAllElements();

        // the other network, then both are done
        Phone.press(Phone.FIRE);
        Phone.waitTop("\u8bbe\u7f6e\u4fe1\u606f");
        // ua_finish is set once the other network's test has passed.
        assertEquals("1", AppCanvas.getSetting("ua_finish"));
    }
}
