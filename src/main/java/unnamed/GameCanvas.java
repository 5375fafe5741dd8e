/*
 * Turns key codes into bit masks and pointer events into position and state fields, all written by
 * the event callbacks under one lock. nextFrame copies them into snapshot fields and clears the
 * one-shot latches, so the getters give the same view for the whole frame. sizeChanged only sets a
 * flag; hasSizeChanged consumes it and re-reads width, height and orientation, where 1 means
 * portrait or square and 2 landscape. showNotify and hideNotify update the MIDlet's visible flag
 * and state. paintWith draws a Drawable into the off-screen buffer and flushes it.
 */
package unnamed;

import javax.microedition.lcdui.Display;

import core.DCEMIDlet;

/**
 * The full-screen canvas. Key and pointer events are latched under a lock, and nextFrame hands
 * them to the game once per frame.
 */
public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements InputState {

    private final DCEMIDlet midlet;
    private final Display display;
    private final Painter painter = new Painter();
    /**
     * Guards the callback-written fields and sizePending; the snapshot fields and width, height
     * and orientation are read without it.
     */
    private final Object lock = new Object();

    private int width;
    private int height;
    private int orientation;
    private boolean orientationChanged;
    private boolean sizePending;

    // Written by the event callbacks.
    private int keysHeld;
    /**
     * Collects every press since the last nextFrame, so a key pressed and released between two
     * frames is still seen in one frame.
     */
    private int keysPressed;
    private boolean pointerDown;
    /**
     * Same role as keysPressed for a tap: a press released before nextFrame still shows as pressed
     * for one frame.
     */
    private boolean pointerPressLatch;
    private int lastX;
    private int lastY;
    /**
     * 1 after a key press, 2 after a pointer press; releases and drags leave it unchanged.
     */
    private int lastEventType;

    // Latched by nextFrame.
    private int keysCurrent;
    private int keysAny;
    private boolean pointerActive;
    private boolean pointerPressed;
    private int pointerX;
    private int pointerY;
    private int eventType;

    public GameCanvas(DCEMIDlet midlet, Display display) {
        // Passing false keeps key events flowing to keyPressed and keyReleased.
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        this.display = display;
        this.width = getWidth();
        this.height = getHeight();
        // 240 by 320 gives 1, 320 by 240 gives 2, and a square screen gives 1.
        this.orientation = this.width <= this.height ? 1 : 2;
    }

    /**
     * Resumes the MIDlet and starts the worker on the first show.
     */
    protected final void showNotify() {
        this.midlet.visible = true;
        this.midlet.updateState();
        // The worker is created only once; later shows only update the state.
        if (this.midlet.worker == null) {
            this.midlet.worker = new Thread(this.midlet);
            this.midlet.worker.start();
        }
    }

    /**
     * Pauses the MIDlet and lets go of the held keys and the pointer. A hideNotify while this
     * canvas is still shown is no hide: MicroEmulator sends one after setCurrent of the canvas
     * that is already current, as DCEMIDlet.startApp does on resume.
     */
    protected final void hideNotify() {
        if (isShown()) {
            return;
        }
        this.midlet.visible = false;
        this.midlet.updateState();
        // Held keys and the pointer are dropped so nothing stays held when the canvas returns;
        // keysPressed is kept, so a press made before the hide still reaches the next frame.
        synchronized (this.lock) {
            this.keysHeld = 0;
            this.pointerDown = false;
        }
    }

    protected final void sizeChanged(int width, int height) {
        synchronized (this.lock) {
            // The new size is not stored here; the caller of hasSizeChanged reads it with getWidth
            // and getHeight.
            this.sizePending = true;
        }
    }

    /**
     * Soft keys by code, digits as 1 << digit, * and # as 1024 and 2048, and the arrows and FIRE
     * through their game actions as 65536 to 1048576.
     */
    private int keyBits(int keyCode) {
        switch (keyCode) {
            case -6:
                return 4096;
            case -7:
                return 8192;
            case 42:
                return 1024;
            case 35:
                return 2048;
        }
        int bits = 0;
        if (keyCode >= 48 && keyCode <= 57) {
            // Key '5' (53) gives 1 << 5 = 32; a digit keeps its bit when it also maps to a game
            // action below.
            bits = 1 << keyCode - 48;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // A code without a game action then adds no direction or FIRE bit.
            action = 0;
        }
        switch (action) {
            case UP:
                bits |= Container.UP;
                break;
            case DOWN:
                bits |= Container.DOWN;
                break;
            case LEFT:
                bits |= Container.LEFT;
                break;
            case RIGHT:
                bits |= Container.RIGHT;
                break;
            case FIRE:
                bits |= 1048576;
                break;
        }
        return bits;
    }

    protected final void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        synchronized (this.lock) {
            this.keysHeld |= bits;
            this.keysPressed |= bits;
            this.lastEventType = 1;
        }
    }

    protected final void keyReleased(int keyCode) {
        int bits = keyBits(keyCode);
        synchronized (this.lock) {
            // Only keysHeld is cleared, so the press stays in keysPressed until nextFrame takes
            // it.
            this.keysHeld &= ~bits;
        }
    }

    protected final void pointerPressed(int x, int y) {
        synchronized (this.lock) {
            this.pointerDown = true;
            this.pointerPressLatch = true;
            this.lastX = x;
            this.lastY = y;
            this.lastEventType = 2;
        }
    }

    protected final void pointerDragged(int x, int y) {
        synchronized (this.lock) {
            this.lastX = x;
            this.lastY = y;
        }
    }

    protected final void pointerReleased(int x, int y) {
        synchronized (this.lock) {
            this.pointerDown = false;
            this.lastX = x;
            this.lastY = y;
        }
    }

    public final int getCanvasWidth() {
        return this.width;
    }

    public final int getCanvasHeight() {
        return this.height;
    }

    /**
     * Consuming a size change re-reads the size and the orientation.
     */
    public final boolean hasSizeChanged() {
        synchronized (this.lock) {
            if (!this.sizePending) {
                return false;
            }
            // The flag is cleared before the size is read, so a change arriving during the read
            // sets it again and is reported on the next call.
            this.sizePending = false;
        }
        this.width = getWidth();
        this.height = getHeight();
        int orientation = this.width <= this.height ? 1 : 2;
        // Holds until the next consumed size change, so it only has meaning right after
        // hasSizeChanged returned true.
        this.orientationChanged = orientation != this.orientation;
        this.orientation = orientation;
        return true;
    }

    public final boolean orientationChanged() {
        return this.orientationChanged;
    }

    public final int getOrientation() {
        return this.orientation;
    }

    /**
     * Draws synchronously, so the frame is on screen when this returns.
     */
    public final void paintWith(Drawable d) {
        // The live canvas size is used, so a frame paints at the current size even before a
        // pending change is consumed.
        this.painter.begin(getGraphics(), getWidth(), getHeight());
        d.draw(this.painter);
        flushGraphics();
    }

    public final void nextFrame() {
        synchronized (this.lock) {
            // The snapshot and the latch clearing happen under one lock, so no event can land
            // between them and be lost.
            this.keysCurrent = this.keysPressed;
            this.keysAny = this.keysHeld | this.keysPressed;
            this.pointerPressed = this.pointerPressLatch;
            this.pointerActive = this.pointerDown;
            this.pointerX = this.lastX;
            this.pointerY = this.lastY;
            this.eventType = this.lastEventType;
            this.keysPressed = 0;
            this.pointerPressLatch = false;
        }
    }

    public final int getKeysCurrent() {
        return this.keysCurrent;
    }

    public final int getKeysAny() {
        return this.keysAny;
    }

    public final boolean isKeyPressed(int mask) {
        return (getKeysCurrent() & mask) != 0;
    }

    public final boolean isKeyAny(int mask) {
        return (getKeysAny() & mask) != 0;
    }

    public final boolean isPointerActive() {
        return this.pointerActive;
    }

    public final boolean isPointerPressed() {
        return this.pointerPressed;
    }

    public final int getPointerX() {
        return this.pointerX;
    }

    public final int getPointerY() {
        return this.pointerY;
    }

    public final int getEventType() {
        return this.eventType;
    }
}
