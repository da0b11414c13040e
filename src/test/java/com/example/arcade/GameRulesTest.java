/*
 * Each test pins one rules class's static plausible check at its edge values, setting the highest
 * score or shortest time that still passes beside the first value that fails. Some cases also
 * check scores that fall off a game's point step, negative scores, and scores above MAX_SCORE. The
 * checks are pure functions of their arguments, so the tests share no state.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

// Covers the score plausibility bounds of the *Rules classes: a score reachable in the elapsed time passes, one past it fails.
class GameRulesTest {

    /**
     * Elapsed time sets the bound: at 650 ms 330 passes and 340, ten points more, fails, while
     * MAX_SCORE plus 10 fails even with an hour allowed.
     */
    @Test
    void snakeAllowsOneGoldApplePerFastestStep() {
        assertTrue(SnakeRules.plausible(330, 650));   // 650 ms → 11 apples at most
        assertFalse(SnakeRules.plausible(340, 650));
        assertFalse(SnakeRules.plausible(15, 60_000)); // not a multiple of 10
        assertFalse(SnakeRules.plausible(SnakeRules.MAX_SCORE + 10, 3_600_000));
    }

    @Test
    void blockDropCapsTheRatePlusGrace() {
        // At 1,000 ms the limit sits exactly at 8,000, so one point more fails, and a negative
        // score fails whatever the time.
        assertTrue(BlockDropRules.plausible(8_000, 1_000));
        assertFalse(BlockDropRules.plausible(8_001, 1_000));
        assertFalse(BlockDropRules.plausible(-1, 1_000));
    }

    @Test
    void reactionNeedsAHumanAverageAndAFullRun() {
        // Two separate conditions: 881 fails even with 60 s, and 8,100 ms is the shortest run
        // accepted, since 8,099 fails with a score of 500 that is otherwise fine.
        assertTrue(ReactionRules.plausible(880, 8_100));
        assertFalse(ReactionRules.plausible(881, 60_000));
        assertFalse(ReactionRules.plausible(500, 8_099));
    }

    @Test
    void whackBoundsScoreByPopsInTheSession() {
        assertTrue(WhackRules.plausible(WhackRules.MAX_SCORE, 45_000));
        assertTrue(WhackRules.plausible(8_925, 43_500));  // 119 pops × 75
        // 8,930 is the next multiple of 5 after the 8,925 ceiling and already fails.
        assertFalse(WhackRules.plausible(8_930, 43_500));
        assertFalse(WhackRules.plausible(0, 43_499));     // ended early
        assertFalse(WhackRules.plausible(12, 45_000));    // not a multiple of 5
    }

    @Test
    void duckHuntNeedsTheMinimumTimePerWaveRequired() {
        // 3,600 needs at least 7,200 ms, while 3,650 and 75 fail even with a million milliseconds,
        // so some scores are never accepted at any duration.
        assertTrue(DuckHuntRules.plausible(3_600, 7_200));
        assertFalse(DuckHuntRules.plausible(3_600, 7_199));
        assertFalse(DuckHuntRules.plausible(500, 1_799)); // 500 needs two waves
        assertFalse(DuckHuntRules.plausible(3_650, 1_000_000));
        assertFalse(DuckHuntRules.plausible(75, 1_000_000));
    }

    @Test
    void defuseAllowsOnlyTheBombsReachableInTime() {
        // 300 needs no time at all, 301 is still out of reach at 1,149 ms, and at 1,150 ms the
        // ceiling rises to at least 610.
        assertTrue(DefuseRules.plausible(300, 0));
        assertFalse(DefuseRules.plausible(301, 1_149));
        assertTrue(DefuseRules.plausible(610, 1_150)); // second bomb: 100 + 10 + 200
    }

    @Test
    void rushBoundsScoreByDistanceAndCoins() {
        // With no elapsed time 66 is the ceiling; at 99,500 ms the ceiling is 22,374.
        assertTrue(RushRules.plausible(66, 0));
        assertFalse(RushRules.plausible(67, 0));
        assertTrue(RushRules.plausible(22_374, 99_500));  // past the speed cap at 88 s
        assertFalse(RushRules.plausible(22_375, 99_500));
    }

    @Test
    void pongCapsHitPointsAndTimesEachPoint() {
        assertTrue(PongRules.plausible(0, 0));
        assertTrue(PongRules.plausible(1_364, 9_346));
        assertFalse(PongRules.plausible(1_366, 9_346));
        assertTrue(PongRules.plausible(303, 4_005));  // three points need 3 × 1335 ms
        // One millisecond short of 3 × 1,335 = 4,005 is enough to fail 303.
        assertFalse(PongRules.plausible(303, 4_004));
    }

    @Test
    void flappyNeedsTheFlightTimeForTheScore() {
        // The first point needs 1,759 ms of flight, and MAX_SCORE is a ceiling that no amount of
        // time lifts.
        assertTrue(FlappyRules.plausible(1, 1_759));
        assertFalse(FlappyRules.plausible(1, 1_758));
        assertFalse(FlappyRules.plausible(FlappyRules.MAX_SCORE + 1, Long.MAX_VALUE));
    }

    @Test
    void pinballCapsScoreByTimeAndJackpots() {
        // With no jackpots the ceiling at 60 s is 1,800,000, or 30 points per millisecond; one
        // jackpot with flag 1 allows 2,400,000, and any run under 6,000 ms fails.
        assertTrue(PinballRules.plausible(1_800_000, 0, 0, 60_000));
        assertFalse(PinballRules.plausible(1_800_001, 0, 0, 60_000));
        assertTrue(PinballRules.plausible(2_400_000, 1, 1, 60_000));
        assertFalse(PinballRules.plausible(0, 8, 1, 20_000)); // only 2 + 20 s / 4 s jackpots
        assertFalse(PinballRules.plausible(0, 0, 0, 5_999));
    }

    @Test
    void pinballFlagsMustMatchTheJackpots() {
        // The third argument is a bit mask checked against the jackpot count: 0b11 needs 3
        // jackpots, and flag 1 before 15,000 ms fails.
        assertFalse(PinballRules.plausible(0, 1, 0, 60_000));      // jackpot without multiball
        assertFalse(PinballRules.plausible(0, 2, 0b11, 60_000));   // mode cleared needs 3
        assertTrue(PinballRules.plausible(0, 3, 0b11, 60_000));
        assertFalse(PinballRules.plausible(0, 0, 1, 14_999));     // multiball too early
    }

    @Test
    void clawDropMustBeInThePitAndReachableInTime() {
        // At the same second value 62 passes and 62.5 fails, 101 fails with ample time, and the
        // time must lie between 250 and 17,000 ms inclusive.
        assertTrue(ClawRules.plausible(62f, 30f, 250));
        assertFalse(ClawRules.plausible(62.5f, 30f, 250));
        assertFalse(ClawRules.plausible(101f, 30f, 5_000));
        assertFalse(ClawRules.plausible(50f, 30f, 249));
        assertFalse(ClawRules.plausible(50f, 30f, 17_001));
    }
}
