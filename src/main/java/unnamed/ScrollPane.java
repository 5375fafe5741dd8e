package unnamed;

/**
 * Scrolls its single content child vertically, at its own width and full height. scrollSpeed is
 * 16.16 pixels per 65536 time units; scrollStep and scrollMode are kept but not used.
 */
public final class ScrollPane extends Container {
    public int scrollStep = 0;
    public int scrollMode = 0;
    public long scrollSpeed = 0L;
    public boolean autoScroll = false;
    public boolean loop = false;
    /** Scroll position in 16.16 pixels, 0 showing the top of the content. */
    private long offset = 0L;
    private int contentHeight = 0;
    /** -1 while UP is held, 1 while DOWN is held, else 0. */
    private int keyDirection = 0;
    private int dragY = 0;

    public ScrollPane(Container parent, int flags) {
        super(parent, flags);
    }

    /**
     * Advances the scroll by delta time units. Past the end, loop wraps to the top and otherwise
     * the position stops there.
     */
    public final void tick(long delta) {
        long step = this.scrollSpeed * delta >> 16;
        if (this.autoScroll) {
            this.offset += step;
        }
        this.offset += this.keyDirection * step;

        if (this.offset > this.maxOffset()) {
            this.offset = this.loop ? 0L : this.maxOffset();
        }
        if (this.offset < 0L) {
            this.offset = 0L;
        }
        this.placeContent();
    }

    /**
     * Measures the content at the pane width and gives it its full height.
     */
    public final void layout(Size work) {
        if (this.getChildCount() > 0) {
            Component content = this.getChild(0);
            work.width = this.width;
            work.height = 0;
            content.fitInto(work);
            this.contentHeight = work.height;
            this.clampOffset();
            content.setBounds(0, -(int) (this.offset >> 16), this.width, this.contentHeight);
            content.layout(work);
        }
    }

    /**
     * UP and DOWN scroll while held and are consumed. Other keys go to the base.
     */
    public final boolean onKeyPress(PointerHandler handler, int key) {
        if (key == Container.UP) {
            this.keyDirection = -1;
            return true;
        }
        if (key == Container.DOWN) {
            this.keyDirection = 1;
            return true;
        }
        return super.onKeyPress(handler, key);
    }

    public final boolean onKeyUp(PointerHandler handler, int key) {
        if (key == Container.UP && this.keyDirection < 0 || key == Container.DOWN && this.keyDirection > 0) {
            this.keyDirection = 0;
        }
        return super.onKeyUp(handler, key);
    }

    public final void onPress(PointerHandler handler, int x, int y) {
        this.dragY = 0;
        super.onPress(handler, x, y);
    }

    /**
     * The content follows the pointer; dy is measured from the press point.
     */
    public final void onDrag(PointerHandler handler, int dx, int dy) {
        this.offset -= (long) (dy - this.dragY) << 16;
        this.dragY = dy;
        this.clampOffset();
        this.placeContent();
    }

    private long maxOffset() {
        return (long) Math.max(0, this.contentHeight - this.height) << 16;
    }

    private void clampOffset() {
        if (this.offset > this.maxOffset()) {
            this.offset = this.maxOffset();
        }
        if (this.offset < 0L) {
            this.offset = 0L;
        }
    }

    private void placeContent() {
        if (this.getChildCount() > 0) {
            this.getChild(0).setPosition(0, -(int) (this.offset >> 16));
        }
    }
}
