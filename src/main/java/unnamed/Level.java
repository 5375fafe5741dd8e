/*
 * Runs the whole application from one handle call and provides the timing, music,
 * screen-transition and tile-drawing services that the screens use. handle runs in a fixed order:
 * it loads the shared tile sheet and the settings, runs the language and sound setup menu, plays
 * the splash fade, then loops between the title menu and the script-driven game until the player
 * exits or the context finishes, and finally stops the music. Each screen loop polls isFinished,
 * skips its work while isPaused is true, and advances by the fixed-point time that takeElapsed
 * returns, in units of 1/65536 s. setState and finishState set the transition state and advance
 * steps it; drawSlideIn and drawSlideCover read it. drawSlideIn must run first in a frame, because
 * it stores the offset and the visibility that drawSlideCover uses.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Handed to each screen as the shared Listener. The timing and drawing methods dereference
 * context, input, clock and tiles without checks, so handle must have set these before any screen
 * calls back.
 */
public final class Level implements Listener {
    /**
     * Languages supported for game text.
     */
    public static final String[] LANGUAGES;
    /**
     * Names for the languages supported for game text.
     */
    public static final String[] LANGUAGE_NAMES;
    
    public static final Object LOCK;
    
    /**
     * Fixed sizes shared by the screens; ICON_SIZE is also the minimum size of the four spacer
     * cells around both option menus.
     */
    public static final Size ICON_SIZE, UNIT_SIZE, BUTTON_SIZE, LARGE_SIZE, SMALL_SIZE;
    
    public static final Insets PANEL_MARGINS, BUTTON_MARGINS;
    
    /** Screen transition states. */
    private static final int COVERED = 0;
    /**
     * REVEAL_BOUNCE lasts 131072 units (two seconds). REVEAL and COVER last 65536 units (one
     * second). See advance.
     */
    private static final int REVEAL_BOUNCE = 1;
    private static final int REVEAL = 2;
    private static final int REVEALED = 3;
    private static final int COVER = 4;
    
    static {
        LOCK = new Object();
        
        ICON_SIZE = new Size(32, 32);
        UNIT_SIZE = new Size(1, 1);
        BUTTON_SIZE = new Size(32, 32);
        LARGE_SIZE = new Size(48, 48);
        SMALL_SIZE = new Size(25, 25);
        
        PANEL_MARGINS = new Insets(4, 4, 4, 4);
        BUTTON_MARGINS = new Insets(16, 16, 1, 1);
        
        // LANGUAGES and LANGUAGE_NAMES are parallel arrays: entry n of one names entry n of the
        // other, and the two are passed together to buildSettingList. A new language therefore
        // needs an entry in both arrays at the same index.
        LANGUAGES = new String[] { "en", "es", "de", "sv" };
        LANGUAGE_NAMES = new String[] {
            "English",
            "Espa\u00f1ol",
            "Deutsch",
            "Svenska"
        };
    }
    
    /**
     * Set at the start of handle; isFinished and isPaused read it on every frame.
     */
    private Context context = null;
    
    private InputState input = null;
    
    /**
     * Tile sheet used by every drawing helper. Its widths and heights arrays are indexed by tile
     * number, and tiles 0 to 18, 20 and 22 are drawn below.
     */
    private SpriteSheet tiles = null;
    
    /**
     * Measures the time between takeElapsed calls; both resetTimer and each takeElapsed restart it
     * from 0.
     */
    private Stopwatch clock = null;
    
    private Settings settings = null;
    
    /**
     * trackName and looping describe the current music. startPlayer builds player lazily from
     * them, and stopMusic disposes it and clears it to null.
     */
    private String trackName = null;
    private boolean looping = false;
    private SoundPlayer player = null;
    
    /**
     * Cached volume setting; 0 means silent, and the player receives ten times this value.
     */
    private int volume = 0;
    
    /**
     * Current transition state and the time spent in it, in 1/65536 s units; setState and
     * finishState reset elapsed to 0.
     */
    private int state = COVERED;
    private long elapsed = 0L;
    
    /**
     * drawSlideIn writes visible and offset, and drawSlideCover reads them later in the same
     * frame; offset is the y of the cover tile row.
     */
    private boolean visible = false;
    
    private int offset = 0;
    
