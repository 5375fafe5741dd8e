package unnamed;

/**
 * Zone rectangle in tiles: left and top (counted from the world bottom) fit a short, width and height a byte.
 */
public final class Bounds
{
	protected final short left;
	protected final short top;
	protected final byte width;
	protected final byte height;

	protected Bounds(short l, short t, byte w, byte h)
	{
		left  = l;
		top = t;
		width = w;
		height = h;
	}
}
