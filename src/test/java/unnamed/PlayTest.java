package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TreeMap;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 4, 5, 7 and 8 of issue 7: the script language, the profile commands and a resumed game,
 * a scene played through the canvas, and the pause and game-over menus. The game is reached by a
 * saved profile and "resume game"; gm.b continues at the profile's "script", and the scenes start
 * at its "position" zone.
 */
public class PlayTest {
    private static final int PANEL = 0x0a0047, TEXT_BUTTON = 0x78dc78, CAVE_ROCK = 0x2d2823,
            EYE = 0xf0f0f0, HOUND = 0xb45a28;
    private Host host;

    @After
    public void stop() throws Exception {
        if (host != null) {
            host.stop();
        }
    }

    /** An interpreter with the language and profile commands bound as Level binds them. */
    private static ScriptInterpreter interpreter() {
        ScriptInterpreter interp = new ScriptInterpreter(null, new Level(), new Settings());
        String names = "set define if not and or = < concat eq case next pis pget pset preset padd prem premex psave";
        for (String name : names.split(" ")) {
            interp.variables.define(name, interp);
        }
        return interp;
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

    private static ProfileStore stored() {
        ProfileStore profile = new ProfileStore();
        profile.load();
        return profile;
    }

    @Test
    public void languageEvaluatesAScript() {
        ScriptInterpreter interp = interpreter();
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
        ScriptInterpreter interp = interpreter();
        Fixtures.read("((pset \"script\" \"s2\") (pset \"count\" 3) (pset \"flag\") (pset \"gone\" 1) (preset \"gone\")"
                + " (padd \"key\") (padd \"bulb\") (padd \"key\") (padd \"wire\") (prem \"key\")"
                + " (set seen (concat (pis \"flag\") (pis \"gone\") (pget \"count\") (pget \"script\"))))")
                .eval(interp.variables);
        assertEquals("truefalse3s2", interp.variables.get("seen"));
        assertEquals("[key, bulb, wire]", interp.persistent.entries.toString());
        assertTrue("nothing is stored before psave", stored().values.isEmpty());
        Fixtures.read("((premex \"key\" \"wire\") (psave))").eval(interp.variables);
        ProfileStore saved = stored();
        assertEquals("{count=3, flag=true, script=s2}", new TreeMap<Object, Object>(saved.values).toString());
        assertEquals("[key, wire]", saved.entries.toString());

        // On the next start "resume game" runs gm.b on this profile: it adds the power and goes on
        // to the cave.
        host = Host.restart();
        resume();
        assertTrue(Host.waitFor(15000, () -> seen(60, 205, CAVE_ROCK, true)));
        saved = stored();
        assertEquals("{count=3, flag=true, power=100, script=s2}", new TreeMap<Object, Object>(saved.values).toString());
        assertEquals("[key, wire]", saved.entries.toString());
    }

    /** Holds FIRE to charge, turns toward the given side meanwhile and lets go to strike. */
    private void strike(int side) throws Exception {
        host.canvas.keyPressed(Host.FIRE);
        Thread.sleep(100);
        host.key(side);
        host.hold(Host.FIRE, 400);
        Thread.sleep(300);
    }

    /** The side of the player (mid-screen) where the hound's colour shows, else the given side. */
    private int houndSide(int otherwise) {
        for (int y = 100; y < 200; y += 4) {
            for (int x = 0; x < 176; x += 2) {
                if (host.pixel(x, y) == HOUND) {
                    return x < 88 ? Host.LEFT : Host.RIGHT;
                }
            }
        }
        return otherwise;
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
        assertEquals(Boolean.TRUE, stored().getValue("gotkey"));

        // Walk left and jump the fence; the hound comes and is struck until its kill script saves.
        host.hold(Host.LEFT, 3000);
        host.canvas.keyPressed(Host.LEFT);
        host.key(Host.UP);
        Thread.sleep(700);
        host.canvas.keyReleased(Host.LEFT);
        for (int i = 0; i < 40 && stored().getValue("houndkilled") == null; i++) {
            strike(houndSide(i % 2 == 0 ? Host.LEFT : Host.RIGHT));
        }
        assertEquals(Boolean.TRUE, stored().getValue("houndkilled"));
        dismiss();

        // Walking right, the bulb spot's touch script runs and stops the walk with a bubble.
        host.canvas.keyPressed(Host.RIGHT);
        assertTrue(Host.waitFor(10000, this::textShown));
        host.canvas.keyReleased(Host.RIGHT);
        assertEquals("[wire, key, bulb]", stored().entries.toString());
        dismiss();
        dismiss();

        // Wire (slot 4) with bulb (slot 6) makes the flashlight.
        openBag();
        host.key(Host.DOWN);
        host.key(Host.FIRE);
        host.keys(Host.RIGHT, 2);
        host.key(Host.FIRE);
        dismiss();
        assertEquals(Boolean.TRUE, stored().getValue("hasflash"));
        assertEquals("[key, flashlight]", stored().entries.toString());

        // Again from the manhole: down leaves by scn-exit, which saves the cave as the next script.
        host.stop();
        ProfileStore profile = stored();
        profile.setValue("position", "manhole");
        profile.save();
        host = Host.restart();
        resume();
        dismiss();
        advance(Host.DOWN, () -> "s2".equals(stored().getValue("script")));
        assertEquals("start", stored().getValue("position"));
        assertEquals("[flashlight]", stored().entries.toString());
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
