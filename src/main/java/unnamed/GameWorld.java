/*
 * Runs one game scene. Scripts drive it through call(), whose commands load the tile set, map,
 * zones, sprites, objects and zone handlers, and then "scn-run" enters a loop that blocks until
 * the scene ends. Each frame of that loop reads input, moves the player and the objects, resolves
 * contacts, finds which active zone holds the player and queues events. The queued events are the
 * inventory, the pause and game-over menus, text keys and script expressions, and they are drained
 * one at a time, some in nested loops that keep the camera and tiles animating. Painting goes from
 * repaint through input.paintWith and draw to the component tree, which calls paintChild to draw
 * the world and the HUD. Positions are 16.16 fixed point with y growing upward, and changes to the
 * object list are queued and merged at fixed points in each frame.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * draw, call, onEvent and paintChild are the public entry points. Everything else runs inside
 * call, mostly within the blocking run loop it starts.
 */
public final class GameWorld implements Drawable, ScriptFunction, ComponentListener, PaintListener {
    /**
     * Sprite frames for the nine cells of the speech bubble that paintChild draws with
     * sprites.drawFrame. Each entry pairs by index with BUBBLE_TRANSFORMS.
     */
    private static final int[] BUBBLE_FRAMES;
    /**
     * Transform code for each bubble cell in BUBBLE_FRAMES, passed to drawFrame together with that
     * table.
     */
    private static final int[] BUBBLE_TRANSFORMS;
    /**
     * Frame offsets 0, 1, 2, 1 that step back and forth over three frames. The array is protected
     * so other classes in the package can share it.
     */
    protected static final int[] WALK_CYCLE;
    /**
     * Three sentinel objects that can be queued in events next to Strings and Expressions. The
     * drain loop in run tells them apart by reference identity.
     */
    private static final Object OPEN_INVENTORY;
    private static final Object PAUSE;
    private static final Object GAME_OVER;
    /**
     * Item keys handed to OptionsMenu. showMenu tests for "volume" with ==, so menu.lastValue must
     * return the very string instance stored here.
     */
    private static final String[] PAUSE_MENU;
    private static final String[] GAME_OVER_MENU;
    /**
     * Draws the tile map and runs the tile animations. scn-load configures it, and fillTiles and
     * setTiles write single cells into it.
     */
    private final TileMap tileMap = new TileMap();
    /**
     * Seeded from the clock. It rolls the kill count needed for a power drop and the speed and
     * angle of each particle in a burst.
     */
    protected final Random random = new Random(System.currentTimeMillis());
    /**
     * Enemy type names from the last scn-setnmespr. scn-load loads a sprite sheet for each name
     * that is not cached yet.
     */
    private final Vector enemyTypes = new Vector();
    /**
     * Cache of enemy sprite sheets keyed by type name. scn-setnmespr drops the entries for types
     * that are no longer listed.
     */
    private final Hashtable enemySprites = new Hashtable();
    /**
     * Every zone read from the current map file, reloaded only after scn-setmap clears it.
     */
    private final Vector zones = new Vector();
    /**
     * Name lookup for zones, used by every script command that takes a zone name.
     */
    private final Hashtable zonesByName = new Hashtable();
    /**
     * Zones that hold at least one touch, examine, use, use-item, up or down handler. Only these
     * zones are tested against the player's cell in run.
     */
    private final Vector activeZones = new Vector();
    /**
     * Handler tables keyed by Bounds that map a zone to an unevaluated Expression. Entries are
     * added and removed through setZoneHandler.
     */
    private final Hashtable touchHandlers = new Hashtable();
    private final Hashtable upHandlers = new Hashtable();
    private final Hashtable downHandlers = new Hashtable();
    private final Hashtable examineHandlers = new Hashtable();
    private final Hashtable useHandlers = new Hashtable();
    /**
     * Maps a zone to a nested Hashtable from item name to Expression. The nested table is dropped
     * when its last item is removed.
     */
    private final Hashtable useItemHandlers = new Hashtable();
    /**
     * Scripts keyed by PhysicsBody. onKilled queues the script when that body is killed.
     */
    private final Hashtable killHandlers = new Hashtable();
    /**
     * Objects in update and draw order. Index 0 comes first, so it is drawn behind later bodies of
     * the same layer.
     */
    private final Vector objects = new Vector();
    private final Hashtable objectsByName = new Hashtable();
    /**
     * Lift objects created by "scn-lift". Protected so other classes can reach them.
     */
    protected final Vector lifts = new Vector();
    /**
     * Objects to append at the end of objects at the next merge point in the frame loop.
     * spawnSpark, spawnBurst and onKilled add here so the list is never changed while it is being
     * walked.
     */
    protected final Vector addedObjects = new Vector();
    /**
     * Objects to move to the front of objects at the next merge point.
     */
    protected final Vector addedBackObjects = new Vector();
    /**
     * Objects to drop from objects after the update pass of the frame.
     */
    protected final Vector removedObjects = new Vector();
    private InputState input;
    private Level level;
    private ScriptInterpreter interpreter;
    private Hashtable itemScripts;
    private Hashtable useItemScripts;
    private Hashtable combineScripts;
    private Settings settings;
    private ProfileStore profile;
    private TextBlock textBlock = new TextBlock();
    private TextFont font = null;
    protected SpriteSheet sprites = null;
    protected MotionController player = null;
    private LocalizedStrings strings = null;
    /**
     * Counted kills since the last power drop. When it reaches killsUntilDrop a Dropper is spawned
     * and both are rerolled.
     */
    private int killCount = 0;
    private int killsUntilDrop = 0;
    private LayoutContainer root = null;
    private LayoutContainer hud = null;
    private Panel playerIconPanel = null;
    private Panel powerPanel = null;
    private Panel enemyIconPanel = null;
    private Panel enemyHealthPanel = null;
    private LayoutContainer controls = null;
    private Button leftButton = null;
    private Button rightButton = null;
    private LayoutContainer textLayer = null;
    private Button textButton = null;
    private LayoutContainer inventoryLayer = null;
    private InventoryPanel inventory = null;
    private LayoutContainer menuLayer = null;
    private OptionsMenu menu = null;
    private PointerHandler pointer = null;
    private String stringsName = null;
    private LocalizedStrings sceneStrings = null;
    private String tileSet = null;
    private String tileSetVariant = null;
    private boolean tilesLoaded = false;
    private int backgroundColor = 0;
    private Bitmap background = null;
    private boolean backgroundTiled = false;
    private int horizonPercent = 0;
    private int skyColor = 0;
    private int groundColor = 0;
    private Bitmap tileImage = null;
    private int tileTypeCount = 0;
    private int[] tileFlags = null;
    private int[] tileKinds = null;
    private int[] tileHeightsLeft = null;
    private int[] tileHeightsRight = null;
    private String objectSpriteName = null;
    private SpriteSheet objectSprites = null;
    private String mapName = null;
    private int mapWidth = 0;
    private int mapHeight = 0;
    /**
     * Map cells in row-major order, with row 0 at the top of the map. tileAt converts upward world
     * y to this order.
     */
    private byte[] mapCells = null;
    /**
     * World size in 16.16 units, one tile being 2097152. Set when the map loads and used to clamp
     * the camera and to bound tileAt.
     */
    protected long worldWidth = 0L;
    protected long worldHeight = 0L;
    private Expression onEnter = null;
    private Expression onLeft = null;
    private Expression onRight = null;
    /**
     * fadingIn and started gate the scene start. Objects receive zero delta and controls stay
     * disabled until level.advance reaches state 3.
     */
    private boolean fadingIn = false;
    private boolean sceneEntered = false;
    private boolean started = false;
    /**
     * Pending work handled in order. It holds the three sentinels, String text keys and Expression
     * scripts.
     */
    private Vector events = null;
    private int eventCounter = 0;
    private boolean leftPressed = false;
    private boolean rightPressed = false;
    /**
     * Text bubble phase: 1 grows, 2 waits for dismissal, 3 shrinks, 0 idle. paintChild draws the
     * bubble only in phases 1 to 3.
     */
    private int textState = 0;
    /**
     * Bubble animation clock, clamped between 0 and 9830. It rises in phase 1 and falls in phase
     * 3.
     */
    private long textTime = 0L;
    private String text = null;
    private boolean textContinues = false;
    private PhysicsBody textSpeaker = null;
    private boolean textDismissed = false;
    /**
     * Forces the zone lookup on the next frame even if the player's cell is unchanged. It is set
     * at run start, after onEnter and after each script event.
     */
    private boolean zoneCheckNeeded = false;
    /**
     * Player cell from the last zone lookup. The row counts upward from the world bottom, the same
     * way zone coordinates do.
     */
    private int playerColumn = 0;
    private int playerRow = 0;
    private Bounds currentZone = null;
    private boolean showZoneHint = false;
    private boolean canGoUp = false;
    private boolean canGoDown = false;
    /**
     * Bits that place the camera when the world is smaller than the view: 1 left edge, 2 right
     * edge, 4 bottom edge, 8 top edge, otherwise centred. scn-load sets bit 4 for some tile sets.
     */
    private int cameraFlags = 0;
    /**
     * Player direction copied into the camera offset. It is only refreshed while player.turnPose
     * is 0.
     */
    private long lookAhead = 0L;
    private long cameraX = 0L;
    private long cameraY = 0L;
    private boolean hintVisible = false;
    private long hintTime = 0L;
    private boolean hintExamine = false;
    private boolean hintUp = false;
    private boolean hintDown = false;
    /**
     * Slide clock of the oxygen bar, between 0 and 32768. It rises while the player is in water
     * and falls otherwise.
     */
    private long oxygenBarTime = 0L;
    private PhysicsBody trackedEnemy = null;
    private int trackedEnemyIcon = 0;
    /**
     * Time since the player died. It starts the "fail" track on the first dead frame and queues
     * GAME_OVER once it passes 98304.
     */
    private long deadTime = 0L;
    private boolean finishing = false;
    /**
     * Action taken after run's loop ends: 1 retry reloads the profile, 2 exit saves power, 3 back
     * sets the interpreter state to false.
     */
    private int finishAction = 0;
    private boolean finished = false;

    static {
        BUBBLE_FRAMES = new int[] {11, 12, 11, 13, 0, 13, 11, 12, 11};
        BUBBLE_TRANSFORMS = new int[] {0, 0, 1, 0, 0, 1, 2, 2, 3};
        WALK_CYCLE = new int[] {0, 1, 2, 1};
        OPEN_INVENTORY = new Object();
        PAUSE = new Object();
        GAME_OVER = new Object();
        PAUSE_MENU = new String[] {"resume", "retry", "volume", "back"};
        GAME_OVER_MENU = new String[] {"retry", "back"};
    }

