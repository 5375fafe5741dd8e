package unnamed;

/**
 * Elapsed time in 1/65536 s, measured from startTime in ms while running.
 */
public final class Stopwatch {

    public boolean running;
    public long startTime;
    private long elapsed;

    public final long getElapsed() {
        if (this.running) {
            return ((System.currentTimeMillis() - this.startTime) << 16) / 1000;
        }
        return this.elapsed;
    }

    /**
     * Afterwards getElapsed returns t.
     */
    public final void reset(long t) {
        if (this.running) {
            this.startTime = System.currentTimeMillis() - (t * 1000 >> 16);
        } else {
            this.elapsed = t;
        }
    }
}
