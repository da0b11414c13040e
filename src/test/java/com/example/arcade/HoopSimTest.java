/*
 * Each test builds a HoopSim from a start position, velocity and hoop phase. It steps the sim
 * until done, or for a single tick, then checks the outcome flags and per-tick event flags.
 * Passing phase 9 instead of NO_MOVE shows the sway moving the ring away from a drop that
 * otherwise scores.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

// Covers HoopSim: scoring through the rim, the swaying hoop, backboard and floor contacts, and shot end states.
class HoopSimTest {

    /**
     * Returns the same sim so assertions can read its final state inline.
     */
    private static HoopSim run(HoopSim s) {
        while (!s.done) s.step();
        return s;
    }

    /** A ball released at rest just above the rim plane at lateral offset c. */
    private static HoopSim dropAt(double c, long phase0) {
        return new HoopSim(HoopSim.RIM_A, HoopSim.RIM_Y + 0.3, c, 0, 0, 0, phase0);
    }

    @Test
    void ballFallingThroughTheRingScoresOnce() {
        HoopSim s = dropAt(0, HoopSim.NO_MOVE);
        int events = 0;
        // evScore is read after every step, so counting it shows the score event fires on exactly
        // one tick.
        while (!s.done) {
            s.step();
            if (s.evScore) events++;
        }
        assertTrue(s.scored);
        assertEquals(1, events);
        assertFalse(s.touchedRim);
    }

    @Test
    void ballFallingOutsideTheRingDoesNotScore() {
        HoopSim s = run(new HoopSim(HoopSim.RIM_A - 0.6, HoopSim.RIM_Y + 0.3, 0, 0, 0, 0, HoopSim.NO_MOVE));
        assertFalse(s.scored);
        assertTrue(s.touchedFloor);
    }

    @Test
    void ballThatAlreadyBouncedOffTheFloorCannotScore() {
        HoopSim s = dropAt(0, HoopSim.NO_MOVE);
        s.touchedFloor = true;
        assertFalse(run(s).scored);
    }

    @Test
    void scoringFollowsTheSwayingHoop() {
        // The sway offset is 0 for a negative time and 0.2 at 12.5.
        assertEquals(0.0, HoopSim.hoopOffset(-3));
        assertEquals(0.2, HoopSim.hoopOffset(12.5), 1e-12);
        assertTrue(run(dropAt(-0.15, HoopSim.NO_MOVE)).scored);
        // Hoop swung 0.2 to +c while the ball falls: the same drop now misses the ring.
        HoopSim swayed = run(dropAt(-0.15, 9));
        assertFalse(swayed.scored);
        assertTrue(swayed.touchedRim);
    }

    @Test
    void backboardBouncesAFrontShotBack() {
        // One step from 2.1 reaches the board, and the ball is then placed so its edge stays at or
        // before BOARD_A.
        HoopSim s = new HoopSim(2.1, 2.5, 0, 0.3, 0, 0, HoopSim.NO_MOVE);
        s.step();
        assertTrue(s.touchedBoard);
        assertTrue(s.evBoard);
        assertTrue(s.va < 0);
        assertTrue(s.a + HoopSim.R <= HoopSim.BOARD_A + 1e-9);
    }

    @Test
    void ballRollingBackToTheStartEndsTheShotAsReturned() {
        HoopSim s = run(new HoopSim(1.0, 1.5, 0, -0.05, 0, 0, HoopSim.NO_MOVE));
        assertTrue(s.returned);
        assertTrue(s.touchedFloor);
        assertTrue(s.a < 0.15);
    }

    @Test
    void arcedShotFromTheLaneScoresCleanly() {
        // The same throw with the fifth argument lowered from 0.55 to 0.45 no longer scores.
        HoopSim s = run(new HoopSim(0.2, 0.87, 0, 0.07, 0.55, 0, HoopSim.NO_MOVE));
        assertTrue(s.scored);
        assertFalse(s.touchedRim || s.touchedBoard);
        assertFalse(run(new HoopSim(0.2, 0.87, 0, 0.07, 0.45, 0, HoopSim.NO_MOVE)).scored); // too flat
    }

    @Test
    void ballAtRestOnTheDeckEndsTheShotWithoutReturning() {
        HoopSim s = run(new HoopSim(2.0, HoopSim.BACK_TOP + HoopSim.R, 0, 0, 0, 0, HoopSim.NO_MOVE));
        // A ball placed resting on the deck ends the shot after exactly 11 ticks.
        assertEquals(11, s.ticks);
        assertFalse(s.returned || s.scored);
    }
}