    /**
     * Builds the UI tree once, and later scenes reuse it. root stacks hud, controls, textLayer,
     * inventoryLayer and menuLayer, and reset() only hides the layers.
     */
    public GameWorld(InputState input, Level level, ScriptInterpreter interpreter, Hashtable itemScripts, Hashtable useItemScripts, Hashtable combineScripts, Settings settings, ProfileStore profile) {
        this.input = input;
        this.level = level;
        this.interpreter = interpreter;
        this.itemScripts = itemScripts;
        this.useItemScripts = useItemScripts;
        this.combineScripts = combineScripts;
        this.settings = settings;
        this.profile = profile;
        font = TextFont.create(9);
        sprites = SpriteSheet.load("gns.i", "gns.o");
        player = new MotionController(this);
        strings = new LocalizedStrings("gss", ".p");
        strings.load(settings.getLanguage());
        killCount = 0;
        // The mask clears the sign bit so % 4 yields 0 to 3, which puts the first drop threshold
        // between 2 and 5 kills.
        killsUntilDrop = 2 + (random.nextInt() & 0x7fffffff) % 4;
        root = new LayoutContainer(null, 0);
        root.layout = new StackLayout();
        // Registering this world as renderer routes painting of root to paintChild, which draws
        // the whole scene beneath the HUD.
        root.setRenderer(this);
        hud = new LayoutContainer(root, 0);
        hud.setCell(new GridCell(0, 0, 1, 1));
        hud.setMargins(Level.PANEL_MARGINS);
        hud.layout = new GridLayout(new int[] {
            Integer.MIN_VALUE, Integer.MIN_VALUE, 0x20000000, Integer.MIN_VALUE, Integer.MIN_VALUE
        }, new int[] {
            Integer.MIN_VALUE, 0x20000000, Integer.MIN_VALUE
        }, 4, 4);
        playerIconPanel = new Panel(hud, 144);
        playerIconPanel.setCell(new GridCell(0, 0, 1, 1));
        playerIconPanel.setSprite(sprites, 0);
        playerIconPanel.setRenderer(this);
        powerPanel = new Panel(hud, 144);
        powerPanel.setCell(new GridCell(1, 0, 1, 1, 2, 1));
        powerPanel.setSprite(sprites, 7);
        powerPanel.setRenderer(this);
        // The enemy panels get their grid cells from layoutButtons because their position depends
        // on orientation. They stay hidden until setTrackedEnemy.
        enemyHealthPanel = new Panel(hud, 144);
        enemyHealthPanel.setSprite(sprites, 7);
        enemyHealthPanel.setRenderer(this);
        enemyIconPanel = new Panel(hud, 144);
        enemyIconPanel.setSprite(sprites, 0);
        enemyIconPanel.setRenderer(this);
        controls = new LayoutContainer(root, 0);
        controls.setMargins(Level.PANEL_MARGINS);
        controls.layout = new GridLayout(new int[] {
            Integer.MIN_VALUE, 0x20000000, Integer.MIN_VALUE
        }, new int[] {
            Integer.MIN_VALUE, 0x20000000, Integer.MIN_VALUE
        }, 0, 0);
        // Hidden until the frame loop shows the controls, which it does only while the player is
        // controllable and alive.
        controls.setVisible(false);
        // Action 9 on this button sets leftPressed, which the frame loop turns into a PAUSE event.
        leftButton = new Button(controls, 25600);
        leftButton.setPreferredSize(Level.BUTTON_SIZE);
        leftButton.setRenderer(this);
        leftButton.setListener(this);
        // Action 9 on this button sets rightPressed, which adds bit 0x40 to the player's input
        // keys.
        rightButton = new Button(controls, 25600);
        rightButton.setPreferredSize(Level.BUTTON_SIZE);
        rightButton.setRenderer(this);
        rightButton.setListener(this);
        textLayer = new LayoutContainer(root, 8192);
        textLayer.layout = new GridLayout(new int[] {
            0x20000000, Integer.MIN_VALUE, 0x20000000
        }, new int[] {
            0x20000000, Integer.MIN_VALUE
        }, 0, 0);
        textLayer.setMargins(Level.PANEL_MARGINS);
        textLayer.setRenderer(this);
        textLayer.setVisible(false);
        // Dismisses the current text. Its icon is frame 15 when more text follows and frame 16
        // otherwise.
        textButton = new Button(textLayer, 25601);
        textButton.setPreferredSize(Level.LARGE_SIZE);
        textButton.setCell(new GridCell(1, 1, 1, 1));
        textButton.setRenderer(this);
        textButton.setListener(this);
        inventoryLayer = new LayoutContainer(root, 8192);
        inventoryLayer.layout = new GridLayout(new int[] {
            0x20000000, Integer.MIN_VALUE, 0x20000000
        }, new int[] {
            0x20000000, Integer.MIN_VALUE, 0x20000000
        }, 0, 0);
        inventoryLayer.setRenderer(this);
        inventoryLayer.setVisible(false);
        // Receives the same input, level and profile as this world. Its item list is rebuilt from
        // profile entries each time it opens.
        inventory = new InventoryPanel(inventoryLayer, 0, input, level, profile);
        inventory.setCell(new GridCell(1, 1, 1, 1));
        menuLayer = new LayoutContainer(root, 8192);
        menuLayer.layout = new GridLayout(new int[] {
            0xa0000000, 0x40000000, 0xa0000000
        }, new int[] {
            0xa0000000, 0x40000000, 0xa0000000
        }, 0, 0);
        menuLayer.setVisible(false);
        // Four empty spacers with ICON_SIZE as minimum size surround the menu on its top, bottom,
        // left and right.
        Component component = new Component(menuLayer, 0);
        component.setCell(new GridCell(1, 0, 1, 1));
        component.setMinimumSize(Level.ICON_SIZE);
        component = new Component(menuLayer, 0);
        component.setCell(new GridCell(1, 2, 1, 1));
        component.setMinimumSize(Level.ICON_SIZE);
        component = new Component(menuLayer, 0);
        component.setCell(new GridCell(0, 1, 1, 1));
        component.setMinimumSize(Level.ICON_SIZE);
        component = new Component(menuLayer, 0);
        component.setCell(new GridCell(2, 1, 1, 1));
        component.setMinimumSize(Level.ICON_SIZE);
        menu = new OptionsMenu(menuLayer, 0, input, level, settings);
        menu.setCell(new GridCell(1, 1, 1, 1));
        // Cells that depend on orientation are assigned only after every panel and button exists.
        layoutButtons();
        // Turns raw input into component events such as onEvent. Its root size must follow the
        // canvas size, and repaint refreshes it on resize.
        pointer = new PointerHandler(root);
        pointer.dragThreshold = 10;
        pointer.resetOffset(0, 0);
        pointer.setRootSize(input.getCanvasWidth(), input.getCanvasHeight());
        pointer.refresh();
        events = new Vector();
    }

    /**
     * Chooses grid cells by orientation. In orientation 1 the enemy panels sit on the top row and
     * the buttons on the bottom row; otherwise they form the third column. Called at construction
     * and on each canvas resize.
     */
    private final void layoutButtons() {
        if (input.getOrientation() == 1) {
            enemyHealthPanel.setCell(new GridCell(3, 0, 1, 1, 2, 1));
            enemyIconPanel.setCell(new GridCell(4, 0, 1, 1));
            leftButton.setCell(new GridCell(0, 2, 1, 1));
            rightButton.setCell(new GridCell(2, 2, 1, 1));
            return;
        }
        enemyHealthPanel.setCell(new GridCell(1, 2, 1, 1, 2, 3));
        enemyIconPanel.setCell(new GridCell(0, 2, 1, 1));
        leftButton.setCell(new GridCell(2, 2, 1, 1));
        rightButton.setCell(new GridCell(2, 0, 1, 1));
    }

    /**
     * Clears per-scene state after run ends. Zones, map cells, tile data and sprite caches are
     * kept, so a later scene on the same map and tile set skips reloading. events is cleared at
     * the start of the next run.
     */
    public final void reset() {
        onEnter = null;
        onLeft = null;
        onRight = null;
        activeZones.removeAllElements();
        touchHandlers.clear();
        upHandlers.clear();
        downHandlers.clear();
        examineHandlers.clear();
        useHandlers.clear();
        useItemHandlers.clear();
        killHandlers.clear();
        objects.removeAllElements();
        objectsByName.clear();
        lifts.removeAllElements();
        addedObjects.removeAllElements();
        addedBackObjects.removeAllElements();
        removedObjects.removeAllElements();
        trackedEnemy = null;
        enemyIconPanel.setVisible(false);
        enemyHealthPanel.setVisible(false);
        textLayer.setVisible(false);
        inventoryLayer.setVisible(false);
        inventory.setVisible(false);
        menuLayer.setVisible(false);
        menu.setVisible(false);
        System.gc();
        Thread.yield();
    }

    /**
     * Sets a width by height block of cells to one tile value, anchored at the zone's left column.
     * Map rows count from the top, so the zone row is flipped: mapHeight 20 and zone.top 3 give
     * row 16, and height 2 fills rows 15 and 16. An unknown zone name does nothing.
     */
    private final void fillTiles(Scope scope, Expression[] args) {
        String zoneName = args[1].evalString(scope);
        Bounds zone;
        if ((zone = (Bounds) zonesByName.get(zoneName)) == null) {
            return;
        }
        short left = zone.left;
        int top = mapHeight - zone.top - 1;
        int width = args[2].evalInt(scope);
        int height = args[3].evalInt(scope);
        int value = args[4].evalInt(scope);
        for (int row = top - height + 1; row <= top; row++) {
            int column = left + width;
            while (--column >= left) {
                // The cast keeps the low 8 bits, and readers mask with 0xff, so the values 0 to
                // 255 survive unchanged.
                tileMap.setTile(column, row, (byte) value);
            }
        }
    }

    /**
     * Like fillTiles, but takes one tile value per cell from args[4] on. Values go left to right
     * along the zone row, then one map row up. With width 2 and height 2, args 4 and 5 fill row
     * top and args 6 and 7 fill row top minus 1. Fewer than width times height values runs past
     * the end of args.
     */
    private final void setTiles(Scope scope, Expression[] args) {
        String zoneName = args[1].evalString(scope);
        Bounds zone;
        if ((zone = (Bounds) zonesByName.get(zoneName)) == null) {
            return;
        }
        short left = zone.left;
        int top = mapHeight - zone.top - 1;
        int width = args[2].evalInt(scope);
        int height = args[3].evalInt(scope);
        int next = 4;
        for (int row = top; row > top - height; row--) {
            for (int column = left; column < left + width; column++) {
                tileMap.setTile(column, row, (byte) args[next++].evalInt(scope));
            }
        }
    }

    /**
     * Keeps activeZones free of duplicates, so each zone is tested once per lookup.
     */
    private final void addActiveZone(Bounds zone) {
        if (!activeZones.contains(zone)) {
            activeZones.addElement(zone);
        }
    }

    /**
     * Leaves the zone active while any of the six handler tables still has it as a key. Callers
     * must remove their own entry first. killHandlers is keyed by bodies and plays no part here.
     */
    private final void removeActiveZone(Bounds zone) {
        if (activeZones.contains(zone)) {
            if (touchHandlers.containsKey(zone)) {
                return;
            }
            if (examineHandlers.containsKey(zone)) {
                return;
            }
            if (useHandlers.containsKey(zone)) {
                return;
            }
            if (useItemHandlers.containsKey(zone)) {
                return;
            }
            if (upHandlers.containsKey(zone)) {
                return;
            }
            if (downHandlers.containsKey(zone)) {
                return;
            }
            activeZones.removeElement(zone);
        }
    }

    /**
     * args[1] names the zone. A script in args[2] registers the handler and activates the zone;
     * without it the handler is removed and the zone may be deactivated. An unknown zone is
     * ignored.
     */
    private final void setZoneHandler(Scope scope, Expression[] args, Hashtable handlers) {
        String zoneName = args[1].evalString(scope);
        Bounds zone;
        if ((zone = (Bounds) zonesByName.get(zoneName)) != null) {
            Expression script;
            if ((script = args.length > 2 ? args[2] : null) != null) {
                handlers.put(zone, script);
                addActiveZone(zone);
                return;
            }
            handlers.remove(zone);
            removeActiveZone(zone);
        }
    }

