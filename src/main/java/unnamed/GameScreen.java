/*
 * Plays a script-built scrolling strip of translated text and timed images inside a tiled, framed
 * panel. Script calls through call append items to parallel vectors at stripEnd, the running strip
 * position. sto-run then blocks in runLoop, which each frame steps a phase machine, advances
 * scroll, fires queued image events as scroll passes their positions, and redraws by handing
 * itself to input.paintWith. paintChild draws each component from this shared state, and onEvent
 * adjusts the scroll speed. A pause menu can rewind, skip, go back or change volume. resetState
 * sets stripEnd to 88 before items are queued, and runLoop calls it again on a normal exit.
 */
package unnamed;

import java.util.Vector;

public final class GameScreen implements Drawable, ScriptFunction, ComponentListener, PaintListener {

	// FRAME TABLES
	private static final int[] frameTiles = { 0, 1, 0, 2, 0, 2, 0, 1, 0 };
	/**
	 * Nine-entry tile and transform tables, read in step by drawFrame to border the content panel.
	 */
	private static final int[] frameTransforms = { 0, 0, 1, 0, 0, 1, 2, 2, 3 };

	// CONSTANTS
	private static final Integer imageInType = new Integer(1);
	/**
	 * Kind codes stored in imageKinds; runLoop treats 1 as show-image and 2 as clear-image.
	 */
	private static final Integer imageOutType = new Integer(2);
	/**
	 * Entries of the pause menu; runLoop turns the chosen one into the rewind, finish or goBack
	 * flag, and volume opens a sub-menu.
	 */
	private static final String[] commandNames = { "resume", "rewind", "skip", "volume", "back" };

	final private InputState input;
	final private Level level;
	final private ScriptInterpreter interpreter;
	final private Settings settings;
	final private ProfileStore profile;
	private TextFont font;
	private int lineHeight;
	/**
	 * Pixel width of a sample sentence, used as the scroll rate: at normal speed scroll gains
	 * textSpeed/4 pixels per 65536 units of delta.
	 */
	private int textSpeed;
	private SpriteSheet backdrop;
	private LocalizedStrings strings;
	private LayoutContainer root;
	private LayoutContainer gamePanel;
	private LayoutContainer contentPanel;
	private Component imageView;
	private Component textView;
	private LayoutContainer commandPanel;
	private Button menuButton;
	private LayoutContainer optionsPanel;
	private OptionsMenu menu;
	private PointerHandler pointer;
	/**
	 * Strip x where the next queued item is placed; texts, image events and scroll all share this
	 * axis.
	 */
	private int stripEnd = 0;
	private int textCount = 0;
	private int imageCount = 0;
	private int eventIndex = 0;
	/**
	 * Strip offset in 16.16 fixed point; scroll >> 16 is the pixel position compared with item
	 * positions.
	 */
	private long scroll = 0L;
	private int scrollLimit = 0;
	private int phase = 0;
	private long totalTime = 0L;
	/**
	 * Shared by the opening phase 1, the closing phase 3 and the covering square drawn in
	 * paintChild.
	 */
	private long phaseTime = 0L;
	private Bitmap currentImage = null;
	/**
	 * Bits 0 and 1 pick the vertical crop of the shown image, and bit 2 flips it.
	 */
	private int imageFlags = 0;
	/**
	 * 0 idle, 1 slide-in of currentImage, 2 wipe-out; modeTime times the current mode.
	 */
	private int imageMode = 0;
	private long modeTime = 0L;
	/**
	 * Scroll multiplier terms: delta is scaled by 1 + speedDown + speedUp, so speedDown -1 stops
	 * the strip, speedUp 1 doubles it, and both together give normal speed.
	 */
	private long speedDown = 0L;
	private long speedUp = 0L;
	private boolean menuRequested = false;

	// DATA ARRAYS
	private final Vector texts = new Vector();
	/**
	 * The four text vectors are parallel, one entry per sto-txt in queue order.
	 */
	private final Vector textLengths = new Vector();
	private final Vector textX = new Vector();
	private final Vector textWidths = new Vector();
	/**
	 * The four image vectors are parallel, one entry per sto-imgin or sto-imgout; eventIndex walks
	 * them in queue order.
	 */
	private final Vector imageX = new Vector();
	private final Vector imageKinds = new Vector();
	private final Vector images = new Vector();
	private final Vector imageArgs = new Vector();

