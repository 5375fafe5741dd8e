package unnamed;

public class SplashScreen implements Drawable
{

  /**
   * Canvas and input.
   */
  public InputState view;

  /**
   * The application: timer, music and screen transitions.
   */
  public Level level;

  /**
   * Image shown during the animation.
   */
  public Bitmap image = null;

  /**
   * Background fade factor, in fixed-point units.
   */
  public long backdropLevel = 0;

  /**
   * Time elapsed in the current pause, in fixed-point units.
   */
  public long pause = 0;

  /**
   * Image animation time elapsed, in fixed-point units.
   */
  public long logoLevel = 0;

  /**
   * Time the logo has been held, in fixed-point units.
   */
  public long holdTime = 0;

  /**
   * <code>true</code> if the splash screen has completed.
   */
  public boolean done = false;

  public SplashScreen(InputState view, Level host)
  {
    this.view = view;
    this.level = host;
  }

  public final void draw(Painter painter)
  {
    final int width = painter.getWidth();
    final int height = painter.getHeight();

    if (done)
    {
      level.render(painter);
      return;
    }

    // backdropLevel fades the background over the same 42598 scale that the image drop below uses.
    painter.setColor(Painter.lerpColor(0xFF000000, 0xFF52687B, (int) backdropLevel,
            42598));
    painter.fillRect(0, 0, width, height, true);

    // Draw the image.
    if (logoLevel > 0)
    {
      // Shift binds after the sum, so this is the distance from the centred position to just below
      // the bottom edge: a 320-pixel canvas and a 100-pixel image give 210.
      final int yOffset = height + image.height >> 1;
      final long decay = 42598L - logoLevel;
      // The offset shrinks with the square of the time left, so the image rises fast and slows
      // into the centre at logoLevel 42598.
      painter.drawBitmap(image, width - image.width >> 1, (height - image.height >> 1) +
          (int) (yOffset * decay / 42598L * decay / 42598L));

    }
  }

  public SplashScreen()
  {
  }

  /**
   * Finds an object in an array by identity.
   *
   * @param items array to search.
   * @param item object to find.
   * @return last index of <code>item</code>, or -1 if it is absent.
   */
  public static int indexOf(Object[] items, Object item)
  {
    // Scans from the end, so the last identical reference is found.
    for (int index = items.length; --index >= 0; )
    {
      if (items[index] == item)
        return index;
    }
    return -1;
  }

  /**
   * Returns an array with at least the given length, keeping the contents of
   * the original one.
   *
   * @param array original array, or <code>null</code>.
   * @param size minimum length.
   * @return <code>array</code> if it is long enough, or a new copy.
   */
  public static int[] ensureCapacity(int[] array, int size)
  {
    int[] result = array;
    // The same array comes back when it is long enough; a new one is zero past the old length.
    if ((array == null) || (array.length < size))
    {
      result = new int[size];
      if (array != null)
        System.arraycopy(array, 0, result, 0, array.length);
    }
    return result;
  }
}