    /**
     * Runs the application: language and sound setup, the splash screen, then the title menu
     * and the game until the player exits.
     */
    public final void handle(Context context) {
        // The context and its input are stored first because isPaused and isFinished read them,
        // and every screen built below calls back into those methods.
        this.context = context;
        this.input = context.getInput();
        
        // The tile sheet must be loaded before the first screen paints, since all draw helpers
        // read it.
        tiles = SpriteSheet.load("s.i", "s.o");
        
        clock = new Stopwatch();
        // The stopwatch is started through its fields; the check skips this when it is already
        // running.
        if (!clock.running) {
            clock.startTime = System.currentTimeMillis();
            clock.running = true;
        }
        
        settings = new Settings();
        settings.load();
        // Caching the volume lets setTrack and setVolume decide whether to play without going back
        // to the settings.
        volume = settings.getEffectiveVolume();
        
        this.input.nextFrame();
        
        {
            SetupScreen canvas;
            canvas = new SetupScreen(this.input, this, settings);
            
            {
                // Setup layout is a 3x3 grid. The options menu sits in the centre cell, and the
                // four edge cells hold empty components of ICON_SIZE, so the menu keeps at least
                // that much room on each side. The corner cells stay empty.
                canvas.root = new LayoutContainer(null, 0);
                canvas.root.layout =
                        new GridLayout(
                        new int[] {
                    -1610612736,
                    1073741824,
                    -1610612736
                },
                        new int[] {
                    -1610612736,
                    1073741824,
                    -1610612736
                }, 0, 0);
                
                canvas.root.setRenderer(canvas);
                
                {
                    Component up;
                    
                    up = new Component(canvas.root, 0);
                    up.setCell(new GridCell(1, 0, 1, 1));
                    up.setMinimumSize(ICON_SIZE);
                }
                {
                    Component down;
                    
                    down = new Component(canvas.root, 0);
                    down.setCell(new GridCell(1, 2, 1, 1));
                    down.setMinimumSize(ICON_SIZE);
                }
                {
                    Component left;
                    
                    left = new Component(canvas.root, 0);
                    left.setCell(new GridCell(0, 1, 1, 1));
                    left.setMinimumSize(ICON_SIZE);
                }
                {
                    Component right;
                    
                    right = new Component(canvas.root, 0);
                    right.setCell(new GridCell(2, 1, 1, 1));
                    right.setMinimumSize(ICON_SIZE);
                }
                
                canvas.menu = new OptionsMenu(canvas.root, 0, canvas.display, canvas.level, canvas.settings);
                canvas.menu.setCell(new GridCell(1, 1, 1, 1));
                
                // The pointer handler is fully configured, with drag threshold, zero offset and
                // canvas size, before refresh is called on the root tree.
                canvas.pointerHandler = new PointerHandler(canvas.root);
                canvas.pointerHandler.dragThreshold = 10;
                canvas.pointerHandler.resetOffset(0, 0);
                canvas.pointerHandler.setRootSize(canvas.display.getCanvasWidth(), canvas.display.getCanvasHeight());
                canvas.pointerHandler.refresh();
            }
            
            {
                int setupResult;
                // setupResult becomes -1 when the context finishes during either menu, which makes
                // handle return at once. It becomes 0 when the sound menu closes.
                setup: {
                    // The language list only appears when more than one language exists. With a
                    // single language, setup goes straight to the sound menu with the stored
                    // language.
                    if (LANGUAGES.length > 1) {
                        canvas.menu.buildSettingList(canvas.pointerHandler, LANGUAGES, LANGUAGE_NAMES, "language", canvas.settings.getLanguage());
                        
                        // Resetting the timer before the loop means the first takeElapsed measures
                        // from here and not from when the menu was built.
                        canvas.level.resetTimer();
                        // Every screen loop here follows one pattern. Stop with -1 when isFinished
                        // reports true, and do the input, update and paint work only on frames
                        // where isPaused returns false.
                        while (canvas.menu.isActive()) {
                            if (canvas.level.isFinished()) {
                                setupResult = -1;
                                break setup;
                            } else {
                                if (!canvas.level.isPaused()) {
                                    canvas.pointerHandler.processInput(canvas.display);
                                    
                                    long elapsed;
                                    elapsed = canvas.level.takeElapsed();
                                    // timestamp keeps a running total of the frame times for the
                                    // setup screen.
                                    canvas.timestamp += elapsed;
                                    canvas.menu.update(elapsed);
                                    canvas.tick();
                                }
                            }
                        }
                    }
                    
                    // Strings are reloaded after the language step so the sound menu appears in
                    // the language just chosen.
                    canvas.menu.strings.load(canvas.settings.getLanguage());
                    canvas.menu.showSoundMenu(canvas.pointerHandler);
                    canvas.level.resetTimer();
                    
                    // Unlike the language loop, this one checks isActive at the top of every pass,
                    // so closing the sound menu gives setupResult 0.
                    do {
                        if (!canvas.menu.isActive()) {
                            setupResult = 0;
                            break setup;
                        } else {
                            if (canvas.level.isFinished()) {
                                setupResult = -1;
                                break setup;
                            } else {
                                if (!canvas.level.isPaused()) {
                                    canvas.pointerHandler.processInput(canvas.display);
                                    
                                    long elapsed;
                                    elapsed = canvas.level.takeElapsed();
                                    canvas.timestamp += elapsed;
                                    canvas.menu.update(elapsed);
                                    canvas.tick();
                                }
                            }
                            
                            continue;
                        }
                    } while (true);
                }
                if (setupResult == -1) {
                    return;
                }
            }
        }
        
        {
            int splashResult;
            {
                SplashScreen splash;
                splash = new SplashScreen(this.input, this);
                splash.image = Bitmap.load("il.i");
                
                // Fade sequence: backdrop in, pause, logo in, hold, logo out, pause, backdrop out
                splash.level.resetTimer();
                // phase runs from 1 to 8. Each phase moves one counter toward its limit and clamps
                // it there. The switch to the next phase happens only on a later frame, once the
                // limit is already reached, so each limit is painted at least once. At 65536 units
                // per second, 42598 is about 0.65 s, 22937 about 0.35 s and 170393 about 2.6 s.
                int phase = 1;
                while (true) {
                    if (phase == 8) {
                        splashResult = 0;
                        break;
                    }
                    if (splash.level.isFinished()) {
                        splashResult = -1;
                        break;
                    }
                    if (!splash.level.isPaused()) {
                        long elapsed = splash.level.takeElapsed();
                        switch (phase) {
                            case 1:
                                // Example: with backdropLevel at 42000 and elapsed at 1000, the
                                // sum 43000 is clamped to 42598. The next frame sees the limit and
                                // moves to phase 2 with the pause counter cleared.
                                if (splash.backdropLevel < 42598L) {
                                    if ((splash.backdropLevel += elapsed) > 42598L) {
                                        splash.backdropLevel = 42598L;
                                    }
                                    break;
                                }
                                phase = 2;
                                splash.pause = 0L;
                                break;
                            case 2:
                                if (splash.pause < 22937L) {
                                    if ((splash.pause += elapsed) > 22937L) {
                                        splash.pause = 22937L;
                                    }
                                    break;
                                }
                                phase = 3;
                                splash.logoLevel = 0L;
                                break;
                            case 3:
                                if (splash.logoLevel < 42598L) {
                                    if ((splash.logoLevel += elapsed) > 42598L) {
                                        splash.logoLevel = 42598L;
                                    }
                                    break;
                                }
                                phase = 4;
                                splash.holdTime = 0L;
                                break;
                            case 4:
                                if (splash.holdTime < 170393L) {
                                    if ((splash.holdTime += elapsed) > 170393L) {
                                        splash.holdTime = 170393L;
                                    }
                                    break;
                                }
                                phase = 5;
                                break;
                            case 5:
                                // Phase 5 counts the logo level back down from its phase 3 peak to
                                // 0, clamping at 0 so a large frame time cannot push it negative.
                                if (splash.logoLevel > 0L) {
                                    if ((splash.logoLevel -= elapsed) < 0L) {
                                        splash.logoLevel = 0L;
                                    }
                                    break;
                                }
                                phase = 6;
                                splash.pause = 0L;
                                break;
                            case 6:
                                if (splash.pause < 22937L) {
                                    if ((splash.pause += elapsed) > 22937L) {
                                        splash.pause = 22937L;
                                    }
                                    break;
                                }
                                phase = 7;
                                break;
                            case 7:
                                // Phase 7 lowers the backdrop the same way; reaching 0 sets phase
                                // 8, which ends the loop on the next pass.
                                if (splash.backdropLevel > 0L) {
                                    if ((splash.backdropLevel -= elapsed) < 0L) {
                                        splash.backdropLevel = 0L;
                                    }
                                    break;
                                }
                                phase = 8;
                                break;
                            default:
                                break;
                        }
                        // Painting happens on every unpaused frame, including frames that only
                        // change the phase.
                        splash.view.paintWith(splash);
                    }
                }
                
                if (splashResult == -1) {
                    return;
                }
                
                // After the fade, done is set and one last paint runs with it before the splash
                // goes out of scope and memory is collected.
                System.gc();
                splash.done = true;
                splash.view.paintWith(splash);
            }
            System.gc();
        }
        
        // Each pass of this loop is one visit to the title screen followed by at most one game.
        // The loop is left only when the player exits, when the context finishes, or when
        // EndScreen returns -1.
        while (true) {
            DialogScreen dialog;
            // A fresh DialogScreen and its whole layout tree are built on every return to the
            // title.
            dialog = new DialogScreen(context, input, this, settings);
            
            {
                // The application version from the MIDlet-Version property becomes the format
                // argument for the about text.
                dialog.textArgs = new String[] {
                    dialog.context.getProperty("MIDlet-Version")
                };
                
                dialog.icons = SpriteSheet.load("ts.i", "ts.o");
                
                {
                    // Two layers are stacked in sceneLayer. The first is an overlay with the same
                    // 3x3 layout as the setup screen, holding the menu in its centre. The second
                    // is a HUD layer with a 48 by 48 menu button, and it starts hidden.
                    dialog.sceneLayer = new LayoutContainer(null, 0);
                    
                    dialog.sceneLayer.layout = new StackLayout();
                    
                    dialog.sceneLayer.setRenderer(dialog);
                    
                    {
                        dialog.overlayLayer = new LayoutContainer(dialog.sceneLayer, 8192);
                        
                        dialog.overlayLayer.layout =
                                new GridLayout(
                                new int[] {
                            -1610612736,
                            1073741824,
                            -1610612736
                        },
                                new int[] {
                            -1610612736,
                            1073741824,
                            -1610612736
                        }, 0, 0);
                        
                        {
                            Component up;
                            
                            up = new Component(dialog.overlayLayer, 0);
                            up.setCell(new GridCell(1, 0, 1, 1));
                            up.setMinimumSize(ICON_SIZE);
                        }
                        {
                            Component down;
                            
                            down = new Component(dialog.overlayLayer, 0);
                            down.setCell(new GridCell(1, 2, 1, 1));
                            down.setMinimumSize(ICON_SIZE);
                        }
                        {
                            Component left;
                            
                            left = new Component(dialog.overlayLayer, 0);
                            left.setCell(new GridCell(0, 1, 1, 1));
                            left.setMinimumSize(ICON_SIZE);
                        }
                        {
                            Component right;
                            
                            right = new Component(dialog.overlayLayer, 0);
                            right.setCell(new GridCell(2, 1, 1, 1));
                            right.setMinimumSize(ICON_SIZE);
                        }
                        
                        dialog.dialog = new OptionsMenu(dialog.overlayLayer, 0, dialog.input, dialog.level, dialog.settings);
                        dialog.dialog.setCell(new GridCell(1, 1, 1, 1));
                    }
                    
                    {
                        dialog.hudLayer = new LayoutContainer(dialog.sceneLayer, 0);
                        dialog.hudLayer.setVisible(false);
                        
                        {
                            dialog.menuButton = new Button(dialog.hudLayer, 25744);
                            dialog.menuButton.setSize(48, 48);
                            dialog.menuButton.setRenderer(dialog);
                            dialog.menuButton.setListener(dialog);
                        }
                    }
                    
                    {
                        // The pointer handler wraps sceneLayer, so it receives input for both the
                        // overlay menu and the HUD.
                        dialog.scene = new PointerHandler(dialog.sceneLayer);
                        dialog.scene.dragThreshold = 10;
                        dialog.scene.resetOffset(0, 0);
                        dialog.scene.setRootSize(dialog.input.getCanvasWidth(), dialog.input.getCanvasHeight());
                        dialog.scene.refresh();
                    }
                }
                
                dialog.backdrop = ImageSet.load("tp.i");
                // The backdrop takes the input's orientation once, when the screen is built.
                dialog.backdrop.setOrientation(dialog.input.getOrientation());
                dialog.spriteImage = Bitmap.load("tl.i");
                
                dialog.strings = new LocalizedStrings("ts", ".p");
                
                dialog.strings.load(dialog.settings.getLanguage());
                
                // A saved game exists if the "profile" record store is present
                boolean hasProfile = false;
                String[] stores;
                // listRecordStores returns null when the MIDlet owns no record stores, so the null
                // case leaves hasProfile false. The scan stops at the first match.
                if ((stores = RecordStore.listRecordStores()) != null) {
                    for (int n = stores.length - 1; n >= 0; n--) {
                        if ("profile".equals(stores[n])) {
                            hasProfile = true;
                            break;
                        }
                    }
                }
                // hasProfile holds whether a saved profile exists. It selects the menu that offers
                // "resumegame" and the delete-old-game check.
                dialog.hasProfile = hasProfile;
            }
            
            // The theme is set as a looping track and starts if the volume is above 0. A bouncing
            // reveal then begins, and a -1 from waitForState ends the application.
            dialog.level.setTrack("axatheme", true);
            dialog.level.setState(true);
            
            int menuChoice;
            // menuChoice ends as -1 when the context finished. Otherwise it is the selected code:
            // 1 for a new game, 2 to resume, 5 to exit.
            titleMenu: {
                if (dialog.waitForState(REVEALED) == -1) {
                    menuChoice = -1;
                    
                    break titleMenu;
                }
                
                // Title intro: a short delay, the title slides in, then wait for a key or pointer press
                dialog.introPhase = 1;
                dialog.artworkLevel = 0L;
                long delay = 0L;
                dialog.level.resetTimer();
                while (dialog.introPhase != 4) {
                    if (dialog.level.isFinished()) {
                        menuChoice = -1;
                        
                        break titleMenu;
                    }
                    if (!dialog.level.isPaused()) {
                        long elapsed = dialog.level.takeElapsed();
                        switch (dialog.introPhase) {
                            case 1:
                                if (delay < 16384L) {
                                    if ((delay += elapsed) > 16384L) {
                                        delay = 16384L;
                                    }
                                    break;
                                }
                                dialog.introPhase = 2;
                                break;
                            case 2:
                                if (dialog.artworkLevel < 49152L) {
                                    if ((dialog.artworkLevel += elapsed) > 49152L) {
                                        dialog.artworkLevel = 49152L;
                                    }
                                    break;
                                }
                                dialog.introPhase = 3;
                                break;
                            case 3:
                                if (!dialog.input.isPointerActive() && dialog.input.getKeysAny() == 0) {
                                    break;
                                }
                                dialog.introPhase = 4;
                                break;
                            default:
                                break;
                        }
                        dialog.pump();
                    }
                }
                
                // Confirmation choices shown when a new game would replace an existing profile;
                // cancel gets the initial focus.
                final String[] oldGameOptions = {
                    "deleteoldgame",
                    "cancel"
                };
                
                String[] menuItems;
                String defaultItem;
                // With a saved profile present, resuming is offered and preselected.
                if (dialog.hasProfile) {
                    menuItems = new String[] {
                        "newgame",
                        "resumegame",
                        "help",
                        "about",
                        "volume",
                        "exit"
                    };
                    defaultItem = "resumegame";
                } else {
                    menuItems = new String[] {
                        "newgame",
                        "help",
                        "about",
                        "volume",
                        "exit"
                    };
                    defaultItem = "newgame";
                }
                dialog.dialog.showSettingList(dialog.scene, menuItems, defaultItem);
                
                // selected stays 0 while the player browses. Help, about, volume and cancel each
                // reopen a list and loop again, and only codes 1, 2 or 5 end the loop.
                int selected = 0;
                while (selected == 0) {
                    // The timer is reset each time a list opens. Otherwise time spent in a help or
                    // about dialog would arrive as one large step, capped at 6553 by takeElapsed.
                    dialog.level.resetTimer();
                    while (dialog.dialog.isActive()) {
                        if (dialog.level.isFinished()) {
                            menuChoice = -1;
                            
                            break titleMenu;
                        }
                        if (!dialog.level.isPaused()) {
                            dialog.scene.processInput(dialog.input);
                            
                            long elapsed = dialog.level.takeElapsed();
                            dialog.dialog.update(elapsed);
                            dialog.pump();
                        }
                    }
                    
                    String choice;
                    // lastValue is the item the menu closed on. Each branch either sets a final
                    // code or reopens a list focused on the item just handled, so returning from
                    // help lands back on help.
                    choice = dialog.dialog.lastValue;
                    if ("newgame".equals(choice)) {
                        // Starting over while a profile exists first asks for confirmation.
                        // Choosing deleteoldgame then selects 1, and the profile is deleted later,
                        // just before the script runs.
                        if (dialog.hasProfile) {
                            dialog.dialog.showSettingList(dialog.scene, oldGameOptions, "cancel");
                        } else {
                            selected = 1;
                        }
                    } else if ("resumegame".equals(choice)) {
                        selected = 2;
                    } else if ("help".equals(choice)) {
                        // A -1 from runDialog is handled like the context finishing and ends the
                        // application.
                        if (dialog.runDialog(dialog.strings.getString("helptext"), false, 655360L, false) == -1) {
                            menuChoice = -1;
                            
                            break titleMenu;
                        }
                        
                        dialog.dialog.showSettingList(dialog.scene, menuItems, "help");
                    } else if ("about".equals(choice)) {
                        if (dialog.runDialog(dialog.strings.format("abouttext", dialog.textArgs), true, 163840L, true) == -1) {
                            menuChoice = -1;
                            
                            break titleMenu;
                        }
                        
                        dialog.dialog.showSettingList(dialog.scene, menuItems, "about");
                    } else if ("deleteoldgame".equals(choice)) {
                        selected = 1;
                    } else if ("cancel".equals(choice)) {
                        dialog.dialog.showSettingList(dialog.scene, menuItems, "newgame");
                    } else if ("volume".equals(choice)) {
                        // The volume menu closes with volumeok, which reopens the main list
                        // focused on volume.
                        dialog.dialog.showVolumeMenu(dialog.scene);
                    } else if ("volumeok".equals(choice)) {
                        dialog.dialog.showSettingList(dialog.scene, menuItems, "volume");
                    } else if ("exit".equals(choice)) {
                        selected = 5;
                    }
                }
                
                // The cover transition runs until COVERED before the music is stopped, so the
                // screen is already covered when the track ends.
                dialog.level.finishState();
                if (dialog.waitForState(COVERED) == -1) {
                    menuChoice = -1;
                    
                    break titleMenu;
                }
                
                dialog.level.setTrack(null);
                
                if (selected == 1 ||
                        selected == 2) {
                    // One more paint with done set happens before the script load starts.
                    dialog.done = true;
                    dialog.input.paintWith(dialog);
                }
                menuChoice = selected;
            }
            
            // Both -1 and exit leave the outer loop, which stops the music and returns from
            // handle.
            if (menuChoice == -1 || menuChoice == 5) {
                break;
            }
            
            System.gc();
            
            ScriptInterpreter interp;
            
            boolean newGame;
            // Only code 1 (a new game, confirmed if needed) deletes the profile; code 2 loads the
            // saved one.
            newGame = menuChoice == 1;
            interp = new ScriptInterpreter(input, this, settings);
            
            {
                // Every built-in script word is bound to the same interpreter object, so a word
                // added here is dispatched to that object as well.
                interp.variables.define("set", interp);
                interp.variables.define("define", interp);
                interp.variables.define("if", interp);
                interp.variables.define("not", interp);
                interp.variables.define("and", interp);
                interp.variables.define("or", interp);
                interp.variables.define("=", interp);
                interp.variables.define("<", interp);
                interp.variables.define("concat", interp);
                interp.variables.define("eq", interp);
                interp.variables.define("case", interp);
                interp.variables.define("next", interp);
                interp.variables.define("pis", interp);
                interp.variables.define("pget", interp);
                interp.variables.define("pset", interp);
                interp.variables.define("preset", interp);
                interp.variables.define("padd", interp);
                interp.variables.define("prem", interp);
                interp.variables.define("premex", interp);
                interp.variables.define("psave", interp);
                interp.variables.define("playmus", interp);
                interp.variables.define("stopmus", interp);
                interp.variables.define("onexam", interp);
                interp.variables.define("onuse", interp);
                interp.variables.define("oncmb", interp);
                interp.variables.define("sto-init", interp);
                interp.variables.define("sto-txt", interp);
                interp.variables.define("sto-txtsp", interp);
                interp.variables.define("sto-imgin", interp);
                interp.variables.define("sto-imgout", interp);
                interp.variables.define("sto-run", interp);
                interp.variables.define("scn-init", interp);
                interp.variables.define("scn-setprp", interp);
                interp.variables.define("scn-setset", interp);
                interp.variables.define("scn-setfgspr", interp);
                interp.variables.define("scn-setnmespr", interp);
                interp.variables.define("scn-setmap", interp);
                interp.variables.define("scn-load", interp);
                interp.variables.define("scn-filltiles", interp);
                interp.variables.define("scn-settiles", interp);
                interp.variables.define("scn-onenter", interp);
                interp.variables.define("scn-onlf", interp);
                interp.variables.define("scn-onrt", interp);
                interp.variables.define("scn-ontouch", interp);
                interp.variables.define("scn-onex", interp);
                interp.variables.define("scn-onus", interp);
                interp.variables.define("scn-onusit", interp);
                interp.variables.define("scn-onup", interp);
                interp.variables.define("scn-ondn", interp);
                interp.variables.define("scn-onkill", interp);
                interp.variables.define("scn-crtobj", interp);
                interp.variables.define("scn-sgnobj", interp);
                interp.variables.define("scn-dstobj", interp);
                interp.variables.define("scn-setto", interp);
                interp.variables.define("scn-look", interp);
                interp.variables.define("scn-lookobj", interp);
                interp.variables.define("scn-inwater", interp);
                interp.variables.define("scn-useoxy", interp);
                interp.variables.define("scn-pwrup", interp);
                interp.variables.define("scn-run", interp);
                interp.variables.define("scn-tx", interp);
                interp.variables.define("scn-exit", interp);
                interp.variables.define("isquit", interp);
                interp.variables.define("completed", interp);
            }
            
            {
                // The profile record is deleted before persistent.load runs, so a new game does
                // not load the old data.
                if (newGame) {
                    SetupScreen.deleteRecord("profile");
                }
                
                interp.persistent.load();
            }
            
            System.gc();
            
            // state 0 means keep running. nextLabel "m" makes the first file read "gm.b", built as
            // g plus the label plus .b.
            interp.state = 0;
            interp.nextLabel = "m";
            int outcome;
            {
                Expression form;
                
                // Evaluate script files until one of them sets a non-zero state
                for (boolean childScope = false; ; childScope = true) {
                    if (interp.state != 0) {
                        // State 2 deletes the saved profile, switches back to the theme, and runs
                        // EndScreen. Any other non-zero state returns to the title without it.
                        if (interp.state == 2) {
                            SetupScreen.deleteRecord("profile");
                            interp.level.setTrack("axatheme");
                            outcome = 1;
                        } else {
                            interp.level.setTrack(null);
                            outcome = 0;
                        }
                        break;
                    }
                    if (interp.level.isFinished()) {
                        outcome = -1;
                        break;
                    }
                    
                    System.gc();
                    // The previous form is replaced here, and the gc calls around reading and
                    // evaluation give the collector a chance to free it.
                    form = Expression.read(ResourceLoader.open("g" + interp.nextLabel + ".b"));
                    System.gc();
                    
                    form.eval(childScope ? new Scope(interp.variables) : interp.variables);
                    
                    System.gc();
                    System.gc();
                }
            }
            
            if (outcome == -1) {
                break;
            }
            
            System.gc();
            
            // Outcome 1 (script state 2) shows EndScreen. A -1 from its run ends the application,
            // and any other result returns to the title.
            if (outcome == 1) {
                if (new EndScreen(context, input, this, settings).run() == -1) {
                    break;
                }
            }
            
            System.gc();
        }
        
        // Reached whenever the outer loop ends; the early returns after setup and splash leave
        // handle without passing here.
        stopMusic();
    }
    
