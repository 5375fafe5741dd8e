package unnamed;

/**
 * A panel that activates on a FIRE key release or a click. Activation reports code 9 to the
 * listener; pressed holds the pushed look meanwhile.
 */
public final class Button extends Panel {
    public boolean pressed = false;

    public Button(Container parent, int flags) {
        super(parent, flags);
    }

    /**
     * Reports code 9 to the listener, if one is set.
     */
    public final void activate() {
        if (this.listener != null) {
            this.listener.onEvent(this, 9, 0);
        }
    }

    public final boolean onKeyPress(PointerHandler handler, int key) {
        if (key == 1048576) {
            this.pressed = true;
            return true;
        }
        return super.onKeyPress(handler, key);
    }

    /**
     * Releasing FIRE after pressing it here activates the button.
     */
    public final boolean onKeyUp(PointerHandler handler, int key) {
        if (key == 1048576 && this.pressed) {
            this.pressed = false;
            this.activate();
            return true;
        }
        return super.onKeyUp(handler, key);
    }

    public final void onPress(PointerHandler handler, int x, int y) {
        this.pressed = true;
        super.onPress(handler, x, y);
    }

    public final void onRelease(PointerHandler handler) {
        this.pressed = false;
        super.onRelease(handler);
    }

    public final void onClick(int x, int y) {
        this.activate();
    }

    /**
     * Losing focus also drops a FIRE press in progress.
     */
    public final void loseFocus(PointerHandler handler) {
        this.pressed = false;
        super.loseFocus(handler);
    }
}
