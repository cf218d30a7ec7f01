package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.media.control.VideoControl;

/**
 * Stand-in for the phone's camera: placed ahead of MicroEmulator's Manager (whose createPlayer
 * returns null), it gives for "capture://video" a Player with a VideoControl whose preview is an
 * Item and whose snapshot is a PNG made at the size asked. Other locators get null, as before.
 */
public final class Manager {

    /**
     * For a null or unknown locator this stub returns null, whereas JSR-135 throws
     * IllegalArgumentException or MediaException.
     */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        return "capture://video".equals(locator) ? new CameraPlayer() : null;
    }

    static final class CameraPlayer implements Player, VideoControl {
        private int state = UNREALIZED;
        private int frames;

        public void realize() { state = REALIZED; }
        public void prefetch() { state = PREFETCHED; }
        public void start() { state = STARTED; }
        public void stop() { state = PREFETCHED; }
        public void deallocate() { state = REALIZED; }
        public void close() { state = CLOSED; }
        public long setMediaTime(long time) { return 0; }
        public long getMediaTime() { return TIME_UNKNOWN; }
        public int getState() { return state; }
        public long getDuration() { return TIME_UNKNOWN; }
        public String getContentType() { return "video/raw"; }
        public void setLoopCount(int count) { }
        /**
         * Listeners are dropped, so no player events are ever delivered, unlike a real Player.
         */
        public void addPlayerListener(PlayerListener listener) { }
        public void removePlayerListener(PlayerListener listener) { }
        public Control[] getControls() { return new Control[] {this}; }

        public Control getControl(String type) {
            return type.endsWith("VideoControl") ? this : null;
        }

        public Object initDisplayMode(int mode, Object arg) {
            Image preview = Image.createImage(160, 120);
            Graphics g = preview.getGraphics();
            g.setColor(0x305070);
            g.fillRect(0, 0, 160, 120);
            g.setColor(0xFFFFFF);
            g.drawString("camera", 80, 50, Graphics.TOP | Graphics.HCENTER);
            return new ImageItem(null, preview, ImageItem.LAYOUT_CENTER, "camera");
        }

        public void setVisible(boolean visible) { }

        // imageType as the client writes it: "encoding=png&width=W&height=H"
        public byte[] getSnapshot(String imageType) throws MediaException {
            if (state == CLOSED) {
                throw new MediaException("closed");
            }
            int width = option(imageType, "width=", 160);
            int height = option(imageType, "height=", 120);
            BufferedImage shot = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = shot.createGraphics();
            // Instead of a camera frame, each snapshot is one solid colour that shifts per call:
            // the first gives 0x305070 + 0x101010 = 0x406080.
            g.setColor(new Color(0x305070 + (++frames * 0x101010 & 0x7F7F7F)));
            g.fillRect(0, 0, width, height);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(shot, "png", out);
            } catch (IOException e) {
                throw new MediaException(e.getMessage());
            }
            return out.toByteArray();
        }

        private static int option(String options, String name, int fallback) {
            int at = options == null ? -1 : options.indexOf(name);
            if (at < 0) {
                return fallback;
            }
            int end = options.indexOf('&', at);
            return Integer.parseInt(options.substring(at + name.length(), end < 0 ? options.length() : end));
        }
    }
}
