/*
 * Checks GardenSim in two ways: a live game driven by apply and step, and the static replay that
 * re-runs a logged game from the same level, seed and deck and returns a Result. A bot game built
 * once at class load supplies a flat log of (tick, code) pairs. Only actions that apply accepted
 * are recorded. The replay tests feed that log back and compare each Result field with the live
 * counters, then corrupt the log or its inputs. The remaining tests call apply, step and the
 * static helpers directly on fresh sims.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Garden Defense: action rules, waves and carts ({@link GardenSim}) and the replay check that pays out. */
class GardenSimTest {

    /**
     * Live and replayed games must receive the same seed and deck, or the replay diverges.
     */
    private static final long SEED = 7;
    private static final int[] DECK = { GardenSim.SUNFLOWER, GardenSim.DISPENSER };

    /** A live game played by a simple bot, with its (tick, action) log. */
    private record Run(GardenSim sim, int[] log) {}

    /**
     * Each tick the bot first tries to collect every orb, iterating a copy because collecting
     * removes from s.orbs. It then plants at most one card: slot 0 in column 0 and slot 1 in
     * columns 1 to 3. It scans column by column and stops at the first plant accepted. With bot
     * false nothing is applied and the log stays empty.
     */
    private static Run play(boolean bot) {
        GardenSim s = new GardenSim(0, SEED, DECK);
        List<Integer> log = new ArrayList<>();
        while (!s.over()) {
            if (bot) {
                for (GardenSim.Orb o : new ArrayList<>(s.orbs)) act(s, log, GardenSim.collect(o.id));
                outer:
                for (int col = 0; col < 4; col++)
                    for (int r = 0; r < GardenSim.ROWS; r++)
                        if (s.grid[r][col] == null && act(s, log, GardenSim.plant(col == 0 ? 0 : 1, r, col))) break outer;
            }
            s.step();
        }
        return new Run(s, log.stream().mapToInt(Integer::intValue).toArray());
    }

    private static boolean act(GardenSim s, List<Integer> log, int code) {
        // The tick is read before play calls step, so each pair records the tick the action
        // happened on; rejected actions leave nothing in the log.
        if (!s.apply(code)) return false;
        log.add(s.tick);
        log.add(code);
        return true;
    }

    /**
     * Built once for the whole class; every replay test reuses this bot game's log and end tick.
     */
    private static final Run WIN = play(true);

    @Test
    void replayOfTheLogReachesTheSameWin() {
        GardenSim live = WIN.sim();
        // The replay is given the live end tick, so a mismatch there would surface as an invalid
        // result.
        GardenSim.Result r = GardenSim.replay(0, SEED, DECK, WIN.log(), live.endTick);
        assertTrue(r.valid(), r.reason());
        assertTrue(r.won());
        assertEquals(live.score, r.score());
        assertEquals(live.endTick, r.ticks());
        assertEquals(live.kills, r.kills());
        assertEquals(live.lv.waves(), r.wavesCleared());
        assertTrue(r.score() <= GardenSim.scoreCap(0)); // an honest win is never over the cap
    }

    @Test
    void tamperedLogsAreRejected() {
        int end = WIN.sim().endTick;
        // Changing only the seed makes some logged action fail, and the reason names the tick
        // where it was refused.
        GardenSim.Result otherSeed = GardenSim.replay(0, SEED + 1, DECK, WIN.log(), end);
        assertFalse(otherSeed.valid());
        assertTrue(otherSeed.reason().startsWith("action rejected at tick "), otherSeed.reason());
        assertEquals("end mismatch (" + end + " vs " + (end + 5) + ")",
                GardenSim.replay(0, SEED, DECK, WIN.log(), end + 5).reason());
        // Dropping the first pair keeps the log well formed, yet the replay no longer comes out
        // valid.
        int[] skipped = Arrays.copyOfRange(WIN.log(), 2, WIN.log().length); // first sun pick-up dropped
        assertFalse(GardenSim.replay(0, SEED, DECK, skipped, end).valid());
    }

