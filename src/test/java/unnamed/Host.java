package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;

import core.DCEMIDlet;

/**
 * Starts the real MIDlet in MicroEmulator's headless device, as the README's headless command
 * does, with in-memory record stores that a test may keep from one start to the next. Keys and
 * taps go through the game canvas; the screen is read back from its off-screen buffer.
 */
final class Host {
    static final int SOFT1 = -6, SOFT2 = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    private static RecordStoreManager stores;

    final DCEMIDlet midlet;
    final GameCanvas canvas;

    private Host(DCEMIDlet midlet, GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** A start with fresh, empty record stores. */
    static Host start() throws Exception {
        stores = null;
        return restart();
    }

    /** A start that keeps the record stores of the previous start. */
    static Host restart() throws Exception {
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(new Headless());
        common.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                "axa.AxaMIDlet", "--propertiesjad", "axa.jad")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        if (stores == null) {
            stores = common.getRecordStoreManager();
        } else {
            common.setRecordStoreManager(stores);
        }
        common.initMIDlet(true);
        DCEMIDlet midlet = (DCEMIDlet) MIDletBridge.getCurrentMIDlet();
        return new Host(midlet, (GameCanvas) midlet.getInput());
    }

    /** Ends the MIDlet as the device would and waits for its worker. */
    void stop() throws Exception {
        waitFor(5000, () -> midlet.worker != null);
        midlet.destroyApp(true);
        midlet.worker.join(10000);
    }

    boolean isRunning() {
        return midlet.worker != null && midlet.worker.isAlive();
    }

    /** A field of the canvas's key latches, read under its lock. */
    private int latch(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        Field lock = GameCanvas.class.getDeclaredField("lock");
        lock.setAccessible(true);
        synchronized (lock.get(canvas)) {
            return field.getInt(canvas);
        }
    }

    /** Waits until the game's next frame has seen the keys let go. */
    private void awaitRelease() throws Exception {
        waitFor(2000, () -> latch("keysAny") == latch("keysHeld"));
    }

    /**
     * Presses and releases a key, each time waiting until a frame of the game has taken it, so
     * that two presses never fall into one frame.
     */
    void key(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        waitFor(2000, () -> latch("keysPressed") == 0);
        canvas.keyReleased(keyCode);
        awaitRelease();
    }

    void keys(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(keyCode);
        }
    }

    /** Holds a key down for the given time. */
    void hold(int keyCode, long millis) throws Exception {
        canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        canvas.keyReleased(keyCode);
        awaitRelease();
    }

    /** The last frame flushed to the display; null before the first. */
    private static Image screen() {
        return ((J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
    }

    /** The colour of a screen pixel in the last frame, without alpha; -1 before the first frame. */
    int pixel(int x, int y) {
        Image screen = screen();
        if (screen == null) {
            return -1;
        }
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /** The middle of the columns where the colour shows in the screen's rectangle, else -1. */
    int middleOf(int colour, int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        screen().getRGB(rgb, 0, width, x, y, width, height);
        int left = width, right = -1;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xffffff) == colour) {
                left = Math.min(left, i % width);
                right = Math.max(right, i % width);
            }
        }
        return right < 0 ? -1 : x + (left + right) / 2;
    }

    static boolean hasStore(String name) {
        String[] names = RecordStore.listRecordStores();
        return names != null && Arrays.asList(names).contains(name);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Polls until the condition holds; false after the time runs out. */
    static boolean waitFor(long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }
}
