package unnamed;

/**
 * Elapsed time in 1/65536 s, measured from startTime in ms. Level starts it before any read.
 */
public final class Stopwatch {

    public boolean running;
    public long startTime;

    public final long getElapsed() {
        return ((System.currentTimeMillis() - this.startTime) << 16) / 1000;
    }

    /**
     * Afterwards getElapsed returns t.
     */
    public final void reset(long t) {
        this.startTime = System.currentTimeMillis() - (t * 1000 >> 16);
    }
}