    @Test
    void malformedLogsAreRejected() {
        int sun = GardenSim.plant(0, 0, 0);
        // These inputs hit each reason in turn: an odd-length log, an end past MAX_TICKS, and a
        // duplicate card or a card id equal to CARDS. They also cover ticks going backwards, a
        // tick after the end, and an action the rules refuse.
        assertEquals("bad log", GardenSim.replay(0, SEED, DECK, new int[] { 0 }, 10).reason());
        assertEquals("bad log", GardenSim.replay(0, SEED, DECK, new int[0], GardenSim.MAX_TICKS + 1).reason());
        assertEquals("bad deck", GardenSim.replay(0, SEED, new int[] { 0, 0 }, new int[0], 10).reason());
        assertEquals("bad deck", GardenSim.replay(0, SEED, new int[] { GardenSim.CARDS }, new int[0], 10).reason());
        assertEquals("action out of order",
                GardenSim.replay(0, SEED, DECK, new int[] { 5, sun, 3, GardenSim.plant(0, 1, 0) }, 10).reason());
        assertEquals("actions after the end", GardenSim.replay(0, SEED, DECK, new int[] { 11, sun }, 10).reason());
        assertEquals("action rejected at tick 0", // a dispenser costs 100, the game starts with 50
                GardenSim.replay(0, SEED, DECK, new int[] { 0, GardenSim.plant(1, 0, 0) }, 10).reason());
    }

    @Test
    void runStoppedBeforeTheEndIsValidButNotWon() {
        // An action logged on the end tick itself is accepted; stopping at tick 10 gives a valid
        // run that is not won and pays no win coins.
        GardenSim.Result r = GardenSim.replay(0, SEED, DECK, new int[] { 10, GardenSim.plant(0, 0, 0) }, 10);
        assertTrue(r.valid());
        assertFalse(r.won());
        assertEquals(10, r.ticks());
        assertEquals(0, r.winCoins());
    }

    @Test
    void plantingCostsSunNeedsAFreeCellAndRecharges() {
        // Sun is set directly so cost is the only limit: slot 0 costs 50 (1,000 to 950) and slot 1
        // costs 100 (950 to 850).
        GardenSim s = new GardenSim(0, SEED, new int[] { GardenSim.SUNFLOWER, GardenSim.DISPENSER, GardenSim.PUMPKIN });
        s.sun = 1000;
        assertTrue(s.apply(GardenSim.plant(0, 0, 0)));
        assertEquals(950, s.sun);
        assertFalse(s.apply(GardenSim.plant(0, 1, 0)));      // slot recharging
        assertFalse(s.apply(GardenSim.plant(1, 0, 0)));      // cell taken
        assertFalse(s.apply(GardenSim.plant(2, 1, 1)));      // pumpkin starts uncharged
        assertFalse(s.apply(GardenSim.plant(1, GardenSim.ROWS, 0)));
        assertFalse(s.apply(GardenSim.plant(3, 1, 1)));      // no such slot
        assertTrue(s.apply(GardenSim.plant(1, 1, 1)));
        assertEquals(850, s.sun);
    }

    @Test
    void shovelAndCollectNeedSomethingThere() {
        GardenSim s = new GardenSim(0, SEED, DECK);
        assertFalse(s.apply(GardenSim.shovel(0, 0)));
        assertTrue(s.apply(GardenSim.plant(0, 0, 0)));
        assertTrue(s.apply(GardenSim.shovel(0, 0)));
        assertTrue(s.defs.isEmpty());
        // collect needs a live orb id; stepping until one appears gives an id whose collection
        // adds exactly SUN_VALUE and empties the list.
        assertFalse(s.apply(GardenSim.collect(1)));         // no orb yet
        while (s.orbs.isEmpty()) s.step();
        int before = s.sun;
        assertTrue(s.apply(GardenSim.collect(s.orbs.get(0).id)));
        assertEquals(before + GardenSim.SUN_VALUE, s.sun);
        assertTrue(s.orbs.isEmpty());
    }

    @Test
    void cartSavesTheFirstBreachOfARowThenTheHouseFalls() {
        GardenSim s = new GardenSim(0, SEED, DECK);
        while (!s.over() && allCartsReady(s)) s.step();
        assertFalse(s.over()); // a cart went off instead of the game ending
        while (!s.over()) s.step();
        assertTrue(s.lost);
        assertFalse(s.won);
        assertFalse(s.apply(GardenSim.plant(0, 0, 0))); // no actions once over
    }

    /**
     * True only while every row still has its cart.
     */
    private static boolean allCartsReady(GardenSim s) {
        for (boolean b : s.cartReady) if (!b) return false;
        return true;
    }

    @Test
    void scoreCapCountsEveryWaveAtBucketValue() {
        // waves of budget 1, 2, 3 and 4x2: (2+3+4+9) units x 120 + wave bonuses 1000 + clear 500 + 2000
        assertEquals(18 * 120 + 1000 + 500 + 2000, GardenSim.scoreCap(0));
    }

    @Test
    void deckMaskListsCardIdsAndIgnoresUnknownBits() {
        // Set bits 0, 2 and 8 come back as card ids in ascending order, while bits 9 and 20 are
        // dropped.
        assertArrayEquals(new int[] { 0, 2, 8 }, GardenSim.cardsOf(1 | 1 << 2 | 1 << 8 | 1 << 9 | 1 << 20));
    }
}
