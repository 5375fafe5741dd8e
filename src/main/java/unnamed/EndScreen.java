package unnamed;

/**
 * The end screen, shown when the game is completed: a backdrop that fills in,
 * the about text scrolling over it with a menu button, then the backdrop
 * emptying again.
 */
public final class EndScreen
implements Drawable, ComponentListener, PaintListener
{

  /**
   * These literals are interned, so the identity check against "volume" in run() matches when the
   * menu reports this array's own entry.
   */
  private final static String[] menuKeys = new String[]
   {"resume",
    "volume",
    "back"
  };

  /**
   * Host MIDlet: application properties and the pause and quit state.
   */
  private final Context context;

  /**
   * Canvas and input.
   */
  private final InputState view;

  /**
   * The application: timer, music and screen transitions.
   */
  private final Level level;

  /**
   * Shared settings.
   */
  private final Settings settings;

  /**
   * Version string used to fill in the about text.
   */
  private String[] textArgs = null;

  /**
   * Image set drawn as the backdrop.
   */
  private ImageSet backdrop = null;

  /**
   * Localized strings.
   */
  private LocalizedStrings strings = null;

  /**
   * Font used for the text box.
   */
  private TextFont font = null;

  /**
   * Line height, in pixels, of the text box.
   */
  private int rowHeight = 0;

  /**
   * Background container that shows the backdrop.
   */
  private LayoutContainer backLayer = null;

  /**
   * Scrolling container that shows the about text.
   */
  private ScrollPane scrollPanel = null;

  /**
   * Text box that shows the about text.
   */
  private Panel textBox = null;

  /**
   * Foreground container that holds the menu button.
   */
  private LayoutContainer frontLayer = null;

  /**
   * Menu button.
   */
  private Button menu = null;

  /**
   * Menu container that lays out the components of the menu.
   */
  private LayoutContainer menuLayer = null;

  /**
   * Main menu.
   */
  private OptionsMenu optionMenu = null;

  /**
   * Root pointer handler for the game interface.
   */
  private PointerHandler scene = null;

  /**
   * Length of the countdown that follows a back request, in fixed-point
   * units.
   */
  private final static long DURATION = 65536L;

  /**
   * Backdrop animation time elapsed, in fixed-point units.
   */
  private long backdropLevel = 0L;

  /**
   * <code>true</code> if the player chose "back" in the menu, so the screen
   * must end.
   */
  private boolean backRequested = false;

  /**
   * Countdown time elapsed after a back request, in fixed-point units.
   */
  private long elapsed = 0L;

  /**
   * <code>true</code> if the player has pressed any key.
   */
  private boolean inputPressed = false;

  /**
   * <code>true</code> once the screen has finished.
   */
  private boolean finished = false;

  /**
   * Constructs a new screen.
   *
   * @param context host MIDlet.
   * @param view canvas and input.
   * @param level the application.
   * @param settings shared settings.
   */
  public EndScreen(final Context context, InputState view,
      Level level, Settings settings)
  {
    this.context = context;
    this.view = view;
    this.level = level;
    this.settings = settings;
  }

  /**
   * Runs the screen.
   *
   * @return 0 when the screen completes; -1 if the user issued a quit
   * command.
   */
  public final int run()
  {
    // Sole argument for the "abouttext" format; filled once per run.
    textArgs = new String[] {context.getProperty("MIDlet-Version")};

    backdrop = ImageSet.load("e.i");
    backdrop.setOrientation(view.getOrientation());

    strings = new LocalizedStrings("ts", ".p");
    strings.load(settings.getLanguage());

    font = TextFont.create(9);
    // Also the divisor in updateText(), so the font must give a nonzero line height.
    rowHeight = font.baseline + font.descent;

    backLayer = new LayoutContainer(null, 0);
    {
      backLayer.layout = new StackLayout();

      // Make this the renderer so we can draw the backdrop.
      backLayer.setRenderer(this);
    }

    // Scrolling panel.
    scrollPanel = new ScrollPane(backLayer, 8193);
    {
      // Label positioning and scrolling options.
      scrollPanel.scrollStep = 0;
      scrollPanel.scrollMode = 1;
      // 163840 is 2.5 times 65536, the scale of DURATION, so the speed is 2.5 rows per unit; with
      // 12-pixel rows that is 1966080.
      scrollPanel.scrollSpeed = 163840L * rowHeight;
      scrollPanel.autoScroll = true;
      scrollPanel.loop = true;

      // Initialize the renderer.
      scrollPanel.setRenderer(this);
      // Hidden until the backdrop has filled; the live loop shows it.
      scrollPanel.setVisible(false);
    }

    textBox = new Panel(scrollPanel, 528);
    {
      textBox.font = font;
      textBox.textColor = 0xFFFFFFFF;
    }

    // Container with foreground components.
    frontLayer = new LayoutContainer(backLayer, 0);
    {
      frontLayer.setMargins(Level.PANEL_MARGINS);
      frontLayer.layout = new GridLayout(
          new int[] {Integer.MIN_VALUE, 536870912, Integer.MIN_VALUE},
          new int[] {Integer.MIN_VALUE, 536870912, Integer.MIN_VALUE}, 0, 0);

      frontLayer.setVisible(false);
    }

    // Its cell is set by updateMenuButton(), which also runs after each resize.
    menu = new Button(frontLayer, 25600);
    {
      menu.setPreferredSize(Level.BUTTON_SIZE);
      menu.setRenderer(this);
      menu.setListener(this);
    }

    // Container for the options menu.
    menuLayer = new LayoutContainer(backLayer, 8192);
    {
      menuLayer.layout = new GridLayout(
          new int[] {-1610612736, 1073741824, -1610612736},
          new int[] {-1610612736, 1073741824, -1610612736}, 0, 0);
      menuLayer.setVisible(false);

      Component spacer = new Component(menuLayer, 0);
      spacer.setCell(new GridCell(1, 0, 1, 1));
      spacer.setMinimumSize(Level.ICON_SIZE);
      spacer = new Component(menuLayer, 0);
      spacer.setCell(new GridCell(1, 2, 1, 1));
      spacer.setMinimumSize(Level.ICON_SIZE);
      spacer = new Component(menuLayer, 0);
      spacer.setCell(new GridCell(0, 1, 1, 1));
      spacer.setMinimumSize(Level.ICON_SIZE);
      spacer = new Component(menuLayer, 0);
      spacer.setCell(new GridCell(2, 1, 1, 1));
      spacer.setMinimumSize(Level.ICON_SIZE);

      // Initialize the options menu.
      optionMenu = new OptionsMenu(menuLayer, 0, view, level, settings);
      optionMenu.setCell(new GridCell(1, 1, 1, 1));
    }

    // Initialize the menu button position.
    updateMenuButton();

    // Root pointer handler.
    scene = new PointerHandler(backLayer);
    {
      scene.dragThreshold = 10;

      // updateText() below calls scene.refreshChild(), so it must run only after the scene exists
      // and has been sized.
      scene.resetOffset(0, 0);
      scene.setRootSize(view.getCanvasWidth(), view.getCanvasHeight());
      scene.refresh();

      updateText();
    }

    // Play the music.
    level.setTrack("axatheme", true);

    // Backdrop tick loop.
    backdropLevel = 0;
    level.resetTimer();
    // 327680 is five times DURATION; the backdrop fills as backdropLevel reaches it.
    for (;;)
    {
      // Stop when the backdrop is full.
      if (backdropLevel >= 327680L)
        break;

      // Poll the quit flag.
      if (level.isFinished())
        return -1;

      // While paused, time does not advance and nothing is repainted; the loop keeps polling until
      // quit or resume.
      if (level.isPaused())
        continue;

      scene.processInput(view);

      // Tick the elapsed animation time.
      backdropLevel += level.takeElapsed();
      // Clamp so the bar height computed in paintChild() never exceeds the image span.
      if (backdropLevel > 327680L)
        backdropLevel = 327680L;

      pump();
    }

    // Leaving this block leads only to the fade-out; a quit returns from run() directly.
    liveLoop: {
      // Show the components.
      scrollPanel.setVisible(true);
      frontLayer.setVisible(true);

      backRequested = false;
      elapsed = 0;

      // Countdown loop.
      level.resetTimer();
      // Set again at each menu close below.
      scene.pendingTarget = scrollPanel;
      for (;;)
      {
        // Read the countdown clock.
        if (elapsed >= DURATION)
        {
          scrollPanel.setVisible(false);
          frontLayer.setVisible(false);

          break liveLoop;
        }

        // Poll the quit flag.
        if (level.isFinished())
          return -1;

        // Cleared each frame before processInput(), so onEvent() can set it for this frame only.
        inputPressed = false;
        if (level.isPaused())
        {
          // A visible menu button counts as a keypress while paused.
          inputPressed |= menu.isEffectivelyVisible();
        }

        // Check the pending keypress.
        scene.processInput(view);
        inputPressed |= view.isKeyPressed(4096);

        // Update the label position.
        long frameTime = level.takeElapsed();
        scrollPanel.tick(frameTime);

        // Tick the countdown clock.
        if (backRequested)
        {
          // The countdown runs only after "back" and is clamped so it ends exactly at DURATION.
          if ((elapsed += frameTime) > DURATION)
            elapsed = DURATION;
        }

        pump();

        // Once "back" is chosen, input no longer opens the menu; the text blinks until the
        // countdown ends.
        if (backRequested || !inputPressed)
          continue;

        // Hide the foreground layer.
        frontLayer.setVisible(false);

        // Show the menu.
        menuLayer.setVisible(true);

        // Initialize the menu.
        optionMenu.showSettingList(scene, menuKeys, "resume");
        // Keeps the first menu frame from counting the time spent before the menu opened.
        level.resetTimer();

        for (;;)
        {
          if (!optionMenu.isActive())
          {
            // Open the volume settings if they were chosen.
            if ("volume" == optionMenu.lastValue)
            {
              optionMenu.showVolumeMenu(scene);
              // The volume menu runs in this same loop; when it closes, lastValue is checked
              // again.
              continue;
            }

            // Close the menu.
            menuLayer.setVisible(false);
            break;
          }

          if (level.isFinished())
            return -1;

          if (level.isPaused())
            continue;

          if (view.isKeyPressed(4096))
            optionMenu.hide();

          scene.processInput(view);

          long menuFrameTime = level.takeElapsed();
          optionMenu.update(menuFrameTime);

          pump();
        }

        // Check whether the back option was chosen.
        if ("back".equals(optionMenu.lastValue))
          backRequested = true;
        else
        {
          // Otherwise, restore the foreground layer.
          frontLayer.setVisible(true);

          scene.pendingTarget = scrollPanel;
        }
      }
    }

    // Backdrop fade-out loop.
    backdropLevel = 327680L;
    // The fade starts from a full bar, so the countdown length does not change the fade time.
    level.resetTimer();
    for (;;)
    {
      // Stop when the backdrop is empty.
      if (backdropLevel <= 0)
        break;

      // Poll the quit flag.
      if (level.isFinished())
        return -1;

      if (level.isPaused())
        continue;

      // Tick the elapsed animation time.
      if ((backdropLevel -= level.takeElapsed()) < 0)
        backdropLevel = 0;

      pump();
    }

    // Draw one last frame.
    finished = true;
    view.paintWith(this);

    level.setTrack("axatheme");
    return 0;
  }

  /**
   * Updates the menu button position after a canvas resize event.
   */
  private final void updateMenuButton()
  {
    // Orientation 1 puts the button in the left column of the bottom row; any other value puts it
    // in the right column.
    if (view.getOrientation() == 1)
      menu.setCell(new GridCell(0, 2, 1, 1));
    else
      menu.setCell(new GridCell(2, 2, 1, 1));
  }

  /**
   * Updates the label string after a canvas resize event.
   */
  private final void updateText()
  {
    // Pad the text with a screenful of blank lines on each side.
    char[] heightPadding = new char[view.getCanvasHeight() / rowHeight + 1];
    for (int i = 0; i < heightPadding.length; i++)
      heightPadding[i] = '\n';

    final String margin = new String(heightPadding);
    textBox.text = margin + strings.format("abouttext", textArgs) + margin;
    // The scroll panel must be refreshed after its text length changes.
    scene.refreshChild(scrollPanel);
  }

  /**
   * Handles resize events and paints the screen.
   */
  private final void pump()
  {
    // Check for resize events.
    if (view.hasSizeChanged())
    {
      if (view.orientationChanged())
        backdrop.setOrientation(view.getOrientation());

      // Order matters: resize the root, move the button, relayout, then rebuild the text padding
      // for the new height.
      scene.setRootSize(view.getCanvasWidth(), view.getCanvasHeight());
      updateMenuButton();

      scene.refresh();
      updateText();
      // The time spent handling the resize is not counted as frame time.
      level.resetTimer();
    }

    view.paintWith(this);
  }

  /**
   * Paints the current screen.
   */
  public final void draw(Painter painter)
  {
    if (finished)
      level.render(painter);
    else
      scene.paint(painter);
  }

  /**
   * Paints extra graphics for some components.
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
    if (component == backLayer)
    {
      // Calculate the backdrop area.
      int span = backdrop.getSpan();
      // Multiply in long before dividing; a span of 200 at backdropLevel 163840 gives 100 pixels.
      int progressSize = (int) (span * backdropLevel / 327680L);

      // Clear the background.
      painter.setColor(0xFF000000);
      painter.fillRect(0, 0, width, height, true);

      painter.pushClip();
      // Only the top progressSize rows of the bar are drawn, so it grows downward.
      painter.intersectClip(0, 0, width, progressSize);

      // Draw the backdrop.
      backdrop.drawSet(painter, x, y, width, span);

      painter.popClip();
    }
    else if (component == scrollPanel)
    {
      // Blink the text during the countdown.
      if (backRequested && elapsed % 21845L < 10922L)
        return;
    }
    else if (component == menu)
      level.drawMarker(painter, x, y, width, height, false,
          false, menu.pressed || inputPressed);

    // Every component, including the ones with extras above, still paints itself here, except the
    // scroll panel during a blink-off phase.
    component.paint(painter, x, y);
  }

  public final void onEvent(Component button, int code,
      int data)
  {
    // Check whether the menu button was activated.
    if ((button == menu) && (code == 9))
      inputPressed = true;
  }
}
