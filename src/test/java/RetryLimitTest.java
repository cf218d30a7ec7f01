import org.junit.Test;

// Job 24: when the last re-login gets no answer (the server gone), the limit message shows,
// keys are taken again, and 退出 ends the game.
public class RetryLimitTest {

    @Test
    public void theLastUnansweredReloginGivesTheKeysBack() throws Exception {
        // Mode 2 keeps a socket, so stopping the listeners leaves this open link working.
        Phone.enterWorld(2);
        Phone.server.stop();    // no new connection is taken; the open socket still carries the drop
        Phone.press('1');
        Phone.waitTop("\u65ad\u7ebf\u6d4b\u8bd5");
        Phone.press('6');
        Phone.waitTop("\u767b\u5f55\u6b21\u6570\u5df2\u6ee1");
        // FIRE closes the limit message, and the page after it must take the soft keys again for
        // RIGHT_SOFT to end the MIDlet.
        Phone.press(Phone.FIRE);
        Phone.waitTop("\u51c6\u5907\u542f\u52a8\u81ea\u52a8\u8fde\u63a5");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the MIDlet destroyed", Phone::destroyed);
    }
}
