/*
 * Callback for painting one component at a given position and size.
 */
package unnamed;

public interface PaintListener {
    void paintChild(Painter painter, Component component, int x, int y, int width, int height);
}
