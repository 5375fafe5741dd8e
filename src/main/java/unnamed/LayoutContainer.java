package unnamed;

/**
 * A container that measures and arranges its children through layout. A null layout leaves the
 * children where they were put.
 */
public class LayoutContainer extends Container {
    public Layout layout = null;

    public LayoutContainer(Container parent, int flags) {
        super(parent, flags);
    }

    public final void measure(Size size) {
        if (this.layout != null) {
            this.layout.measure(this, size);
        }
    }

    protected final void arrangeChildren(Size size) {
        if (this.layout != null) {
            this.layout.arrange(this, size);
        }
    }
}
