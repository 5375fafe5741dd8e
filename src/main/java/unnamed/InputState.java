package unnamed;

/**
 * Canvas size and the input latched by the last nextFrame.
 */
public interface InputState {
    int getCanvasWidth();

    int getCanvasHeight();

    /**
     * True once per size change; the call consumes it.
     */
    boolean hasSizeChanged();

    /**
     * Whether the size change just consumed flipped the orientation.
     */
    boolean orientationChanged();

    /**
     * 1 is portrait (width at most height), 2 is landscape.
     */
    int getOrientation();

    /**
     * Draws d on the canvas and returns once the frame is on screen.
     */
    void paintWith(Drawable d);

    /**
     * Latches the input that arrived since the last call.
     */
    void nextFrame();

    /**
     * Bits pressed since the last frame.
     */
    int getKeysCurrent();

    /**
     * Bits held now or pressed since the last frame.
     */
    int getKeysAny();

    /**
     * True when a bit of mask was pressed this frame.
     */
    boolean isKeyPressed(int mask);

    /**
     * True when a bit of mask is held.
     */
    boolean isKeyAny(int mask);

    boolean isPointerActive();

    /**
     * The pointer went down since the last frame.
     */
    boolean isPointerPressed();

    int getPointerX();

    int getPointerY();

    /**
     * Kind of the last input: 0 none, 1 key, 2 pointer.
     */
    int getEventType();
}
