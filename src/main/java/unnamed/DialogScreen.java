package unnamed;

/**
 * The title screen: the title artwork, the title menu and its help and about
 * dialogs.
 */
public final class DialogScreen
implements Drawable, ComponentListener, PaintListener
{

  /**
   * Host MIDlet: application properties and the pause and quit state.
   */
  public final Context context;

  /**
   * Canvas and input.
   */
  public final InputState input;

  /**
   * The application: timer, music and screen transitions.
   */
  public final Level level;

  /**
   * Shared settings.
   */
  public final Settings settings;

  /**
   * Arguments for the localized text.
   */
  public String[] textArgs = null;

  /**
   * Icons for the menu button overlay.
   */
  public SpriteSheet icons;

  /**
   * Background container that shows the scene.
   */
  public LayoutContainer sceneLayer = null;

  /**
   * Container for all the foreground screen components.
   */
  public LayoutContainer overlayLayer = null;

  /**
   * Options menu.
   */
  public OptionsMenu dialog = null;

  /**
   * Foreground container that holds the menu button.
   */
  public LayoutContainer hudLayer = null;

  /**
   * Menu button.
   */
  public Button menuButton = null;

  /**
   * Root pointer handler for the game interface.
   */
  public PointerHandler scene = null;

  /**
   * Background image set.
   */
  public ImageSet backdrop = null;

  /**
   * Artwork drawn over the background.
   */
  public Bitmap spriteImage = null;

  /**
   * Custom string set.
   */
  public LocalizedStrings strings = null;

  /**
   * <code>true</code> if a saved profile exists.
   */
  public boolean hasProfile = false;

  /**
   * Intro phase.
   */
  public int introPhase = 0;

  /**
   * Reveal progress of the artwork, in fixed-point units.
   */
  public long artworkLevel = 0;

  /**
   * <code>true</code> if only the level renders the screen.
   */
  public boolean done = false;

  /**
   * Starts a new instance of the scene screen.
   *
   * @param context host MIDlet.
   * @param input canvas and input.
   * @param level the application.
   * @param settings shared settings.
   */
  public DialogScreen(final Context context, InputState input, Level level,
      Settings settings)
  {
    this.context = context;
    this.input = input;
    this.level = level;
    this.settings = settings;
  }

  /**
   * Runs the dialog box.
   *
   * @param text text to show.
   * @param autoScroll <code>true</code> if the text scrolls by itself.
   * @param speed scroll speed, in lines per 65536 time units.
   * @param loop <code>true</code> if the scroll wraps to the top at the end.
   * @return -1 if the player chose to quit the game; 0 otherwise.
   */
  public final int runDialog(final String text, boolean autoScroll,
      long speed, boolean loop)
  {
    dialog.showText(scene, text, 176, autoScroll, loop,
        speed, loop);
    // Lets onEvent() track the dialog's button state; cleared when the dialog ends.
    dialog.setListener(this);

    // Places the menu button 24 pixels in from the dialog's bottom-right corner; pump() repeats
    // this after a resize.
    menuButton.setPosition(dialog.getAbsoluteX() + dialog.getWidth() - 24,
        dialog.getAbsoluteY() + dialog.getHeight() - 24);

    // Scene loop.
    level.resetTimer();
    while (dialog.isActive())
    {
      if (level.isFinished())
        return -1;

      if (level.isPaused())
        continue;

      // Process GUI events and ticks.
      scene.processInput(input);
      // When update() reports 1, the menu button layer is shown; dismissing the dialog hides it
      // again.
      if (dialog.update(level.takeElapsed()) == 1)
        hudLayer.setVisible(true);

      pump();
    }

    // Disconnect the dialog listener.
    dialog.setListener(null);
    return 0;
  }

  /**
   * Waits for the level to reach the given state.
   *
   * @param minimum state to wait for.
   * @return -1 if the player chose to quit the game; 0 otherwise.
   */
  public final int waitForState(int minimum)
  {
    level.resetTimer();
    // Ends only when the state equals the argument exactly.
    while (level.getState() != minimum)
    {
      if (level.isFinished())
        return -1;

      // While paused, the level is not updated and the screen is not repainted.
      if (level.isPaused())
        continue;

      level.advance(level.takeElapsed());
      pump();
    }

    return 0;
  }

  /**
   * Handles resize events and paints the screen.
   */
  public final void pump()
  {
    if (input.hasSizeChanged())
    {
      if (input.orientationChanged())
        backdrop.setOrientation(input.getOrientation());

      scene.setRootSize(input.getCanvasWidth(), input.getCanvasHeight());
      scene.refresh();

      // The dialog may have moved with the relayout, so the button follows it.
      menuButton.setPosition(dialog.getAbsoluteX() + dialog.getWidth() - 24,
          dialog.getAbsoluteY() + dialog.getHeight() - 24);
      level.resetTimer();
    }

    input.paintWith(this);
  }

  /**
   * Paints the current screen.
   */
  public final void draw(Painter painter)
  {
    if (done)
    {
      level.render(painter);
      return;
    }
    // The scene is drawn between the level's background and foreground layers.
    level.drawSlideIn(painter);
    {
      scene.paint(painter);
    }
    level.drawSlideCover(painter);
  }

  /**
   * Paints the background artwork and the menu button overlay.
   *
   * @param painter graphics context.
   * @param component component currently being painted.
   * @param x region X position.
   * @param y region Y position.
   * @param width region width.
   * @param height region height.
   */
  public final void paintChild(Painter painter, Component component,
      int x, int y, int width, int height)
  {
    // Check which component is being painted.
    if (component == sceneLayer)
    {
      // Draw the background tiles.
      int size = backdrop.baseImage.width;
      // In orientation 2 the side images add to the width the tiles cover.
      switch (backdrop.orientation)
      {
        case 2:
          if (backdrop.westImage != null)
            size += backdrop.westImage.width;
          if (backdrop.eastImage != null)
            size += backdrop.eastImage.width;
          break;
      }
      // Clear to black first when the tiles do not cover the whole region.
      if ((size < width) || (backdrop.getSpan() < height))
      {
        painter.setColor(0xFF000000);
        painter.fillRect(x, y, width, height, true);
      }
      backdrop.drawSet(painter, x, y, width, height);

      // Draw the artwork.
      if (artworkLevel > 0)
      {
        // Apply the clip mask.
        if (artworkLevel < 49152L)
        {
          // The clip widens from the centre: a 120-pixel sprite at 24576 shows its middle 60
          // pixels; at 49152 or more it is shown whole.
          size = (int) (spriteImage.width * artworkLevel / 49152L);
          painter.pushClip();
          painter.intersectClip(spriteImage.width - size >> 1, 0, size,
              height);
        }

        painter.drawBitmap(spriteImage, 0, height - spriteImage.height);

        // Pop the clip mask.
        if (artworkLevel < 49152L)
          painter.popClip();
      }
    }

    // Paint the component.
    component.paint(painter, x, y);

    // Paint the menu button overlay.
    if (component == menuButton)
    {
      level.drawIcon(painter, x, y, width, height,
          menuButton.pressed, icons, 0);
    }
  }

  public final void onEvent(Component control, int code, int keyState)
  {
    if (control == dialog)
    {
      // While code 3 is reported, the button looks pressed only for key state 1048576.
      if (code == 3)
        menuButton.pressed = (keyState == 1048576);

      else if ((code == 4) && (keyState == 1048576))
      {
        // The button fires on release only if it was still pressed, then always resets.
        if (menuButton.pressed)
          menuButton.activate();
        menuButton.pressed = false;
      }
    }
    else if (control == menuButton)
    {
      // Activating the button closes the dialog and hides the button layer with it.
      if (code == 9)
      {
        // Dismiss the dialog.
        dialog.hide();
        hudLayer.setVisible(false);
      }
    }
  }
}
