import java.util.Vector;

/**
 * Hands each address to the phone's browser; the MIDlet exits when the phone asks for it.
 */
public final class PageLoader extends Thread {
    private final Vector urls;

    public PageLoader(Vector urls, Object unused, int unusedIndex, long unusedTime) {
        this.urls = urls;
        start();
    }

    public void run() {
        try {
            for (int i = 0; i < urls.size(); i++) {
                if (AppCanvas.midlet.platformRequest((String) urls.elementAt(i))) {
                    AppCanvas.midlet.notifyDestroyed();
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
