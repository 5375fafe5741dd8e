package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A component with children, kept in creation order, so later children paint on top. Direction
 * keys follow the focus links recorded with setFocusLink.
 */
public class Container extends Component {
    public static final int UP = 65536;
    public static final int DOWN = 131072;
    public static final int LEFT = 262144;
    public static final int RIGHT = 524288;

    final Vector children = new Vector();
    /** Focus links: source component to an array of targets indexed UP, DOWN, LEFT, RIGHT. */
    final Hashtable links = new Hashtable();
    private Insets margins = new Insets(0, 0, 0, 0);

    public Container(Container parent, int flags) {
        super(parent, flags);
    }

    public final int getChildCount() {
        return this.children.size();
    }

    public final Component getChild(int index) {
        return (Component) this.children.elementAt(index);
    }

    public final Insets getMargins() {
        return this.margins;
    }

    public final void setMargins(Insets margins) {
        this.margins = margins;
    }

    /**
     * Sets the children's bounds. The base does nothing.
     */
    protected void arrangeChildren(Size size) {
    }

    /**
     * Arranges the children, then lays out each child's own subtree.
     */
    public void layout(Size work) {
        this.arrangeChildren(work);
        int count = this.children.size();
        for (int i = 0; i < count; i++) {
            ((Component) this.children.elementAt(i)).layout(work);
        }
    }

    /**
     * Paints the children first to last at their positions relative to x, y.
     */
    public void paint(Painter painter, int x, int y) {
        int count = this.children.size();
        for (int i = 0; i < count; i++) {
            Component child = (Component) this.children.elementAt(i);
            child.paintIfVisible(painter, x + child.x, y + child.y);
        }
    }

    /**
     * Pressing direction dir while from has focus moves the focus to to.
     */
    public final void setFocusLink(Component from, int dir, Component to) {
        int index = directionIndex(dir);
        if (index >= 0) {
            Component[] targets = (Component[]) this.links.get(from);
            if (targets == null) {
                targets = new Component[4];
                this.links.put(from, targets);
            }
            targets[index] = to;
        }
    }

    /**
     * A direction key with a link from the handler's target moves the focus there and is consumed.
     * Any other key goes to the base.
     */
    public boolean onKeyPress(PointerHandler handler, int key) {
        int index = directionIndex(key);
        if (index >= 0 && handler.target != null) {
            Component[] targets = (Component[]) this.links.get(handler.target);
            if (targets != null && targets[index] != null) {
                handler.pendingTarget = targets[index];
                return true;
            }
        }
        return super.onKeyPress(handler, key);
    }

    private static int directionIndex(int key) {
        switch (key) {
            case UP:
                return 0;
            case DOWN:
                return 1;
            case LEFT:
                return 2;
            case RIGHT:
                return 3;
            default:
                return -1;
        }
    }
}
