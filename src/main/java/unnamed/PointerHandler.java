/*
 * Turns per-call input state into focus, key and pointer events for the component tree under a
 * root container. In processInput, newly pressed keys and then released keys go to the focused
 * target, each key passed up the parent chain until a handler returns true. After that, a single
 * pointer press is followed from press through moves to release. A press hit-tests the tree,
 * focuses the component it hits and records the press point. Focus requests placed in
 * pendingTarget take effect at the end of the call. The handler also forwards sizing, layout and
 * painting to the root.
 */
package unnamed;

public final class PointerHandler {
    private final Size layoutSize = new Size();
    private final Container root;
    /**
     * Compared against the distance from the press point; at the default 0, any pointer movement
     * after a press ends the click-pending state.
     */
    public int dragThreshold = 0;
    /**
     * The focused component that receives key events; held only through setTarget.
     */
    Component target = null;
    private Component pressedComponent = null;
    /**
     * While true, moves are not reported as drags, and releasing also sends onClick.
     */
    private boolean dragPending = false;
    /**
     * Key bits held at the previous call; a bit set here but missing from the current keys counts
     * as a release.
     */
    private int keysLast = 0;
    private boolean pressed = false;
    private int pressX = 0;
    private int pressY = 0;
    private int lastX = 0;
    private int lastY = 0;
    /**
     * Focus request applied at the end of the next processInput and then cleared, so it overrides
     * a focus change made by a press in the same call.
     */
    public Component pendingTarget = null;

    public PointerHandler(Container cont) {
        this.root = cont;
    }

    public final void processInput(InputState input) {
        // A target that is no longer focusable is dropped, and setTarget(null) still calls its
        // loseFocus.
        if (this.target != null && !this.target.isFocusable()) {
            setTarget(null);
        }

        // Captured before pointer handling, so key events in this call go to the target as it was
        // before any press moves focus.
        Component currentTarget = this.target;
        int current = input.getKeysCurrent();
        // Each set bit is delivered on its own as a one-bit mask, lowest first, and the shift loop
        // ends after 32 steps when the bit overflows to 0. For example, keys 0b101 give onKeyPress
        // with 1 and then with 4.
        if (currentTarget != null && current != 0) {
            for (int bit = 1; bit != 0; bit <<= 1) {
                int key;
                if ((key = current & bit) != 0) {
                    for (Component node = currentTarget; node != null; node = node.parent) {
                        if (node.onKeyPress(this, key)) {
                            break;
                        }
                    }
                }
            }
        }

        int any = input.getKeysAny();
        // For example, keysLast 0b110 and keys held 0b010 give released 0b100.
        int released = this.keysLast & ~any;
        if (currentTarget != null && released != 0) {
            for (int bit = 1; bit != 0; bit <<= 1) {
                int key;
                if ((key = released & bit) != 0) {
                    for (Component node = currentTarget; node != null; node = node.parent) {
                        if (node.onKeyUp(this, key)) {
                            break;
                        }
                    }
                }
            }
        }
        // Stored even when there is no target, so later releases are measured only against this
        // call.
        this.keysLast = any;

        if (this.pressed) {
            if (input.isPointerActive()) {
                int px = input.getPointerX();
                int py = input.getPointerY();
                // Only a change of position counts as a move; dx and dy are always measured from
                // the original press point, not from the last move.
                if (this.lastX != px || this.lastY != py) {
                    this.lastX = px;
                    this.lastY = py;

                    if (this.pressedComponent != null) {
                        int dx = px - this.pressX;
                        int dy = py - this.pressY;
                        // Moving past the threshold cancels the pending click and turns the press into a drag
                        if (this.dragPending && Math.abs(dx) >= this.dragThreshold || Math.abs(dy) >= this.dragThreshold) {
                            this.dragPending = false;
                        }
                        // Once no longer click-pending, every move reports the total offset from
                        // the press.
                        if (!this.dragPending) {
                            this.pressedComponent.onDrag(this, dx, dy);
                        }
                    }
                }
            } else {
                this.pressed = false;

                // onRelease always comes first. A press that is still click-pending at release
                // also gets onClick with the press point relative to the component.
                if (this.pressedComponent != null) {
                    this.pressedComponent.onRelease(this);
                    if (this.dragPending) {
                        this.pressedComponent.onClick(this.pressX - this.pressedComponent.getAbsoluteX(), this.pressY - this.pressedComponent.getAbsoluteY());
                    }
                }
            }
        } else {
            // The hit test works in coordinates relative to the root. Only components whose flags
            // include 16384 start click-pending; any other component gets onDrag from its first
            // move and never gets onClick.
            if (input.isPointerPressed()) {
                this.pressed = true;
                this.pressX = input.getPointerX();
                this.pressY = input.getPointerY();
                this.lastX = input.getPointerX();
                this.lastY = input.getPointerY();
                this.pressedComponent = this.findTargetAt(this.root, this.pressX - this.root.getAbsoluteX(), this.pressY - this.root.getAbsoluteY());

                if (this.pressedComponent != null) {
                    this.dragPending = (this.pressedComponent.flags & 16384) != 0;
                    // Focus moves before onPress, so the old target has already lost focus when
                    // the press is delivered. A non-focusable hit still gets the press but does
                    // not take focus.
                    this.setTarget(this.pressedComponent);
                    this.pressedComponent.onPress(this, this.pressX - this.pressedComponent.getAbsoluteX(), this.pressY - this.pressedComponent.getAbsoluteY());
                }
            }
        }

        if (this.pendingTarget != null) {
            this.setTarget(this.pendingTarget);
            this.pendingTarget = null;
        }
    }