    /**
     * Blocking scene loop. When events is empty it simulates and paints one frame; otherwise it
     * drains events in order. It returns early, without the finish action or reset, as soon as
     * level.isFinished() is true.
     */
    private final void run(Scope scope) {
        // Passes true only on the first run after construction or after a retry cleared
        // sceneEntered.
        level.setState(!sceneEntered);
        fadingIn = true;
        sceneEntered = true;
        started = false;
        // Power is restored from the profile's "power" value on each run. Finish action 2 writes
        // it back.
        player.setPower(((Integer) profile.getValue("power")).intValue());
        zoneCheckNeeded = true;
        hintVisible = false;
        deadTime = 0L;
        finishing = false;
        finishAction = 0;
        finished = false;
        // A zero delta snaps the camera onto its target instead of easing toward it.
        updateCamera(0L);
        // Restarts the frame clock so the first takeElapsed measures from here rather than from
        // the scene loading.
        level.resetTimer();
        events.removeAllElements();
        while (!finished) {
            if (events.size() == 0) {
                if (level.isFinished()) {
                    return;
                }
                // Pausing becomes a PAUSE event, and continue sends the next iteration into the
                // drain branch, which opens the pause menu.
                if (level.isPaused()) {
                    events.addElement(PAUSE);
                    continue;
                }
                // Both flags are rebuilt each frame: onEvent may set them during processInput, then
                // held keys are ORed in.
                leftPressed = false;
                rightPressed = false;
                pointer.processInput(input);
                leftPressed |= input.isKeyPressed(4096);
                rightPressed |= input.isKeyPressed(8192);
                long delta = level.takeElapsed();
                // The fade-in runs level.advance until state 3. onEnter is then evaluated once in
                // a child scope, and the zone check is forced because the script may have changed
                // handlers or moved the player.
                if (fadingIn && !started) {
                    level.advance(delta);
                    if (level.getState() == 3) {
                        started = true;
                        if (onEnter != null) {
                            onEnter.eval(new Scope(scope));
                        }
                        zoneCheckNeeded = true;
                    }
                }
                // Input reaches the player only after the scene has started and before finish() is
                // called.
                boolean controllable = started && !finishing;
                // Integer division by the tile size gives cells counted from the world's left and
                // bottom edges. The zone rectangles are tested in the same coordinates.
                int column = (int) (player.posX / 2097152L);
                int row = (int) (player.posY / 2097152L);
                if (zoneCheckNeeded || column != playerColumn || row != playerRow) {
                    playerColumn = column;
                    playerRow = row;
                    Bounds zone = null;
                    // Searching backward means the zone activated most recently wins where zones
                    // overlap.
                    int index = activeZones.size();
                    while (--index >= 0) {
                        Bounds candidate = (Bounds) activeZones.elementAt(index);
                        short left = candidate.left;
                        short top = candidate.top;
                        if (left <= column && column < left + candidate.width && top <= row && row < top + candidate.height) {
                            zone = candidate;
                            break;
                        }
                    }
                    // Handlers fire on a change of zone. A forced check refires them in the same
                    // zone, so a touch zone queues its script again after every script event while
                    // the player stays in it.
                    if (zoneCheckNeeded || zone != currentZone) {
                        zoneCheckNeeded = false;
                        currentZone = zone;
                        if (currentZone != null) {
                            // A touch zone runs its script at once and shows no hint or up/down
                            // arrows. Other active zones show a hint and enable up or down when
                            // those handlers exist.
                            if (touchHandlers.containsKey(currentZone)) {
                                showZoneHint = false;
                                canGoUp = false;
                                canGoDown = false;
                                events.addElement(touchHandlers.get(currentZone));
                            } else {
                                showZoneHint = true;
                                canGoUp = upHandlers.containsKey(currentZone);
                                canGoDown = downHandlers.containsKey(currentZone);
                            }
                        } else {
                            showZoneHint = false;
                            canGoUp = false;
                            canGoDown = false;
                        }
                    }
                }
                if (controllable && player.isAlive()) {
                    // Builds the input mask passed to player.updateInput. Up sets 17 by assignment
                    // because it is tested first, and the other keys and rightPressed OR in 2, 4,
                    // 8, 0x20 and 0x40.
                    int keys = 0;
                    if (input.isKeyAny(Container.UP)) {
                        keys = 17;
                    }
                    if (input.isKeyAny(Container.DOWN)) {
                        keys |= 2;
                    }
                    if (input.isKeyAny(Container.LEFT)) {
                        keys |= 4;
                    }
                    if (input.isKeyAny(Container.RIGHT)) {
                        keys |= 8;
                    }
                    if (input.isKeyAny(1048576)) {
                        keys |= 0x20;
                    }
                    if (rightPressed) {
                        keys |= 0x40;
                    }
                    player.updateInput(keys);
                } else {
                    // Dead, not-yet-started or finishing players receive cleared input but are
                    // still stepped below.
                    player.clearInput();
                }
                // The player steps before the objects, so hits it deals through attack() are
                // flagged on bodies before those bodies update this frame.
                player.step(delta);
                // Removing before appending moves a body that is already listed, or queued twice,
                // to the end instead of duplicating it. Bodies spawned this frame are therefore
                // updated in the same frame.
                int count = addedObjects.size();
                for (int n = 0; n < count; n++) {
                    PhysicsBody body = (PhysicsBody) addedObjects.elementAt(n);
                    objects.removeElement(body);
                    objects.addElement(body);
                }
                addedObjects.removeAllElements();
                count = addedBackObjects.size();
                // The same merge for addedBackObjects, except the bodies go to index 0, where they
                // are drawn first within their layer.
                for (int n = 0; n < count; n++) {
                    PhysicsBody body = (PhysicsBody) addedBackObjects.elementAt(n);
                    objects.removeElement(body);
                    objects.insertElementAt(body, 0);
                }
                addedBackObjects.removeAllElements();
                // Objects are updated with zero delta until the scene has started, so they hold
                // still during the fade-in.
                long objectDelta = started ? delta : 0L;
                count = objects.size();
                for (int n = 0; n < count; n++) {
                    PhysicsBody body = (PhysicsBody) objects.elementAt(n);
                    body.update(objectDelta);
                    // The flags are cleared right after each body's update. A flag set by this
                    // frame's contact pass or by an attack is seen by the body's next update and
                    // then dropped.
                    body.struckPlayer = false;
                    body.blocked = false;
                    body.wasHit = false;
                }
                // Removals are applied after the update pass. A Dropper collected in the contact
                // pass below is therefore removed during the next frame.
                count = removedObjects.size();
                for (int n = 0; n < count; n++) {
                    objects.removeElement(removedObjects.elementAt(n));
                }
                removedObjects.removeAllElements();
                boolean blockedLeft = false;
                boolean blockedRight = false;
                // Player and object boxes both have a bottom and a top offset; the bottom is the
                // lower edge because y grows upward.
                if (player.isActive()) {
                    // The player box and the body boxes are absolute edges built from position
                    // plus offsets. Touching edges count as distance zero.
                    long playerLeft = player.posX + player.boxLeft;
                    long playerRight = player.posX + player.boxRight;
                    long playerBottom = player.posY + player.boxBottom;
                    long playerTop = player.posY + player.boxTop;
                    // The midpoint of the player box. offset below is positive when a body's
                    // centre lies to the right of it.
                    long playerCenter = playerLeft + playerRight >> 1;
                    count = objects.size();
                    for (int n = 0; n < count; n++) {
                        PhysicsBody body;
                        if ((body = (PhysicsBody) objects.elementAt(n)).collidable) {
                            long left = body.posX + body.leftOffset;
                            long right = body.posX + body.rightOffset;
                            long low = body.posY + body.bottomOffset;
                            long high = body.posY + body.topOffset;
                            long offset = (left + right >> 1) - playerCenter;
                            long distanceX;
                            // The per-axis gap between the boxes, zero when they overlap on that
                            // axis. Both gaps being zero marks contact.
                            if (left > playerRight) {
                                distanceX = left - playerRight;
                            } else if (playerLeft > right) {
                                distanceX = playerLeft - right;
                            } else {
                                distanceX = 0L;
                            }
                            long distanceY;
                            if (low > playerTop) {
                                distanceY = low - playerTop;
                            } else if (playerBottom > high) {
                                distanceY = playerBottom - high;
                            } else {
                                distanceY = 0L;
                            }
                            long facing;
                            // Blocks movement toward a parryable body within 7340032 (3.5 tiles)
                            // horizontally and 3145728 (1.5 tiles) vertically, unless the player's
                            // facing equals the body's.
                            if (body.parryable && distanceX < 7340032L && distanceY < 3145728L && (facing = player.direction) != body.facing) {
                                // Only the side the player faces and moves toward is blocked. A
                                // player facing left is blocked by a parryable body whose centre
                                // is to the left.
                                if (facing < 0L && offset < 0L) {
                                    blockedLeft = true;
                                }
                                if (facing > 0L && offset > 0L) {
                                    blockedRight = true;
                                }
                            }
                            if (distanceX == 0L && distanceY == 0L) {
                                // Touching a Dropper adds 25 power and queues the body for
                                // removal, which makes the pickup one-shot.
                                if (body instanceof Dropper) {
                                    player.addPower(25);
                                    removedObjects.addElement(body);
                                }
                                if (body.harmful) {
                                    sparkBetween(playerLeft, playerRight, playerBottom, playerTop, left, right, low, high);
                                    // Contact is harmless only when the player is attacking a
                                    // parryable body and the two face opposite ways. The body is
                                    // then marked blocked instead of hurting the player.
                                    if (body.parryable && player.isAttacking()
                                            && (player.direction > 0L && body.facing < 0L || player.direction < 0L && body.facing > 0L)) {
                                        body.blocked = true;
                                    } else {
                                        body.struckPlayer = true;
                                        // The player's hurt direction is +1 when the body's centre
                                        // is right of the player's centre and -1 otherwise.
                                        burstBetween(left, right, low, high, playerLeft, playerRight, playerBottom, playerTop, 5, -65536);
                                        player.hurt(offset > 0L ? 1 : -1, body.contactDamage);
                                    }
                                }
                            }
                        }
                    }
                }
                // Both flags are recomputed from scratch every frame, so a block lasts only while
                // a parryable body stays near.
                player.setBlocked(blockedLeft, blockedRight);
                updateCamera(delta);
                tileMap.update(delta);
                // The hint clock starts at half its 32768 period when the hint first appears and
                // wraps after that. For example, 30000 plus a delta of 5000 gives 2232.
                if (controllable && showZoneHint) {
                    if (!hintVisible) {
                        hintVisible = true;
                        hintTime = 16384L;
                    } else {
                        hintTime = (hintTime + delta) % 32768L;
                    }
                    // The examine icon shows only in zones with neither an up nor a down handler.
                    hintExamine = !canGoUp && !canGoDown;
                    hintUp = canGoUp;
                    hintDown = canGoDown;
                } else {
                    hintVisible = false;
                }
                // Clamped to 0 through 32768. Rising stops at 32768 and falling stops at 0.
                if (player.isInWater()) {
                    if (oxygenBarTime < 32768L && (oxygenBarTime += delta) > 32768L) {
                        oxygenBarTime = 32768L;
                    }
                } else if (oxygenBarTime > 0L && (oxygenBarTime -= delta) < 0L) {
                    oxygenBarTime = 0L;
                }
                if (leftPressed) {
                    events.addElement(PAUSE);
                }
                // "fail" starts only on the first dead frame, when deadTime is still 0. GAME_OVER
                // is queued once, on the frame whose delta carries deadTime past 98304.
                if (!player.isAlive()) {
                    if (deadTime == 0L) {
                        level.setTrack("fail", false);
                    }
                    long previous = deadTime;
                    deadTime += delta;
                    if (previous <= 98304L && 98304L < deadTime) {
                        events.addElement(GAME_OVER);
                    }
                }
                // After finish(), the level transition runs to state 0 and the loop then exits
                // with finishAction set.
                if (finishing) {
                    level.advance(delta);
                    if (level.getState() == 0) {
                        finished = true;
                    }
                }
                controls.setVisible(controllable && player.isAlive());
                repaint();
                continue;
            }
            // The event at index 0 stays in place while it is handled and is removed afterwards.
            // Events queued during handling join the end and are drained in the same pass. A level
            // that finishes midway leaves the rest, which the next run clears.
            while (events.size() > 0) {
                if (level.isFinished()) {
                    return;
                }
                handling: {
                    Object event = events.elementAt(0);
                    if (event == OPEN_INVENTORY) {
                        // The inventory opens only after the start, before finishing and when the
                        // player allows it. Otherwise the request is turned into a PAUSE event.
                        if (started && !finishing && player.canOpenInventory()) {
                            controls.setVisible(false);
                            inventoryLayer.setVisible(true);
                            inventory.setVisible(true);
                            inventory.setEnabled(true);
                            // Rebuilds the item list from profile entries. Each name appears once
                            // in first-seen order, and only repeated names get a count. Entries
                            // key, rope, key, key give itemNames [key, rope] and itemCounts {key:
                            // 3}.
                            inventory.itemNames.removeAllElements();
                            inventory.itemCounts.clear();
                            int size = inventory.profile.entries.size();
                            for (int n = 0; n < size; n++) {
                                String item = inventory.profile.getEntry(n);
                                if (inventory.itemNames.contains(item)) {
                                    Integer counted = (Integer) inventory.itemCounts.get(item);
                                    int amount = counted != null ? counted.intValue() + 1 : 2;
                                    inventory.itemCounts.put(item, new Integer(amount));
                                } else {
                                    inventory.itemNames.addElement(item);
                                }
                            }
                            // -1 means no slot is chosen. Both slots are read when mode 4
                            // finishes.
                            inventory.selectedSlot = -1;
                            inventory.pendingSlot = -1;
                            pointer.pendingTarget = inventory.slots[0];
                            // Inventory modes: 1 fades in until fadeTime reaches 9830, then 2
                            // browses. Mode 3 runs phaseTicks up to 26214, then 4 fades out, hides
                            // the panel and yields a result. The change from 2 to 3 happens in
                            // InventoryPanel.
                            inventory.mode = 1;
                            inventory.fadeTime = 0L;
                            inventory.phaseTicks = 0L;
                            level.resetTimer();
                            while (inventory.mode != 0) {
                                if (level.isFinished()) {
                                    break handling;
                                }
                                if (!level.isPaused()) {
                                    // Key 8192 inside the inventory clears the current selection.
                                    // Outside it, the same key feeds rightPressed.
                                    if (input.isKeyPressed(8192)) {
                                        inventory.resetSelection();
                                    }
                                    pointer.processInput(input);
                                    long delta = level.takeElapsed();
                                    // 0: nothing, 2: examine, 3: use, 4: combine, 5: closed by button
                                    int result;
                                    switch (inventory.mode) {
                                        case 1:
                                            if (inventory.fadeTime < 9830L) {
                                                if ((inventory.fadeTime += delta) >= 9830L) {
                                                    inventory.fadeTime = 9830L;
                                                }
                                                result = 0;
                                                break;
                                            }
                                            inventory.mode = 2;
                                            result = 0;
                                            break;
                                        case 2:
                                            inventory.phaseTicks += delta;
                                            result = 0;
                                            break;
                                        // phaseTicks carries over from mode 2. If it is already
                                        // 26214 or more, mode 4 starts on this iteration.
                                        case 3:
                                            if (inventory.phaseTicks < 26214L) {
                                                if ((inventory.phaseTicks += delta) > 26214L) {
                                                    inventory.phaseTicks = 26214L;
                                                }
                                                result = 0;
                                                break;
                                            }
                                            inventory.mode = 4;
                                            result = 0;
                                            break;
                                        case 4:
                                            if (inventory.fadeTime > 0L) {
                                                if ((inventory.fadeTime -= delta) < 0L) {
                                                    inventory.fadeTime = 0L;
                                                }
                                                result = 0;
                                                break;
                                            }
                                            inventory.setVisible(false);
                                            inventory.mode = 0;
                                            // Index 0 examines, 1 uses, 2 closes with no action,
                                            // and 4 and up select itemNames[index - 4]. For a
                                            // selected item, pendingSlot 0 or 1 examines or uses
                                            // it, otherwise it is combined with
                                            // itemNames[pendingSlot - 4].
                                            if (inventory.selectedSlot >= 0) {
                                                inventory.selectedItem = null;
                                                if (inventory.selectedSlot == 0) {
                                                    result = 2;
                                                    break;
                                                }
                                                if (inventory.selectedSlot == 1) {
                                                    result = 3;
                                                    break;
                                                }
                                                if (inventory.selectedSlot == 2) {
                                                    result = 5;
                                                    break;
                                                }
                                                inventory.selectedItem = (String) inventory.itemNames.elementAt(inventory.selectedSlot - 4);
                                                inventory.secondItem = null;
                                                if (inventory.pendingSlot == 0) {
                                                    result = 2;
                                                    break;
                                                }
                                                if (inventory.pendingSlot == 1) {
                                                    result = 3;
                                                    break;
                                                }
                                                inventory.secondItem = (String) inventory.itemNames.elementAt(inventory.pendingSlot - 4);
                                                result = 4;
                                                break;
                                            }
                                            // Closing with no slot chosen gives result 0, and no
                                            // event is queued.
                                            result = 0;
                                            break;
                                        default:
                                            result = 0;
                                            break;
                                    }
                                    // Each result only queues an event. The queued events run
                                    // after the inventory loop ends, in the same drain pass.
                                    switch (result) {
                                        case 2:
                                            {
                                                String item;
                                                // Examining an item runs that item's script, or
                                                // shows the text key "icsas" when it has none.
                                                // Without an item, the current zone's examine
                                                // handler is used, with "icsas" as fallback, and
                                                // "nhts" is shown outside any zone.
                                                if ((item = inventory.selectedItem) != null) {
                                                    Expression script;
                                                    if ((script = (Expression) itemScripts.get(item)) != null) {
                                                        events.addElement(script);
                                                        break;
                                                    }
                                                    events.addElement("icsas");
                                                    break;
                                                }
                                                if (currentZone != null) {
                                                    Expression script;
                                                    if ((script = (Expression) examineHandlers.get(currentZone)) != null) {
                                                        events.addElement(script);
                                                        break;
                                                    }
                                                    events.addElement("icsas");
                                                    break;
                                                }
                                                events.addElement("nhts");
                                                break;
                                            }
                                        case 3:
                                            {
                                                String item;
                                                // An item used in a zone first tries the zone's
                                                // handler for that item. Otherwise it falls back to
                                                // the item's global use script, then to the text key
                                                // "icuih".
                                                if ((item = inventory.selectedItem) != null) {
                                                    boolean useDefault = false;
                                                    if (currentZone != null) {
                                                        Hashtable handlers;
                                                        if ((handlers = (Hashtable) useItemHandlers.get(currentZone)) != null) {
                                                            Expression script;
                                                            if ((script = (Expression) handlers.get(item)) != null) {
                                                                events.addElement(script);
                                                            } else {
                                                                useDefault = true;
                                                            }
                                                        } else {
                                                            useDefault = true;
                                                        }
                                                    } else {
                                                        useDefault = true;
                                                    }
                                                    if (useDefault) {
                                                        Expression script;
                                                        if ((script = (Expression) useItemScripts.get(item)) != null) {
                                                            events.addElement(script);
                                                            break;
                                                        }
                                                        events.addElement("icuih");
                                                    }
                                                    break;
                                                }
                                                // Use without an item runs the zone's use handler,
                                                // or shows "icui" without one, or "nhtu" outside any
                                                // zone.
                                                if (currentZone != null) {
                                                    Expression script;
                                                    if ((script = (Expression) useHandlers.get(currentZone)) != null) {
                                                        events.addElement(script);
                                                        break;
                                                    }
                                                    events.addElement("icui");
                                                    break;
                                                }
                                                events.addElement("nhtu");
                                                break;
                                            }
                                        case 4:
                                            {
                                                Expression script;
                                                // Combine scripts are looked up by the key
                                                // orderedConcat builds from both item names.
                                                if ((script = (Expression) combineScripts.get(ScriptInterpreter.orderedConcat(inventory.selectedItem,
                                                        inventory.secondItem))) != null) {
                                                    events.addElement(script);
                                                    break;
                                                }
                                                // Pairs with no combine script show the text key
                                                // "iccttt".
                                                events.addElement("iccttt");
                                                break;
                                            }
                                        default:
                                            break;
                                    }
                                    // While the inventory is open the camera and tile animations
                                    // advance, but the player and objects are not updated.
                                    updateCamera(delta);
                                    tileMap.update(delta);
                                    repaint();
                                }
                            }
                            inventoryLayer.setVisible(false);
                        } else {
                            // A refused inventory request opens the pause menu instead.
                            events.addElement(PAUSE);
                        }
                    } else if (event == PAUSE) {
                        // The timer is reset after each menu so the time spent in it is not fed to
                        // the next frame as one large delta.
                        showMenu(PAUSE_MENU, "resume", true);
                        level.resetTimer();
                    } else if (event == GAME_OVER) {
                        // Unlike the pause menu, the game-over menu cannot be closed with the
                        // pause key. It offers only "retry" and "back".
                        showMenu(GAME_OVER_MENU, "retry", false);
                        level.resetTimer();
                    } else if (event instanceof String) {
                        // A String event is a text key shown without a continuation marker,
                        // anchored on the player.
                        showText((String) event, false, null);
                    } else if (event instanceof Expression) {
                        ((Expression) event).eval(new Scope(scope));
                        // After a script event runs, memory is reclaimed and the zone check
                        // forced, because the script may have moved the player or changed
                        // handlers. The timer reset drops time spent inside the script.
                        System.gc();
                        Thread.yield();
                        zoneCheckNeeded = true;
                        level.resetTimer();
                    }
                }
                // The handled event is removed only now. Reentrant calls that append events do not
                // disturb index 0 while it is being handled.
                events.removeElementAt(0);
            }
        }
        // Reached only when finished was set through finish() and the transition; an early return
        // skips this step.
        switch (finishAction) {
            case 1:
                // A retry reloads the saved profile. Clearing sceneEntered makes the next run pass
                // true to level.setState.
                profile.load();
                sceneEntered = false;
                System.gc();
                Thread.yield();
                break;
            case 2:
                // Exit keeps the current power, so the next scene's run starts with it.
                profile.setValue("power", new Integer(player.getPower()));
                profile.save();
                break;
            case 3:
                interpreter.setState(false);
                break;
            default:
                break;
        }
        // Clears the handlers, objects and UI layers so the next scene can be set up from scratch.
        reset();
    }

