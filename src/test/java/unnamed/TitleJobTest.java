package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** The jobs of the start and the title: language and sound, the title menu, a new game over a saved one, pausing. */
public class TitleJobTest {
    private Host host;

    @After
    public void stop() throws Exception {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * The fully open list menu as {items, focused item}, read down the middle column from its
     * panel (0x0a0047, 16 pixels an item) and its focus box (0x5a64b4); null while none is open.
     * The game draws while this reads, so a reading counts only when the next one agrees.
     */
    static int[] menu(Host h) throws Exception {
        int[] last = null;
        for (int i = 0; i < 10; i++) {
            int top = -1, bottom = 0, box = -1;
            for (int y = 0; y < 220; y++) {
                int c = h.pixel(88, y);
                if (c == 0x0a0047) {
                    if (top < 0) {
                        top = y;
                    }
                    bottom = y;
                } else if (c == 0x5a64b4 && box < 0) {
                    box = y;
                }
            }
            int[] seen = top < 0 || box < 0 ? null : new int[] {(bottom - top - 5) / 16, (box - top - 4) / 16};
            if (i > 0 && Arrays.equals(seen, last)) {
                return seen;
            }
            last = seen;
        }
        return null;
    }

    /** Whether the colour shows in the column. */
    static boolean column(Host h, int x, int colour) throws Exception {
        for (int y = 0; y < 220; y++) {
            if (h.pixel(x, y) == colour) {
                return true;
            }
        }
        return false;
    }

    static void awaitMenu(final Host h, int items, int focus) throws Exception {
        final int[] want = {items, focus};
        assertTrue("menu " + items + "/" + focus + ", saw " + Arrays.toString(menu(h)),
                Host.waitFor(15000, () -> Arrays.equals(menu(h), want)));
    }

    /** Waits for the title (its backdrop at the top) and opens its menu with a key that picks nothing. */
    static int[] titleMenu(final Host h) throws Exception {
        assertTrue("title", Host.waitFor(25000, () -> h.pixel(88, 10) == 0x1e285a && h.pixel(88, 200) == 0xc87828));
        for (int i = 0; i < 20 && menu(h) == null; i++) {
            h.key(35);
            Host.waitFor(1000, () -> menu(h) != null);
        }
        return menu(h);
    }

    /** Takes a first start through the language and sound lists and the splash to the open title menu. */
    static int[] toTitle(Host h) throws Exception {
        awaitMenu(h, 4, 0);
        h.key(Host.FIRE);
        awaitMenu(h, 2, 0);
        h.key(Host.FIRE);
        return titleMenu(h);
    }

    /** Starts on fresh stores holding only a profile with these values. */
    static Host withProfile(Object... values) throws Exception {
        Fixtures.runtime();
        ProfileStore profile = new ProfileStore();
        for (int i = 0; i < values.length; i += 2) {
            profile.setValue((String) values[i], values[i + 1]);
        }
        profile.save();
        return Host.restart();
    }

    private static Object sound(String field) throws Exception {
        Field f = SoundPlayer.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    @Test
    public void languageAndSoundAreStoredAndPreselectedAtTheNextStart() throws Exception {
        host = Host.start();
        awaitMenu(host, 4, 0);
        host.keys(Host.DOWN, 2);
        awaitMenu(host, 4, 2);
        host.key(Host.FIRE);
        awaitMenu(host, 2, 0);
        host.key(Host.DOWN);
        awaitMenu(host, 2, 1);
        host.key(Host.FIRE);
        assertTrue(Host.waitFor(5000, () -> !Fixtures.settings().isSoundOn()));
        assertEquals("de", Fixtures.settings().getLanguage());
        host.stop();

        host = Host.restart();
        awaitMenu(host, 4, 2);
        host.key(Host.FIRE);
        awaitMenu(host, 2, 1);
    }

    @Test
    public void titleMenuHelpAboutVolumeAndExit() throws Exception {
        host = Host.start();
        assertArrayEquals("no resume game without a profile", new int[] {5, 0}, toTitle(host));
        final Host h = host;
        for (int item = 1; item <= 2; item++) {
            host.key(Host.DOWN);
            awaitMenu(host, 5, item);
            host.key(Host.FIRE);
            // help, then about (its text formatted with the MIDlet version): a text with the close button
            assertTrue(Host.waitFor(5000, () -> menu(h) == null && column(h, 145, 0xfac850)));
            host.key(Host.FIRE);
            awaitMenu(host, 5, item);
        }
        host.key(Host.DOWN);
        awaitMenu(host, 5, 3);
        host.key(Host.FIRE);
        // the volume menu: caption, slider and OK, read as three rows
        assertTrue(Host.waitFor(5000, () -> {
            int[] m = menu(h);
            return m != null && m[0] == 3;
        }));
        host.keys(Host.RIGHT, 3);
        host.key(Host.FIRE);
        awaitMenu(host, 5, 3);
        assertEquals(5, Fixtures.settings().getVolume());
        host.key(Host.DOWN);
        awaitMenu(host, 5, 4);
        host.key(Host.FIRE);
        assertTrue("exit ends the MIDlet", Host.waitFor(10000, () -> !h.isRunning()));
    }

    @Test
    public void newGameOverASavedProfileAsksFirst() throws Exception {
        host = withProfile("script", "s2", "mark", "old");
        assertArrayEquals("resume game, preselected", new int[] {6, 1}, toTitle(host));
        host.key(Host.UP);
        awaitMenu(host, 6, 0);
        host.key(Host.FIRE);
        awaitMenu(host, 2, 1);
        host.key(Host.FIRE);
        awaitMenu(host, 6, 0);
        assertEquals("cancel keeps the profile", "old", Fixtures.profile().getValue("mark"));
        host.key(Host.FIRE);
        awaitMenu(host, 2, 1);
        host.key(Host.UP);
        awaitMenu(host, 2, 0);
        host.key(Host.FIRE);
        // the new game saves its own profile at the storyboard
        assertTrue(Host.waitFor(15000, () -> "st".equals(Fixtures.profile().getValue("script"))));
        assertNull("delete old game removed the old values", Fixtures.profile().getValue("mark"));
    }

    @Test
    public void hidingMutesAndStopsTheClock() throws Exception {
        host = Host.start();
        final Host h = host;
        awaitMenu(host, 4, 0);
        host.key(Host.FIRE);
        awaitMenu(host, 2, 0);
        host.key(Host.FIRE);
        // the title theme starts as the title's two-second reveal begins
        final Field locator = SoundPlayer.class.getDeclaredField("locator");
        locator.setAccessible(true);
        assertTrue(Host.waitFor(25000, () -> sound("current") != null
                && "axatheme.s".equals(locator.get(sound("current"))) && ((SoundPlayer) sound("current")).isPlaying()));
        SoundPlayer theme = (SoundPlayer) sound("current");
        // as MicroEmulator's window does on minimise and restore
        MIDletAccess access = MIDletBridge.getMIDletAccess(host.midlet);
        access.pauseApp();
        assertEquals(Boolean.TRUE, sound("muted"));
        assertFalse(theme.isPlaying());
        assertFalse("no time passes while paused", Host.waitFor(3000, () -> h.pixel(88, 10) == 0x1e285a));
        access.startApp();
        long shown = System.currentTimeMillis();
        assertTrue("time goes on after startApp", Host.waitFor(10000, () -> h.pixel(88, 10) == 0x1e285a));
        assertTrue("the reveal goes on where it stopped", System.currentTimeMillis() - shown > 1000);
        assertEquals(Boolean.FALSE, sound("muted"));
        assertTrue(theme.isPlaying());
    }
}
