package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * An immutable image with its size.
 */
public final class Bitmap {

    public final Image image;
    public final int width;
    public final int height;

    public Bitmap(Image image) {
        this.image = image;
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    /**
     * Returns null when the resource is missing or not an image.
     */
    public static Bitmap load(String name) {
        try {
            return new Bitmap(Image.createImage(ResourceLoader.open(name)));
        } catch (IOException e) {
            return null;
        }
    }
}
