/*
 * Creates the AppCanvas on first start and shows its current displayable on every startApp call.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: makes the one AppCanvas and shows it.
 */
public final class AppMIDlet extends MIDlet {

    protected void startApp() {
        // Skips construction when a canvas already exists, as after a resume.
        if (AppCanvas.instance == null) {
            new AppCanvas(this, Display.getDisplay(this));
        }
        AppCanvas.showDisplayable(AppCanvas.currentDisplayable);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
