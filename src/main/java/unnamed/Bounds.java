package unnamed;

/**
 * Four fixed edges. Horizontal ones fit a short, vertical ones a byte.
 */
public final class Bounds
{
	protected final short left;
	protected final short right;
	protected final byte top;
	protected final byte bottom;

	protected Bounds(short l, short r, byte t, byte b)
	{
		left  = l;
		right = r;
		top = t;
		bottom  = b;
	}
}