    /**
     * Shows a text bubble and blocks until it is dismissed. It does nothing before the start,
     * while finishing or after death. The key is looked up in scene strings first, then in global
     * strings.
     */
    private final void showText(String key, boolean continues, String speaker) {
        if (started && !finishing && player.isAlive()) {
            controls.setVisible(false);
            textLayer.setVisible(true);
            textButton.setVisible(false);
            String value = null;
            if (sceneStrings != null) {
                value = sceneStrings.getString(key);
            }
            if (value == null) {
                value = strings.getString(key);
            }
            textState = 1;
            textTime = 0L;
            // A continuing text gets a no-break space and » appended. String.valueOf turns a key
            // missing from both tables into "null".
            text = continues ? new StringBuffer(String.valueOf(value)).append("\u00a0\u00bb").toString() : value;
            textContinues = continues;
            // A named speaker anchors the bubble on that object. An unknown name or no name falls
            // back to the player.
            textSpeaker = speaker != null ? (PhysicsBody) objectsByName.get(speaker) : null;
            hintVisible = false;
            level.resetTimer();
            boolean running = true;
            // Phase 1 grows the bubble until textTime reaches 9830 and then shows the button.
            // Phase 2 waits for textDismissed. A continuing text then exits at once; otherwise
            // phase 3 shrinks the bubble to 0 before exiting.
            while (true) {
                // The layer is hidden on both exits. Memory is reclaimed only after a final text,
                // so a chain of continuing texts runs without pauses.
                if (!running) {
                    if (!continues) {
                        System.gc();
                        Thread.yield();
                    }
                    textLayer.setVisible(false);
                    return;
                }
                // A finished level returns at once and leaves the layer as it is.
                if (level.isFinished()) {
                    return;
                }
                if (!level.isPaused()) {
                    // Cleared before input is processed, so only a button press in this iteration
                    // dismisses the text.
                    textDismissed = false;
                    pointer.processInput(input);
                    long delta = level.takeElapsed();
                    switch (textState) {
                        case 1:
                            {
                                if (textTime < 9830L) {
                                    if ((textTime += delta) > 9830L) {
                                        textTime = 9830L;
                                    }
                                    break;
                                }
                                textButton.setVisible(true);
                                pointer.pendingTarget = textButton;
                                textState = 2;
                                break;
                            }
                        case 2:
                            if (textDismissed) {
                                textButton.setVisible(false);
                                if (continues) {
                                    running = false;
                                    break;
                                }
                                textState = 3;
                            }
                            break;
                        case 3:
                            if (textTime > 0L) {
                                if ((textTime -= delta) < 0L) {
                                    textTime = 0L;
                                }
                                break;
                            }
                            running = false;
                            textState = 0;
                            break;
                        default:
                            break;
                    }
                    updateCamera(delta);
                    tileMap.update(delta);
                    repaint();
                }
            }
        }
    }

    /**
     * Shows the menu with the selected item preset and blocks until it closes. "volume" opens the
     * volume submenu and keeps waiting, "retry" calls finish(1), "back" calls finish(3), and any
     * other choice just closes it. It does nothing before the start or while finishing.
     */
    private final void showMenu(String[] items, String selected, boolean pauseKeyCloses) {
        if (started && !finishing) {
            controls.setVisible(false);
            menuLayer.setVisible(true);
            menu.showSettingList(pointer, items, selected);
            level.resetTimer();
            while (true) {
                if (!menu.isActive()) {
                    String choice = menu.lastValue;
                    if ("volume" == choice) {
                        menu.showVolumeMenu(pointer);
                        continue;
                    }
                    if ("retry".equals(choice)) {
                        finish(1);
                    } else if ("back".equals(choice)) {
                        finish(3);
                    }
                    menuLayer.setVisible(false);
                    return;
                }
                if (level.isFinished()) {
                    return;
                }
                if (!level.isPaused()) {
                    pointer.processInput(input);
                    long delta = level.takeElapsed();
                    // Key 4096 is the same key that opens the pause menu, so pressing it again
                    // closes that menu when pauseKeyCloses is set.
                    if (pauseKeyCloses && input.isKeyPressed(4096)) {
                        menu.hide();
                    }
                    menu.update(delta);
                    repaint();
                }
            }
        }
    }

    /**
     * Marks the scene as ending. The frame loop then disables control, advances the level
     * transition to state 0 and exits, and run applies action.
     */
    private final void finish(int action) {
        finishing = true;
        finishAction = action;
        level.finishState();
    }

    /**
     * A target of player box centre plus lookAhead times 1.25 tiles is clamped so the view stays
     * one pixel inside the world. The camera then eases toward it. With a 240-pixel view on a
     * 640-pixel world, x is clamped between 121 and 519 pixels.
     */
    private final void updateCamera(long delta) {
        // A zero delta means snap: look-ahead is dropped and the camera jumps straight to the
        // target below.
        if (delta == 0L) {
            lookAhead = 0L;
        } else if (player.turnPose == 0L) {
            lookAhead = player.direction;
        }
        long shift = lookAhead * 2621440L;
        long targetX = player.posX + (player.boxLeft + player.boxRight >> 1) + shift;
        long targetY = player.posY + (player.boxBottom + player.boxTop >> 1);
        // Shifting the width by 15 yields half the width in 16.16 units.
        long halfWidth = (long) root.getWidth() << 15;
        long halfHeight = (long) root.getHeight() << 15;
        long minX = halfWidth + 65536L;
        long maxX;
        long x;
        // When the world is narrower than the view plus two pixels, the clamp range is empty.
        // cameraFlags then picks the left edge, the right edge or the centre.
        if ((maxX = worldWidth - halfWidth - 65536L) < minX) {
            if ((cameraFlags & 1) != 0) {
                x = minX;
            } else if ((cameraFlags & 2) != 0) {
                x = maxX;
            } else {
                x = worldWidth >> 1;
            }
        } else {
            x = Math.max(minX, Math.min(maxX, targetX));
        }
        if (delta == 0L) {
            cameraX = x;
        } else {
            long difference = x - cameraX;
            // Each frame closes 3 times delta over 65536 of the gap. A delta of 6554 moves the
            // camera about 30 percent of the remaining distance.
            cameraX += difference * delta * 3L >> 16;
        }
        long minY = halfHeight + 65536L;
        long maxY;
        long y;
        // The same rules apply vertically. Bit 4 pins the camera to minY, which is the world
        // bottom because y grows upward.
        if ((maxY = worldHeight - halfHeight - 65536L) < minY) {
            if ((cameraFlags & 4) != 0) {
                y = minY;
            } else if ((cameraFlags & 8) != 0) {
                y = maxY;
            } else {
                y = worldHeight >> 1;
            }
        } else {
            y = Math.max(minY, Math.min(maxY, targetY));
        }
        if (delta == 0L) {
            cameraY = y;
            return;
        }
        long difference = y - cameraY;
        cameraY += difference * delta * 3L >> 16;
    }

    /**
     * Adds speed times delta, both 16.16, to value. A positive step never ends above target and a
     * negative step never ends below it. For example, value 0, speed 10.0 and delta 0.5 give a
     * step of 5.0, which target 3.0 clamps to 3.0.
     */
    protected static final long approach(long value, long speed, long target, long delta) {
        long step = speed * delta >> 16;
        long result = value + step;
        if (step < 0L && result < target) {
            result = target;
        }
        if (step > 0L && result > target) {
            result = target;
        }
        return result;
    }

    /**
     * Moves value toward zero by rate times delta without crossing zero. -3.0 with a step of 1.0
     * gives -2.0, and 0.5 with a step of 1.0 gives 0.
     */
    protected static long decelerate(long value, long rate, long delta) {
        long result = value;
        long step = rate * delta >> 16;
        if (value < 0L && (result = value + step) > 0L) {
            result = 0L;
        }
        if (result > 0L && (result -= step) < 0L) {
            result = 0L;
        }
        return result;
    }

    // Positions are 16.16 fixed point; one tile is 32 pixels (2097152).
    private int tileAt(long x, long y) {
        if (x >= 0L && worldWidth > x) {
            if (y >= 0L && worldHeight > y) {
                long fromTop = worldHeight - y - 1L;
                int column = (int) (x / 2097152L);
                int row = (int) (fromTop / 2097152L);
                return mapCells[column + mapWidth * row] & 0xff;
            }
            return tileTypeCount - 1;
        }
        return tileTypeCount - 1;
    }

    /**
     * Returns the tile's kind bits from tileKinds, not its drawing flags from tileFlags.
     */
    protected final int getFlags(long x, long y) {
        return tileKinds[tileAt(x, y)];
    }

