package unnamed;

public interface MoveListener {
    /**
     * Reports a component moved to x, y.
     */
    void onMove(Component component, int x, int y);
}
