package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws on an lcdui Graphics. Colours are ARGB; anchors are 4 left, 8 centre, 16 right, 32 top,
 * 64 baseline and 128 bottom; transforms are 1 mirror x and 2 mirror y.
 */
public final class Painter {

    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180,
            Sprite.TRANS_ROT180};

    private Graphics g;
    private int width;
    private int height;
    /** (x, y, w, h) for eight nested clips; drawing nests at most seven. */
    private final int[] clips = new int[32];
    private int clipDepth;

    /**
     * Sets the target and surface size and empties the clip stack.
     */
    public final void begin(Graphics g, int width, int height) {
        this.g = g;
        this.width = width;
        this.height = height;
        this.clipDepth = 0;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final void setColor(int argb) {
        this.g.setColor(argb & 0xffffff);
    }

    public final void fillRect(int x, int y, int width, int height, boolean fill) {
        this.g.fillRect(x, y, width, height);
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, boolean fill) {
        this.g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /**
     * x, y is the top-left corner of the bounding box.
     */
    public final void fillEllipse(int x, int y, int width, int height, boolean fill) {
        this.g.fillArc(x, y, width, height, 0, 360);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        this.g.drawLine(x1, y1, x2, y2);
    }

    /**
     * With axis 1, steps vertical bands across width, from the colour from to the colour to.
     */
    public final void fillGradient(int x, int y, int width, int height, int from, int to, int axis, int steps) {
        for (int i = 0; i < steps; i++) {
            int left = x + width * i / steps;
            setColor(lerpColor(from, to, i, steps - 1));
            this.g.fillRect(left, y, x + width * (i + 1) / steps - left, height);
        }
    }

    public final void drawBitmap(Bitmap bitmap, int x, int y) {
        this.g.drawImage(bitmap.image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawRegion(Bitmap bitmap, int x, int y, int srcX, int srcY, int width, int height, int transform) {
        if (width > 0 && height > 0) {
            this.g.drawRegion(bitmap.image, srcX, srcY, width, height, TRANSFORMS[transform & 3], x, y,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void setFont(TextFont font) {
        this.g.setFont(font.font);
    }

    public final void drawText(String text, int x, int y, int anchor) {
        int lcduiAnchor = 0;
        if ((anchor & 4) != 0) {
            lcduiAnchor |= Graphics.LEFT;
        }
        if ((anchor & 8) != 0) {
            lcduiAnchor |= Graphics.HCENTER;
        }
        if ((anchor & 16) != 0) {
            lcduiAnchor |= Graphics.RIGHT;
        }
        if ((anchor & 32) != 0) {
            lcduiAnchor |= Graphics.TOP;
        }
        if ((anchor & 64) != 0) {
            lcduiAnchor |= Graphics.BASELINE;
        }
        if ((anchor & 128) != 0) {
            lcduiAnchor |= Graphics.BOTTOM;
        }
        this.g.drawString(text, x, y, lcduiAnchor);
    }

    public final int getClipX() {
        return this.g.getClipX();
    }

    public final int getClipY() {
        return this.g.getClipY();
    }

    public final int getClipWidth() {
        return this.g.getClipWidth();
    }

    public final int getClipHeight() {
        return this.g.getClipHeight();
    }

    /**
     * Replaces the clip; the stack is left as it is.
     */
    public final void setClip(int x, int y, int width, int height) {
        this.g.setClip(x, y, width, height);
    }

    public final void resetClip() {
        setClip(0, 0, this.width, this.height);
    }

    public final void intersectClip(int x, int y, int width, int height) {
        this.g.clipRect(x, y, width, height);
    }

    public final void pushClip() {
        this.clips[this.clipDepth++] = this.g.getClipX();
        this.clips[this.clipDepth++] = this.g.getClipY();
        this.clips[this.clipDepth++] = this.g.getClipWidth();
        this.clips[this.clipDepth++] = this.g.getClipHeight();
    }

    public final void popClip() {
        this.clipDepth -= 4;
        this.g.setClip(this.clips[this.clipDepth], this.clips[this.clipDepth + 1], this.clips[this.clipDepth + 2],
                this.clips[this.clipDepth + 3]);
    }

    /**
     * Blends each ARGB channel; value 0 or less gives a, max or more gives b.
     */
    public static int lerpColor(int a, int b, int value, int max) {
        if (value <= 0) {
            return a;
        }
        if (value >= max) {
            return b;
        }
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int from = a >> shift & 0xff;
            int to = b >> shift & 0xff;
            result |= (from + (to - from) * value / max) << shift;
        }
        return result;
    }
}
