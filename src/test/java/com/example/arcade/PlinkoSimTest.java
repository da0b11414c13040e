/*
 * Tests PlinkoSim both as a stepped object, read through its slot, x and counters, and through the
 * static resolve(dropX, seed) that returns only the slot. atRim skips the fall through the pegs.
 * It writes position and velocity straight into a fresh sim, leaving the ball just above the slot
 * tops and falling at 2 per step.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

// Covers PlinkoSim: seeded determinism, slot lookup, cup catching and the rim dividers.
class PlinkoSimTest {

    /** A sim whose ball sits just above the slot tops at x, falling straight down. */
    private static PlinkoSim atRim(double x) {
        PlinkoSim s = new PlinkoSim(80, 1L);
        s.x = x;
        s.y = 176;
        s.vx = 0;
        s.vy = 2;
        return s;
    }

    private static PlinkoSim run(PlinkoSim s) {
        while (!s.done) s.step();
        return s;
    }

    @Test
    void sameSeedAndDropReachTheSamePathAndSlot() {
        // Two sims with equal inputs are stepped in lockstep and compared exactly, with no
        // tolerance, and resolve must give the same slot.
        PlinkoSim a = new PlinkoSim(63.0, 42L), b = new PlinkoSim(63.0, 42L);
        while (!a.done) {
            a.step();
            b.step();
            assertEquals(a.x, b.x);
            assertEquals(a.y, b.y);
        }
        assertTrue(b.done);
        assertEquals(a.slot, b.slot);
        assertEquals(a.pegHits, b.pegHits);
        assertEquals(a.slot, PlinkoSim.resolve(63.0, 42L));
    }

    @Test
    void dropPositionIsClampedToTheDropZone() {
        // Drops left of MIN_DROP_X or right of MAX_DROP_X land as if dropped at the bound.
        assertEquals(PlinkoSim.resolve(PlinkoSim.MIN_DROP_X, 7L), PlinkoSim.resolve(-50, 7L));
        assertEquals(PlinkoSim.resolve(PlinkoSim.MAX_DROP_X, 7L), PlinkoSim.resolve(500, 7L));
    }

    @Test
    void slotLowerEdgeIsInclusiveAndOutsideCountsAsLastSlot() {
        // 39.75 is slot 3's lower edge and belongs to it, while W, past the last edge, still maps
        // to slot 12.
        assertEquals(0, PlinkoSim.slotAt(0.0));
        assertEquals(3, PlinkoSim.slotAt(39.75));
        assertEquals(2, PlinkoSim.slotAt(39.7499));
        assertEquals(12, PlinkoSim.slotAt(159.99));
        assertEquals(12, PlinkoSim.slotAt(PlinkoSim.W));
    }

    @Test
    void ballAtCupCentreIsCaughtAndScoresTheCup() {
        PlinkoSim s = run(atRim(80.05)); // within the middle cup's ±0.12 window
        assertEquals(6, s.slot);
        // A caught ball is snapped to the exact cup centre.
        assertEquals(80.0, s.x);
    }

    @Test
    void ballOffCupCentreIsPushedOverTheNearerWall() {
        assertEquals(5, run(atRim(78.0)).slot);  // left of centre → out over the left wall
        assertEquals(10, run(atRim(116.5)).slot); // right of cup 9's centre → over the right wall
    }

    @Test
    void plainDividerKeepsTheBallOffItsTop() {
        PlinkoSim s = run(atRim(PlinkoSim.EDGES[1] - 1.0));
        assertEquals(0, s.slot);
        // The ball ends at least 4.1 left of the divider it fell beside.
        assertTrue(PlinkoSim.EDGES[1] - s.x >= 4.1 - 1e-9);
    }

    @Test
    void stalledBallIsSettledAtTheStepLimit() {
        PlinkoSim s = new PlinkoSim(100, 3L);
        // Setting steps to MAX_STEPS makes the next step settle the ball by the slot under its
        // current x, here the drop x of 100.
        s.steps = PlinkoSim.MAX_STEPS;
        s.step();
        assertTrue(s.done);
        assertEquals(PlinkoSim.slotAt(100), s.slot);
    }

    @Test
    void everyDropEndsInASlotAndCupWinsSitAtTheCupCentre() {
        // Sweeps 400 seeds over drop x 8 to 152. Every run must end before the step limit, and any
        // run landing in a CUP_SLOTS slot must sit at the midpoint of that slot's two edges.
        for (long seed = 0; seed < 400; seed++) {
            PlinkoSim s = run(new PlinkoSim(8 + seed % 145, seed));
            assertTrue(s.slot >= 0 && s.slot < 13, "seed " + seed);
            assertTrue(s.steps < PlinkoSim.MAX_STEPS, "seed " + seed);
            for (int k = 0; k < PlinkoSim.CUP_SLOTS.length; k++) {
                int c = PlinkoSim.CUP_SLOTS[k];
                if (s.slot == c) {
                    assertEquals((PlinkoSim.EDGES[c] + PlinkoSim.EDGES[c + 1]) / 2, s.x, 1e-9, "seed " + seed);
                }
            }
        }
    }
}
