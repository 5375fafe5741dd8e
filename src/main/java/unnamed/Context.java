package unnamed;

/**
 * What a scene asks of its host MIDlet.
 */
public interface Context {
    /**
     * Returns the application property of that name.
     */
    String getProperty(String key);

    InputState getInput();

    /**
     * True while paused or hidden.
     */
    boolean isSuspended();

    /**
     * True once after a resume.
     */
    boolean isReady();

    boolean isFinished();
}
