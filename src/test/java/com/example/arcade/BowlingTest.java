/*
 * BowlingScore tests feed rolls through roll, sometimes after a constructor given eighteen zero
 * rolls that complete frames one to nine, and check totals, marks, rack resets and strike runs.
 * BowlingSim tests run seeded throws against racks held as pin bitmasks and compare the Result
 * records for equality.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Bowling: the score card rules ({@link BowlingScore}) and the pin sim's outcome rules ({@link BowlingSim}). */
class BowlingTest {

    private static BowlingScore game(int... rolls) {
        BowlingScore s = new BowlingScore();
        for (int r : rolls) s.roll(r);
        return s;
    }

    // --- scoring ---

    @Test
    void perfectGameScores300AndEndsAfterTwelveRolls() {
        // Ten frames plus two fill balls; each frame's strike earns the next two strikes, for 30 a
        // frame.
        BowlingScore s = game(10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10);
        assertTrue(s.over());
        assertEquals(300, s.total());
        assertEquals(12, s.bestStrikeRun());
        s.roll(10); // ignored once over
        assertEquals(12, s.rollCount());
    }

    @Test
    void spareBonusIsTheNextRollAndStrikeBonusTheNextTwo() {
        // The 7+3 spare plus the next 4 gives 14, the open 4+2 frame brings it to 20, and -1 marks
        // frames not yet scored.
        assertArrayEquals(new int[] { 14, 20, -1, -1, -1, -1, -1, -1, -1, -1 },
                game(7, 3, 4, 2).frameTotals());
        // 10 + 3 + 4 = 17, then the open 3+4 frame adds 7 for 24.
        assertArrayEquals(new int[] { 17, 24, -1, -1, -1, -1, -1, -1, -1, -1 },
                game(10, 3, 4).frameTotals());
        // Twenty-one fives make every frame a spare with a 5 bonus, 15 each, and the twenty-first
        // ball is the tenth frame's fill.
        assertEquals(150, game(5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5).total());
    }

    @Test
    void totalWaitsForBonusRollsWhileRunningTotalCountsPinsDown() {
        BowlingScore s = game(10, 4);
        // total counts only frames whose bonus balls have all been rolled, and the strike still
        // lacks one.
        assertEquals(0, s.total());
        assertEquals(18, s.runningTotal()); // 10 + bonus 4, plus frame 2's 4
    }

    @Test
    void tenthFrameFillBallsOnlyAfterStrikeOrSpare() {
        int[] nine = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        BowlingScore open = new BowlingScore(nine);
        open.roll(3); open.roll(4);
        assertTrue(open.over());
        assertEquals(7, open.total());

        BowlingScore spare = new BowlingScore(nine);
        spare.roll(3); spare.roll(7);
        assertFalse(spare.over());
        spare.roll(5);
        assertTrue(spare.over());
        assertEquals(15, spare.total());

        BowlingScore strike = new BowlingScore(nine);
        strike.roll(10); strike.roll(2);
        assertFalse(strike.over());
        strike.roll(3);
        assertTrue(strike.over());
        assertEquals(15, strike.total());
    }

    @Test
    void rollsAreClampedToTheRack() {
        // 15 is stored as 10 and -3 as 0; the 0 after a strike opens the next frame.
        BowlingScore s = game(15, -3);
        assertArrayEquals(new int[] { 10, 0 }, s.rolls());
    }

    @Test
    void freshRackFollowsStrikesAndSpares() {
        assertFalse(game(5).freshRackNext());
        assertTrue(game(10).freshRackNext());
        // After one strike the next ball is {1, 0}, the second frame's first ball counted from
        // zero.
        assertArrayEquals(new int[] { 1, 0 }, game(10).position());
        int[] nine = new int[18];
        BowlingScore s = new BowlingScore(nine);
        s.roll(10); s.roll(0);
        assertFalse(s.freshRackNext()); // X then a miss: the same ten pins stay
        BowlingScore t = new BowlingScore(nine);
        t.roll(10); t.roll(10);
        assertTrue(t.freshRackNext());
        BowlingScore u = new BowlingScore(nine);
        u.roll(0); u.roll(10);
        assertTrue(u.freshRackNext()); // 0 then 10 is a spare
    }