    /**
     * Height of the tile surface above the tile's lower edge at x. It interpolates linearly
     * between the left and right heights, which are in 1/256 tile, and is 0 for tiles without kind
     * bit 4. For left 0, right 128 and x a quarter into the tile, the result is 262144, which is 4
     * pixels.
     */
    protected final long groundHeight(long x, long y) {
        int type = tileAt(x, y);
        if ((tileKinds[type] & 4) == 0) {
            return 0L;
        }
        long offset = x % 2097152L;
        long leftHeight = tileHeightsLeft[type] * 2097152L >> 8;
        return leftHeight + ((tileHeightsRight[type] * 2097152L >> 8) - leftHeight) * offset / 2097152L;
    }

    /**
     * The request is queued and only checked when the event is drained, where a refused request
     * becomes PAUSE.
     */
    protected final void openInventory() {
        events.addElement(OPEN_INVENTORY);
    }

    /**
     * Queues the script for action 0 (onLeft), 1 (onRight), 2 (the zone's up handler) or 3 (the
     * zone's down handler). Up and down also need the flags set by the zone check. Returns whether
     * anything was queued.
     */
    protected final boolean triggerAction(int action) {
        switch (action) {
            case 0:
                if (onLeft != null) {
                    events.addElement(onLeft);
                    return true;
                }
                break;
            case 1:
                if (onRight != null) {
                    events.addElement(onRight);
                    return true;
                }
                break;
            case 2:
                {
                    Expression script;
                    if (canGoUp && (script = (Expression) upHandlers.get(currentZone)) != null) {
                        events.addElement(script);
                        return true;
                    }
                    break;
                }
            case 3:
                {
                    Expression script;
                    if (canGoDown && (script = (Expression) downHandlers.get(currentZone)) != null) {
                        events.addElement(script);
                        return true;
                    }
                    break;
                }
            default:
                break;
        }
        return false;
    }

    /**
     * Only tests, and deals no damage. The result comes from the first body in list order whose
     * part overlaps: it is true only when that body lies on the side direction points to, which
     * needs direction exactly +1 or -1.
     */
    protected final boolean hitTest(long direction, long x, long y, long offsetX, long offsetY, long width, long height, int count, long[] partOffsetsX,
            long[] partOffsetsY, long[] partWidths, long[] partHeights) {
        return checkHits(direction, x, y, offsetX, offsetY, width, height, count, partOffsetsX, partOffsetsY, partWidths, partHeights, true, 0);
    }

    /**
     * Hits every overlapping body once, marking it hit with this damage and spawning a spark, plus
     * a red-tinted burst for bodies that bleed.
     */
    protected final void attack(long direction, long x, long y, long offsetX, long offsetY, long width, long height, int count, long[] partOffsetsX, long[] partOffsetsY,
            long[] partWidths, long[] partHeights, int damage) {
        checkHits(direction, x, y, offsetX, offsetY, width, height, count, partOffsetsX, partOffsetsY, partWidths, partHeights, false, damage);
    }

