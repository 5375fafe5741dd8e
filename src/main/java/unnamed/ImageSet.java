package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A base image, flanked in landscape by mirrored copies on both sides.
 */
public final class ImageSet {

    public Bitmap baseImage;
    public Bitmap westImage;
    public Bitmap eastImage;
    public int orientation;

    public static ImageSet load(String name) {
        ImageSet set = new ImageSet();
        set.baseImage = Bitmap.load(name);
        return set;
    }

    /**
     * Side images exist only in orientation 2.
     */
    public final void setOrientation(int orientation) {
        this.orientation = orientation;
        if (orientation == 2) {
            Image image = this.baseImage.image;
            Bitmap mirror = new Bitmap(Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR));
            this.westImage = mirror;
            this.eastImage = mirror;
        } else {
            this.westImage = null;
            this.eastImage = null;
        }
    }

    public final int getSpan() {
        return this.baseImage.height;
    }

    /**
     * The base is centred horizontally in the region and aligned to its top; side images join it
     * on the left and right.
     */
    public final void drawSet(Painter painter, int x, int y, int width, int height) {
        int baseX = x + (width - this.baseImage.width >> 1);
        painter.drawBitmap(this.baseImage, baseX, y);
        if (this.orientation == 2) {
            painter.drawBitmap(this.westImage, baseX - this.westImage.width, y);
            painter.drawBitmap(this.eastImage, baseX + this.baseImage.width, y);
        }
    }
}