	public GameScreen(InputState input, Level level, ScriptInterpreter interpreter, Settings settings, ProfileStore profile) {
		this.input = input;
		this.level = level;
		this.interpreter = interpreter;
		this.settings = settings;
		this.profile = profile;
		this.font = TextFont.create(9);
		// Height of one text line, used to size the text view.
		this.lineHeight = font.baseline + font.descent;
		this.textSpeed = font.textWidth("the quick brown fox jumps over the lazy dog.");

		this.backdrop = SpriteSheet.load("gts.i", "gts.o");
		this.strings = new LocalizedStrings("gcs", ".p");
		this.strings.load(settings.getLanguage());

		Component spacer;

		// root holds three stacked children: gamePanel with the strip, commandPanel with the menu
		// button, and optionsPanel with the menu.
		this.root = new LayoutContainer(null, 0);
		this.root.layout = new StackLayout();
		this.root.setRenderer(this);
		this.gamePanel = new LayoutContainer(this.root, 8193);
		// 3x3 grid; the four edge-middle spacers keep at least ICON_SIZE of room around the centre
		// cell holding contentPanel.
		this.gamePanel.layout = new GridLayout(new int[] { -1610612736, 1073741824, -1610612736 },
				new int[] { -1610612736, 1073741824, -1610612736 }, 0, 0);
		this.gamePanel.setRenderer(this);
		this.gamePanel.setListener(this);
		spacer = new Component(this.gamePanel, 0);
		spacer.setCell(new GridCell(1, 0, 1, 1));
		spacer.setMinimumSize(Level.ICON_SIZE);
		spacer = new Component(this.gamePanel, 0);
		spacer.setCell(new GridCell(1, 2, 1, 1));
		spacer.setMinimumSize(Level.ICON_SIZE);
		spacer = new Component(this.gamePanel, 0);
		spacer.setCell(new GridCell(0, 1, 1, 1));
		spacer.setMinimumSize(Level.ICON_SIZE);
		spacer = new Component(this.gamePanel, 0);
		spacer.setCell(new GridCell(2, 1, 1, 1));
		spacer.setMinimumSize(Level.ICON_SIZE);
		this.contentPanel = new LayoutContainer(this.gamePanel, 0);
		this.contentPanel.setCell(new GridCell(1, 1, 1, 1));
		// One column, two rows: image view above, text view below.
		this.contentPanel.layout = new GridLayout(new int[] { Integer.MIN_VALUE }, new int[] { 1073741824, Integer.MIN_VALUE }, 0, 0);
		this.contentPanel.setRenderer(this);
		this.imageView = new Component(this.contentPanel, 0);
		this.imageView.setCell(new GridCell(0, 0, 1, 1));
		// 176 matches the source width drawn from each strip image.
		this.imageView.setPreferredSize(new Size(176, 176));
		this.imageView.setRenderer(this);
		this.textView = new Component(this.contentPanel, 0);
		this.textView.setCell(new GridCell(0, 1, 1, 1));
		// Two pixels taller than a line, since text is drawn at y + 1.
		this.textView.setPreferredSize(new Size(176, this.lineHeight + 2));
		this.textView.setRenderer(this);

		this.commandPanel = new LayoutContainer(this.root, 0);
		this.commandPanel.setMargins(Level.PANEL_MARGINS);
		this.commandPanel.layout = new GridLayout(new int[] { Integer.MIN_VALUE, 536870912, Integer.MIN_VALUE },
				new int[] { Integer.MIN_VALUE, 536870912, Integer.MIN_VALUE }, 0, 0);
		// Hidden until runLoop reaches phase 2, and hidden again while the menu is open or the
		// strip is closing.
		this.commandPanel.setVisible(false);
		this.menuButton = new Button(this.commandPanel, 25600);
		this.menuButton.setPreferredSize(Level.BUTTON_SIZE);
		this.menuButton.setRenderer(this);
		this.menuButton.setListener(this);
		this.optionsPanel = new LayoutContainer(this.root, 8192);
		// Same 3x3 spacer layout as gamePanel, centring the menu.
		this.optionsPanel.layout = new GridLayout(new int[] { -1610612736, 1073741824, -1610612736 },
				new int[] { -1610612736, 1073741824, -1610612736 }, 0, 0);
		this.optionsPanel.setVisible(false);
		spacer = new Component(this.optionsPanel, 0);
		spacer.setCell(new GridCell(1, 0, 1, 1));
		spacer.setMinimumSize(Level.ICON_SIZE);
		spacer = new Component(this.optionsPanel, 0);
		spacer.setCell(new GridCell(1, 2, 1, 1));
		spacer.setMinimumSize(Level.ICON_SIZE);
		spacer = new Component(this.optionsPanel, 0);
		spacer.setCell(new GridCell(0, 1, 1, 1));
		spacer.setMinimumSize(Level.ICON_SIZE);
		spacer = new Component(this.optionsPanel, 0);
		spacer.setCell(new GridCell(2, 1, 1, 1));
		spacer.setMinimumSize(Level.ICON_SIZE);
		this.menu = new OptionsMenu(this.optionsPanel, 0, this.input, this.level, this.settings);
		this.menu.setCell(new GridCell(1, 1, 1, 1));

		// Only sets the menu button's cell, so it can run before the pointer handler exists.
		updateControls();

		this.pointer = new PointerHandler(this.root);
		this.pointer.dragThreshold = 10;
		this.pointer.resetOffset(0, 0);
		// Sized to the canvas here and again in redrawFrame when the canvas size changes.
		this.pointer.setRootSize(this.input.getCanvasWidth(), this.input.getCanvasHeight());
		this.pointer.refresh();
	}

