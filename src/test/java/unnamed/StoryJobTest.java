package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;

/** The jobs of the storyboard and the end screen, reached from the title menu. */
public class StoryJobTest {
    private Host host;

    @After
    public void stop() throws Exception {
        if (host != null) {
            host.stop();
        }
    }

    /** Opens a screen's menu with the left soft key, pressed again only if no menu came. */
    private static void openMenu(final Host h) throws Exception {
        for (int i = 0; i < 10 && TitleJobTest.menu(h) == null; i++) {
            h.key(Host.SOFT1);
            Host.waitFor(1500, () -> TitleJobTest.menu(h) != null);
        }
    }

    /** A new game from a fresh start, up to the storyboard's scroll, then its menu's command n. */
    private Host storyboardCommand(int n) throws Exception {
        host = Host.start();
        final Host h = host;
        assertArrayEquals(new int[] {5, 0}, TitleJobTest.toTitle(host));
        host.key(Host.FIRE);
        assertTrue(Host.waitFor(15000, () -> scrolling(h)));
        openMenu(host);
        TitleJobTest.awaitMenu(host, 5, 0);
        host.keys(Host.DOWN, n);
        TitleJobTest.awaitMenu(host, 5, n);
        host.key(Host.FIRE);
        return h;
    }

    /** The storyboard's frame and its command button, shown once it scrolls. */
    private static boolean scrolling(Host h) {
        return h.pixel(27, 100) == 0x6e4b28 && h.pixel(6, 200) == 0x3c3c5a;
    }

    @Test
    public void storyboardBackReturnsUnsavedAndItsEndSaves() throws Exception {
        final Host h = storyboardCommand(4);
        assertArrayEquals("back at the title, resume offered", new int[] {6, 1}, TitleJobTest.titleMenu(host));
        assertEquals("as gm.b saved it before the storyboard", "st", Fixtures.profile().getValue("script"));

        host.key(Host.FIRE);
        assertTrue(Host.waitFor(15000, () -> scrolling(h)));
        // RIGHT held doubles the scroll
        host.canvas.keyPressed(Host.RIGHT);
        assertTrue("scene s1 after the storyboard's end", Host.waitFor(40000, () -> h.pixel(5, 170) == 0x46a03c));
        host.canvas.keyReleased(Host.RIGHT);
        assertEquals("s1", Fixtures.profile().getValue("script"));
    }

    @Test
    public void aSecondStoryboardInOneGameRunsToo() throws Exception {
        // The game reads its scripts from the class path, where this one comes before gst.b.
        File script = new File(new File(StoryJobTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "gst.b");
        FileOutputStream out = new FileOutputStream(script);
        out.write(Fixtures.encode("((sto-init) (sto-txt \"story1\") (sto-run) (sto-init) (sto-txt \"story2\") (sto-run) (go \"s1\"))"));
        out.close();
        try {
            final Host h = storyboardCommand(2);
            assertTrue("skipped", Host.waitFor(10000, () -> !scrolling(h)));
            assertTrue("the second storyboard", Host.waitFor(15000, () -> scrolling(h)));
        } finally {
            script.delete();
        }
    }

    @Test
    public void completedShowsTheEndScreenDeletesTheProfileAndBackGoesToTheTitle() throws Exception {
        host = TitleJobTest.withProfile("script", "end");
        final Host h = host;
        assertArrayEquals(new int[] {6, 1}, TitleJobTest.toTitle(host));
        host.key(Host.FIRE);
        // the end screen's backdrop fills from the top down in five seconds
        assertTrue(Host.waitFor(15000, () -> h.pixel(2, 2) == 0x285a32));
        assertFalse("profile deleted", Host.hasStore("profile"));
        assertTrue(Host.waitFor(10000, () -> h.pixel(2, 217) == 0x285a32));
        openMenu(host);
        TitleJobTest.awaitMenu(host, 3, 0);
        host.keys(Host.DOWN, 2);
        TitleJobTest.awaitMenu(host, 3, 2);
        host.key(Host.FIRE);
        assertArrayEquals("the title again, without resume", new int[] {5, 0}, TitleJobTest.titleMenu(host));
    }
}
