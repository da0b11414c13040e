/*
 * Calls StackerRules' static functions directly with fixed inputs and checks the results: block
 * width by row, slide step time, the seeded left-edge position over time on a 7-cell board, the
 * trimming of a stopped block against the one below, and the final score.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

// Covers StackerRules: block width tiers, slide speed, the bouncing slide, overlap trimming and score.
class StackerRulesTest {

    @Test
    void widthNarrowsAtTheFifthAndTenthRowAndNeverExceedsTheBlockBelow() {
        // Rows 0 to 3 get 3 cells, rows 4 to 8 get 2, and from row 9 on 1, but never more than the
        // second argument.
        assertEquals(3, StackerRules.width(3, 3));
        assertEquals(2, StackerRules.width(4, 3));
        assertEquals(2, StackerRules.width(8, 3));
        assertEquals(1, StackerRules.width(9, 3));
        assertEquals(1, StackerRules.width(0, 1)); // trimmed below → stays trimmed
    }

    @Test
    void slideSpeedsUpPerRowUntilTheFloor() {
        // The step shortens per row, 230 ms then 209 ms; row 15 gives 56, and from row 16 it stays
        // at the 55 floor.
        assertEquals(230, StackerRules.stepMs(0));
        assertEquals(209, StackerRules.stepMs(1));
        assertEquals(56, StackerRules.stepMs(15));
        assertEquals(55, StackerRules.stepMs(16));
        assertEquals(55, StackerRules.stepMs(40));
    }

    @Test
    void blockHopsOneCellPerStepAndBouncesInsideTheBoard() {
        long seed = 123456789L;
        int row = 2, width = 3, step = StackerRules.stepMs(row);
        int prev = StackerRules.leftAt(seed, row, width, 0);
        // The position holds for a whole step and then moves exactly one cell, staying within 0 to
        // 4 for width 3; twenty hops are enough to touch both ends.
        assertEquals(prev, StackerRules.leftAt(seed, row, width, step - 1));
        boolean sawLeft = false, sawRight = false;
        for (int hop = 1; hop <= 20; hop++) {
            int l = StackerRules.leftAt(seed, row, width, (long) hop * step);
            assertEquals(1, Math.abs(l - prev), "hop " + hop);
            assertTrue(l >= 0 && l <= 7 - width);
            sawLeft |= l == 0;
            sawRight |= l == 7 - width;
            prev = l;
        }
        assertTrue(sawLeft && sawRight);
    }

    @Test
    void slideStartsAtAPerRowSeededPhase() {
        assertNotEquals(StackerRules.phase0(99L, 0), StackerRules.phase0(99L, 1));
        assertNotEquals(StackerRules.phase0(99L, 0), StackerRules.phase0(100L, 0));
        // Negative elapsed time gives the same position as zero.
        assertEquals(StackerRules.leftAt(99L, 5, 2, 0), StackerRules.leftAt(99L, 5, 2, -5000));
        assertEquals(0, StackerRules.leftAt(99L, 5, 7, 4321)); // full-width block cannot move
    }

    @Test
    void overlapTrimsTheBlockToTheSharedCells() {
        // The first pair is the block's left and width, the second the block below: cells 3 to 5
        // over 2 to 4 share 3 and 4, giving {3, 2}; cells 0 to 2 over 2 to 4 share only 2, giving
        // {2, 1}.
        assertArrayEquals(new int[] {3, 2}, StackerRules.overlap(3, 3, 2, 3));
        assertArrayEquals(new int[] {2, 1}, StackerRules.overlap(0, 3, 2, 3));
        assertEquals(0, StackerRules.overlap(0, 2, 2, 2)[1]); // touching edges is a miss
        assertEquals(0, StackerRules.overlap(5, 1, 0, 2)[1]);
    }

    @Test
    void scoreIsPerRowPlusAClampedTimeBonusOnlyOnAMajorWin() {
        // A row scores 1000; a major win adds a bonus that fits 999 minus ms/100 (499 at 50 000
        // ms) and is clamped at 0.
        assertEquals(7000, StackerRules.score(7, false, 0));
        assertEquals(15999, StackerRules.score(15, true, 0));
        assertEquals(15499, StackerRules.score(15, true, 50_000));
        assertEquals(15000, StackerRules.score(15, true, 500_000));
    }
}