	/**
	 * Puts the menu button in the bottom-left cell for orientation 1 and in the bottom-right
	 * cell otherwise.
	 */
	private final void updateControls() {
		if (this.input.getOrientation() == 1)
			this.menuButton.setCell(new GridCell(0, 2, 1, 1));
		else
			this.menuButton.setCell(new GridCell(2, 2, 1, 1));
	}

	public final void resetState() {
		this.texts.removeAllElements();
		this.textLengths.removeAllElements();
		this.textX.removeAllElements();
		this.textWidths.removeAllElements();
		this.imageX.removeAllElements();
		this.imageKinds.removeAllElements();
		this.images.removeAllElements();
		this.imageArgs.removeAllElements();

		// A strip position p is drawn at p + sw/2 - scroll, so at scroll 0 starting at 88 puts the
		// first item at x 176, just past the right edge of a 176-pixel text view.
		this.stripEnd = 88;
		this.textCount = 0;
		this.imageCount = 0;
		this.eventIndex = 0;

		// Requests collection after the queues drop their strings and bitmaps.
		System.gc();
	}

	/**
	 * Phase 0 waits for level state 3, phase 1 opens, phase 2 scrolls, phase 3 closes, phase 4
	 * waits for level state 0, and phase 5 ends the loop.
	 */
	private void runLoop() {
		// Set by the menu choice or by passing scrollLimit; any of them moves phase 2 into the
		// closing phase 3.
		long delta = 0L;
		int rewind = 0;
		int finish = 0;
		int goBack = 0;
		// A reused engine starts each run from phase 0, since the last run ended in phase 5.
		this.phase = 0;
		this.scroll = 0L;
		// Queued content ends at stripEnd. Scrolling 88 further puts its end at the left edge of a
		// 176-pixel view before the run closes.
		this.scrollLimit = this.stripEnd + 88;
		this.phaseTime = 0L;
		this.currentImage = null;
		this.speedDown = 0L;
		this.speedUp = 0L;

		this.level.setState(true);
		this.level.resetTimer();
		while (this.phase != 5) {
			// Leaves without resetState or saving when the level is finishing.
			if (this.level.isFinished())
				return;

			// menuRequested opens the menu this frame. It can be set by the menu button, by key 4096
			// in phase 2, or by onEvent code 9.
			this.menuRequested = false;
			// While paused, a visible menu button requests the menu.
			if (this.level.isPaused())
				this.menuRequested |= this.menuButton.isEffectivelyVisible();

			delta = this.level.takeElapsed();
			this.totalTime += delta;
			this.pointer.processInput(this.input);
			switch (this.phase) {
			case 0:
				this.level.advance(delta);
				if (this.level.getState() == 3)
					this.phase = 1;
				break;
			case 1:
				// phaseTime climbs to 131072, clamped, and the phase switches on the following
				// frame; the covering square is drawn only while phaseTime is below 98304.
				if (this.phaseTime < 131072L) {
					this.phaseTime += delta;
					if (this.phaseTime > 131072L)
						this.phaseTime = 131072L;
				} else {
					this.phase = 2;
					this.commandPanel.setVisible(true);
					this.pointer.pendingTarget = this.gamePanel;
				}
				break;
			case 2:
				this.menuRequested |= this.input.isKeyPressed(4096);

				// Holding RIGHT alone gives delta*2; LEFT gives delta*0, which pauses both the
				// scroll and the image timers that use this scaled delta.
				delta = delta * (1L + this.speedDown + this.speedUp);
				// At delta 65536 and textSpeed 200, scroll grows by 200*65536*25/100 = 3276800,
				// which is 50 pixels.
				this.scroll += this.textSpeed * delta * 25L / 100L;
				int scrollPos = (int) (this.scroll >> 16);
				// At most one image event fires per frame. An event fires once scrollPos reaches
				// the stripEnd it was queued at, the point where text queued after it starts at
				// the centre of the text view.
				if (this.eventIndex < this.imageCount && scrollPos >= ((Integer) this.imageX.elementAt(this.eventIndex)).intValue()) {
					switch (((Integer) this.imageKinds.elementAt(this.eventIndex)).intValue()) {
					// Show: the image enters over 39321 units, then moves for 98304 more, ending
					// at 137625, as drawn in paintChild.
					case 1:
						this.currentImage = (Bitmap) this.images.elementAt(this.eventIndex);
						this.imageFlags = ((Integer) this.imageArgs.elementAt(this.eventIndex)).intValue();
						this.imageMode = 1;
						this.modeTime = 0L;
						this.eventIndex++;
						break;
					// Clear: the image stays while a white wipe runs for 65536 units, then it is
					// dropped.
					case 2:
						this.imageMode = 2;
						this.modeTime = 0L;
						this.eventIndex++;
						break;
					}
				}
				switch (this.imageMode) {
				case 1:
					this.modeTime += delta;
					if (this.modeTime >= 137625L) {
						this.imageMode = 0;
						this.modeTime = 137625L;
					}
					break;
				case 2:
					this.modeTime += delta;
					if (this.modeTime >= 65536L) {
						this.currentImage = null;
						this.imageMode = 0;
						this.modeTime = 65536L;
					}
					break;
				}
				// With stripEnd 500, scrollLimit is 588, so the close starts once scrollPos
				// reaches 589.
				if (scrollPos > this.scrollLimit)
					finish = 1;
				if ((rewind != 0) || (finish != 0) || (goBack != 0)) {
					// The closing square starts at r 130 and shrinks as phaseTime falls to 0.
					this.phaseTime = 98304L;
					this.phase = 3;
					this.commandPanel.setVisible(false);
				}
				break;
			case 3:
				if (this.phaseTime > 0L) {
					this.phaseTime -= delta;
					if (this.phaseTime < 0L)
						this.phaseTime = 0L;
				} else if (rewind != 0) {
					rewind = 0;
					this.scroll = 0L;
					this.phaseTime = 0L;
					this.currentImage = null;
					this.eventIndex = 0;
					this.speedDown = 0L;
					this.speedUp = 0L;
					this.level.resetTimer();
					this.phase = 1;
				} else {
					// Otherwise hands back to the level and waits in phase 4 for its state to
					// return to 0.
					this.level.finishState();
					this.phase = 4;
				}
				break;
			case 4:
				this.level.advance(delta);
				if (this.level.getState() == 0)
					this.phase = 5;
				break;
			}
			redrawFrame();
			// The strip loop stops here until the menu closes, so no phase advances meanwhile.
			if (this.menuRequested) {
				this.commandPanel.setVisible(false);
				this.optionsPanel.setVisible(true);

				this.menu.showSettingList(this.pointer, commandNames, "resume");
				this.level.resetTimer();
				// the volume entry opens its own menu and then returns to the list
				while (true) {
					if (!this.menu.isActive()) {
						if (this.menu.lastValue == "volume") {
							this.menu.showVolumeMenu(this.pointer);
							continue;
						}
						this.optionsPanel.setVisible(false);
					} else if (!this.level.isFinished()) {
						// While paused, menu frames are skipped but the loop keeps
						// waiting.
						if (!this.level.isPaused()) {
							// Key 4096 closes the menu as well as opening it.
							if (this.input.isKeyPressed(4096))
								this.menu.hide();
							this.pointer.processInput(this.input);

							delta = this.level.takeElapsed();
							this.menu.update(delta);
							redrawFrame();
						}
						continue;
					}
					break;
				}
				// The value left when the menu closed; resume, or anything unmatched, sets no
				// flag.
				String selectedCommand = this.menu.lastValue;

				if (!"resume".equals(selectedCommand))
					if ("rewind".equals(selectedCommand))
						rewind = 1;
					else if ("skip".equals(selectedCommand))
						finish = 1;
					else if ("back".equals(selectedCommand)) {
						goBack = 1;
					}
				// No flag set: show the command panel again and resume the strip.
				if ((rewind == 0) && (finish == 0) && (goBack == 0)) {
					this.commandPanel.setVisible(true);
					this.pointer.pendingTarget = this.gamePanel;
				}
			}
		}
		// Back clears the interpreter state instead of saving the profile; skip and a full play
		// both save.
		if (goBack != 0) {
			this.interpreter.setState(false);
		} else {
			this.profile.save();
		}
		// Clears the queues so the next sto-txt starts at 88.
		resetState();
	}

