package unnamed;

/**
 * Margins in pixels. Note the argument order: left, right, top, bottom.
 */
public final class Insets {
    public final int left;
    public final int right;
    public final int top;
    public final int bottom;

    public Insets(int left, int right, int top, int bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }
}
