/*
 * Gives every child the container's own x, y, width and height, so all children overlap exactly;
 * measure leaves size unchanged.
 */
package unnamed;

public final class StackLayout extends Layout {

    public final void measure(Container container, Size size) {
    }

    public final void arrange(Container container, Size size) {
        int x = container.getX();
        int y = container.getY();
        int width = container.getWidth();
        int height = container.getHeight();
        int childCount = container.getChildCount();

        for (int i = 0; i < childCount; i++) {
            container.getChild(i).setBounds(x, y, width, height);
        }
    }
}
