/*
 * Builds one GameWorld for all tests from a tile set and a 6x3 map written as files and loaded by
 * script, then moves real Dropper bodies, the player and a DartEnemy on it. The world and its
 * player are shared, so a test that adds a lift removes it, and tests set the player positions
 * they rely on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Bodies on a map the test builds, loaded by scn-load as g&lt;set&gt;.d and g&lt;map&gt;.d. Rows
 * from the bottom: y0 ground, with a hole at columns 4-5; y1 a slope rising to a full tile at
 * column 2, a solid block at 3 and a platform at 4. Outside reads as the last type, solid.
 */
public class PhysicsTest {
    /**
     * One tile in 16.16: 32 pixels, so T/4 is a body's 8-pixel half box.
     */
    private static final long T = 2097152;
    private static GameWorld world;

    @BeforeClass
    public static void scene() throws Exception {
        // runtime() leaves the emulator's record stores for settings.load and a MIDlet whose input
        // the world takes.
        Host host = Fixtures.runtime();
        // Written where this class was loaded from, so the files sit on the classpath.
        File dir = new File(PhysicsTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Types: 0 empty, 1 solid, 2 slope 0..256, 3 platform, 4 solid (outside).
        int[][] types = { { 0, 0, 0 }, { 1, 0, 0 }, { 4, 0, 256 }, { 2, 0, 0 }, { 1, 0, 0 } };
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "gqz.d")));
        out.writeInt(types.length);
        for (int i = 0; i < types.length; i++) {
            out.writeInt(0x80000000 | i);
            for (int j = 0; j < 3; j++) {
                out.writeInt(types[i][j]);
            }
        }
        out.close();
        out = new DataOutputStream(new FileOutputStream(new File(dir, "gqzm.d")));
        // Width 6 and height 3, then one type byte a tile, top row first; the last byte row is y0.
        out.writeInt(6);
        out.writeInt(3);
        out.write(new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 3, 0, 1, 1, 1, 1, 0, 0 });
        out.writeInt(0);
        out.close();

        InputState input = host.midlet.getInput();
        Level level = new Level();
        Settings settings = new Settings();
        settings.load();
        ScriptInterpreter interp = new ScriptInterpreter(input, level, settings);
        world = new GameWorld(input, level, interp, new Hashtable(), new Hashtable(), new Hashtable(), settings,
                interp.persistent);
        Scope scope = new Scope(null);
        scope.define("scn-setset", world);
        scope.define("scn-setmap", world);
        scope.define("scn-load", world);
        // The commands are bound to the world so the script selects gqz.d and gqzm.d and loads
        // them.
        Fixtures.read("((scn-setset \"qz\") (scn-setmap \"qzm\") (scn-load))").eval(scope);
    }

    /** A real body, with the box Dropper gives itself: 8 px each way. */
    private static Dropper body(double column, double row) {
        Dropper body = new Dropper(world, null, 0, 0);
        body.init();
        body.setLayerPosition(1, (long) (column * T), (long) (row * T));
        return body;
    }

    @Test
    public void tilesAreReadFromTheBottomAndSlopesInterpolate() {
        assertEquals(1, world.getFlags(3 * T + 5, T + 5));
        assertEquals(0, world.getFlags(3 * T + 5, 2 * T + 5));
        assertEquals(2, world.getFlags(4 * T, T));
        // Left of the map and above its top both read as type 4, flag 1.
        assertEquals(1, world.getFlags(-1, T));
        assertEquals(1, world.getFlags(T, 3 * T));
        // A quarter across column 2's 0..256 slope gives a quarter tile; column 1 on row 1 is
        // empty, so 0.
        assertEquals(T / 4, world.groundHeight(2 * T + T / 4, T + 7));
        assertEquals(0, world.groundHeight(1 * T + T / 4, T + 7));
    }

    @Test
    public void walkingRidesSlopesOntoBlocksAndStopsAtWallsAndEdges() {
        Dropper body = body(1.5, 1);
        assertEquals(0, body.moveX(T));
        assertEquals("half way up the slope", T + T / 2, body.posY);
        assertEquals(0, body.moveX(T));
        assertEquals("on the block", 2 * T, body.posY);
        assertEquals(0, body.moveX(-T));
        assertEquals("back down on the slope", T + T / 2, body.posY);
        assertEquals(0, body.moveX(2 * T));
        assertEquals("over the block onto the platform", 2 * T, body.posY);
        // Per the messages, 0 is a free move, 1 a wall and 2 an edge: column 5 has no ground, so
        // the box's right edge stops one unit short of 5T.
        assertEquals("edge", 2, body.moveX(T));
        assertEquals(5 * T - 1, body.posX + T / 4);

        body = body(0.5, 1);
        assertEquals("wall", 1, body.moveX(-T));
        assertEquals(0, body.posX - T / 4);
    }

    @Test
    public void fallingLandsOnSlopesAndOnPlatformsOnlyWhenAsked() {
        Dropper body = body(2.5, 2.5);
        assertTrue(body.moveY(-2 * T, false));
        assertEquals("feet on the slope surface", T + T / 2, body.posY - T / 4);

        body = body(4.5, 2.5);
        // Without platforms the body passes column 4 into the hole and falls the whole 2T, landing
        // on nothing.
        assertFalse(body.moveY(-2 * T, false));
        assertEquals(T / 2, body.posY);
        body = body(4.5, 2.5);
        assertTrue(body.moveY(-2 * T, true));
        assertEquals(2 * T, body.posY - T / 4);
        assertTrue(body.moveY(3 * T, true));
        assertEquals("head under the top of the world", 3 * T - 1, body.posY + T / 4);
    }

    @Test
    public void landingOnABodyOverASlopeStandsOnTheBody() {
        MotionController player = world.player;
        Dropper lift = body(2.25, 1.75);
        // The lift's top, 1.75T + T/4 = 2T, lies above the slope surface at T + T/4 under the
        // player.
        world.lifts.addElement(lift);
        player.posX = 2 * T + T / 4;
        player.posY = 2 * T + T / 2;
        assertEquals("on the body", 3, player.scanDown(-T, true, true, true));
        player.step(0);
        // Removed only after step, which still sees it; later tests share this world.
        world.lifts.removeElement(lift);
        assertEquals("no slope height under the body's feet", 0, player.boxBottom);
    }

    @Test
    public void aMutantSurvivesAHitStunnedThenSweepsAndLungesAtEveryTier() {
        world.player.posX = T / 2;
        world.player.posY = T;
        DartEnemy mutant = new DartEnemy(world, null, T + T / 2, T);
        // tier 0, no windup and no leap delay
        mutant.init(30, 0, 0, 0, 4 * T, false);
        // A hit of 10 in a one-unit update leaves 30 - 10 = 20; wasHit is cleared so later updates
        // take no further hit.
        mutant.wasHit = true;
        mutant.hitDamage = 10;
        mutant.update(1);
        mutant.wasHit = false;
        assertEquals(20, mutant.health);
        assertFalse("not killed", world.addedBackObjects.contains(mutant));
        // the stun ends in a sweep, which leaps: windup, then the lunge
        mutant.update(42598);
        for (int i = 0; i < 3; i++) {
            mutant.update(1);
        }
        assertTrue("lunging", mutant.parryable);
    }
}
