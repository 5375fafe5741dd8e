package unnamed;

public interface Listener {
    /**
     * Runs the scene until it ends.
     */
    void handle(Context context);
}
