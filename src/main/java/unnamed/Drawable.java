package unnamed;

public interface Drawable {
    /**
     * Draws one frame with painter.
     */
    void draw(Painter painter);
}
