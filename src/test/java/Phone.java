import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The phone for the tests: MicroEmulator's device set up as its Headless launcher does it,
 * RMS in memory, the MIDlet started from the test's own class path, keys pressed on the canvas.
 */
final class Phone {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    private static MIDlet midlet;

    private Phone() {
    }

    static synchronized void start() throws Exception {
        if (midlet == null) {
            Headless headless = new Headless();
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            Common emulator = (Common) field.get(headless);
            emulator.initParams(new java.util.ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "AppMIDlet")),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                    J2SEDevice.class);
            emulator.initMIDlet(true);
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        waitFor("the HUD", () -> AppCanvas.hud != null && AppCanvas.frameCount > 2);
    }

    // starts and accepts the welcome rules when they are shown
    static void startAtCover() throws Exception {
        start();
        waitFor("the welcome or the cover", () -> AppCanvas.scene instanceof StartMenuScreen || top() != null);
        if (!(AppCanvas.scene instanceof StartMenuScreen)) {
            press(LEFT_SOFT);
            waitFor("the cover", () -> AppCanvas.scene instanceof StartMenuScreen);
        }
    }

    static boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    // a key as the phone gives it: pressed, then released after a frame
    static void press(int key) throws Exception {
        waitFor("keys taken", () -> AppCanvas.toastTimer < 0 && !AppCanvas.busy && AppCanvas.keyCode == -1000);
        int frame = AppCanvas.frameCount;
        AppCanvas.instance.keyPressed(key);
        waitFor("the key read", () -> AppCanvas.keyCode == -1000 && AppCanvas.frameCount > frame + 1 || destroyed());
        AppCanvas.instance.keyReleased(key);
    }

    static void frames(int count) throws Exception {
        int end = AppCanvas.frameCount + count;
        waitFor(count + " frames", () -> AppCanvas.frameCount >= end);
    }

    static MenuView top() {
        Object top = AppCanvas.hud == null || AppCanvas.hud.openMenus.isEmpty() ? null : AppCanvas.hud.openMenus.lastElement();
        return top instanceof MenuView ? (MenuView) top : null;
    }

    // the text a window shows, without its layout marks
    static String text(MenuView view) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < view.items.size(); i++) {
            String line = ((TextLayout) view.items.elementAt(i)).laidOutText;
            text.append(line.replaceAll("\u001b.|[\t\u0000-\u0008\u0018]", "")).append('\n');
        }
        return text.toString();
    }

    static void waitFor(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }
}
