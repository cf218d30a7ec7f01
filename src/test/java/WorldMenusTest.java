/*
 * Drives the client inside the world through the server's number-key menu: each test presses 1,
 * takes a row of the menu the server's hotkeyMenu sends, then checks the screens, the commands the
 * server received and the client's state. Row 1 opens the private messages, 2 the chat log, 3 the
 * sale list and 4 the world map, in the order the server lists them. All tests share one world,
 * entered once into a static field, and the @Before step clears the HUD's open menus and active
 * layer so each test starts from the bare map, whatever the previous one left open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

// Jobs 18 (chat), 19 (private messages), 20 (sell) and 21 (world map), opened from the server's hot key menu.
public class WorldMenusTest {

    /**
     * Static so it outlives the instance JUnit makes for each test, letting the world be entered
     * once for the whole class.
     */
    private static MapScene world;

    @Before
    public void inTheWorld() throws Exception {
        if (world == null) {
            world = Phone.enterWorld(2);
        }
        Phone.frames(2);
        AppCanvas.hud.openMenus.removeAllElements();
        AppCanvas.hud.activeLayer = null;
    }

    /**
     * Key 1 makes the client send cache 1, and the server answers with a menu whose title ends in
     * that key, so the wait matches the title plus 1 before the row key is pressed.
     */
    private static void hotkeyMenu(char row) throws Exception {
        Phone.press('1');
        Phone.waitTop("\u83dc\u5355 1");
        Phone.press(row);
    }

    // 结束选择, the last of an item's actions
    private static void finishChoosing() throws Exception {
        // FIRE opens the highlighted item's action list; three DOWN steps from the first action
        // reach the fourth.
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    // the message input: the text goes to the server and the friend's answer arrives
    private static void writeToHong(String text) throws Exception {
        Phone.waitFor("the message input", () -> AppCanvas.currentDisplayable instanceof Form);
        Phone.fill(text);
        Phone.command("\u786e\u5b9a");
        // The server answers each such command at once with a new message whose id is 2000 plus
        // its count of received commands, so every answer lies above the 1001 held since login.
        Phone.waitSent("\u0016xxim hong say " + text);
        Phone.waitTop("\u5c0f\u7ea2: \u6536\u5230");
        // FIRE dismisses the popup of the friend's answer.
        Phone.press(Phone.FIRE);
    }

    @Test
    public void privateMessagesArriveAreReadAnsweredKeptAndDeleted() throws Exception {
        // The server sends message 1001 only once per account, and only when the client's version
        // line reports a newest message below 1001, so one thread with one unread row is expected
        // after login.
        Phone.waitFor("the message held since login", () -> AppCanvas.hud.info.threads.size() == 1);
        assertEquals(1, AppCanvas.hud.info.unreadCount);

        hotkeyMenu('1');
        Phone.waitTop("\u79c1\u804a\u8bb0\u5f55");
        assertEquals(2, AppCanvas.hud.hudState);
        // Rows 1 and 2 are the list's own actions (the friend list and delete-all, both pressed
        // further down), so the only thread is row 3, with its unread count in brackets.
        assertTrue(Phone.text(Phone.top()).contains("3. \u5c0f\u7ea2[\u5973](1)"));
        Phone.press('3');
        Phone.waitFor("the thread's actions", () -> Phone.top() != null && Phone.top().subMenu != null);
        // FIRE on the first action opens the thread, and reading it clears the unread count.
        Phone.press(Phone.FIRE);
        Phone.waitTop("\u4f60\u597d\uff0c\u8fd8\u8bb0\u5f97\u6211\u5417");
        assertEquals(7, Phone.top().type);
        assertEquals(0, AppCanvas.hud.info.unreadCount);

        // 回复: the answer is sent, shown in the thread, and the friend's reply arrives and is kept
        Phone.press(Phone.LEFT_SOFT);
        writeToHong("hi");
        Phone.waitTop("\u4f60\u56de\u590d\u9053\uff1ahi");
        // Three rows: the message held since login, the reply and the friend's answer.
        assertEquals(3, ((RankTable) AppCanvas.hud.info.threads.elementAt(0)).rows.size());
        // A freshly made MessageScreen sees the same three rows, so the thread was kept and not
        // only held in the HUD.
        assertEquals(3, ((RankTable) new MessageScreen().threads.elementAt(0)).rows.size());

        // 返回 to the list; 好友列表: a friend chosen is written to
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitTop("\u79c1\u804a\u8bb0\u5f55");
        Phone.press('1');
        Phone.waitTop("\u597d\u53cb\u5217\u8868");
        // The server's friend list has one row, hong1; picking it asks for the text to that
        // friend, which writeToHong then fills in.
        Phone.press('1');
        writeToHong("yo");

        // 删除消息 of the thread that arrived in this run: its record goes too
        hotkeyMenu('1');
        Phone.waitTop("\u79c1\u804a\u8bb0\u5f55");
        Phone.press('3');
        Phone.waitFor("the thread's actions", () -> Phone.top() != null && Phone.top().subMenu != null);
        // Four DOWN steps reach the fifth action, 删除消息.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the thread deleted", () -> AppCanvas.hud.info.threads.isEmpty());
        assertEquals(0, RecordStore.openRecordStore("imkop", true).getNumRecords());
        Phone.waitTop("\u76ee\u524d\u6ca1\u6709\u79c1\u804a\u6d88\u606f");
        Phone.press(Phone.FIRE);

        // a message arriving opens the list again over its popup; 全部删除 asks first, then closes the list
        AppCanvas.pendingMessages.addElement("<pmg(im:3000\u001dhong\u001d\u5c0f\u7ea2\u001d\u5973)>{p}\u5c0f\u7ea2: \u5728\u5417");
        Phone.waitTop("\u5c0f\u7ea2[\u5973](1)");
        Phone.press('2');
        Phone.waitTop("\u5168\u90e8");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("all deleted", () -> AppCanvas.hud.info.threads.isEmpty());
        // After the confirm the list closes, and the popup of the pushed message is on top again.
        Phone.waitTop("\u5728\u5417");
        assertEquals(0, RecordStore.openRecordStore("imkop", true).getNumRecords());
    }

    // job 18: the server's channels; a reply goes out on the chosen one and comes back in its log
    @Test
    public void chatRepliesOnTheChosenChannel() throws Exception {
        hotkeyMenu('2');
        // chatMode is 1 while the log is open and returns to 0 when it closes.
        Phone.waitFor("the chat log", () -> AppCanvas.hud.chatMode == 1);
        assertEquals(5, Phone.top().type);
        // The status text names the current channel between arrows, starting on the first entry of
        // the server's chatlist line.
        assertTrue(AppCanvas.hud.statusText.startsWith("<-\u7efc\u5408->"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        // Two RIGHT steps reach the third entry, whose command is chat 2, hence the letter '2'.
        assertEquals('2', Phone.top().selectedLetter);
        assertTrue(AppCanvas.hud.statusText.startsWith("<-\u95e8\u6d3e->"));

        Phone.press('7');
        Phone.waitFor("the reply input", () -> AppCanvas.currentDisplayable instanceof Form);
        Phone.fill("yo");
        Phone.command("\u786e\u5b9a");
        // The server echoes the reply and adds a friend's line, both tagged with channel 2.
        Phone.waitSent("chat 2 yo");
        Phone.waitFor("the reply in the channel's log", () -> {
            for (Object line : Phone.top().items) {
                // Each line keeps its channel letter as its default style, so only channel 2's
                // lines are searched.
                if (((TextLayout) line).defaultStyle == '2' && ((TextLayout) line).laidOutText.contains("\u6211: yo")) {
                    return true;
                }
            }
            return false;
        });
        Phone.press(Phone.FIRE);
        Phone.waitFor("the log closed", () -> AppCanvas.hud.chatMode == 0 && Phone.top() == null);
    }

    @Test
    public void sellingChoosesItemsAndConfirms() throws Exception {
        hotkeyMenu('3');
        Phone.waitTop("\u51fa\u552e\u7269\u54c1");
        // 卖出全部 on the first item
        Phone.press(Phone.FIRE);
        // The first FIRE opens the first item's actions, and the second takes its first action,
        // selling all of it.
        Phone.press(Phone.FIRE);
        // 卖出若干 on the second: a quantity
        Phone.waitTop("\u51fa\u552e\u7269\u54c1");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        // The second action asks for a quantity instead of taking the whole stack.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the quantity input", () -> AppCanvas.currentDisplayable instanceof Form);
        Phone.fill("2");
        Phone.command("\u786e\u5b9a");
        SellHandler sell = AppCanvas.hud.pendingCommand;
        Phone.waitFor("the count", () -> sell.counts[1] == 2);
        // -1 marks the whole stack, as the command sent below shows.
        assertEquals(-1, sell.counts[0]);

        // 结束选择: the confirm page; 确定 sends the choice
        Phone.waitTop("\u51fa\u552e\u7269\u54c1");
        finishChoosing();
        Phone.waitTop("\u60a8\u8981\u5356\u51fa");
        assertTrue(Phone.text(Phone.top()).contains("\u5168\u90e8"));
        Phone.press(Phone.LEFT_SOFT);
        // The choice goes out as id,count pairs in list order, joined by semicolons, with -1
        // meaning all of an item.
        Phone.waitSent("sell 12,-1;13,2");
        Phone.waitTop("\u5df2\u5356\u51fa");
        Phone.press(Phone.FIRE);
        // The handler is cleared once the sale is answered and its notice dismissed.
        assertNull(AppCanvas.hud.pendingCommand);

        // nothing chosen: the quantity 0 notice, and 返回 goes back to the list
        hotkeyMenu('3');
        Phone.waitTop("\u51fa\u552e\u7269\u54c1");
        AppCanvas.pendingMessages.addElement("selln 12 ");
        // With no count chosen, finishing leads to the quantity-zero notice instead of the confirm
        // page.
        finishChoosing();
        Phone.waitTop("\u6570\u91cf\u4e3a0");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitTop("\u51fa\u552e\u7269\u54c1");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the list closed", () -> Phone.top() == null);
    }

    @Test
    public void worldMapMovesItsCursorAndAsksToTravel() throws Exception {
        hotkeyMenu('4');
        Phone.waitFor("the world map", () -> AppCanvas.hud.activeLayer != null);
        MapScreen map = AppCanvas.hud.activeLayer;
        // The cursor starts on the first place, the one the server's world map data marks as the
        // player's.
        assertEquals(0, map.cursor);
        Phone.press(Phone.RIGHT);
        assertEquals(1, map.cursor);
        boolean fit = map.fitMode;
        Phone.press('*');
        // '*' flips fitMode, whichever way it was set.
        assertEquals(!fit, map.fitMode);

        Phone.press(Phone.FIRE);
        Phone.waitTop("\u524d\u5f80");
        Phone.press(Phone.FIRE);
        // Cursor 1 goes out as world 2, because the server's data numbers the places from 1.
        Phone.waitSent("map move world 2");

        // an unexplored place gets a notice
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitTop("\u524d\u5f80");
        Phone.press(Phone.FIRE);
        // The third place is unexplored, so the client shows a notice instead of sending a move,
        // which the check below confirms.
        Phone.waitTop("\u5c1a\u672a\u63a2\u7d22");
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the map closed", () -> AppCanvas.hud.activeLayer == null && AppCanvas.hud.openMenus.isEmpty());
        assertFalse(Phone.server.received.contains("map move world 3"));
        assertNotNull(map.tileLabels[2]);
    }
}
