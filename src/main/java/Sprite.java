/*
 * Decodes a sprite resource into frame tables and a horizontal strip image, then draws one column
 * of that strip through a clip. The constructor reads width and height, frameMax, frameMax+1 frame
 * start indexes and the offset bytes, and the remaining bytes form the image. drawFrame animates a
 * frame by cycling through its offsets over elapsed time. drawForNpc uses an NPC's facing as the
 * frame, and drawOffset draws a raw offset index.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    public String name;
    public byte width;
    public byte height;
    public byte frameMax;
    public byte[] frameStarts;
    public byte[] frameOffsets;
    public Image image;

    public Sprite(byte[] data, String name) {
        this.image = null;
        this.name = name;
        this.width = data[2];
        this.height = data[3];
        this.frameMax = data[6];
        this.frameStarts = new byte[this.frameMax + 1];
        System.arraycopy(data, 7, this.frameStarts, 0, this.frameMax + 1);
        // This byte is also the last frame start entry, so that entry equals the number of offset
        // bytes copied.
        byte offsetLength = data[7 + this.frameMax];
        this.frameOffsets = new byte[this.frameStarts[this.frameMax]];
        System.arraycopy(data, 8 + this.frameMax, this.frameOffsets, 0, offsetLength);
        this.image = Image.createImage(
                data,
                8 + this.frameMax + offsetLength,
                data.length - (8 + this.frameMax + offsetLength)
        );
    }

    public final void drawFrame(Graphics g, int x, int y, int frame, int elapsed) {
        // The clip is width×height, centered on x + 8 and ending at y.
        g.setClip(x + 8 - this.width / 2, y - this.height, this.width, this.height);
        byte srcOffset = this.frameOffsets[0];
        // The frame's offsets run from frameStarts[frame] to the next start. For example, starts 0
        // and 2 with elapsed 5 pick frameOffsets[1]. A frame with zero span would divide by zero.
        if (frame < this.frameMax) {
            int span = this.frameStarts[frame + 1] - this.frameStarts[frame];
            srcOffset = this.frameOffsets[
                    this.frameStarts[frame] + elapsed % span
            ];
        }
        // An offset byte of 255 draws nothing. Otherwise the strip is shifted left by width ×
        // offset so that column fills the clip.
        if ((srcOffset & 255) < 255) {
            int drawX = x + (8 - this.width / 2 - this.width * srcOffset);
            g.drawImage(this.image, drawX, y, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    public final void drawClipped(Graphics g, int x, int y, int height) {
        g.setClip(x, y, this.width, height);
        g.drawImage(this.image, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public final void drawForNpc(Graphics g, NpcDialog npc, int x, int y, int elapsed) {
        // Records the size on the NPC before drawing.
        npc.spriteWidth = this.width;
        npc.spriteHeight = this.height;
        drawFrame(g, x, y, npc.facing, elapsed);
    }

    /**
     * Centered on x itself, and frame indexes frameOffsets directly. Indexes past the table draw
     * nothing.
     */
    public final void drawOffset(Graphics g, int x, int y, int frame) {
        int drawX = x - this.width / 2;
        g.setClip(drawX, y - this.height, this.width, this.height);
        if (frame < this.frameOffsets.length) {
            g.drawImage(
                    this.image,
                    drawX - this.width * this.frameOffsets[frame],
                    y,
                    Graphics.LEFT | Graphics.BOTTOM
            );
        }
    }
}