    /**
     * The area box is mirrored when direction is negative. With x 10, offsetX 2 and width 3, it
     * spans 12 to 15 facing right and 5 to 8 facing left. The bounding area is a quick reject
     * before the part boxes are tested.
     */
    private final boolean checkHits(long direction, long x, long y, long offsetX, long offsetY, long width, long height, int count, long[] partOffsetsX, long[] partOffsetsY,
            long[] partWidths, long[] partHeights, boolean testOnly, int damage) {
        long areaLeft;
        long areaRight = (areaLeft = direction < 0L ? x - offsetX - width : x + offsetX) + width;
        long areaBottom;
        long areaTop = (areaBottom = y + offsetY) + height;
        int size = objects.size();
        for (int n = 0; n < size; n++) {
            PhysicsBody body;
            // Only collidable, hittable bodies can be hit. In attack mode, a body already
            // hit this frame is hit again only by a strictly larger damage. body.hitDamage holds the
            // last damage, and wasHit is cleared every frame in run.
            if ((body = (PhysicsBody) objects.elementAt(n)).collidable && body.hittable && (testOnly || !body.wasHit || body.hitDamage < damage)) {
                long bodyX = body.posX;
                long bodyY = body.posY;
                long bodyLeft = bodyX + body.leftOffset;
                if (areaRight > bodyLeft) {
                    long bodyRight = bodyX + body.rightOffset;
                    if (areaLeft < bodyRight) {
                        long bodyBottom = bodyY + body.bottomOffset;
                        if (areaTop > bodyBottom) {
                            long bodyTop = bodyY + body.topOffset;
                            if (areaBottom < bodyTop) {
                                for (int part = 0; part < count; part++) {
                                    long partLeft;
                                    // Each part box is mirrored the same way as the area. The
                                    // first overlapping part ends the part loop, so one call hits
                                    // a body at most once.
                                    long partRight = (partLeft = direction < 0L ? x - partOffsetsX[part] - partWidths[part] : x + partOffsetsX[part]) + partWidths[part];
                                    long partBottom;
                                    long partTop = (partBottom = y + partOffsetsY[part]) + partHeights[part];
                                    if (partRight > bodyLeft && partLeft < bodyRight && partTop > bodyBottom && partBottom < bodyTop) {
                                        // The side is +1 when the attacker's x is left of the
                                        // body's position. It is compared against the body's
                                        // origin, not its box centre.
                                        long side = x < bodyX ? 1 : -1;
                                        if (testOnly) {
                                            if (direction == side) {
                                                return true;
                                            }
                                            return false;
                                        }
                                        body.wasHit = true;
                                        body.hitSide = side;
                                        body.hitDamage = damage;
                                        sparkBetween(areaLeft, areaRight, areaBottom, areaTop, bodyLeft, bodyRight, bodyBottom, bodyTop);
                                        if (body.bleeds) {
                                            // More damage gives more particles: damage 100 gives
                                            // 100 times 3 over 100, plus 3, for 6 particles.
                                            burstBetween(areaLeft, areaRight, areaBottom, areaTop, bodyLeft, bodyRight, bodyBottom, bodyTop, damage * 3 / 100 + 3, -16733696);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the nearest collidable, hittable body whose centre lies on the side direction points
     * to; direction 0 accepts both sides. Only distances within the square root of 2^46, which is
     * 2^23 units or 4 tiles, are considered. On a tie the earlier body in the list wins.
     */
    protected final PhysicsBody findTarget(long direction, long x, long y, long range) {
        long bestDistance = Long.MAX_VALUE;
        PhysicsBody best = null;
        int size = objects.size();
        for (int n = 0; n < size; n++) {
            PhysicsBody body;
            if ((body = (PhysicsBody) objects.elementAt(n)).collidable && body.hittable) {
                long centerX;
                long dx = (centerX = body.posX + (body.leftOffset + body.rightOffset >> 1)) - x;
                if ((direction <= 0L || dx >= 0L) && (direction >= 0L || dx <= 0L)) {
                    long centerY;
                    long dy = (centerY = body.posY + (body.bottomOffset + body.topOffset >> 1)) - y;
                    long distance;
                    if ((distance = dx * dx + dy * dy) <= 70368744177664L && bestDistance > distance) {
                        bestDistance = distance;
                        best = body;
                    }
                }
            }
        }
        return best;
    }

    /**
     * Hits the player if the box overlaps the player's box strictly. A spark always appears, but
     * an attacking player takes no damage or knockback. Returns true on any overlap, so the caller
     * knows it connected.
     */
    protected final boolean hitPlayer(long left, long right, long bottom, long top, int damage, long knockback) {
        if (!player.isActive()) {
            return false;
        }
        long playerLeft = player.posX + player.boxLeft;
        if (right <= playerLeft) {
            return false;
        }
        long playerRight = player.posX + player.boxRight;
        if (left >= playerRight) {
            return false;
        }
        long playerBottom = player.posY + player.boxBottom;
        if (top <= playerBottom) {
            return false;
        }
        long playerTop = player.posY + player.boxTop;
        if (bottom >= playerTop) {
            return false;
        }
        sparkBetween(left, right, bottom, top, playerLeft, playerRight, playerBottom, playerTop);
        if (!player.isAttacking()) {
            burstBetween(left, right, bottom, top, playerLeft, playerRight, playerBottom, playerTop, 5, -65536);
            player.hurt(-knockback, damage);
        }
        return true;
    }

    /**
     * Only five enemy classes are tracked, with icon frames 2 to 6. Any other body leaves the
     * previous tracked enemy in place.
     */
    protected final void setTrackedEnemy(PhysicsBody enemy) {
        if (enemy instanceof HoverEnemy) {
            this.trackedEnemy = enemy;
            trackedEnemyIcon = 2;
        } else if (enemy instanceof PatrolEnemy) {
            this.trackedEnemy = enemy;
            trackedEnemyIcon = 3;
        } else if (enemy instanceof ReboundingEnemy) {
            this.trackedEnemy = enemy;
            trackedEnemyIcon = 4;
        } else if (enemy instanceof PounceEnemy) {
            this.trackedEnemy = enemy;
            trackedEnemyIcon = 5;
        } else if (enemy instanceof DartEnemy) {
            this.trackedEnemy = enemy;
            trackedEnemyIcon = 6;
        }
        if (this.trackedEnemy != null) {
            enemyIconPanel.setVisible(true);
            enemyHealthPanel.setVisible(true);
        }
    }

    /**
     * Queues the body's kill script, if any. Counted kills that reach the threshold drop a Dropper
     * at the body's box centre through addedObjects, then reroll the threshold between 2 and 5.
     */
    protected final void onKilled(PhysicsBody body, boolean countKill) {
        Expression script;
        if ((script = (Expression) killHandlers.get(body)) != null) {
            events.addElement(script);
        }
        if (countKill && ++killCount == killsUntilDrop) {
            long x = body.posX + (body.leftOffset + body.rightOffset >> 1);
            long y = body.posY + (body.bottomOffset + body.topOffset >> 1);
            Dropper dropper = new Dropper(this, sprites, x, y);
            dropper.init();
            addedObjects.addElement(dropper);
            killCount = 0;
            killsUntilDrop = 2 + (random.nextInt() & 0x7fffffff) % 4;
        }
        clearTrackedEnemy(body);
    }

    /**
     * Hides the enemy panels only when the body passed is the one being shown.
     */
    protected final void clearTrackedEnemy(PhysicsBody body) {
        if (trackedEnemy == body) {
            trackedEnemy = null;
            enemyIconPanel.setVisible(false);
            enemyHealthPanel.setVisible(false);
        }
    }

    /**
     * Spawns a spark at the centre of the overlap of two boxes. x ranges 0 to 10 and 6 to 20
     * overlap from 6 to 10, so the spark's x is 8.
     */
    private final void sparkBetween(long left1, long right1, long bottom1, long top1, long left2, long right2, long bottom2, long top2) {
        spawnSpark(Math.max(left1, left2) + Math.min(right1, right2) >> 1, Math.max(bottom1, bottom2) + Math.min(top1, top2) >> 1);
    }

    protected final void spawnSpark(long x, long y) {
        SparkEffect spark = new SparkEffect(this, sprites, x, y);
        spark.beginBurst();
        addedObjects.addElement(spark);
    }

    /**
     * Bursts use a base speed of 30, with particles placed like sparkBetween.
     */
    private final void burstBetween(long left1, long right1, long bottom1, long top1, long left2, long right2, long bottom2, long top2, int count, int color) {
        spawnBurst(Math.max(left1, left2) + Math.min(right1, right2) >> 1, Math.max(bottom1, bottom2) + Math.min(top1, top2) >> 1, count, color, 30);
    }

    /**
     * Each particle's first value is the base speed plus 0 to 24, in tenths of a tile. Base 30
     * gives 3.0 to 5.4 tiles. The second value is drawn from 45 to 134.
     */
    protected final void spawnBurst(long x, long y, int count, int color, int speed) {
        for (int n = 0; n < count; n++) {
            SparkEffect spark = new SparkEffect(this, sprites, x, y);
            spark.beginDissolve(((random.nextInt() & 0x7fffffff) % 25 + speed) * 2097152L / 10L, (random.nextInt() & 0x7fffffff) % 90 + 45, color);
            addedObjects.addElement(spark);
        }
    }

    /**
     * A canvas resize re-lays out the buttons and snaps the camera. The timer reset stops the
     * pause from showing up as a large delta.
     */
    private final void repaint() {
        if (input.hasSizeChanged()) {
            pointer.setRootSize(input.getCanvasWidth(), input.getCanvasHeight());
            layoutButtons();
            pointer.refresh();
            updateCamera(0L);
            level.resetTimer();
        }
        input.paintWith(this);
    }

    /**
     * After the scene has finished, only the level's own rendering is drawn. Otherwise the
     * component tree is painted between the level's slide-in and cover layers.
     */
    public final void draw(Painter painter) {
        if (finished) {
            level.render(painter);
            return;
        }
        level.drawSlideIn(painter);
        pointer.paint(painter);
        level.drawSlideCover(painter);
    }

    /**
     * Remainder with the sign of a positive modulus: -5 mod 32 gives 27. An exact negative
     * multiple such as -64 returns 32 rather than 0.
     */
    private static final int floorMod(int value, int modulus) {
        if (value >= 0) {
            return value % modulus;
        }
        return modulus + value % modulus;
    }

    /**
     * Draws each component's backdrop, then calls component.paint, then overlays the HUD details.
     * root gets the whole world: background, tiles, object layers, player and zone hint.
     */
    public final void paintChild(Painter painter, Component component, int x, int y, int width, int height) {
        if (component == root) {
            // The screen position of world point (0,0). Adding 32768 before the shift rounds to
            // the nearest pixel. World y is subtracted on screen because it grows upward.
            int originX = (width >> 1) - (int) (cameraX + 32768L >> 16);
            int originY = (height >> 1) + (int) (cameraY + 32768L >> 16);
            // A background colour of 0 means no fill.
            if (backgroundColor != 0) {
                painter.setColor(backgroundColor);
                painter.fillRect(x, y, width, height, true);
            }
            if (background != null) {
                int backgroundWidth = background.width;
                int backgroundHeight = background.height;
                // The background scrolls at half the camera speed. Its first copy starts one width
                // left of the wrapped offset, so copies tile across the screen.
                int backgroundX = floorMod(originX >> 1, backgroundWidth) - backgroundWidth;
                if (backgroundTiled) {
                    int backgroundY = floorMod(originY >> 1, backgroundHeight) - backgroundHeight;
                    for (; backgroundX < width; backgroundX += backgroundWidth) {
                        for (int row = backgroundY; row < height; row += backgroundHeight) {
                            painter.drawBitmap(background, backgroundX, row);
                        }
                    }
                } else {
                    // A non-tiled background is a horizontal strip placed at horizonPercent of the
                    // screen height and moved by an eighth of the vertical scroll. It has sky
                    // colour above it and ground colour below. At 32 percent of 320 pixels, a
                    // 100-pixel strip and no scroll, it starts at y 52.
                    int parallax = (originY - (height >> 1)) / 8;
                    int horizon = horizonPercent * height / 100 - (backgroundHeight >> 1) + parallax;
                    painter.setColor(skyColor);
                    painter.fillRect(0, 0, width, horizon, true);
                    painter.setColor(groundColor);
                    painter.fillRect(0, horizon + backgroundHeight, width, height - horizon - backgroundHeight, true);
                    for (; backgroundX < width; backgroundX += backgroundWidth) {
                        painter.drawBitmap(background, backgroundX, horizon);
                    }
                }
            }
            tileMap.viewX = 0;
            tileMap.viewY = 0;
            tileMap.viewWidth = width;
            tileMap.viewHeight = height;
            // Pixel row of the map, counted from the map top, that sits at the screen top. A
            // 10-tile map and originY 200 give 119, which is firstRow 3 with offsetY 23.
            int mapTop = (mapHeight << 5) - originY - 1;
            int mapLeft = -originX;
            tileMap.firstColumn = TileMap.alignDown(mapLeft, tileMap.tileWidth) / tileMap.tileWidth;
            tileMap.firstRow = TileMap.alignDown(mapTop, tileMap.tileHeight) / tileMap.tileHeight;
            tileMap.offsetX = TileMap.floorMod(mapLeft, tileMap.tileWidth);
            tileMap.offsetY = TileMap.floorMod(mapTop, tileMap.tileHeight);
            // Any alpha bits in the colour mean cells outside the map are filled with it.
            boolean opaque = (tileMap.backgroundColor & ~0xffffff) != 0;
            if (opaque) {
                painter.setColor(tileMap.backgroundColor);
            }
            tileMap.prepare();
            // One tile more than fits, plus one for the partial tile: a 240-pixel view with
            // 32-pixel tiles needs 9 columns.
            int columns = (tileMap.viewWidth - 1) / tileMap.tileWidth + 2;
            int rows = (tileMap.viewHeight - 1) / tileMap.tileHeight + 2;
            int clipX = painter.getClipX();
            int clipY = painter.getClipY();
            int clipWidth = painter.getClipWidth();
            int clipHeight = painter.getClipHeight();
            for (int row = 0; row < rows; row++) {
                int tileY;
                // Rows and tiles outside the clip rectangle are skipped before any map lookup.
                if ((tileY = tileMap.viewY + row * tileMap.tileHeight - tileMap.offsetY) + tileMap.tileHeight > clipY && tileY < clipY + clipHeight) {
                    int mapRow;
                    boolean rowInside = (mapRow = tileMap.firstRow + row) >= 0 && mapRow < tileMap.mapHeight;
                    for (int column = 0; column < columns; column++) {
                        int tileX;
                        if ((tileX = tileMap.viewX + column * tileMap.tileWidth - tileMap.offsetX) + tileMap.tileWidth > clipX && tileX < clipX + clipWidth) {
                            int mapColumn = tileMap.firstColumn + column;
                            if (rowInside && mapColumn >= 0 && mapColumn < tileMap.mapWidth) {
                                int cell = (tileMap.firstColumn + column) % tileMap.mapWidth + tileMap.mapWidth * ((tileMap.firstRow + row) % tileMap.mapHeight);
                                int type = tileMap.cells[cell] & 0xff;
                                int flags;
                                // The sign bit marks a visible tile and the low 8 bits give its
                                // image index. Bits 29 and 30 flip it horizontally and vertically,
                                // matching the masks scn-load sets.
                                if (((flags = tileMap.tileFlags[type]) & tileMap.visibleMask) != 0) {
                                    int index = flags & tileMap.indexMask;
                                    // When animations are configured, the index is translated
                                    // through the tile map's current animation frame.
                                    if (tileMap.animationTiles != null) {
                                        index = tileMap.tileMapping[index];
                                    }
                                    int transform = 0;
                                    if ((flags & tileMap.flipXMask) != 0) {
                                        transform = 1;
                                    }
                                    if ((flags & tileMap.flipYMask) != 0) {
                                        transform |= 2;
                                    }
                                    painter.drawRegion(tileMap.tileset, tileX, tileY, tileMap.tileSourceX[index], tileMap.tileSourceY[index], tileMap.tileWidth,
                                            tileMap.tileHeight, transform);
                                }
                            } else if (opaque) {
                                painter.fillRect(tileX, tileY, tileMap.tileWidth, tileMap.tileHeight, true);
                            }
                        }
                    }
                }
            }
            // Layers 5 down to 2 are drawn behind the player and layer 1 in front. scn-crtobj puts
            // non-solid objects on 5 and solid ones on 3.
            drawLayer(painter, originX, originY, 5);
            drawLayer(painter, originX, originY, 4);
            drawLayer(painter, originX, originY, 3);
            drawLayer(painter, originX, originY, 2);
            player.draw(painter, originX, originY);
            drawLayer(painter, originX, originY, 1);
            if (hintVisible) {
                // The hint sits at the zone's horizontal centre, three quarters of a tile below
                // the zone's lower edge (zone.top in tiles), before drawSprite's own 8-pixel
                // shift.
                long hintX = currentZone.left * 2097152L + currentZone.width * 1048576L;
                long hintY = currentZone.top * 2097152L - 2097152L + 524288L;
                if (hintExamine) {
                    // Over one hint period the frame steps through 17, 18 and 19.
                    int frame = (int) (hintTime * 3L / 32768L);
                    drawSprite(painter, sprites, hintX, hintY, originX, originY, frame + 17, 72);
                } else {
                    // The arrow bounces only when exactly one of up and down is offered. The
                    // offset is 524288 scaled by Trig.sin of an angle that sweeps 0 to 179 over a
                    // period.
                    long bounce = hintUp ^ hintDown ? 524288L * Trig.sin((int) (hintTime * 180L / 32768L)) >> 16 : 0L;
                    if (hintUp) {
                        drawSprite(painter, sprites, hintX, hintY - bounce, originX, originY, 20, 72);
                    }
                    if (hintDown) {
                        drawSprite(painter, sprites, hintX, hintY - 524288L + bounce, originX, originY, 20, 74);
                    }
                }
            }
        } else if (component == leftButton) {
            // The button looks pressed while it is touched or while its key flag is set this
            // frame.
            level.drawMarker(painter, x, y, width, height, false, false, leftButton.pressed || leftPressed);
        } else if (component == rightButton) {
            level.drawSideMarker(painter, x, y, width, height, false, false, rightButton.pressed || rightPressed);
        } else if (component == textLayer) {
            switch (textState) {
                case 1:
                case 2:
                case 3:
                    if (textTime > 0L) {
                        int originX = (width >> 1) - (int) (cameraX + 32768L >> 16);
                        int originY = (height >> 1) + (int) (cameraY + 32768L >> 16);
                        // The margin is 5/4 of a bubble cell height. The wrap width uses the
                        // smaller screen side, so text wraps the same way in both orientations.
                        short bubbleHeight = sprites.heights[12];
                        int margin = bubbleHeight * 5 / 4;
                        int maxWidth = Math.min(width, height) - (margin << 1);
                        textBlock.layout(font, text, maxWidth, 4);
                        short arrowWidth = sprites.widths[14];
                        short arrowHeight = sprites.heights[14];
                        // The bubble points at the top of the speaker's box, or of the player's
                        // box without a speaker, and sits above it by the arrow, one bubble cell
                        // and half the text height.
                        long anchorX = textSpeaker != null ? textSpeaker.posX : player.posX;
                        long anchorY = textSpeaker != null ? textSpeaker.posY + textSpeaker.topOffset : player.posY + player.boxTop;
                        int textWidth = textBlock.maxLineWidth;
                        int textHeight = textBlock.totalHeight;
                        int centerX = originX + (int) (anchorX + 32768L >> 16);
                        int centerY = originY - (int) (anchorY + 32768L >> 16) - arrowHeight - bubbleHeight - (textHeight >> 1);
                        int boxX = centerX - (textWidth >> 1);
                        int boxY = centerY - (textHeight >> 1);
                        // The box is clamped inside the margins horizontally but only at the top
                        // vertically. A top clamp also moves centerY, so the grow animation starts
                        // from the clamped spot.
                        if (boxX < margin) {
                            boxX = margin;
                        } else if (boxX > width - margin - textWidth) {
                            boxX = width - margin - textWidth;
                        }
                        if (boxY < margin) {
                            boxY = margin;
                            centerY = margin + (textHeight >> 1);
                        }
                        // Size runs from half to full as textTime goes from 0 to 9830. textTime
                        // 4915 gives progress 7372, which is 75 percent.
                        int progress = (int) (textTime + 9830L) >> 1;
                        int drawX = centerX + (boxX - centerX) * progress / 9830;
                        int drawY = centerY + (boxY - centerY) * progress / 9830;
                        int drawWidth = textWidth * progress / 9830;
                        int drawHeight = textHeight * progress / 9830;
                        sprites.drawFrame(painter, drawX, drawY, drawWidth, drawHeight, BUBBLE_FRAMES, BUBBLE_TRANSFORMS, -1);
                        // The arrow and the text appear only when the bubble is fully open.
                        if (textTime == 9830L) {
                            int arrowHalf = (arrowWidth >> 1) + 1;
                            // The arrow follows the anchor but is kept inside the bubble's width.
                            int arrowX = Math.max(boxX + arrowHalf, Math.min(boxX + textWidth - arrowHalf, centerX));
                            sprites.drawTile(painter, arrowX, boxY + textHeight + bubbleHeight, 14, 72);
                            painter.setColor(-16777216);
                            textBlock.paint(painter, boxX, boxY);
                        }
                    }
                    break;
                default:
                    break;
            }
        } else if (component == textButton) {
            level.drawIcon(painter, x, y, width, height, textButton.pressed, sprites, textContinues ? 15 : 16);
        }
        component.paint(painter, x, y);
        if (component == playerIconPanel) {
            sprites.drawTile(painter, x, y, 1, 72);
            return;
        }
        if (component == powerPanel) {
            // The oxygen bar slides below the power bar on a quadratic ease. At oxygenBarTime
            // 16384 it is three quarters of the way down. An oxygen value of 655360 fills the bar.
            if (oxygenBarTime > 0L) {
                short barWidth = sprites.widths[9];
                short barHeight = sprites.heights[9];
                long remaining = 32768L - oxygenBarTime;
                int slide = barHeight + 4;
                int barY = y + slide - (int) (slide * remaining / 32768L * remaining / 32768L);
                int filled = (int) (barWidth * player.getOxygen() / 655360L);
                painter.pushClip();
                painter.resetClip();
                // The clip starts one bar height below the panel top, so the sliding bar appears
                // only in the strip beneath the power bar.
                painter.intersectClip(x, y + barHeight, barWidth, barHeight + slide);
                sprites.drawTile(painter, x, barY, 7, 36);
                painter.intersectClip(x, barY, filled, barHeight);
                sprites.drawTile(painter, x, barY, 9, 36);
                painter.popClip();
            }
            short barWidth = sprites.widths[8];
            short barHeight = sprites.heights[8];
            // Power is a percentage: 50 fills half the bar width.
            int filled = player.getPower() * barWidth / 100;
            painter.pushClip();
            painter.intersectClip(x, y, filled, barHeight);
            sprites.drawTile(painter, x, y, 8, 36);
            painter.popClip();
            return;
        }
        if (component == enemyHealthPanel) {
            if (trackedEnemy != null) {
                short barWidth = sprites.widths[8];
                short barHeight = sprites.heights[8];
                // The enemy bar fills in proportion to health over maxHealth. In orientation 1 it
                // is anchored to the right edge so that it shrinks toward the right.
                int filled = trackedEnemy.health * barWidth / trackedEnemy.maxHealth;
                painter.pushClip();
                if (input.getOrientation() == 1) {
                    painter.intersectClip(x + width - filled, y, filled, barHeight);
                } else {
                    painter.intersectClip(x, y, filled, barHeight);
                }
                sprites.drawTile(painter, x, y, 8, 36);
                painter.popClip();
                return;
            }
        } else if (component == enemyIconPanel) {
            sprites.drawTile(painter, x, y, trackedEnemyIcon, 72);
        }
    }

    /**
     * Draws the bodies of one layer in list order, so later bodies cover earlier ones.
     */
    private final void drawLayer(Painter painter, int originX, int originY, int layer) {
        int size = objects.size();
        for (int n = 0; n < size; n++) {
            PhysicsBody body;
            if ((body = (PhysicsBody) objects.elementAt(n)).layer == layer) {
                body.draw(painter, originX, originY);
            }
        }
    }

    /**
     * Converts rounded world coordinates to the screen with y flipped, then moves the sprite 8
     * pixels down.
     */
    protected static void drawSprite(Painter painter, SpriteSheet sheet, long x, long y, int originX, int originY, int frame, int anchor) {
        sheet.drawTile(painter, originX + (int) (x + 32768L >> 16), originY - (int) (y + 32768L >> 16) + 8, frame, anchor);
    }

    /**
     * Draws three consecutive frames at one spot, stacked in order.
     */
    protected static void drawSpriteTriple(Painter painter, SpriteSheet sheet, long x, long y, int originX, int originY, int frame, int anchor) {
        int screenX = originX + (int) (x + 32768L >> 16);
        int screenY = originY - (int) (y + 32768L >> 16) + 8;
        sheet.drawTile(painter, screenX, screenY, frame, anchor);
        sheet.drawTile(painter, screenX, screenY, frame + 1, anchor);
        sheet.drawTile(painter, screenX, screenY, frame + 2, anchor);
    }

    /**
     * Draws a bar 20 pixels wide above a world point for values 0 to 39321. The colour blends
     * through two halves split at 19660. Length is 1 plus value times 19 over 39321, so 19660
     * gives 10 pixels and 39321 exactly gives 20.
     */
    protected final void drawHealthBar(Painter painter, long x, long y, int originX, int originY, int value, int maxValue) {
        int barX = originX + (int) (x + 32768L >> 16) - 10;
        int barY = originY - (int) (y + 32768L >> 16) - 2;
        sprites.drawTile(painter, barX - 2, barY - 3, 10, 36);
        if (value < 19660) {
            painter.setColor(Painter.lerpColor(-16711936, -256, value, 19660));
        } else {
            painter.setColor(Painter.lerpColor(-256, -65536, value - 19660, 19660));
        }
        if (value > 0) {
            int length;
            if (value == 39321) {
                length = 20;
            } else {
                length = 1 + value * 19 / 39321;
            }
            painter.fillRect(barX, barY, length, 5, true);
        }
    }

    protected static void drawLine(Painter painter, long x1, long y1, long x2, long y2, int originX, int originY) {
        painter.drawLine(originX + (int) (x1 + 32768L >> 16), originY - (int) (y1 + 32768L >> 16), originX + (int) (x2 + 32768L >> 16),
                originY - (int) (y2 + 32768L >> 16));
    }

    /**
     * Sizes are cut to whole pixels. Anything under a pixel in either dimension draws nothing.
     */
    protected static void drawEllipse(Painter painter, long x, long y, long width, long height, int originX, int originY) {
        int pixelWidth = (int) (width >> 16);
        int pixelHeight = (int) (height >> 16);
        if (pixelWidth > 0 && pixelHeight > 0) {
            painter.fillEllipse(originX + (int) (x + 32768L >> 16) - (pixelWidth >> 1), originY - (int) (y + 32768L >> 16) - (pixelHeight >> 1) + 8,
                    pixelWidth, pixelHeight, true);
        }
    }

    /**
     * Only records presses (action 9). The frame loop and showText read and clear these flags.
     */
    public final void onEvent(Component component, int action, int value) {
        if (component == leftButton) {
            if (action == 9) {
                leftPressed = true;
                return;
            }
        } else if (component == rightButton) {
            if (action == 9) {
                rightPressed = true;
                return;
            }
        } else if (component == textButton && action == 9) {
            textDismissed = true;
        }
    }

    /**
     * Dispatches on the command name in args[0]. The setters only record names and invalidate
     * caches, and scn-load then loads whatever was invalidated. Most commands return null, while
     * the queries return BooleanConstants values.
     */
    public final Object call(Scope scope, Expression[] args) {
        int length = args.length;
        String command;
        // Only the name is stored. The scene string table is loaded on the next scn-load, and a
        // changed name drops the old table.
        if ((command = args[0].getString()).equals("scn-setprp")) {
            String name = args[1].evalString(scope);
            if (stringsName == null || !stringsName.equals(name)) {
                stringsName = name;
                sceneStrings = null;
                System.gc();
                Thread.yield();
            }
        } else if (command.equals("scn-setset")) {
            // Set and variant are compared with null allowed on either side. Any change drops the
            // tile data, background and object sprites so scn-load rebuilds them.
            String set = (String) args[1].eval(scope);
            String variant = length > 2 ? (String) args[2].eval(scope) : null;
            boolean setChanged = true;
            if (tileSet == null && set == null) {
                setChanged = false;
            } else if (tileSet != null && set != null && tileSet.equals(set)) {
                setChanged = false;
            }
            boolean variantChanged = true;
            if (tileSetVariant == null && variant == null) {
                variantChanged = false;
            } else if (tileSetVariant != null && variant != null && tileSetVariant.equals(variant)) {
                variantChanged = false;
            }
            if (setChanged || variantChanged) {
                tileSet = set;
                tileSetVariant = variant;
                tilesLoaded = false;
                backgroundColor = 0;
                background = null;
                backgroundTiled = false;
                tileImage = null;
                tileTypeCount = 0;
                tileFlags = null;
                tileKinds = null;
                tileHeightsLeft = null;
                tileHeightsRight = null;
                objectSprites = null;
                System.gc();
                Thread.yield();
            }
        } else if (command.equals("scn-setfgspr")) {
            // A changed or cleared name drops the cached object sheet. scn-load reloads it only
            // when a name is set.
            String name = length > 1 ? args[1].evalString(scope) : null;
            boolean changed = true;
            if (objectSpriteName == null && name == null) {
                changed = false;
            } else if (objectSpriteName != null && name != null && objectSpriteName.equals(name)) {
                changed = false;
            }
            if (changed) {
                objectSpriteName = name;
                objectSprites = null;
                System.gc();
                Thread.yield();
            }
        } else if (command.equals("scn-setnmespr")) {
            // Replaces the enemy type list and drops cached sheets for unlisted types. Sheets for
            // listed types that are missing are loaded on the next scn-load.
            enemyTypes.removeAllElements();
            for (int n = 1; n < length; n++) {
                enemyTypes.addElement(args[n].evalString(scope));
            }
            Enumeration enumeration = enemySprites.keys();
            while (enumeration.hasMoreElements()) {
                String type = (String) enumeration.nextElement();
                if (!enemyTypes.contains(type)) {
                    enemySprites.remove(type);
                }
            }
            System.gc();
            Thread.yield();
            return null;
        } else if (command.equals("scn-setmap")) {
            // Drops the cells and zones so scn-load reads the new map. Handlers keyed by old zones
            // remain until reset() runs.
            mapName = args[1].evalString(scope);
            mapCells = null;
            zones.removeAllElements();
            zonesByName.clear();
            System.gc();
            Thread.yield();
        } else if (command.equals("scn-load")) {
            // Loads only what is missing. It must follow the setters and come before objects are
            // created with scn-crtobj or the scene is run.
            if (sceneStrings == null && stringsName != null) {
                sceneStrings = new LocalizedStrings(new StringBuffer("gs").append(stringsName).append("s").toString(), ".p");
                sceneStrings.load(settings.getLanguage());
                System.gc();
                Thread.yield();
            }
            if (!tilesLoaded) {
                // Each tile set chooses a camera pin, a background and optional tile animations.
                // Each animation lists an animated tile, its frame sequence and a duration per
                // frame in delta units.
                cameraFlags = 0;
                int[] animatedTiles = null;
                int[][] animationFrames = null;
                long[][] animationDurations = null;
                int mapColor = 0;
                if ("w".equals(tileSet)) {
                    cameraFlags |= 4;
                    background = Bitmap.load("gwb.i");
                    horizonPercent = 32;
                    skyColor = -2169607;
                    groundColor = -8420462;
                } else if ("wc".equals(tileSet)) {
                    if ("dark".equals(tileSetVariant)) {
                        backgroundColor = -16777216;
                    } else {
                        background = Bitmap.load("gwcb.i");
                        backgroundTiled = true;
                    }
                    animatedTiles = new int[] {3, 1};
                    animationFrames = new int[][] {{5, 4, 3}, {1, 2}};
                    animationDurations = new long[][] {{11468L, 11468L, 11468L}, {18022L, 18022L}};
                    mapColor = -16777216;
                } else if ("s".equals(tileSet)) {
                    animatedTiles = new int[] {1, 2, 3, 4, 5, 8};
                    animationFrames = new int[][] {{1, 2}, {1, 2}, {3, 4}, {3, 4}, {5, 6, 7}, {8, 9, 8, 9, 8, 9}};
                    animationDurations = new long[][] {{16384L, 17367L}, {16711L, 17039L}, {19988L, 20316L}, {20971L, 20643L},
                            {9830L, 9830L, 9830L}, {98304L, 6553L, 98304L, 6553L, 6553L, 6553L}};
                    mapColor = -16777216;
                } else if ("sr".equals(tileSet)) {
                    animatedTiles = new int[] {3, 4, 6};
                    animationFrames = new int[][] {{2, 3, 2, 3, 2, 3}, {4, 5}, {6, 7}};
                    animationDurations = new long[][] {{147456L, 6553L, 147456L, 6553L, 6553L, 6553L}, {9830L, 9830L},
                            {9830L, 9830L}};
                    mapColor = -16777216;
                } else if ("c".equals(tileSet)) {
                    cameraFlags |= 4;
                    background = Bitmap.load("gcb.i");
                    horizonPercent = 40;
                    skyColor = -3024158;
                    groundColor = -14804469;
                } else if ("ci".equals(tileSet)) {
                    mapColor = -16777216;
                }
                String tileImageName = new StringBuffer("g").append(tileSet).append("t.i").toString();
                if (tileSetVariant != null && tileSetVariant.equals("dark")) {
                    // halve every palette colour to darken the tiles
                    PngDecoder decoder = PngDecoder.load(tileImageName);
                    // Rebuilds each palette entry's three bytes into one RGB value, halves each
                    // channel (for example 0xC8 becomes 0x64), writes the bytes back and marks the
                    // palette changed before the bitmap is created.
                    int entry = decoder.paletteLength / 3;
                    while (--entry >= 0) {
                        int offset = entry * 3 + decoder.paletteOffset;
                        int rgb;
                        int darker = ((rgb = (decoder.data[offset++] & 0xff) << 16 | (decoder.data[offset++] & 0xff) << 8
                                | decoder.data[offset] & 0xff) >> 16 & 0xff) >> 1 << 16 | (rgb >> 8 & 0xff) >> 1 << 8
                                | (rgb & 0xff) >> 1;
                        offset = entry * 3 + decoder.paletteOffset;
                        decoder.data[offset++] = (byte) (darker >> 16);
                        decoder.data[offset++] = (byte) (darker >> 8);
                        decoder.data[offset] = (byte) darker;
                        decoder.paletteChanged = true;
                    }
                    tileImage = decoder.createBitmap();
                } else {
                    tileImage = Bitmap.load(tileImageName);
                }
                try {
                    // The tile data is a type count followed by four ints per type: drawing flags,
                    // kind bits, and left and right surface heights. An IOException leaves the
                    // arrays partly filled.
                    DataInputStream stream = new DataInputStream(ResourceLoader.open(new StringBuffer("g").append(tileSet)
                            .append(".d").toString()));
                    tileTypeCount = stream.readInt();
                    tileFlags = new int[tileTypeCount];
                    tileKinds = new int[tileTypeCount];
                    tileHeightsLeft = new int[tileTypeCount];
                    tileHeightsRight = new int[tileTypeCount];
                    for (int n = 0; n < tileTypeCount; n++) {
                        tileFlags[n] = stream.readInt();
                        tileKinds[n] = stream.readInt();
                        tileHeightsLeft[n] = stream.readInt();
                        tileHeightsRight[n] = stream.readInt();
                    }
                    stream.close();
                } catch (IOException e) {}
                // Flag 1 marks a new tile image or tile size. The animation tables are compared by
                // reference and built anew on each load, so animated sets always set flag 2.
                if (tileMap.tileset != tileImage || tileMap.tileWidth != 32 || tileMap.tileHeight != 32) {
                    tileMap.tileset = tileImage;
                    tileMap.tileWidth = 32;
                    tileMap.tileHeight = 32;
                    tileMap.dirtyFlags |= 1;
                }
                tileMap.indexMask = 255;
                tileMap.flipXMask = 536870912;
                tileMap.flipYMask = 1073741824;
                tileMap.visibleMask = Integer.MIN_VALUE;
                tileMap.tileFlags = tileFlags;
                if (tileMap.animationTiles != animatedTiles || tileMap.animationFrames != animationFrames || tileMap.animationDurations != animationDurations) {
                    tileMap.animationTiles = animatedTiles;
                    tileMap.animationFrames = animationFrames;
                    tileMap.animationDurations = animationDurations;
                    tileMap.dirtyFlags |= 2;
                }
                tileMap.backgroundColor = mapColor;
                System.gc();
                Thread.yield();
                tilesLoaded = true;
            }
            // The object sheet loads only when a name is set and it is not cached yet.
            if (objectSpriteName != null && objectSprites == null) {
                objectSprites = SpriteSheet.load(new StringBuffer("g").append(objectSpriteName).append("s.i").toString(),
                        new StringBuffer("g").append(objectSpriteName).append("s.o").toString());
            }
            int size = enemyTypes.size();
            for (int n = 0; n < size; n++) {
                String type = (String) enemyTypes.elementAt(n);
                if (!enemySprites.containsKey(type)) {
                    SpriteSheet sheet = SpriteSheet.load(new StringBuffer("ge").append(type).append("s.i").toString(),
                            new StringBuffer("ge").append(type).append("s.o").toString());
                    enemySprites.put(type, sheet);
                }
            }
            // The map data is width, height, then width times height cell bytes in row-major order
            // from the top, then a zone count, and for each zone a UTF name, left and top as
            // shorts, and width and height as bytes.
            if (mapCells == null) {
                try {
                    DataInputStream stream = new DataInputStream(ResourceLoader.open(new StringBuffer("g").append(mapName)
                            .append(".d").toString()));
                    mapWidth = stream.readInt();
                    mapHeight = stream.readInt();
                    mapCells = new byte[mapWidth * mapHeight];
                    stream.readFully(mapCells);
                    worldWidth = mapWidth * 2097152L;
                    worldHeight = mapHeight * 2097152L;
                    int zoneCount = stream.readInt();
                    for (int n = 0; n < zoneCount; n++) {
                        String name = stream.readUTF();
                        short zoneLeft = stream.readShort();
                        short zoneTop = stream.readShort();
                        byte zoneWidth = stream.readByte();
                        byte zoneHeight = stream.readByte();
                        Bounds zone = new Bounds(zoneLeft, zoneTop, zoneWidth, zoneHeight);
                        zones.addElement(zone);
                        zonesByName.put(name, zone);
                    }
                    stream.close();
                } catch (IOException e) {}
                System.gc();
                Thread.yield();
                // The tile map reads the same cells array that tileAt reads.
                tileMap.mapWidth = mapWidth;
                tileMap.mapHeight = mapHeight;
                tileMap.cells = mapCells;
            }
            System.gc();
            Thread.yield();
            return null;
        } else if (command.equals("scn-filltiles")) {
            fillTiles(scope, args);
        } else if (command.equals("scn-settiles")) {
            setTiles(scope, args);
        } else if (command.equals("scn-onenter")) {
            // Enter, left and right scripts are stored unevaluated. onEnter runs once when the
            // fade-in completes, and the others are queued by triggerAction.
            onEnter = args[1];
        } else if (command.equals("scn-onlf")) {
            onLeft = args[1];
        } else if (command.equals("scn-onrt")) {
            onRight = args[1];
        } else if (command.equals("scn-ontouch")) {
            setZoneHandler(scope, args, touchHandlers);
        } else if (command.equals("scn-onex")) {
            setZoneHandler(scope, args, examineHandlers);
        } else if (command.equals("scn-onus")) {
            setZoneHandler(scope, args, useHandlers);
        } else if (command.equals("scn-onusit")) {
            // Registers or removes a handler for one item in one zone, with the script in args[3].
            // The zone stays active while another handler type or another item still uses it.
            String zoneName = args[1].evalString(scope);
            String item = args[2].evalString(scope);
            Bounds zone;
            if ((zone = (Bounds) zonesByName.get(zoneName)) != null) {
                Expression script;
                if ((script = args.length > 3 ? args[3] : null) != null) {
                    Hashtable handlers;
                    if ((handlers = (Hashtable) useItemHandlers.get(zone)) == null) {
                        handlers = new Hashtable();
                        useItemHandlers.put(zone, handlers);
                    }
                    handlers.put(item, script);
                    addActiveZone(zone);
                } else {
                    Hashtable handlers;
                    if ((handlers = (Hashtable) useItemHandlers.get(zone)) != null) {
                        handlers.remove(item);
                        if (handlers.isEmpty()) {
                            useItemHandlers.remove(zone);
                        }
                    }
                    removeActiveZone(zone);
                }
            }
        } else if (command.equals("scn-onup")) {
            setZoneHandler(scope, args, upHandlers);
        } else if (command.equals("scn-ondn")) {
            setZoneHandler(scope, args, downHandlers);
        } else if (command.equals("scn-onkill")) {
            // Keyed by the body object. Destroying or respawning a body with the same name does
            // not move the handler to the new body.
            String name = args[1].evalString(scope);
            PhysicsBody body;
            if ((body = (PhysicsBody) objectsByName.get(name)) != null) {
                killHandlers.put(body, args[2]);
            }
        } else if (command.equals("scn-crtobj")) {
            // The zone name must exist, because the lookup is dereferenced unchecked. For zone
            // left 4, top 2, width 2, height 3 in tiles, centerX is 5 tiles, bottomY 2 tiles and
            // middleY 3.5 tiles.
            String name = args[1].evalString(scope);
            String zoneName = args[2].evalString(scope);
            String type = args[3].evalString(scope);
            Bounds zone;
            long halfWidth = (zone = (Bounds) zonesByName.get(zoneName)).width * 1048576L;
            long halfHeight = zone.height * 1048576L;
            long centerX = zone.left * 2097152L + halfWidth;
            long bottomY;
            long middleY = (bottomY = zone.top * 2097152L) + halfHeight;
            // A centred object has its origin at the zone middle and a box from minus half to plus
            // half the height. Otherwise the origin is the zone bottom and the box spans the full
            // height upward.
            if (type.equals("object")) {
                boolean solid = args[4].evalBoolean(scope);
                boolean centered = args[5].evalBoolean(scope);
                int frame = args[6].evalInt(scope);
                long boxLeft = -halfWidth;
                long originY;
                long boxBottom;
                long boxHeight;
                if (centered) {
                    originY = middleY;
                    boxBottom = -halfHeight;
                    boxHeight = halfHeight;
                } else {
                    originY = bottomY;
                    boxBottom = 0L;
                    boxHeight = halfHeight << 1;
                }
                // Solid objects are drawn on layer 3 and others on layer 5, behind them.
                int layer = solid ? 3 : 5;
                PathMover object = new PathMover(this, objectSprites, centerX, originY);
                object.configure(boxLeft, halfWidth, boxBottom, boxHeight, layer, frame);
                objects.addElement(object);
                objectsByName.put(name, object);
            } else if (type.equals("sewers-leak")) {
                PathMover leak = new PathMover(this, objectSprites, centerX, bottomY);
                // Converts milliseconds to 16.16 time: 1500 becomes 98304.
                leak.setSpawner(((long) args[4].evalInt(scope) << 16) / 1000L);
                objects.addElement(leak);
                objectsByName.put(name, leak);
            } else if (type.equals("sewers-lift")) {
                PathMover lift = new PathMover(this, objectSprites, centerX, middleY);
                boolean moving = args[4].evalBoolean(scope);
                Bounds target = (Bounds) zonesByName.get(args[5].evalString(scope));
                long speed = ((long) args[6].evalInt(scope) << 16) / 1000L;
                // The lift runs between its own zone centre and the centre of the target zone,
                // which must exist.
                lift.setPath(moving, centerX, middleY, target.left * 2097152L + target.width * 1048576L, target.top * 2097152L + target.height * 1048576L, speed);
                objects.addElement(lift);
                objectsByName.put(name, lift);
                lifts.addElement(lift);
            } else if (type.equals("wasp")) {
                // Enemy sheets come from the cache by a fixed type name. The type must have been
                // listed by scn-setnmespr and loaded by scn-load, or the sheet is null.
                HoverEnemy wasp = new HoverEnemy(this, (SpriteSheet) enemySprites.get("wasp"), centerX, middleY);
                int health = args[4].evalInt(scope);
                boolean fast = args[5].evalBoolean(scope);
                int burstCount = args[6].evalInt(scope);
                long volleyInterval = ((long) args[7].evalInt(scope) << 16) / 1000L;
                wasp.configure(health, fast, ((long) args[8].evalInt(scope) << 16) / 1000L, volleyInterval, burstCount);
                objects.addElement(wasp);
                objectsByName.put(name, wasp);
            } else if (type.equals("spider")) {
                PatrolEnemy spider = new PatrolEnemy(this, (SpriteSheet) enemySprites.get("spider"), centerX, bottomY);
                // Distance arguments are in half tiles, since 1048576 is half of 2097152, and
                // times are in milliseconds.
                spider.init(args[4].evalInt(scope), args[5].evalInt(scope) * 1048576L, ((long) args[6].evalInt(scope) << 16) / 1000L,
                        args[7].evalInt(scope) * 1048576L, ((long) args[8].evalInt(scope) << 16) / 1000L);
                objects.addElement(spider);
                objectsByName.put(name, spider);
            } else if (type.equals("rat")) {
                ReboundingEnemy rat = new ReboundingEnemy(this, (SpriteSheet) enemySprites.get("rat"), centerX, bottomY);
                rat.start(args[4].evalInt(scope), ((long) args[5].evalInt(scope) << 16) / 1000L);
                objects.addElement(rat);
                objectsByName.put(name, rat);
            } else if (type.equals("alligator")) {
                Wanderer alligator = new Wanderer(this, (SpriteSheet) enemySprites.get("alligator"), centerX, bottomY);
                alligator.initAt(args[4].evalInt(scope), args[5].evalInt(scope) * 1048576L);
                objects.addElement(alligator);
                objectsByName.put(name, alligator);
            } else if (type.equals("hound")) {
                PounceEnemy hound = new PounceEnemy(this, (SpriteSheet) enemySprites.get("hound"), centerX, bottomY);
                hound.setup(args[4].evalInt(scope), args[5].evalBoolean(scope), ((long) args[6].evalInt(scope) << 16) / 1000L);
                objects.addElement(hound);
                objectsByName.put(name, hound);
            } else if (type.equals("mutant")) {
                DartEnemy mutant = new DartEnemy(this, (SpriteSheet) enemySprites.get("mutant"), centerX, bottomY);
                mutant.init(args[4].evalInt(scope), args[5].evalInt(scope), ((long) args[6].evalInt(scope) << 16) / 1000L,
                        ((long) args[7].evalInt(scope) << 16) / 1000L, args[8].evalInt(scope) * 1048576L, args[9].evalBoolean(scope));
                objects.addElement(mutant);
                objectsByName.put(name, mutant);
            }
        } else if (command.equals("scn-sgnobj")) {
            ((PhysicsBody) objectsByName.get(args[1].evalString(scope)))
                    .onSignal(length > 2 ? args[2].evalInt(scope) : 0, length > 3 ? args[3].evalInt(scope) : 0,
                    length > 4 ? args[4].evalInt(scope) : 0);
        } else if (command.equals("scn-dstobj")) {
            // Removes the body from the list at once instead of through removedObjects. A kill
            // handler keyed on it stays registered.
            String name = args[1].evalString(scope);
            PhysicsBody body;
            if ((body = (PhysicsBody) objectsByName.get(name)) != null) {
                objects.removeElement(body);
                objectsByName.remove(name);
            }
        } else if (command.equals("scn-setto")) {
            // Places the player at the bottom centre of the zone and resets the player's state.
            // The camera snaps only when args[2] is true; otherwise it eases over. An unknown zone
            // does nothing.
            String zoneName = args[1].evalString(scope);
            boolean snapCamera = length > 2 ? args[2].evalBoolean(scope) : false;
            Bounds zone;
            if ((zone = (Bounds) zonesByName.get(zoneName)) != null) {
                player.posX = zone.left * 2097152L + zone.width * 1048576L;
                player.posY = zone.top * 2097152L;
                player.reset();
                if (snapCamera) {
                    updateCamera(0L);
                }
            }
        } else if (command.equals("scn-look")) {
            player.setFacing(args[1].evalInt(scope));
        } else if (command.equals("scn-lookobj")) {
            // Faces the player toward a named object, passing 1 when the object is to the right
            // and 0 otherwise.
            long playerX = player.posX;
            PhysicsBody body;
            if ((body = (PhysicsBody) objectsByName.get(args[1].evalString(scope))) != null) {
                long bodyX = body.posX;
                player.setFacing(playerX < bodyX ? 1 : 0);
            }
        } else if (command.equals("scn-inwater")) {
            // The result is one of two script values, so it works directly in script conditions.
            if (player.isInWater()) {
                return BooleanConstants.trueValue;
            }
            return BooleanConstants.falseValue;
        } else if (command.equals("scn-useoxy")) {
            player.setUsingOxygen(args[1].evalBoolean(scope));
        } else if (command.equals("scn-pwrup")) {
            // Refills power only when not full and reports whether it did.
            if (!player.isFull()) {
                player.addPower(100);
                return BooleanConstants.trueValue;
            }
            return BooleanConstants.falseValue;
        } else if (command.equals("scn-run")) {
            // Blocks until the scene finishes or the level ends, then returns null to the script.
            run(scope);
        } else if (command.equals("scn-tx")) {
            showText(args[1].evalString(scope), length > 2 ? args[2].evalBoolean(scope) : false,
                    length > 3 ? args[3].evalString(scope) : null);
        } else if (command.equals("scn-exit") && !finishing) {
            // Ignored while already finishing. It stops the player, points the interpreter at the
            // next label, records script and optional position in the profile, and ends with
            // action 2 so power is saved.
            player.requestStop();
            String script = args[1].evalString(scope);
            interpreter.nextLabel = script;
            profile.setValue("script", script);
            if (length > 2) {
                profile.setValue("position", args[2].evalString(scope));
            }
            finish(2);
        }
        return null;
    }
}
