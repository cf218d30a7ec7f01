import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The phone for the tests: MicroEmulator's device set up as its Headless launcher does it,
 * RMS in memory, the MIDlet started from the test's own class path, keys pressed on the canvas,
 * and the stand-in server on loopback.
 */
final class Phone {
    /**
     * Negative codes the canvas gets for soft keys and the direction pad; number keys are passed
     * as their characters, e.g. '1'.
     */
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    static GameServer server;
    private static MIDlet midlet;

    private Phone() {
    }

    static synchronized void start() throws Exception {
        // One emulator per JVM; later calls only wait for the HUD.
        if (midlet == null) {
            Headless headless = new Headless();
            // Headless keeps its Common in a private field, so it is read by reflection.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common emulator = (Common) field.get(headless);
            // RMS in memory means records do not outlive the JVM; the system class loader finds
            // AppMIDlet on the test class path.
            emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "AppMIDlet")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            emulator.initMIDlet(true);
            // Kept so destroyed() can tell when the current MIDlet is no longer this one.
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        // More than two frames, so the game loop is running before any key is pressed.
        waitFor("the HUD", () -> AppCanvas.hud != null && AppCanvas.frameCount > 2);
    }

    static synchronized GameServer server() throws Exception {
        if (server == null) {
            server = new GameServer();
            server.start();
        }
        return server;
    }

    // starts and accepts the welcome rules when they are shown
    static StartMenuScreen startAtCover() throws Exception {
        start();
        // Either the welcome window or the cover comes first.
        waitFor("the welcome or the cover", () -> AppCanvas.scene instanceof StartMenuScreen || top() != null);
        if (!(AppCanvas.scene instanceof StartMenuScreen)) {
            press(LEFT_SOFT);
            waitFor("the cover", () -> AppCanvas.scene instanceof StartMenuScreen);
        }
        return (StartMenuScreen) AppCanvas.scene;
    }

    // quick start (the network test taken as done), the server choice, the role list
    static StartMenuScreen login(int mode) throws Exception {
        server();
        StartMenuScreen cover = startAtCover();
        AppCanvas.networkMode = mode;
        // Marks the network test as done, so the first start goes straight to the settings info.
        AppCanvas.putSetting("ua_finish", "1");
        cover.selectedIndex = 0;
        press(FIRE);
        waitFor("the settings info", () -> top() != null && text(top()).contains("\u8bbe\u7f6e\u4fe1\u606f"));
        press(LEFT_SOFT);
        // The server choice is the window marked secret.
        waitFor("the server choice", () -> top() != null && top().secret);
        press(FIRE);
        waitFor("the role list", () -> cover.state == 80);
        return cover;
    }

    // a role made when there is none, then 进入游戏: the world with its player
    static MapScene enterWorld(int mode) throws Exception {
        // Reuse the role list if the test is already there, so the login is not repeated.
        boolean atList = AppCanvas.scene instanceof StartMenuScreen && ((StartMenuScreen) AppCanvas.scene).state == 80;
        StartMenuScreen cover = atList ? (StartMenuScreen) AppCanvas.scene : login(mode);
        // No first entry means no role yet, so one is made first.
        if (cover.entries[0] == null) {
            press(FIRE);
            waitFor("the gender choice", () -> cover.state == 60);
            press(FIRE);
            waitFor("the name input", () -> AppCanvas.currentDisplayable instanceof Form);
            fill("hero");
            command("\u786e\u5b9a");
            waitFor("the new role", () -> cover.state == 80 && cover.entries[0] != null);
        }
        press(FIRE);
        press(FIRE);
        waitFor("the world", () -> AppCanvas.scene instanceof MapScene && ((MapScene) AppCanvas.scene).mainMan != null
                && AppCanvas.toastTimer < 0);
        return (MapScene) AppCanvas.scene;
    }

