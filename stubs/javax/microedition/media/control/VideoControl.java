package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Stand-in for JSR-135's VideoControl, which MicroEmulator does not ship: only the members
 * the client calls. The camera stand-in (stubs/javax/microedition/media/Manager) implements it.
 */
public interface VideoControl extends Control {
    Object initDisplayMode(int mode, Object arg);

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
