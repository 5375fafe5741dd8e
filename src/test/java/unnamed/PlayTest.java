package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;

/**
 * The script language, the profile commands and a resumed game, a scene played through the
 * canvas, and the pause and game-over menus. The game is reached by a saved profile and "resume
 * game"; gm.b continues at the profile's "script", and the scenes start at its "position" zone.
 */
public class PlayTest {
    private static final int PANEL = 0x0a0047, TEXT_BUTTON = 0x78dc78, CAVE_ROCK = 0x2d2823,
            EYE = 0xf0f0f0, HOUND = 0xb45a28, HEAD = 0xfadcb4, POWER = 0xdc2828;
    private Host host;
    /** The arrow toward where the hound was last drawn; its zone lies left of the fence. */
    private int houndSide = Host.LEFT;

    @After
    public void stop() throws Exception {
        if (host != null) {
            host.stop();
        }
    }

    /** The pixel shows (or, with want false, does not show) the colour on three reads in a row. */
    private boolean seen(int x, int y, int rgb, boolean want) throws Exception {
        for (int i = 0; i < 3; i++, Thread.sleep(15)) {
            if ((host.pixel(x, y) == rgb) != want) {
                return false;
            }
        }
        return true;
    }

    /** Presses the key until the next state shows. */
    private void advance(int key, Host.Condition next) throws Exception {
        assertTrue(Host.waitFor(25000, () -> {
            host.key(key);
            return Host.waitFor(1000, next);
        }));
    }

    /** Language, sound, splash and title menu, where "resume game" is preselected. */
    private void resume() throws Exception {
        assertTrue(Host.waitFor(5000, () -> seen(88, 78, PANEL, true)));
        advance(Host.FIRE, () -> seen(88, 95, PANEL, true) && seen(88, 85, PANEL, false));
        advance(Host.FIRE, () -> seen(88, 110, PANEL, false));
        advance(Host.LEFT, () -> seen(88, 62, PANEL, true));
        advance(Host.FIRE, () -> seen(88, 62, PANEL, false));
    }

