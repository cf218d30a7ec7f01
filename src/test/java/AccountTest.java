/*
 * Drives the emulated phone against the test server from the start cover. It covers account login
 * (an empty form returns to the cover, and the saved name and password refill it), the web-site
 * item and its platformRequest, entering the world, and the photo upload with a too-short name, a
 * failed upload and backing out of the preview. The emulator is swapped for a proxy that records
 * the platformRequest address and answers with mustExit, so the last step can check that a true
 * answer destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Displayable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

// Jobs 8 (account login), 23 (photo) and 9 (web site, which ends the MIDlet when the phone asks).
public class AccountTest {

    /**
     * Picks a cover item and fires it, waits for the settings info window, then dismisses it with
     * the left soft key.
     */
    private static void itemThenSettingsInfo(StartMenuScreen cover, int item) throws Exception {
        cover.selectedIndex = item;
        Phone.press(Phone.FIRE);
        Phone.waitTop("\u8bbe\u7f6e\u4fe1\u606f");
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void accountLoginPhotoAndWebSite() throws Exception {
        Phone.server();
        StartMenuScreen cover = Phone.startAtCover();
        // Sets the flag that testNetwork writes once both networks have answered.
        AppCanvas.putSetting("ua_finish", "1");

        // an empty field goes back to the cover
        itemThenSettingsInfo(cover, 1);
        Phone.waitFor("the account form", () -> AppCanvas.currentDisplayable instanceof Form);
        Phone.command("\u786e\u5b9a");
        Phone.waitFor("the cover", () -> AppCanvas.currentDisplayable == AppCanvas.instance && cover.state == 0);

        itemThenSettingsInfo(cover, 1);
        Phone.waitFor("the account form", () -> AppCanvas.currentDisplayable instanceof Form);
        Phone.fill("tom", "pw");
        Phone.command("\u786e\u5b9a");
        Phone.waitTop("\u98ce\u4e91\u57ce");
        Phone.press(Phone.FIRE);
        // The server must receive the name and password joined by the control separators.
        Phone.waitSent("tom\u001fpw\u001eds");
        Phone.waitFor("the role list", () -> cover.state == 80);

        // saved: the form is filled in the next time
        AppCanvas.settings = new java.util.Vector();
        AppCanvas.loadSettings();
        assertEquals("tom", AppCanvas.getSetting("usr"));
        Phone.press(Phone.RIGHT_SOFT);
        itemThenSettingsInfo(cover, 1);
        Phone.waitFor("the account form", () -> AppCanvas.currentDisplayable instanceof Form);
        Form form = (Form) AppCanvas.currentDisplayable;
        assertEquals("tom", ((TextField) form.get(0)).getString());
        assertEquals("pw", ((TextField) form.get(1)).getString());
        Phone.command("\u786e\u5b9a");
        Phone.waitTop("\u98ce\u4e91\u57ce");

        Phone.press(Phone.FIRE);
        Phone.waitFor("the role list", () -> cover.state == 80);
        Phone.press(Phone.RIGHT_SOFT);

        // job 9: item 2 hands the web site's address to the phone's browser
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        final String[] asked = new String[1];
        final boolean[] mustExit = new boolean[1];
        // The proxy answers platformRequest itself and passes every other call to the real
        // emulator.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        asked[0] = (String) args[0];
                        return mustExit[0];
                    }
                    return method.invoke(real, args);
                }));
        itemThenSettingsInfo(cover, 2);
        Phone.waitFor("the browser asked", () -> asked[0] != null);
        assertEquals("http://wap.gamehub.example", asked[0]);

        itemThenSettingsInfo(cover, 0);
        Phone.waitTop("\u98ce\u4e91\u57ce");
        Phone.press(Phone.FIRE);
        Phone.waitFor("the role list", () -> cover.state == 80);
        Phone.enterWorld(2);

        // job 23: camera, 拍照, a name (too short is asked again), network, 发送
        Phone.press('1');
        Phone.waitTop("\u62cd\u7167\u4e0a\u4f20");
        Phone.press('5');
        Phone.waitFor("the camera", () -> AppCanvas.currentDisplayable instanceof Form);
        Phone.command("\u62cd\u7167");
        // A two-letter name brings the form back with a label asking again.
        Phone.fill("ab");
        Phone.command("\u786e\u5b9a");
        Form again = (Form) AppCanvas.currentDisplayable;
        assertTrue(((TextField) again.get(0)).getLabel().contains("\u592a\u77ed"));
        Phone.fill("myphoto");
        Phone.command("\u786e\u5b9a");
        Phone.command("\u53d1\u9001");
        Phone.waitTop("\u7167\u7247\u53d1\u9001\u6210\u529f");
        assertTrue(Phone.server.lastPhoto.startsWith("tom/myphoto/"));

        // a failed upload offers the network choice again, with 放弃
        Phone.press(Phone.FIRE);
        // An address on port 1 of the local host makes the next upload fail.
        AppCanvas.putSetting("photo", "http://127.0.0.1:1/photo");
        Phone.press('1');
        Phone.waitTop("\u62cd\u7167\u4e0a\u4f20");
        Phone.press('5');
        Phone.waitFor("the camera", () -> AppCanvas.currentDisplayable instanceof Form);
        Phone.command("\u62cd\u7167");
        Phone.fill("second");
        Phone.command("\u786e\u5b9a");
        Phone.command("\u53d1\u9001");
        Phone.waitFor("the network choice again", () -> AppCanvas.currentDisplayable instanceof Form
                && ((Form) AppCanvas.currentDisplayable).get(0).getLabel().contains("\u53d1\u9001\u5931\u8d25"));
        Phone.command("\u653e\u5f03");
        Phone.waitFor("the game", () -> AppCanvas.currentDisplayable == AppCanvas.instance);

        // 返回 on the preview gives the camera back
        Phone.press('1');
        Phone.waitTop("\u62cd\u7167\u4e0a\u4f20");
        Phone.press('5');
        Phone.waitFor("the camera", () -> AppCanvas.currentDisplayable instanceof Form);
        // The camera form's listener is read by reflection so its player can be checked after
        // going back.
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        listener.setAccessible(true);
        PhotoUploader camera = (PhotoUploader) listener.invoke(AppCanvas.currentDisplayable);
        Phone.command("\u8fd4\u56de");
        // Going back must close the camera's player.
        assertEquals(Player.CLOSED, camera.player.getState());

        // a phone that must end the MIDlet to open the page ends it
        mustExit[0] = true;
        // PageLoader starts its own thread in the constructor; the last three arguments are not
        // used.
        new PageLoader(new java.util.Vector(java.util.Arrays.asList("http://wap.gamehub.example")), null, 0, 0L);
        Phone.waitFor("the MIDlet destroyed", Phone::destroyed);
    }
}
