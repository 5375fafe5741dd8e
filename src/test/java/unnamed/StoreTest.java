/*
 * Exercises Settings and ProfileStore against the runtime fixture's record stores. Raw records are
 * written through SetupScreen.openWriter and read back through openReader, to show exactly what
 * load accepts and what save writes. Records are deleted between steps so that Host.hasStore shows
 * whether a save wrote anything, which separates dirty objects from clean ones.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** Settings and ProfileStore in their record stores: round trips, corrections, dirty saves. */
public class StoreTest {

    @BeforeClass
    public static void runtime() throws Exception {
        Fixtures.runtime();
    }

    /**
     * Field order of a settings record: int version, UTF language, boolean sound, int volume;
     * corrected reads them back in the same order.
     */
    private static void writeSettings(int version, String language, boolean sound, int volume) throws Exception {
        DataOutputStream out = SetupScreen.openWriter("settings");
        out.writeInt(version);
        out.writeUTF(language);
        out.writeBoolean(sound);
        out.writeInt(volume);
        out.close();
    }

    private static Settings loadSettings() {
        Settings settings = new Settings();
        settings.load();
        return settings;
    }

    /**
     * The effective volume is 0 while sound is off, as the saved "de false 7 0" shows.
     */
    private static String describe(Settings s) {
        return s.getLanguage() + " " + s.isSoundOn() + " " + s.getVolume() + " " + s.getEffectiveVolume();
    }

    @Test
    public void settingsRoundTripAndDefaults() throws Exception {
        // With no record, load leaves the defaults: en, sound on, volume 2.
        SetupScreen.deleteRecord("settings");
        Settings settings = loadSettings();
        assertEquals("en true 2 2", describe(settings));
        settings.setLanguage("de");
        settings.setSoundOn(false);
        settings.setVolume(7);
        settings.save();
        assertEquals("de false 7 0", describe(loadSettings()));

        // Save writes version 1, so a version 2 record is ignored as a whole.
        writeSettings(2, "sv", false, 5);
        assertEquals("another version keeps the defaults", "en true 2 2", describe(loadSettings()));
    }

    /** Loads a stored record and saves it; returns the record as then stored. */
    private static String corrected(String language, boolean sound, int volume) throws Exception {
        writeSettings(1, language, sound, volume);
        loadSettings().save();
        DataInputStream in = SetupScreen.openReader("settings");
        return in.readInt() + " " + in.readUTF() + " " + in.readBoolean() + " " + in.readInt();
    }

    @Test
    public void settingsCorrectionsAreSavedAndCleanSettingsAreNot() throws Exception {
        // fr is replaced by en and volume 0 is raised to 1. These corrections make save write the
        // record, while es and volume 5 pass unchanged.
        assertEquals("1 en true 5", corrected("fr", true, 5));
        assertEquals("1 es false 1", corrected("es", false, 0));

        Settings settings = loadSettings();
        // The last load left volume at 1, so setting 1 changes nothing and the settings stay
        // clean; with the record deleted, save must not recreate it.
        settings.setVolume(1);
        SetupScreen.deleteRecord("settings");
        settings.save();
        assertFalse("unchanged settings are not written", Host.hasStore("settings"));
    }

    @Test
    public void profileRoundTripKeepsTypesAndOrder() {
        ProfileStore profile = new ProfileStore();
        profile.setValue("flag", Boolean.TRUE);
        profile.setValue("count", new Integer(-3));
        profile.setValue("label", "x y");
        profile.entries.addElement("key");
        profile.entries.addElement("axe");
        profile.entries.addElement("rope");
        profile.save();

        ProfileStore loaded = new ProfileStore();
        // For the equality checks to hold, load must replace these stale values and entries, not
        // merge with them.
        loaded.setValue("stale", "old");
        loaded.entries.addElement("stale");
        loaded.load();
        assertEquals(profile.values, loaded.values);
        assertEquals(profile.entries, loaded.entries);
        assertFalse(loaded.dirty);

        SetupScreen.deleteRecord("profile");
        loaded.save();
        assertFalse("a loaded profile is clean", Host.hasStore("profile"));
        // Removing index 1 drops axe and makes the profile dirty, so this save writes.
        loaded.removeEntry(1);
        loaded.save();
        profile.load();
        assertEquals("[key, rope]", profile.entries.toString());

        SetupScreen.deleteRecord("profile");
        // With no record, load empties both values and entries.
        profile.load();
        assertTrue(profile.values.isEmpty() && profile.entries.isEmpty());
    }

    @Test
    public void truncatedProfileKeepsWhatWasRead() throws Exception {
        // A count of 2, then a complete first value n = 42, then a second value that stops after
        // the int following s; load keeps what it read before the data ran out.
        DataOutputStream out = SetupScreen.openWriter("profile");
        out.writeInt(2);
        out.writeUTF("n");
        out.writeInt(1);
        out.writeInt(42);
        out.writeUTF("s");
        out.writeInt(2);
        out.close();
        ProfileStore profile = new ProfileStore();
        profile.load();
        assertEquals("{n=42}", profile.values.toString());
        assertTrue(profile.entries.isEmpty());
        assertFalse(profile.dirty);
    }
}
