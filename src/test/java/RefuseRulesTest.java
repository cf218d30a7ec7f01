import org.junit.Test;

// Job 2: refusing the rules ends the MIDlet.
public class RefuseRulesTest {

    @Test
    public void refusingTheRulesExits() throws Exception {
        Phone.start();
        // Waits for any menu on top, so the key is not pressed before the rules page is up.
        Phone.waitFor("the welcome", () -> Phone.top() != null);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the MIDlet destroyed", Phone::destroyed);
    }
}