    /** A fresh game whose saved profile holds the given pairs; an "items" value lists entries. */
    private void play(Object... pairs) throws Exception {
        host = Host.start();
        ProfileStore profile = new ProfileStore();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i].equals("items")) {
                for (String item : ((String) pairs[i + 1]).split(" ")) {
                    profile.entries.addElement(item);
                }
            } else {
                profile.setValue((String) pairs[i], pairs[i + 1]);
            }
        }
        profile.save();
        resume();
    }

    /** The game-over menu: two items, so it reaches lower than the pause menu's four. */
    private boolean gameOver() throws Exception {
        return seen(88, 92, PANEL, true) && seen(88, 80, PANEL, false);
    }

    private boolean textShown() throws Exception {
        return seen(88, 193, TEXT_BUTTON, true);
    }

    /** Waits for a speech bubble and closes it. */
    private void dismiss() throws Exception {
        assertTrue(Host.waitFor(10000, this::textShown));
        advance(Host.FIRE, () -> seen(88, 193, TEXT_BUTTON, false));
    }

    private void openBag() throws Exception {
        advance(Host.SOFT2, () -> seen(88, 110, PANEL, true));
        // The eye in slot 0 is drawn once the bag takes input.
        assertTrue(Host.waitFor(5000, () -> seen(34, 42, EYE, true)));
    }

    @Test
    public void languageEvaluatesAScript() {
        ScriptInterpreter interp = Fixtures.interpreter();
        // Each (= "x" 1) would throw if evaluated: branches and operands not needed are skipped.
        Fixtures.read("((set n 3) (define (label k) (concat \"s\" k))"
                + " (set out (concat (if (and (= n 3) (< 2 n) (not (eq n 4))) \"a\" (= \"x\" 1))"
                + " (if (or (< n 2) (eq (label n) \"s3\") (= \"x\" 1)) \"b\" \"-\")"
                + " (if (and (< n 2) (= \"x\" 1)) \"-\" \"c\")"
                + " (case (label n) \"s1\" \"-\" \"s3\" \"d\" \"s3\" \"-\")"
                + " (if (not (eq (case n 9 \"-\") \"-\")) \"e\" \"-\")))"
                + " (next (label 2)))").eval(interp.variables);
        assertEquals("abcde", interp.variables.get("out"));
        assertEquals("s2", interp.nextLabel);
    }

    @Test
    public void profileCommandsSaveAndTheGameResumesAtTheSavedScript() throws Exception {
        Fixtures.runtime();
        ScriptInterpreter interp = Fixtures.interpreter();
        Fixtures.read("((pset \"script\" \"s2\") (pset \"count\" 3) (pset \"flag\") (pset \"gone\" 1) (preset \"gone\")"
                + " (padd \"key\") (padd \"bulb\") (padd \"key\") (padd \"wire\") (prem \"key\")"
                + " (set seen (concat (pis \"flag\") (pis \"gone\") (pget \"count\") (pget \"script\"))))")
                .eval(interp.variables);
        assertEquals("truefalse3s2", interp.variables.get("seen"));
        assertEquals("[key, bulb, wire]", interp.persistent.entries.toString());
        assertTrue("nothing is stored before psave", Fixtures.profile().values.isEmpty());
        Fixtures.read("((premex \"key\" \"wire\") (psave))").eval(interp.variables);
        ProfileStore saved = Fixtures.profile();
        assertEquals("{count=3, flag=true, script=s2}", new TreeMap<Object, Object>(saved.values).toString());
        assertEquals("[key, wire]", saved.entries.toString());

        // On the next start "resume game" runs gm.b on this profile: it adds the power and goes on
        // to the cave.
        host = Host.restart();
        resume();
        assertTrue(Host.waitFor(15000, () -> seen(60, 205, CAVE_ROCK, true)));
        saved = Fixtures.profile();
        assertEquals("{count=3, flag=true, power=100, script=s2}", new TreeMap<Object, Object>(saved.values).toString());
        assertEquals("[key, wire]", saved.entries.toString());
    }

    /** Walks left from the bush to the fence and jumps it, toward the hound's zone. */
    private void toTheHound() throws Exception {
        host.hold(Host.LEFT, 4000);
        host.canvas.keyPressed(Host.LEFT);
        host.key(Host.UP);
        Thread.sleep(700);
        host.canvas.keyReleased(Host.LEFT);
    }

    /**
     * How far right of the player's head the hound is drawn, in pixels; null while either is not
     * drawn. The camera leads the player, so the player is not always mid-screen.
     */
    private Integer houndGap() {
        int player = host.middleOf(HEAD, 0, 40, 176, 144), hound = host.middleOf(HOUND, 0, 40, 176, 144);
        return player < 0 || hound < 0 ? null : hound - player;
    }

    /**
     * The middle of the power bar at the top left, which moves left as the power drops; -1 at no
     * power. The tracked enemy's bar in the same colour lies right of it.
     */
    private int power() {
        return host.middleOf(POWER, 0, 6, 88, 1);
    }

    /**
     * One strike at the hound, as a player would time it: FIRE held charges, the arrow toward where
     * the hound is drawn turns the player (again whenever it gets to the other side), and FIRE is
     * let go once the charge is enough to kill and the hound is drawn within 88 pixels (32 a tile), so
     * that the strike lands as it comes on. A hit taken meanwhile knocks the charge away, so FIRE is
     * let go and pressed anew after the knock-back. While the hound is not drawn within four
     * tiles, the player walks toward where it was.
     */
    private void strike() throws Exception {
        Integer gap = houndGap();
        if (gap == null || Math.abs(gap) > 128) {
            houndSide = gap == null ? houndSide : gap < 0 ? Host.LEFT : Host.RIGHT;
            host.hold(houndSide, 200);
            return;
        }
        // With no power left, FIRE would pick the game-over menu's retry.
        int power = power();
        if (power < 0) {
            return;
        }
        host.canvas.keyPressed(Host.FIRE);
        long charged = System.currentTimeMillis() + 350, end = charged + 2000;
        for (int side = 0; System.currentTimeMillis() < end; Thread.sleep(10), gap = houndGap()) {
            if (power() < power) {
                host.canvas.keyReleased(Host.FIRE);
                Thread.sleep(400);
                return;
            }
            if (gap != null) {
                houndSide = gap < 0 ? Host.LEFT : Host.RIGHT;
                if (houndSide != side) {
                    host.key(side = houndSide);
                }
                if (Math.abs(gap) < 88 && System.currentTimeMillis() >= charged) {
                    break;
                }
            }
        }
        host.canvas.keyReleased(Host.FIRE);
        Thread.sleep(500);
    }

    @Test
    public void sceneRunsZonesAnEnemyTheBagAndTheExit() throws Exception {
        play("script", "s1", "position", "bush", "power", 100, "visited1", Boolean.TRUE, "haswire", Boolean.TRUE,
                "items", "wire");
        dismiss();
        // The bag's eye examines the zone: the bush gives the key.
        openBag();
        host.key(Host.FIRE);
        dismiss();
        assertEquals(Boolean.TRUE, Fixtures.profile().getValue("gotkey"));

        // Walking right, the bulb spot's touch script runs and stops the walk with a bubble.
        host.canvas.keyPressed(Host.RIGHT);
        assertTrue(Host.waitFor(10000, this::textShown));
        host.canvas.keyReleased(Host.RIGHT);
        assertEquals("[wire, key, bulb]", Fixtures.profile().entries.toString());
        dismiss();
        dismiss();

        // Wire (slot 4) with bulb (slot 6) makes the flashlight.
        openBag();
        host.key(Host.DOWN);
        host.key(Host.FIRE);
        host.keys(Host.RIGHT, 2);
        host.key(Host.FIRE);
        dismiss();
        assertEquals(Boolean.TRUE, Fixtures.profile().getValue("hasflash"));
        assertEquals("[key, flashlight]", Fixtures.profile().entries.toString());

        // Walk left and jump the fence; the hound comes and is struck until its kill script saves.
        // The hound, the wasp and the rat can win a fight: the game-over menu's retry then starts
        // the scene anew at the bush, with its bubble, and the fight is fought again. A zone's
        // bubble met in the fight is closed.
        toTheHound();
        long end = System.currentTimeMillis() + 180000;
        for (int round = 1; Fixtures.profile().getValue("houndkilled") == null; ) {
            assertTrue("the fight ends in time", System.currentTimeMillis() < end);
            if (power() < 0 && Host.waitFor(10000, this::gameOver)) {
                assertTrue("three fights lost", ++round <= 3);
                advance(Host.FIRE, () -> !gameOver());
                dismiss();
                toTheHound();
            } else if (textShown()) {
                dismiss();
            } else {
                strike();
            }
        }
        dismiss();

        // Again from the manhole: down leaves by scn-exit, which saves the cave as the next script.
        host.stop();
        ProfileStore profile = Fixtures.profile();
        profile.setValue("position", "manhole");
        profile.save();
        host = Host.restart();
        resume();
        dismiss();
        advance(Host.DOWN, () -> "s2".equals(Fixtures.profile().getValue("script")));
        assertEquals("start", Fixtures.profile().getValue("position"));
        assertEquals("[flashlight]", Fixtures.profile().entries.toString());
        assertTrue(Host.waitFor(15000, () -> seen(60, 205, CAVE_ROCK, true)));
    }

    @Test
    public void pauseRetryRestartsTheSceneAndDeathShowsTheGameOverMenu() throws Exception {
        play("script", "s1", "power", 10, "visited1", Boolean.TRUE);
        dismiss();
        // The pause menu lists four items, so it reaches higher than the game-over menu's two.
        advance(Host.SOFT1, () -> seen(88, 76, PANEL, true));
        host.key(Host.DOWN);
        advance(Host.FIRE, () -> seen(88, 110, PANEL, false));
        // The scene starts again: its entry script shows its bubble once more.
        dismiss();

        // At the fence the hound jumps over; one bite takes the last power.
        host.canvas.keyPressed(Host.LEFT);
        assertTrue(Host.waitFor(20000, () -> seen(88, 92, PANEL, true)));
        assertFalse("two items: the game-over menu", Host.waitFor(500, () -> seen(88, 80, PANEL, true)));
        host.canvas.keyReleased(Host.LEFT);
    }
}
