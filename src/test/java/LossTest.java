import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

// Job 24: a lost socket is retried, then the client logs in again by itself; without the
// server's parameters it says so and ends.
public class LossTest {

    /**
     * Each login sends one "new", so this counts the logins.
     */
    private static int logins() {
        int count = 0;
        for (Object command : Phone.server.received.toArray()) {
            count += "new".equals(command) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void aDroppedLinkIsRetriedThenLoggedInAgain() throws Exception {
        Phone.enterWorld(2);
        assertEquals(1, logins());
        Phone.press('1');
        Phone.waitTop("\u65ad\u7ebf\u6d4b\u8bd5");
        Phone.press('6');
        // Key 6 in that window makes the server drop the link.
        Phone.waitSent("drop");
        Phone.waitTop("\u51c6\u5907\u542f\u52a8\u81ea\u52a8\u8fde\u63a5");
        Phone.waitFor("the second login", () -> logins() == 2);
        // Wait for the link, the player and the end of the toast, or the next press would block on
        // them.
        Phone.waitFor("the world again", () -> AppCanvas.connection != null && !AppCanvas.busy
                && ((MapScene) AppCanvas.scene).mainMan != null && AppCanvas.toastTimer < 0);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the popup closed", () -> Phone.top() == null);

        // the same loss when the server gave no re-login parameters: the client ends
        AppCanvas.hud.loginParams = null;
        Phone.press('1');
        Phone.waitTop("\u65ad\u7ebf\u6d4b\u8bd5");
        Phone.press('6');
        Phone.waitTop("\u8fde\u63a5\u4e2d\u65ad");
        // The connection is already cleared while the window shows.
        assertNull(AppCanvas.connection);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the MIDlet destroyed", Phone::destroyed);
    }
}
