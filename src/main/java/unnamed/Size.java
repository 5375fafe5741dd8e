package unnamed;

/**
 * A width and height in pixels. Layouts write results into it; the shared constants in Level are
 * only read.
 */
public final class Size {
    public int width;
    public int height;

    public Size() {
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