    static boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    // a key as the phone gives it: pressed, then released after a frame
    static void press(int key) throws Exception {
        // -1000 means no key is pending; a press made while busy or during a toast would be lost.
        waitFor("keys taken", () -> AppCanvas.toastTimer < 0 && !AppCanvas.busy && AppCanvas.keyCode == -1000 && betweenFrames());
        AppCanvas.instance.keyPressed(key);
        // Back to -1000 once a frame has read the key; a destroyed MIDlet never reads it, so that
        // also ends the wait.
        waitFor("the key read", () -> AppCanvas.keyCode == -1000 || destroyed());
        AppCanvas.instance.keyReleased(key);
    }

    // the game loop sleeps between frames: a key set then is not overwritten by the frame's
    // own write of keyCode, as one set while a scene reads it can be
    private static boolean betweenFrames() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            // Looks for the thread whose second frame is AppCanvas.run; that loop is between
            // frames only when its top frame is sleep.
            if (stack.length > 1 && stack[1].getClassName().equals("AppCanvas") && stack[1].getMethodName().equals("run")) {
                return stack[0].getMethodName().equals("sleep");
            }
        }
        // No loop thread found counts as not between frames, so press keeps waiting.
        return false;
    }

    static void frames(int count) throws Exception {
        // Counted from the frame number now: 3 frames from frame 10 waits for frame 13.
        int end = AppCanvas.frameCount + count;
        waitFor(count + " frames", () -> AppCanvas.frameCount >= end);
    }

    // what the server got since the given count of commands
    static String sent(int from) {
        Vector<String> received = (Vector<String>) server.received;
        // from must not exceed the commands received so far, or subList throws.
        return String.join("\n", new ArrayList<String>(received.subList(from, received.size())));
    }

    static void waitSent(String command) throws Exception {
        waitFor("the server to get " + command, () -> server.received.contains(command));
    }

    static MenuView top() {
        // Only a MenuView on top counts; any other object there gives null.
        Object top = AppCanvas.hud == null || AppCanvas.hud.openMenus.isEmpty() ? null : AppCanvas.hud.openMenus.lastElement();
        return top instanceof MenuView ? (MenuView) top : null;
    }

    static void waitTop(String text) throws Exception {
        waitFor("a window with " + text, () -> top() != null && text(top()).contains(text));
    }

    // the text a window shows, without its layout marks
    static String text(MenuView view) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < view.items.size(); i++) {
            // segments between tabs: colours, icons and sprites start with a control character
            for (String segment : ((TextLayout) view.items.elementAt(i)).laidOutText.split("\t")) {
                // Empty segments are skipped along with the marked ones.
                if (segment.length() > 0 && segment.charAt(0) >= ' ') {
                    text.append(segment);
                }
            }
            text.append('\n');
        }
        return text.toString();
    }

    // an image's pixels, row by row
    static int[] pixels(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    // types into the fields of the form shown
    static void fill(String... values) {
        Displayable shown = AppCanvas.currentDisplayable;
        if (shown instanceof TextBox) {
            ((TextBox) shown).setString(values[0]);
            return;
        }
        Form form = (Form) shown;
        // Only TextField items take values, in order; values beyond the fields are ignored.
        for (int i = 0, field = 0; i < form.size() && field < values.length; i++) {
            if (form.get(i) instanceof TextField) {
                ((TextField) form.get(i)).setString(values[field++]);
            }
        }
    }

    // a command of the screen shown, as its soft key gives it
    static void command(String label) throws Exception {
        Displayable shown = AppCanvas.currentDisplayable;
        // Reached by reflection, since the test cannot call them directly.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        // The first command with that label is run, as its listener would get it.
        for (Object command : (Vector<?>) commands.invoke(shown)) {
            if (((Command) command).getLabel().equals(label)) {
                ((CommandListener) listener.invoke(shown)).commandAction((Command) command, shown);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // Gives up after 20 seconds, checking every 10 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