	/**
	 * args[0] names the command. Unknown names are ignored, and the result is always null.
	 */
	public final Object call(Scope scope, Expression[] args) {
		String cmd = args[0].getString();

		if (cmd.equals("sto-txt")) {
			this.textCount++;
			// args[1] is a key looked up in the localized string table.
			String text = this.strings.getString(args[1].evalString(scope));
			this.texts.addElement(text);
			this.textLengths.addElement(new Integer(text.length()));

			int sw = this.font.textWidth(text);

			this.textX.addElement(new Integer(this.stripEnd));
			this.textWidths.addElement(new Integer(sw));
			// The next item starts one space past this text. For example, a 60-pixel text with a
			// 3-pixel space moves stripEnd by 63.
			this.stripEnd += sw + this.font.textWidth(" ");
		} else if (cmd.equals("sto-txtsp")) {
			// Blank gap of at least 88, or half of textSpeed when larger; with textSpeed 200 the
			// gap is 100.
			this.stripEnd += Math.max(88, this.textSpeed >> 1);
		} else if (cmd.equals("sto-imgin")) {
			this.imageCount++;
			// Image events sit at the current stripEnd and do not advance it, so they fire
			// relative to the neighbouring text.
			this.imageX.addElement(new Integer(this.stripEnd));
			this.imageKinds.addElement(imageInType);
			// Loads the bitmap at queue time; args[2] supplies the imageFlags bits.
			this.images.addElement(Bitmap.load("gs" + args[1].evalString(scope) + ".i"));
			this.imageArgs.addElement(new Integer(args[2].evalInt(scope)));
		} else if (cmd.equals("sto-imgout")) {
			this.imageCount++;
			this.imageX.addElement(new Integer(this.stripEnd));
			this.imageKinds.addElement(imageOutType);

			// Placeholders keep the four image vectors index-aligned; kind 2 never reads these
			// slots.
			this.images.addElement(this);
			this.imageArgs.addElement(this);
		} else if (cmd.equals("sto-run")) {
			// Blocks until the strip finishes, is skipped or goes back.
			runLoop();
		}
		return null;
	}

