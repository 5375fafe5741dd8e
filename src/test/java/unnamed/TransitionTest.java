/*
 * Checks how Level steps through its transition states as time is passed to advance, where a full
 * reveal or cover spans 65536 units. A state changes only on the advance call after the one that
 * reaches the end. finishState and setState each restart the elapsed count.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Level's screen transition: 0 covered, 1 bounce reveal, 2 reveal, 3 revealed, 4 cover. */
public class TransitionTest {

    @Test
    public void revealTakesASecondAndSettlesOneCallLater() {
        Level level = new Level();
        assertEquals(0, level.getState());
        level.setState(false);
        assertEquals(2, level.getState());
        // These two steps add up to 65535, one unit short of the end.
        level.advance(40000);
        level.advance(25535);
        assertEquals(2, level.getState());
        level.advance(1);
        assertEquals("clamped at the end, drawn once before the state changes", 2, level.getState());
        // The extra call with zero is what moves the state on.
        level.advance(0);
        assertEquals(3, level.getState());
        level.advance(1000000);
        assertEquals(3, level.getState());
    }

    @Test
    public void coverEndsCoveredAndANewRevealStartsFromZero() {
        Level level = new Level();
        level.setState(false);
        level.advance(65536);
        level.advance(0);
        level.finishState();
        // Only reachable after the reveal has settled.
        assertEquals(4, level.getState());
        level.advance(6553);
        // The two steps add up to 13106, so the cover is still running.
        level.advance(6553);
        level.advance(0);
        assertEquals(4, level.getState());
        // The total is 73106, so it is clamped at the end.
        level.advance(60000);
        level.advance(0);
        assertEquals(0, level.getState());
        level.advance(65536);
        assertEquals(0, level.getState());

        level.setState(false);
        level.advance(60000);
        level.finishState();
        // Only 60000 counts here, because the earlier 60000 was dropped.
        level.advance(60000);
        level.advance(0);
        assertEquals("finishState restarts the clock", 4, level.getState());
        level.setState(false);
        level.advance(60000);
        level.advance(0);
        assertEquals("setState restarts the clock", 2, level.getState());
    }
}