    public final boolean isFinished() {
        // Forwards the context's finished flag; the screen loops check it before doing any frame
        // work.
        return context.isFinished();
    }
    
    /**
     * Returns true on frames that must skip their work. While the context is suspended, each call
     * sleeps one second. When the context reports ready, the timer is reset so time spent away is
     * not counted. Otherwise the input advances one frame and false is returned, so input only
     * moves on frames that are processed.
     */
    public final boolean isPaused() {
        if (context.isSuspended()) {
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException abort) {
            }
            
            return true;
        } else {
            if (context.isReady()) {
                resetTimer();
                
                return true;
            } else {
                input.nextFrame();
                
                return false;
            }
        }
    }
    
    public final void resetTimer() {
        // Restarting from 0 makes the next takeElapsed measure only from this point.
        clock.reset(0L);
    }
    
    /**
     * Waits until at least 327 time units (1/65536 s) have passed since the last call and returns
     * the elapsed time, capped at 6553.
     */
    public final long takeElapsed() {
        long passed;
        // Sleeps for the remaining time converted to milliseconds. Example: 327 minus 100 already
        // passed is 227 units, and 227*1000>>16 is 3 ms. Below 66 remaining units the sleep is 0
        // ms, and the loop simply polls again.
        while ((passed = clock.getElapsed()) < 327L) {
            try {
                Thread.sleep((327L - passed) * 1000L >> 16);
            } catch (InterruptedException abort) {
            }
        }
        {
            // The clock is read again after the wait. The cap of 6553 units (about a tenth of a
            // second) stops one long stall from jumping animations far ahead; the minimum of 327
            // is about 5 ms.
            long duration = Math.min(6553L, clock.getElapsed());
            
            // Restarting the clock here makes consecutive calls measure back-to-back intervals.
            clock.reset(0L);
            
            return duration;
        }
    }
    
    /**
     * Replaces the track only when no track is set or when the name or the looping flag differs;
     * otherwise the current player is kept. Either way, playback is forced on when the volume is
     * above 0, so a stopped non-looping track plays again.
     */
    public final void setTrack(String name, boolean cyclic) {
        if (trackName == null ||
                !trackName.equals(name) ||
                looping != cyclic) {
            stopMusic();
            
            trackName = name;
            
            looping = cyclic;
        }
        if (volume > 0) {
            startPlayer(true);
        }
    }
    
    /**
     * Only switches the name and leaves the looping flag as it was. A different name or null stops
     * the current player, but nothing starts playing here; setTrack(null) is how the title and the
     * game end their music.
     */
    public final void setTrack(String name) {
        if (name == null ||
                !name.equals(trackName)) {
            stopMusic();
            
            trackName = name;
        }
    }
    
    /**
     * Builds the player on demand from trackName plus ".s", as a looping or a single-shot player
     * according to looping, and applies volume*10 on every call. A non-looping track is restarted
     * only when force is true, so setVolume does not replay a finished one-shot track while
     * setTrack does.
     */
    private final void startPlayer(boolean force) {
        if (player == null && trackName != null) {
            if (looping) {
                player = SoundPlayer.newLoopingMidi(trackName + ".s");
            } else {
                player = SoundPlayer.newMidi(trackName + ".s");
            }
        }
        if (player != null) {
            player.setVolume(volume * 10);
            if (!player.isPlaying() && (looping || force)) {
                player.play(0);
            }
        }
    }
    
    /**
     * Disposes the player and drops it so the next startPlayer builds a new one. trackName is
     * kept, so raising the volume later can restart the same track.
     */
    private final void stopMusic() {
        if (player != null) {
            player.dispose();
            player = null;
            
            System.gc();
        }
    }
    
    /**
     * A volume of 0 or less releases the player entirely. A positive volume starts the player or
     * adjusts it, without forcing a one-shot track.
     */
    public final void setVolume(int value) {
        volume = value;
        if (volume > 0) {
            startPlayer(false);
        } else {
            stopMusic();
        }
    }
    
    public final void setState(boolean bounce) {
        // bounce selects the two-second REVEAL_BOUNCE instead of the one-second REVEAL.
        this.state = bounce ? REVEAL_BOUNCE : REVEAL;
        
        this.elapsed = 0L;
    }
    
    public final void finishState() {
        this.state = COVER;
        
        this.elapsed = 0L;
    }
    
    public final int getState() {
        return state;
    }
    
    /**
     * Adds the frame time to elapsed, clamped at the phase length, and moves to the end state only
     * on the call after the limit was reached. For REVEAL with frames of 6553, elapsed reaches
     * 65536 on the eleventh call and REVEALED is set on the twelfth. REVEALED and COVERED ignore
     * time.
     */
    public final void advance(long elapsed) {
        switch (state) {
            case REVEAL_BOUNCE:
                if (this.elapsed < 131072L) {
                    if ((this.elapsed += elapsed) >= 131072L) {
                        this.elapsed = 131072L;
                    }
                } else {
                    this.state = REVEALED;
                }
                return;
            case REVEAL:
                if (this.elapsed < 65536L) {
                    if ((this.elapsed += elapsed) >= 65536L) {
                        this.elapsed = 65536L;
                    }
                } else {
                    this.state = REVEALED;
                }
                return;
            case COVER:
                if (this.elapsed < 65536L) {
                    if ((this.elapsed += elapsed) >= 65536L) {
                        this.elapsed = 65536L;
                    }
                } else {
                    this.state = COVERED;
                }
                return;
            case REVEALED:
            case COVERED:
            default:
                return;
        }
    }
    
    /**
     * Computes how far the cover has travelled and blacks out the screen above it. range is the
     * screen height plus twice the height of tile 0. depth 0 puts the cover row above the screen,
     * and depth range puts it below the bottom edge. clear is depth minus the tile height, clamped
     * to 0..h, and becomes the black band; the clip is narrowed to the area under it.
     */
    public final void drawSlideIn(Painter g) {
        int w, h, depth;
        boolean visible;
        
        w = g.getWidth();
        h = g.getHeight();
        visible = false;
        depth = 0;
        {
            int clear;
            clear = 0;
            {
                int range;
                range = h + (tiles.heights[0] << 1);
                switch (state) {
                    // COVERED: the whole screen is black and the cover row sits below the bottom
                    // edge.
                    case COVERED:
                        visible = true;
                        depth = range;
                        clear = h;
                        
                        break;
                    case REVEAL_BOUNCE:
                        visible = true;
                        // The bounce runs in three segments of 43690 units. First, depth falls
                        // quadratically from range to range/3. Next it follows a cosine whose
                        // angle runs from 0 to 180. Last, it falls from 2*range/3 to 0, reached at
                        // 131070.
                        if (elapsed < 43690L) {
                            depth = range / 3 + (int) (2 * range / 3 * (43690L - elapsed) / 43690L * (43690L - elapsed) / 43690L);
                        } else if (elapsed < 87380L) {
                            depth = range / 2 - (int) (Trig.cos((int) ((elapsed - 43690L) * 180L / 43690L)) * (long) (range / 6) >> 16);
                        } else {
                            depth = 2 * range / 3 - (int) (2 * range / 3 * (elapsed - 87380L) / 43690L * (elapsed - 87380L) / 43690L);
                        }
                        clear = Math.max(0, Math.min(h, depth - tiles.heights[0]));
                        
                        break;
                    case REVEAL:
                        visible = true;
                        // REVEAL eases from range down to 0. At elapsed 32768, range*32768/65536
                        // gives range/2, and multiplying by 32768/65536 again gives range/4.
                        depth = (int) (range * (65536L - elapsed) / 65536L * (65536L - elapsed) / 65536L);
                        clear = Math.max(0, Math.min(h, depth - tiles.heights[0]));
                        
                        break;
                    case COVER:
                        visible = true;
                        // COVER mirrors REVEAL, growing from 0 to range with the same quadratic
                        // curve.
                        depth = (int) (range * elapsed / 65536L * elapsed / 65536L);
                        clear = Math.max(0, Math.min(h, depth - tiles.heights[0]));
                    case REVEALED:
                    default:
                        break;
                }
                {
                    // REVEALED draws nothing and leaves the clip alone. The other states store the
                    // y of the cover row in offset. The clip narrowed here is not restored;
                    // drawSlideCover resets it before drawing the row.
                    if (visible) {
                        if (clear > 0) {
                            g.setColor(0xff000000);
                            g.fillRect(0, 0, w, clear, true);
                            g.setClip(0, clear, w, h - clear);
                        }
                        this.visible = true;
                        this.offset = depth - tiles.heights[0];
                    } else {
                        this.visible = false;
                    }
                }
            }
        }
    }
    
    /**
     * Draws the cover edge at offset: tile 0 once at x 0, then tile 1 repeated at tile 1's width,
     * starting at tile 0's width and running to the right edge. resetClip first undoes the clip
     * set by drawSlideIn.
     */
    public final void drawSlideCover(Painter g) {
        if (visible) {
            g.resetClip();
            tiles.drawTile(g, 0, offset, 0, 68);
            for (int i = 0 + tiles.widths[0]; i < g.getWidth(); i += tiles.widths[1]) {
                tiles.drawTile(g, i, offset, 1, 68);
            }
        }
    }
    
    /**
     * Draws a framed panel scaled about the centre of the given rectangle. factor is the average
     * of scale and 9830, and sizes are multiplied by factor/9830. Scale 9830 keeps the full size
     * and scale 0 halves it: width 100 gives w 50 and left x + 25. The method ends by intersecting
     * the clip with the inner rectangle without popping it, so the caller's content is clipped
     * there and the caller must restore the clip.
     */
    public final void drawScaledPanel(Painter g, int x, int y, int width, int height, int lineColor, int scale, int animation) {
        int left, top, right, bottom, w, h, clipW, clipH, y2, h2, x1, x2, borderW;
        int factor = scale + 9830 >> 1;
        w = width * factor / 9830;
        h = height * factor / 9830;
        left = x + (width - w >> 1);
        top = y + (height - h >> 1);
        right = left + w;
        bottom = top + h;
        clipW = g.getWidth();
        clipH = g.getHeight();
        {
            g.setColor(lineColor);
            g.fillRect(left, top, w, h, true);
        }
        {
            // Top-left corner pieces. The clip stops at the panel's right and bottom edges so
            // these tiles cannot spill across.
            g.pushClip();
            g.intersectClip(0, 0, right, bottom);
            tiles.drawTile(g, left - 9, top - tiles.heights[3], 3, 36);
            tiles.drawTile(g, left - tiles.widths[4], top, 4, 36);
            g.popClip();
        }
        {
            // Top-right corner pieces, clipped to start at left and to end at bottom.
            g.pushClip();
            g.intersectClip(left, 0, clipW - left, bottom);
            tiles.drawTile(g, right - 12, top - tiles.heights[5], 5, 36);
            tiles.drawTile(g, right, top, 6, 36);
            g.popClip();
        }
        {
            // Bottom-left corner pieces; left - tiles.widths[5] - -12 is left minus that width
            // plus 12.
            g.pushClip();
            g.intersectClip(0, top, right, clipH - top);
            tiles.drawTile(g, left - tiles.widths[5] - -12, bottom, 5, 39);
            tiles.drawTile(g, left - tiles.widths[6], bottom - tiles.heights[6], 6, 39);
            g.popClip();
        }
        {
            // Bottom-right corner pieces, clipped to the area right of left and below top.
            g.pushClip();
            g.intersectClip(left, top, clipW - left, clipH - top);
            tiles.drawTile(g, right - tiles.widths[3] - -9, bottom, 3, 39);
            tiles.drawTile(g, right, bottom - tiles.heights[4], 4, 39);
            g.popClip();
        }
        {
            // Top edge: tile 7 is repeated between the inner ends of the two top corner pieces,
            // and the clip trims the last copy.
            x2 = left - 9 + tiles.widths[3];
            borderW = right - 12 - x2;
            g.pushClip();
            g.intersectClip(x2, 0, borderW, clipH);
            int end = x2 + borderW;
            short step = tiles.widths[7];
            for (int i = x2; i < end; i += step) {
                tiles.drawTile(g, i, top - 1, 7, 132);
            }
            g.popClip();
        }
        {
            // Bottom edge between the bottom corner pieces; left - -12 is left + 12.
            x1 = left - -12;
            borderW = right - tiles.widths[3] - -9 - x1;
            g.pushClip();
            g.intersectClip(x1, 0, borderW, clipH);
            int end = x1 + borderW;
            short step = tiles.widths[7];
            for (int i = x1; i < end; i += step) {
                tiles.drawTile(g, i, bottom, 7, 38);
            }
            g.popClip();
        }
        {
            // Left edge: tile 8 is repeated downward between the corner pieces, one pixel left of
            // the fill.
            y2 = top + tiles.heights[4];
            h2 = bottom - tiles.heights[6] - y2;
            g.pushClip();
            g.intersectClip(0, y2, clipW, h2);
            int end = y2 + h2;
            short step = tiles.heights[8];
            for (int i = y2; i < end; i += step) {
                tiles.drawTile(g, left - 1, i, 8, 48);
            }
            g.popClip();
        }
        {
            // Right edge: the same tile runs down the right side; its span starts below tile 6's
            // height and ends above tile 4's height.
            y2 = top + tiles.heights[6];
            h2 = bottom - tiles.heights[4] - y2;
            g.pushClip();
            g.intersectClip(0, y2, clipW, h2);
            int end = y2 + h2;
            short step = tiles.heights[8];
            for (int i = y2; i < end; i += step) {
                tiles.drawTile(g, right, i, 8, 37);
            }
            g.popClip();
        }
        g.intersectClip(left, top, w, h);
    }
    
    /**
     * Only drawn when at least one flag is set, and the colour goes by priority: transition first,
     * then pointer, then active. Tile number tile holds the corners and tile + 1 holds the repeated
     * top and bottom edge. h must be at least twice the corner height, or the middle fill height
     * is negative.
     */
    public final void drawHighlightBox(Painter g, int x, int y, int w, int h, boolean active, boolean pointer, boolean transition) {
        if (active || pointer || transition) {
            int side, top, step;
            int tile;
            int highlight;
            if (transition) {
                tile = 13;
                highlight = 0xfff99e00;
            } else if (pointer) {
                tile = 11;
                highlight = 0xffef6100;
            } else {
                tile = 9;
                highlight = 0xff2a3272;
            }
            // side and top are the corner tile's size; step is the width of the edge tile that
            // repeats between the corners.
            side = tiles.widths[tile];
            top = tiles.heights[tile];
            step = tiles.widths[tile + 1];
            {
                tiles.drawTile(g, x, y, tile, 36);
                tiles.drawTile(g, x, y + h - top, tile, 38);
                tiles.drawTile(g, x + w - side, y, tile, 37);
                tiles.drawTile(g, x + w - side, y + h - top, tile, 39);
                // The clip keeps the last edge copy from overlapping the right-hand corners.
                g.pushClip();
                g.intersectClip(x + side, y, w - side * 2, h);
                for (int i = x + side; i < x + w - side; i += step) {
                    tiles.drawTile(g, i, y, tile + 1, 36);
                    tiles.drawTile(g, i, y + h - top, tile + 1, 38);
                }
                g.popClip();
            }
            g.setColor(highlight);
            // Fills the middle band between the top and bottom edge rows with the state colour.
            g.fillRect(x, y + top, w, h - top * 2, true);
        }
    }
    
    public final void drawIcon(Painter g, int x, int y, int w, int h, boolean active, SpriteSheet icons, int icon) {
        // Draws backing tile 16 when active and tile 15 otherwise, centred in the box, then the
        // chosen icon from the given sheet on top; a null sheet draws the backing alone.
        tiles.drawTile(g, x + (w >> 1), y + (h >> 1), active ? 16 : 15, 72);
        if (icons != null) {
            icons.drawTile(g, x + (w >> 1), y + (h >> 1), icon, 72);
        }
    }
    
    public final void drawMarker(Painter g, int x, int y, int w, int h, boolean active, boolean pointer, boolean transition) {
        // Uses only the transition flag: tile 18 when it is set and 17 otherwise, drawn at the
        // top-left, with tile 20 centred on it.
        drawTiledMarker(g, x, y, w, h, transition, tiles, 20);
    }
    
    public final void drawSideMarker(Painter g, int x, int y, int w, int h, boolean active, boolean pointer, boolean transition) {
        // Same as drawMarker, but with tile 22 as the centred icon.
        drawTiledMarker(g, x, y, w, h, transition, tiles, 22);
    }
    
    /**
     * Both callers pass the shared sheet as icons.
     */
    private final void drawTiledMarker(Painter g, int x, int y, int w, int h, boolean transition, SpriteSheet icons, int icon) {
        tiles.drawTile(g, x, y, transition ? 18 : 17, 36);
        if (icons != null) {
            icons.drawTile(g, x + (w >> 1), y + (h >> 1), icon, 72);
        }
    }
    
    /**
     * Draws a bar that is symmetric about its middle: the left half goes from the dark colour to
     * the light one, and the right half goes back. Each half is width/2 wide, and lineH, the half
     * width capped at 16, is passed as the last argument.
     */
    public static void drawGradientBar(Painter g, int x, int y, int width) {
        int lineW, lineH;
        lineW = width >> 1;
        lineH = Math.min(lineW, 16);
        g.fillGradient(x, y, lineW, 1, 0xff0a0047, 0xffceccda, 1, lineH);
        g.fillGradient(x + lineW, y, lineW, 1, 0xffceccda, 0xff0a0047, 1, lineH);
    }
    
    /**
     * Fills a horizontal band a quarter of height tall through the middle: for height 64 it spans
     * y+24 to y+40 across the full width. The centre box is then drawn as a highlight box with
     * active forced to true, so it is always drawn and pointer and transition only choose its
     * colour.
     */
    public final void drawPanel(Painter g, int x, int y, int width, int height, int centerX, int centerY, int centerWidth, int centerHeight, boolean active, boolean pointer, boolean transition) {
        int top, bottom, half;
        int left;
        top = y + (height >> 1) - (height >> 3);
        bottom = top + (height >> 2);
        {
            g.setColor(0xff2a3272);
            g.fillRect(x, top, x + width - x, bottom - top, true);
        }
        drawHighlightBox(g, centerX, centerY, centerWidth, centerHeight, true, pointer, transition);
        // Three one-pixel vertical lines, two pixels apart, are centred on the box. Each is a
        // quarter of the box height long and coloured by the same priority as the box.
        half = centerHeight >> 2;
        left = centerX + (centerWidth >> 1) - 2;
        top = centerY + (centerHeight >> 1) - (half >> 1);
        {
            g.setColor(transition ? 0xffffe7bd : (pointer ? 0xffffc884 : 0xff7580ad));
            g.drawLine(left, top, left, top + half);
            g.drawLine(left + 2, top, left + 2, top + half);
            g.drawLine(left + 4, top, left + 4, top + half);
        }
        {
            // Dark one-pixel lines just outside the box's left and right edges.
            g.setColor(0xff0a0047);
            g.fillRect(centerX - 1, centerY, 1, centerHeight, true);
            g.fillRect(centerX + centerWidth, centerY, 1, centerHeight, true);
        }
    }
    
    /**
     * Clears the whole painter to black, then draws tile 2 half its width and half its height in
     * from the bottom-right corner.
     */
    public final void render(Painter g) {
        int w, h;
        w = g.getWidth();
        h = g.getHeight();
        {
            {
                g.setColor(0xff000000);
                g.fillRect(0, 0, w, h, true);
            }
            tiles.drawTile(g, g.getWidth() - (tiles.widths[2] >> 1), g.getHeight() - (tiles.heights[2] >> 1), 2, 144);
        }
    }
}
