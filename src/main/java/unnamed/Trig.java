/*
 * Looks up whole-degree sines in a quarter-wave table and folds the other quadrants onto it; cos
 * shifts sin by 90 degrees, and magnitude is an integer Newton square root.
 */
package unnamed;

/**
 * Sine and cosine of whole degrees and vector length, all in 16.16 fixed point.
 */
public final class Trig {

    /**
     * Entries for 0 to 90 degrees; the last, 65536, is 1.0.
     */
    private static final int[] SINES = {
            0, 1144, 2287, 3430, 4572, 5712, 6850, 7987, 9121, 10252,
            11380, 12505, 13626, 14742, 15855, 16962, 18064, 19161, 20252, 21336,
            22415, 23486, 24550, 25607, 26656, 27697, 28729, 29753, 30767, 31772,
            32768, 33754, 34729, 35693, 36647, 37590, 38521, 39441, 40348, 41243,
            42126, 42995, 43852, 44695, 45525, 46341, 47143, 47930, 48703, 49461,
            50203, 50931, 51643, 52339, 53020, 53684, 54332, 54963, 55578, 56175,
            56756, 57319, 57865, 58393, 58903, 59396, 59870, 60326, 60764, 61183,
            61584, 61966, 62328, 62672, 62997, 63303, 63589, 63856, 64104, 64332,
            64540, 64729, 64898, 65048, 65177, 65287, 65376, 65446, 65496, 65526,
            65536
    };

    /**
     * Any angle is taken mod 360, negatives included: -90 gives -65536.
     */
    public static int sin(int degrees) {
        int angle = degrees % 360;
        if (angle < 0) {
            angle += 360;
        }
        // Folding by symmetry: 135 reads SINES[45], 200 gives -SINES[20], 300 gives -SINES[60].
        if (angle <= 90) {
            return SINES[angle];
        }
        if (angle <= 180) {
            return SINES[180 - angle];
        }
        if (angle <= 270) {
            return -SINES[angle - 180];
        }
        return -SINES[360 - angle];
    }

    public static int cos(int degrees) {
        // Reducing first keeps the +90 from overflowing near Integer.MAX_VALUE; sin takes the
        // -269..449 result.
        return sin(degrees % 360 + 90);
    }

    /**
     * The square root of x*x + y*y by integer Newton iteration, so 3.0 and 4.0 give 5.0.
     */
    public static long magnitude(long x, long y) {
        long square = x * x + y * y;
        long root = square;
        // A square of 0 or 1 ends at once without dividing; 16.16 inputs give a 32.32 square whose
        // root is 16.16 again.
        long next = (root + 1) >> 1;
        while (next < root) {
            root = next;
            next = (root + square / root) >> 1;
        }
        return root;
    }
}
