/*
 * Screen object that ties an input and display source, a pointer handler and a root container
 * together. tick keeps the root sized to the canvas and asks the display to paint with this object
 * as the Drawable. draw passes painting to the pointer handler, and paintChild fills the root's
 * area before painting each component. pointerHandler must be set before tick or draw is called.
 * Static helpers read record 1 of a named RMS record store, return a writer that goes through
 * RecordStoreOutputStream, and delete a store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SetupScreen implements Drawable, PaintListener {

    public InputState display;
    public Level level;
    public Settings settings;
    public LayoutContainer root = null;
    public OptionsMenu menu = null;
    public PointerHandler pointerHandler = null;
    public long timestamp = 0L;

    public SetupScreen(InputState display, Level level, Settings settings) {
        this.display = display;
        this.level = level;
        this.settings = settings;
    }

    public final void tick() {
        // On a size change, root is resized to the canvas and laid out before the timer resets and
        // before this frame paints.
        if (this.display.hasSizeChanged()) {
            this.pointerHandler.setRootSize(this.display.getCanvasWidth(), this.display.getCanvasHeight());
            this.pointerHandler.refresh();
            this.level.resetTimer();
        }
        this.display.paintWith(this);
    }

    public final void draw(Painter painter) {
        this.pointerHandler.paint(painter);
    }

    public final void paintChild(Painter painter, Component component, int x, int y, int width, int height) {
        if (component == this.root) {
            // Only the root gets this full-area fill, so other components paint over their
            // parent's content.
            painter.setColor(-16777216);
            painter.fillRect(0, 0, width, height, true);
        }
        component.paint(painter, x, y);
    }

    /**
     * Leaves every field null, so the screen cannot tick or draw until they are assigned.
     */
    public SetupScreen() {
    }

    /**
     * Opens the store only if it already exists and reads record id 1. Any RecordStoreException
     * gives null, and a store that was opened is closed even when reading failed.
     */
    public static byte[] readRecord(String store) {
        RecordStore records = null;
        byte[] data = null;

        try { data = (records = RecordStore.openRecordStore(store, false)).getRecord(1); }
        catch (RecordStoreException e) { }

        if (records != null) {
            try { records.closeRecordStore(); }
            catch (RecordStoreException e) { }
        }

        return data;
    }

    public static DataInputStream openReader(String key) {
        byte[] data = readRecord(key);

        // Returns null when no record could be read, which ProfileStore and Settings take to mean
        // "use defaults".
        return data != null ? new DataInputStream(new ByteArrayInputStream(data)) : null;
    }

    public static DataOutputStream openWriter(String key) {
        return new DataOutputStream(new RecordStoreOutputStream(key));
    }

    public static void deleteRecord(String key) {
        // A store that cannot be deleted, including one that does not exist, is ignored silently.
        try { RecordStore.deleteRecordStore(key); }
        catch (RecordStoreException e) { }
    }
}