	private final void redrawFrame() {
		// On a canvas resize, re-lays out the tree, re-places the menu button and resets the level
		// timer.
		if (this.input.hasSizeChanged()) {
			this.pointer.setRootSize(this.input.getCanvasWidth(), this.input.getCanvasHeight());
			updateControls();
			this.pointer.refresh();
			this.level.resetTimer();
		}
		this.input.paintWith(this);
	}

	final public void draw(Painter g) {
		// Phase 5 shows the level alone; earlier phases draw the UI tree between the level's
		// slide-in and cover layers.
		if (this.phase == 5) {
			this.level.render(g);
		} else {
			this.level.drawSlideIn(g);
			this.pointer.paint(g);
			this.level.drawSlideCover(g);
		}
	}

	final public void paintChild(Painter g, Component comp, int x, int y, int sw, int sh) {
		if (comp == this.root) {
			g.setColor(-3355444);
			g.fillRect(0, 0, sw, sh, true);
		} else if (comp == this.gamePanel) {
			// Width and height in 16.16 are projected onto a tilted tile grid using the factors
			// 0.9682 and 0.25.
			long dx = (long) sw << 16;
			long dy = (long) sh << 16;
			long ay = dy * 9682L / 10000L;
			long ax = dx * 2500L / 10000L;

			long wx = dx * 9682L / 10000L;
			long wy = dy * 2500L / 10000L;

			long bx = ax * 2500L / 10000L;
			long by = ax * 9682L / 10000L;
			// For a 176x176 panel, (170 + 44) / 124 + 1 = 2 tiles per row and (170 + 44) / 82 + 1
			// = 3 rows.
			int tw = (int) (wx + wy >> 16) / 124 + 1;
			int th = (int) (ay + ax >> 16) / 82 + 1;
			int dax = (int) (bx >> 16);
			int day = -(int) (by >> 16);
			int tx, ty, k, m, n;
			n = 0;
			// Rows step 20 left and 80 down, and tiles step 120 right and 31 down. Odd rows, the
			// first included, start 60 left and 15 up with one extra tile so rows interlock; the
			// tile index cycles through 3, 4 and 5.
			while (n++ < th) {
				k = 0;
				tx = dax;
				ty = day;
				m = 0;
				if (n % 2 == 1) {
					k = 1;
					tx -= 60;
					ty -= 15;
					m--;
				}
				while (m++ < tw) {
					this.backdrop.drawTile(g, tx, ty, 3 + k, 72);
					k = (k + 1) % 3;
					tx += 120;
					ty += 31;
				}
				dax -= 20;
				day += 80;
			}
			// A white square centred on the panel rotates with phaseTime, and its half-diagonal r
			// grows with the square of phaseTime. With phaseTime 49152, r = 130*49152/98304 = 65,
			// then 65*49152/98304 = 32, at angle 45 + 180 = 225. It returns before comp.paint,
			// skipping the panel's own paint while it shows.
			if (this.phaseTime < 98304L) {
				long r = 130L * this.phaseTime / 98304L * this.phaseTime / 98304L;
				int a = 45 + (int) (360L * this.phaseTime / 98304L);
				int ox = (int) (r * Trig.cos(a) >> 16);
				int oy = (int) (r * Trig.sin(a) >> 16);
				int ox2 = x + (sw >> 1);
				int oy2 = y + (sh >> 1);

				int x0 = ox2 + ox;
				int y0 = oy2 + oy;
				// The four corners are the offset turned by 0, 90, 180 and 270 degrees; two
				// triangles fill the square.
				int x1 = ox2 + oy;
				int y1 = oy2 - ox;
				int x2 = ox2 - ox;
				int y2 = oy2 - oy;
				int x3 = ox2 - oy;
				int y3 = oy2 + ox;
				g.setColor(-1);
				g.fillTriangle(x0, y0, x1, y1, x2, y2, true);
				g.fillTriangle(x2, y2, x3, y3, x0, y0, true);
				return;
			}
		} else if (comp == this.contentPanel) {
			g.pushClip();
			// Drawn with the clip reset so the frame can spill past the panel's bounds; push and
			// pop restore the clip.
			g.resetClip();
			this.backdrop.drawFrame(g, x, y, sw, sh, frameTiles, frameTransforms, -1);
			g.popClip();
		} else if (comp == this.menuButton) {
			// The marker shows pressed while the button is held or a menu request is pending.
			this.level.drawMarker(g, x, y, sw, sh, false, false, (this.menuButton.pressed) || (this.menuRequested));
		}
		comp.paint(g, x, y);
		if (comp == this.imageView) {
			if (this.currentImage != null) {
				int vs = 0;

				// vs pushes the image down: during the first 39321 units it falls linearly from sh
				// to 0, so at 19660 the offset is about half the view; from there to 137625 the
				// angle runs from 0 to 180.
				if (this.imageMode == 1)
					if (this.modeTime < 39321L)
						vs = sh - (int) (sh * this.modeTime / 39321L);
					else if (this.modeTime < 137625L) {
						long mid = this.modeTime - 39321L;
						vs = (int) (Trig.sin((int) (mid * 180L / 98304L)) * (sh >> 1) >> 16);
					}
				// Crops an image taller than the view: the excess 176 - sh is scaled by bits 0-1
				// and halved. With sh 120, flags 1 give srcY 28 (centred) and flags 2 give 56
				// (bottom).
				int srcY = Math.max(0, 176 - sh) * (this.imageFlags & 0x3) >> 1;
				int flip = (this.imageFlags & 0x4) == 4 ? 1 : 0;
				// Only the part below vs is drawn, so the image stays inside the view.
				sh -= vs;
				if (sh > 0) {
					g.drawRegion(this.currentImage, x, y + vs, 0, srcY, 176, sh, flip);
					if (this.imageMode == 2) {
						g.pushClip();
						g.intersectClip(x, y, sw, sh + vs);
						g.setColor(-1);
						// Alternate rows fill from the left and from the right, each wipe pixels
						// wide; at modeTime 32768 wipe is half the view width.
						int wipe = (int) (this.modeTime * sw / 65536L);
						int max = y + sh + vs;
						for (int yy = y; yy < max; yy += 2) {
							g.fillRect(x, yy, wipe, 1, true);
							g.fillRect(x + sw - wipe, yy + 1, wipe, 1, true);
						}
						g.popClip();
					}
				}
			}
		} else if (comp == this.textView) {
			g.setColor(-16777216);
			g.setFont(this.font);
			int elements = this.texts.size();
			for (int n = 0; n < elements; n++) {
				String text = (String) this.texts.elementAt(n);
				// At scroll 0 a text queued at 88 sits at 176 in a 176-wide view, off-screen;
				// after 100 scrolled pixels it is at 76. Texts wholly outside the view are
				// skipped.
				int tx = ((Integer) this.textX.elementAt(n)).intValue() + (sw >> 1) - (int) (this.scroll >> 16);
				int tw = ((Integer) this.textWidths.elementAt(n)).intValue();
				if ((tx + tw >= 0) && (tx < sw))
					g.drawText(text, x + tx, y + 1, 36);
			}
		}
	}

	/**
	 * Code 3 sets and code 4 clears the speed flags for keys LEFT and RIGHT. Codes 5 and 7 set
	 * and clear speedDown, which stops the scroll.
	 */
	final public void onEvent(Component comp, int code, int data) {
		if (comp == this.menuButton) {
			// runLoop opens the menu after this frame's redraw.
			if (code == 9)
				this.menuRequested = true;
		} else if (comp == this.gamePanel)
			switch (code) {
			case 3:
				switch (data) {
				case Container.LEFT:
					this.speedDown = -1L;
					break;
				case Container.RIGHT:
					this.speedUp = 1L;
				}
				break;
			case 4:
				switch (data) {
				case Container.LEFT:
					this.speedDown = 0L;
					break;
				case Container.RIGHT:
					this.speedUp = 0L;
				}
				break;
			case 5:
				this.speedDown = -1L;
				break;
			case 7:
				this.speedDown = 0L;
			}
	}
}