    /**
     * Hands the ongoing press to the nearest visible, enabled ancestor whose flags include 8192.
     * The original component gets onRelease without onClick, and the ancestor becomes pressed
     * component and target. The ancestor then gets onPress at the original press point and at once
     * an onDrag with the movement so far. Nothing changes if no ancestor qualifies, and
     * dragPending keeps its value.
     */
    public final void passPressToAncestor(Component component) {
        for (Component parent = component.parent; parent != null; parent = parent.parent) {
            if (parent.visible && parent.enabled && (parent.flags & 8192) != 0) {
                component.onRelease(this);
                this.pressedComponent = parent;
                this.setTarget(this.pressedComponent);
                parent.onPress(this, this.pressX - parent.getAbsoluteX(), this.pressY - parent.getAbsoluteY());
                parent.onDrag(this, this.lastX - this.pressX, this.lastY - this.pressY);
                return;
            }
        }
    }

    /**
     * No-op for the current target. A non-focusable component is refused and the old target keeps
     * focus. The old target loses focus before the new one gains it.
     */
    private void setTarget(Component component) {
        if (this.target != component) {
            if (component != null && !component.isFocusable()) {
                return;
            }

            if (this.target != null) {
                this.target.loseFocus(this);
            }

            this.target = component;
            if (this.target != null) {
                this.target.gainFocus();
                this.target.requestRepaint();
            }
        }
    }

    /**
     * x and y are relative to container. Children are checked from last to first, so a later child
     * covers earlier ones. A hit child whose flags include 8192 becomes the result, and a nested
     * container's own result replaces it. The first hit child that produces any result ends the
     * search; hit children producing none let the scan go on to those below. If no child produces
     * a result, the container itself is returned when its flags include 8192.
     */
    private Component findTargetAt(Container container, int x, int y) {
        if (container.visible && container.enabled) {
            if (x >= 0 && y >= 0 && x < container.width && y < container.height) {
                Component result = null;
                if ((container.flags & 8192) != 0) {
                    result = container;
                }

                int i = container.children.size();

                while (--i >= 0) {
                    Component child = (Component) container.children.elementAt(i);
                    if (child.visible && child.enabled && x >= child.x && y >= child.y && x < child.x + child.width && y < child.y + child.height) {
                        if ((child.flags & 8192) != 0) {
                            result = child;
                        }

                        if (child instanceof Container) {
                            Container childContainer = (Container) child;
                            Component nested = this.findTargetAt(childContainer, x - child.x, y - child.y);
                            if (nested != null) {
                                result = nested;
                            }
                        }

                        if (result != null) {
                            break;
                        }
                    }
                }

                return result;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public final void resetOffset(int width, int height) {
        this.root.setPosition(0, 0);
    }

    public final void setRootSize(int width, int height) {
        this.root.setSize(width, height);
    }

    public final void refresh() {
        this.refreshChild(this.root);
    }

    /**
     * Re-lays out the component using the handler's reusable Size, then asks the focused target to
     * repaint.
     */
    public final void refreshChild(Component component) {
        component.layout(this.layoutSize);
        if (this.target != null) {
            this.target.requestRepaint();
        }
    }

    /**
     * Painting starts at the root's absolute position.
     */
    public final void paint(Painter painter) {
        this.root.paintIfVisible(painter, this.root.getAbsoluteX(), this.root.getAbsoluteY());
    }
}
