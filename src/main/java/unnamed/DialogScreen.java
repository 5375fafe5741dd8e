package unnamed;

/**
 * Scene screen.
 */
public final class DialogScreen
implements Drawable, MoveListener, PaintListener
{

  /**
   * Application state and settings.
   */
  public final Context settings;

  /**
   * Screen manager.
   */
  public final InputState input;

  /**
   * Audio player.
   */
  public final Level player;

  /**
   * Shared settings.
   */
  public final Settings clock;

  /**
   * Arguments for the localized text.
   */
  public String[] textArgs = null;

  /**
   * Style passed to the menu button overlay.
   */
  public SpriteSheet palette;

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
  public ToggleButton menuPanel = null;

  /**
   * Root pointer handler for the game interface.
   */
  public PointerHandler scene = null;

  /**
   * Background image set.
   */
  public ImageSet progressBar = null;

  /**
   * Artwork drawn over the background.
   */
  public Bitmap spriteImage = null;

  /**
   * Custom string set.
   */
  public LocalizedStrings tempStore = null;

  /**
   * Exit flag.
   */
  public boolean exiting = false;

  /**
   * Intro phase.
   */
  public int introPhase = 0;

  /**
   * Reveal progress of the artwork, in fixed-point units.
   */
  public long scrollOffset = 0;

  /**
   * <code>true</code> if only the player renders the screen.
   */
  public boolean paused = false;

  /**
   * Starts a new instance of the scene screen.
   *
   * @param settings application state and settings.
   * @param input screen manager.
   * @param player audio player.
   * @param clock shared settings.
   */
  public DialogScreen(final Context settings, InputState input, Level player,
      Settings clock)
  {
    this.settings = settings;
    this.input = input;
    this.player = player;
    this.clock = clock;
  }

  /**
   * Runs the dialog box.
   *
   * @param script script/action name.
   * @param isProposal <code>true</code> for two-option dialog boxes, or
   * <code>false</code> for one-option dialog boxes.
   * @param textMask initial row mask of the text box.
   * @param leftAlignment <code>true</code> for left alignment, or
   * <code>false</code> for centering.
   * @return -1 if the player chose to quit the game; 0 otherwise.
   */
  public final int runDialog(final String script, boolean isProposal,
      long textMask, boolean leftAlignment)
  {
    dialog.showText(scene, script, 176, isProposal, leftAlignment,
        textMask, leftAlignment);
    // Lets onMove() track the dialog's button state; cleared when the dialog ends.
    dialog.setListener(this);

    // Places the menu button 24 pixels in from the dialog's bottom-right corner; pump() repeats
    // this after a resize.
    menuPanel.setPosition(dialog.getAbsoluteX() + dialog.getWidth() - 24,
        dialog.getAbsoluteY() + dialog.getHeight() - 24);

    // Scene loop.
    player.resetTimer();
    while (dialog.isActive())
    {
      if (player.isFinished())
        return -1;

      if (player.isPaused())
        continue;

      // Process GUI events and ticks.
      scene.processInput(input);
      // When update() reports 1, the menu button layer is shown; dismissing the dialog hides it
      // again.
      if (dialog.update(player.takeElapsed()) == 1)
        hudLayer.setVisible(true);

      pump();
    }

    // Disconnect the dialog listener.
    dialog.setListener(null);
    return 0;
  }

  /**
   * Waits for the player to reach the given state.
   *
   * @param minimum state to wait for.
   * @return -1 if the player chose to quit the game; 0 otherwise.
   */
  public final int waitForState(int minimum)
  {
    player.resetTimer();
    // Ends only when the state equals the argument exactly.
    while (player.getState() != minimum)
    {
      if (player.isFinished())
        return -1;

      // While paused, the player is not updated and the screen is not repainted.
      if (player.isPaused())
        continue;

      player.advance(player.takeElapsed());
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
        progressBar.setOrientation(input.getOrientation());

      scene.translateRoot(input.getCanvasWidth(), input.getCanvasHeight());
      scene.refresh();

      // The dialog may have moved with the relayout, so the button follows it.
      menuPanel.setPosition(dialog.getAbsoluteX() + dialog.getWidth() - 24,
          dialog.getAbsoluteY() + dialog.getHeight() - 24);
      player.resetTimer();
    }

    input.paintWith(this);
  }

  /**
   * Paints the current screen.
   */
  public final void draw(Painter painter)
  {
    if (paused)
    {
      player.render(painter);
      return;
    }
    // The scene is drawn between the player's background and foreground layers.
    player.drawSlideIn(painter);
    {
      scene.paint(painter);
    }
    player.drawSlideCover(painter);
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
      int size = progressBar.baseImage.width;
      // In orientation 2 the side images add to the width the tiles cover.
      switch (progressBar.orientation)
      {
        case 2:
          if (progressBar.westImage != null)
            size += progressBar.westImage.width;
          if (progressBar.eastImage != null)
            size += progressBar.eastImage.width;
          break;
      }
      // Clear to black first when the tiles do not cover the whole region.
      if ((size < width) || (progressBar.getSpan() < height))
      {
        painter.setColor(0xFF000000);
        painter.fillRect(x, y, width, height, true);
      }
      progressBar.drawSet(painter, x, y, width, height);

      // Draw the artwork.
      if (scrollOffset > 0)
      {
        // Apply the clip mask.
        if (scrollOffset < 49152L)
        {
          // The clip widens from the centre: a 120-pixel sprite at 24576 shows its middle 60
          // pixels; at 49152 or more it is shown whole.
          size = (int) (spriteImage.width * scrollOffset / 49152L);
          painter.pushClip();
          painter.intersectClip(spriteImage.width - size >> 1, 0, size,
              height);
        }

        painter.drawBitmap(spriteImage, 0, height - spriteImage.height);

        // Pop the clip mask.
        if (scrollOffset < 49152L)
          painter.popClip();
      }
    }

    // Paint the component.
    component.paint(painter, x, y);

    // Paint the menu button overlay.
    if (component == menuPanel)
    {
      player.drawIcon(painter, x, y, width, height,
          menuPanel.pressed, palette, 0);
    }
  }

  public final void onMove(Component control, int previous, int keyState)
  {
    if (control == dialog)
    {
      // While state 3 is reported, the button looks pressed only for key state 1048576.
      if (previous == 3)
        menuPanel.pressed = (keyState == 1048576);

      else if ((previous == 4) && (keyState == 1048576))
      {
        // The button fires on release only if it was still pressed, then always resets.
        if (menuPanel.pressed)
          menuPanel.updateState();
        menuPanel.pressed = false;
      }
    }
    else if (control == menuPanel)
    {
      // Activating the button closes the dialog and hides the button layer with it.
      if (previous == 9)
      {
        // Dismiss the dialog.
        dialog.hide();
        hudLayer.setVisible(false);
      }
    }
  }
}
