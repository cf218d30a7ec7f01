/*
 * Drives the HUD with markup lines queued on AppCanvas.pendingMessages or passed to handleMessage.
 * It checks the window types and options these build, how sub menus and closing move along the
 * open-window stack, where routed lines end up, text placed after a sprite, the private message
 * store's limits, and the network settings window. Each test starts after two frames, with no open
 * windows and an empty state stack.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The HUD: its markup, window stack, state stack, routing; jobs 4 (network settings) and 17.
public class HudTest {

    static StartMenuScreen cover;

    @BeforeClass
    public static void start() throws Exception {
        cover = Phone.startAtCover();
    }

    @Before
    public void closeWindows() throws Exception {
        Phone.frames(2);
        AppCanvas.hud.openMenus.removeAllElements();
        AppCanvas.stateStack.removeAllElements();
    }

    /**
     * Row numbers count from after the header items, so row 0 is the first menu line.
     */
    private static String caption(MenuView view, int row) {
        return ((TextLayout) view.items.elementAt(view.headerCount + row)).caption;
    }

    @Test
    public void markupOptionsShapeTheWindow() throws Exception {
        MenuView popup = AppCanvas.hud.handleMessage("<pmg(c:[1]A|[0]B)(x:P )>Title\u001dBody|[c1]one|[c2]two", false);
        // The popup is type 2, and the c: option's entries become softKeys as command and label
        // pairs.
        assertEquals(2, popup.type);
        assertArrayEquals(new String[] {"1", "A", "0", "B"}, popup.softKeys);
        assertEquals("P ", popup.prefix);
        assertEquals(2, popup.headerCount);
        assertEquals("c2", caption(popup, 1));
        assertTrue(Phone.text(popup).contains("2.two"));

        MenuView menu = AppCanvas.hud.handleMessage("<menu(bg)(nonum)(sel:1)(secret)(c:[a]1|[b]2|[c]3)>|[x]one|[y]two", false);
        assertEquals(3, menu.type);
        // These options give mode -1, start on row 1, mark the menu secret and keep the c: list as
        // three raw entries, and rows show no number.
        assertEquals(-1, menu.mode);
        assertEquals(1, menu.selected);
        assertTrue(menu.secret);
        assertEquals(3, menu.menuItems.length);
        assertEquals("[c]3", menu.menuItems[2]);
        assertTrue(Phone.text(menu).startsWith("one\n"));

        assertEquals(4, AppCanvas.hud.handleMessage("<qmsg>text", false).type);
        assertEquals(31, AppCanvas.hud.handleMessage("<menu(s)(nonum)>|[a]x", false).type);
        // an empty soft key entry leaves that key without a label
        assertNull(AppCanvas.hud.handleMessage("<pmg(c:[ok]OK|)>t", false).softKeys[3]);

        // a <msg notice closes with any key, as a popup without soft keys does
        AppCanvas.pendingMessages.addElement("<msg>{warn}notice");
        Phone.waitTop("notice");
        Phone.press('5');
        Phone.waitFor("the notice closed", () -> Phone.top() == null);
    }

    @Test
    public void closingAWindowReopensTheLowerStateAndSubMenusFollowMarks() throws Exception {
        AppCanvas.pendingMessages.addElement("<menu(g:a)(x:npc )>Lower|[7]Shop\u0018ab;[x1]Extra");
        Phone.waitTop("Lower");

        // a row marked \u0018 opens its sub menu in its place: hint letters and [cmd] entries,
        // under the row's command, one state letter up
        Phone.press(Phone.FIRE);
        Phone.waitTop("Shop");
        MenuView sub = Phone.top();
        // The sub menu takes the lower window's place, so the stack still holds one window.
        assertEquals(1, AppCanvas.hud.openMenus.size());
        assertEquals("b", String.valueOf(sub.key));
        // Captions join the prefix, the row's command 7 and each entry, giving npc 7 a and npc 7
        // x1.
        assertEquals("npc 7 a", caption(sub, 0));
        assertEquals("npc 7 x1", caption(sub, 2));
        assertTrue(Phone.text(sub).contains("1." + AppCanvas.itemHints[0]));

        // closing it brings back the window of the lower state letter
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitTop("Lower");
        assertEquals(1, AppCanvas.hud.openMenus.size());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the windows closed", () -> Phone.top() == null);
    }

    @Test
    public void linesNobodyTakesAreDroppedAndOthersRouted() throws Exception {
        AppCanvas.pendingMessages.addElement("<nobody takes this");
        AppCanvas.pendingMessages.addElement("<cid ab");
        AppCanvas.pendingMessages.addElement("<autologin>\u001b<relogin town#1\u001e5\u001e3");
        AppCanvas.pendingMessages.addElement("<smg>ticker");
        Phone.frames(3);
        // A line that no handler takes is removed from the queue.
        assertFalse(AppCanvas.pendingMessages.contains("<nobody takes this"));
        assertEquals("ab", AppCanvas.sessionId);
        // msgCount becomes the sum of the session id's characters: 97 + 98 = 195.
        assertEquals('a' + 'b', AppCanvas.msgCount);
        assertArrayEquals(new String[] {"\u001b<relogin town#1", "5", "3"}, AppCanvas.hud.loginParams);
        Phone.waitFor("the ticker", () -> AppCanvas.hud.textLayout != null);
        assertTrue(AppCanvas.hud.textLayout.laidOutText.contains("ticker"));

        // a world packet while the scene is not the world makes the world, which takes the packet
        Screen before = AppCanvas.scene;
        AppCanvas.pendingMessages.addElement(new byte[] {0, 0});
        Phone.waitFor("the world scene", () -> AppCanvas.scene instanceof MapScene);
        Phone.waitFor("the packet taken", () -> AppCanvas.pendingMessages.isEmpty());
        // a story that ends before the player is known leaves the game going
        MapScene fresh = (MapScene) AppCanvas.scene;
        AppCanvas.pendingMessages.addElement("<a>l");
        // The story's end clears the scene's message queue and the storyPlaying flag.
        Phone.waitFor("the story's end", () -> fresh.messageQueue == null && !AppCanvas.storyPlaying);
        Phone.frames(2);
        AppCanvas.scene = before;
    }

    // a sprite in a line of text takes the width layout gave it, and the text after it follows
    @Test
    public void textAfterASpriteStartsPastIt() throws Exception {
        byte[] wide = GameServer.World.sprite(java.awt.Color.BLUE);
        // With byte 2 set to 40, the text must start at x 40 or later.
        wide[2] = 40;
        NpcDialog.cacheSprite("41", wide);
        TextLayout line = new TextLayout();
        line.layout("{.41}W", 0, 100, '0', '0');
        Image image = Image.createImage(100, 40);
        line.draw(image.getGraphics(), 0, 0, 0, false);
        int[] rgb = Phone.pixels(image);
        // The value 100 means no text pixel has been found yet; the scan keeps the smallest
        // column, i % 100, of any pixel in palette colour 0.
        int firstText = 100;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == TextLayout.palette[0]) {
                firstText = Math.min(firstText, i % 100);
            }
        }
        assertTrue("text drawn from x " + firstText, firstText >= 40 && firstText < 100);
    }

    // job 19's store: past 22 threads the oldest goes, and the store deleted whole is made again
    @Test
    public void privateMessagesKeepTheNewestThreadsAndOutliveDeletingAll() throws Exception {
        MessageScreen first = new MessageScreen();
        for (int id = 1; id <= 22; id++) {
            first.handleMessage(privateMessage(id, "u" + id), true);
        }
        // A new screen reads the stored threads, so the 22 from the first screen are there before
        // the newest arrives, and adding it drops u1.
        MessageScreen restarted = new MessageScreen();
        restarted.handleMessage(privateMessage(100, "newest"), true);
        assertEquals(22, restarted.threads.size());
        assertEquals("newest", ((RankTable) restarted.threads.lastElement()).label);
        assertEquals("u2", ((RankTable) restarted.threads.firstElement()).label);

        restarted.handleCommand("<imSure1");
        restarted.handleMessage(privateMessage(101, "after"), true);
        // After deleting all, the store is made again, and a fresh screen finds only the thread
        // added since.
        assertEquals(1, new MessageScreen().threads.size());
    }

    private static String privateMessage(int id, String user) {
        return "<pmg(im:" + id + "\u001d" + user + "\u001d" + user + "\u001d\u5973)>hi";
    }

    @Test
    public void networkSettingsAreChosenKeptAndExplained() throws Exception {
        // Row 3 of the start screen opens the network settings window, whose selection starts at
        // the current mode.
        cover.selectedIndex = 3;
        Phone.press(Phone.FIRE);
        Phone.waitTop("\u9ad8\u901f2");
        assertEquals(AppCanvas.networkMode, Phone.top().selected);
        Phone.top().selected = 0;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Row 0 plus one step down picks mode 1.
        Phone.waitFor("the setting", () -> AppCanvas.networkMode == 1);
        AppCanvas.settings = new java.util.Vector();
        // Reloading from the record store shows the choice was saved as setting 1.
        AppCanvas.loadSettings();
        assertEquals("1", AppCanvas.getSetting("setting"));

        // left with the right key: the chosen mode stays
        Phone.press(Phone.FIRE);
        Phone.waitTop("\u9ad8\u901f2");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.frames(3);
        assertEquals(1, AppCanvas.networkMode);
        assertEquals("1", AppCanvas.getSetting("setting"));

        Phone.press(Phone.FIRE);
        Phone.waitTop("\u9ad8\u901f2");
        Phone.press('5');
        Phone.waitTop("\u8bbe\u7f6e\u8bf4\u660e");
        assertTrue(Phone.text(Phone.top()).contains("CONNECT"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the window closed", () -> Phone.top() == null);
    }
}