    @Test
    void marksShowStrikesSparesAndGutters() {
        String[][] m = game(10, 0, 10, 4, 3).marks();
        // Frames one to nine have two mark slots and a strike fills the second; a 0 shows as - and
        // a ball that clears the rest as /.
        assertArrayEquals(new String[] { "", "X" }, m[0]);
        assertArrayEquals(new String[] { "-", "/" }, m[1]);
        assertArrayEquals(new String[] { "4", "3" }, m[2]);
        BowlingScore s = new BowlingScore(new int[18]);
        s.roll(10); s.roll(9); s.roll(1);
        // The tenth frame has three slots, marking its own strike, then the 9 and the spare.
        assertArrayEquals(new String[] { "X", "9", "/" }, s.marks()[9]);
    }

    @Test
    void strikeRunsResetOnAnyOtherBall() {
        BowlingScore s = game(10, 10, 10, 3, 4, 10);
        // The 3 ends a run of three strikes, the last strike starts a new run of one, and strikes
        // counts all four.
        assertEquals(3, s.bestStrikeRun());
        assertEquals(1, s.currentStrikeRun());
        assertEquals(4, s.strikes());
    }

    // --- sim ---

    @Test
    void sameSeedAndThrowGiveTheSameRoll() {
        BowlingSim.Throw t = new BowlingSim.Throw(0.05, 0, 5, 0.2);
        BowlingSim.Result a = BowlingSim.run(BowlingSim.FULL_RACK, t, 5);
        // The records are compared by equality, so every field of the outcome must repeat with the
        // same seed.
        assertEquals(a, BowlingSim.run(BowlingSim.FULL_RACK, t, 5));
        BowlingSim rec = new BowlingSim(BowlingSim.FULL_RACK, t, 5, true);
        assertEquals(a, rec.runAll()); // recording for playback doesn't change the outcome
        assertEquals(a.ticks() + 1, rec.frameCount);
    }

    @Test
    void untrustedThrowIsClampedBeforeSimulating() {
        // The results match only if the third Throw value of 500 is brought down to one that
        // simulates like 7.
        assertEquals(BowlingSim.run(BowlingSim.FULL_RACK, new BowlingSim.Throw(0.05, 0, 7, 0.2), 1),
                BowlingSim.run(BowlingSim.FULL_RACK, new BowlingSim.Throw(0.05, 0, 500, 0.2), 1));
    }

    @Test
    void gutterBallKnocksNothing() {
        // firstHit -1 shows that no pin was touched, so the whole rack stays standing.
        BowlingSim.Result r = BowlingSim.run(BowlingSim.FULL_RACK, new BowlingSim.Throw(0.3, 0.16, 5, 1), 1);
        assertTrue(r.gutter());
        assertEquals(0, r.knocked());
        assertEquals(BowlingSim.FULL_RACK, r.standing());
        assertEquals(-1, r.firstHit());
    }

    @Test
    void absentPinsAreNeitherStandingNorKnocked() {
        // Pin n sits at bit n-1, so only pins 7 and 10 stand here, and no outcome bit may fall
        // outside them.
        int rack = 1 << 6 | 1 << 9;
        BowlingSim.Result r = BowlingSim.run(rack, new BowlingSim.Throw(0.05, 0, 5, 0.2), 1);
        assertEquals(0, (r.knocked() | r.standing()) & ~rack);
    }

    @Test
    void splitNeedsHeadpinDownAndUnconnectedGroups() {
        assertTrue(BowlingSim.isSplit(1 << 6 | 1 << 9));  // 7-10
        assertTrue(BowlingSim.isSplit(1 << 2 | 1 << 9));  // 3-10 baby split
        assertFalse(BowlingSim.isSplit(1 << 6 | 1 << 7)); // side by side in the back row
        assertFalse(BowlingSim.isSplit(1 << 1 | 1 << 3)); // diagonal neighbours
        assertFalse(BowlingSim.isSplit(1 | 1 << 6 | 1 << 9)); // headpin still up
        // A single pin forms one group, so it is not a split.
        assertFalse(BowlingSim.isSplit(1 << 6));
    }
}
