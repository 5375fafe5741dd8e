package unnamed;

/**
 * A node of the widget tree. x and y are relative to the parent. Flag 8192 makes it a pointer
 * target, 16384 holds drags back as a pending click, and 1 makes it focusable.
 */
public class Component {
    Container parent;
    int flags;
    boolean visible = true;
    boolean enabled = true;
    int x = 0;
    int y = 0;
    int width = 0;
    int height = 0;
    ComponentListener listener = null;
    private PaintListener renderer = null;
    private GridCell cell = null;
    private Size minimumSize = null;
    private Size preferredSize = null;
    private Object tag = null;
    private boolean focused = false;

    /**
     * A non-null parent gets this component appended as its last child.
     */
    public Component(Container parent, int flags) {
        this.parent = parent;
        this.flags = flags;
        if (parent != null) {
            parent.children.addElement(this);
        }
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getAbsoluteX() {
        return this.x + (this.parent == null ? 0 : this.parent.getAbsoluteX());
    }

    public final int getAbsoluteY() {
        return this.y + (this.parent == null ? 0 : this.parent.getAbsoluteY());
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * With a renderer set, paintIfVisible hands painting to it instead of calling paint.
     */
    public final void setRenderer(PaintListener renderer) {
        this.renderer = renderer;
    }

    /**
     * Receiver of onEvent codes 3, 4, 5, 7 and 9; may be null.
     */
    public final void setListener(ComponentListener listener) {
        this.listener = listener;
    }

    public final void setCell(GridCell cell) {
        this.cell = cell;
    }

    public final GridCell getCell() {
        return this.cell;
    }

    /**
     * The size is only read, so shared constants may be passed.
     */
    public final void setMinimumSize(Size size) {
        this.minimumSize = size;
    }

    /**
     * The size is only read, so shared constants may be passed.
     */
    public final void setPreferredSize(Size size) {
        this.preferredSize = size;
    }

    public final void setTag(Object tag) {
        this.tag = tag;
    }

    public final Object getTag() {
        return this.tag;
    }

    /**
     * Visible itself and through every ancestor.
     */
    public final boolean isEffectivelyVisible() {
        return this.visible && (this.parent == null || this.parent.isEffectivelyVisible());
    }

    public final boolean isFocused() {
        return this.focused;
    }

    /**
     * Called by PointerHandler when this component becomes the focus target.
     */
    public final void gainFocus() {
        this.focused = true;
    }

    /**
     * Called by PointerHandler when this component stops being the focus target.
     */
    public void loseFocus(PointerHandler handler) {
        this.focused = false;
    }

    /**
     * Does nothing: every loop repaints the whole screen each frame.
     */
    public final void requestRepaint() {
    }

    /**
     * Flag 1 is set and this component and all its ancestors are visible and enabled.
     */
    public final boolean isFocusable() {
        if ((this.flags & 1) == 0) {
            return false;
        }
        for (Component node = this; node != null; node = node.parent) {
            if (!node.visible || !node.enabled) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes the preferred size into size. The incoming value is the constraint, 0 meaning none.
     * The base leaves size untouched.
     */
    public void measure(Size size) {
    }

    /**
     * The preferred size when one is set, otherwise the measured size, each axis raised to the
     * minimum size when one is set.
     */
    public final void fitInto(Size size) {
        if (this.preferredSize != null) {
            size.width = this.preferredSize.width;
            size.height = this.preferredSize.height;
        } else {
            this.measure(size);
        }

        if (this.minimumSize != null) {
            if (size.width < this.minimumSize.width) {
                size.width = this.minimumSize.width;
            }
            if (size.height < this.minimumSize.height) {
                size.height = this.minimumSize.height;
            }
        }
    }

    /**
     * Lays out the subtree inside the current bounds. work is scratch shared by every call. The
     * base does nothing.
     */
    public void layout(Size work) {
    }

    /**
     * Draws this component's own content at the absolute x, y. The base draws nothing.
     */
    public void paint(Painter painter, int x, int y) {
    }

    /**
     * Paints under a clip narrowed to the bounds, through the renderer when one is set. The clip is
     * restored afterwards, even if the renderer left it narrowed.
     */
    public final void paintIfVisible(Painter painter, int x, int y) {
        if (!this.visible) {
            return;
        }

        painter.pushClip();
        painter.intersectClip(x, y, this.width, this.height);
        if (this.renderer != null) {
            this.renderer.paintChild(painter, this, x, y, this.width, this.height);
        } else {
            this.paint(painter, x, y);
        }
        painter.popClip();
    }

    /**
     * Reports code 3 with the key bit and returns false, so the key bubbles on to the parent.
     */
    public boolean onKeyPress(PointerHandler handler, int key) {
        if (this.listener != null) {
            this.listener.onEvent(this, 3, key);
        }
        return false;
    }

    /**
     * Reports code 4 with the key bit and returns false.
     */
    public boolean onKeyUp(PointerHandler handler, int key) {
        if (this.listener != null) {
            this.listener.onEvent(this, 4, key);
        }
        return false;
    }

    public void onPress(PointerHandler handler, int x, int y) {
        if (this.listener != null) {
            this.listener.onEvent(this, 5, 0);
        }
    }

    public void onRelease(PointerHandler handler) {
        if (this.listener != null) {
            this.listener.onEvent(this, 7, 0);
        }
    }

    /**
     * dx and dy are measured from the press point. The base hands the drag to the nearest
     * ancestor flagged 8192.
     */
    public void onDrag(PointerHandler handler, int dx, int dy) {
        handler.passPressToAncestor(this);
    }

    /**
     * A click at x, y relative to this component. The base does nothing.
     */
    public void onClick(int x, int y) {
    }
}
