/*
 * Runs RaceSim live under a steering bot, then replays the recorded per-tick input bytes through
 * the static replay. The tests check that both agree and that edits to the inputs change the
 * Result. Racer 0 follows the inputs, and racer 3 follows ghost inputs passed to the constructor.
 * Other tests step a sim directly to check boost stamina, off-road clamping, pickups, bubble
 * timing and track id clamping.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Pig Rush: the deterministic race sim ({@link RaceSim}) and the replay the server pays out on. */
class RaceSimTest {

    private static final long SEED = 42;

    /** Drives racer 0 along the centre line to the finish; returns the inputs used. */
    private static byte[] drive(RaceSim s, boolean boost) {
        // The buffer is sized for the longest race and trimmed to the ticks used. The bot steers
        // back toward x = 0 whenever it drifts past ±0.05, and adds boost only while stamina is
        // above 30. Each byte is recorded before step, so the array holds exactly what the sim
        // saw.
        byte[] in = new byte[RaceSim.MAX_TICKS];
        int n = 0;
        while (!s.finished[0] && n < RaceSim.MAX_TICKS) {
            int i = s.x[0] < -0.05 ? RaceSim.IN_RIGHT : s.x[0] > 0.05 ? RaceSim.IN_LEFT : 0;
            if (boost && s.stamina[0] > 30) i |= RaceSim.IN_BOOST;
            in[n++] = (byte) i;
            s.step(i);
        }
        return Arrays.copyOf(in, n);
    }

    @Test
    void replayReproducesTheLiveRace() {
        RaceSim live = new RaceSim(0, SEED, null);
        byte[] in = drive(live, true);
        // Every field, down to each lap time, must match between the live and replayed results.
        RaceSim.Result a = live.result(), b = RaceSim.replay(0, SEED, null, in);
        assertTrue(b.finished());
        assertEquals(a.place(), b.place());
        assertEquals(a.timeCs(), b.timeCs());
        assertEquals(in.length, b.ticks());
        assertArrayEquals(a.lapCs(), b.lapCs());
    }

    @Test
    void tamperedInputsChangeTheResult() {
        byte[] in = drive(new RaceSim(0, SEED, null), true);
        byte[] noBoost = in.clone();
        // Only the boost bit is cleared, so steering is unchanged.
        for (int i = 0; i < noBoost.length; i++) noBoost[i] &= ~RaceSim.IN_BOOST;
        RaceSim.Result honest = RaceSim.replay(0, SEED, null, in);
        RaceSim.Result tampered = RaceSim.replay(0, SEED, null, noBoost);
        assertTrue(honest.finished());
        assertFalse(tampered.finished()); // without the boosts the same trace falls short of the line
    }

    @Test
    void replayStopsAtTheFinishSoTrailingInputsShowUp() {
        byte[] in = drive(new RaceSim(0, SEED, null), false);
        // Fifty extra zero bytes follow the finish; replay ignores them, so ticks still equals the
        // honest input length.
        RaceSim.Result r = RaceSim.replay(0, SEED, null, Arrays.copyOf(in, in.length + 50));
        assertEquals(in.length, r.ticks()); // the server rejects ticks != inputs length
    }

    @Test
    void truncatedInputsDoNotFinish() {
        byte[] in = drive(new RaceSim(0, SEED, null), false);
        // One byte short never crosses the line; an unfinished racer gets place RACERS and a time
        // of 0.
        RaceSim.Result r = RaceSim.replay(0, SEED, null, Arrays.copyOf(in, in.length - 1));
        assertFalse(r.finished());
        assertEquals(RaceSim.RACERS, r.place());
        assertEquals(0, r.timeCs());
    }

    @Test
    void lapTimesAddUpToTheRaceTime() {
        // Lap times sum exactly to the race time, and the best lap is the smallest of them.
        RaceSim.Result r = RaceSim.replay(1, SEED, null, drive(new RaceSim(1, SEED, null), true));
        assertEquals(RaceSim.LAPS, r.lapCs().length);
        assertEquals(r.timeCs(), Arrays.stream(r.lapCs()).sum());
        assertEquals(Arrays.stream(r.lapCs()).min().getAsInt(), r.bestLapCs());
    }

    @Test
    void ghostOfTheSameInputsTiesAndIsNotCountedAhead() {
        byte[] in = drive(new RaceSim(0, SEED, null), false);
        // With its own inputs as the ghost, racer 3 matches racer 0's z on every tick and finishes
        // at the same time. The place counts only racers 1 and 2 finishing strictly earlier, so
        // the tied ghost does not push racer 0 back.
        RaceSim s = new RaceSim(0, SEED, in);
        assertTrue(s.hasGhost());
        for (byte b : in) {
            s.step(b);
            assertEquals(s.z[0], s.z[3]);
        }
        assertTrue(s.finished[3]);
        assertEquals(s.finishTime[0], s.finishTime[3]);
        int ahead = 0;
        for (int o = 1; o <= 2; o++) if (s.finished[o] && s.finishTime[o] < s.finishTime[0]) ahead++;
        assertEquals(1 + ahead, s.result().place());
        assertEquals(s.result().place(), s.position(0));
    }

    @Test
    void boostDrainsStaminaThenCutsOutAndRegenerates() {
        RaceSim s = new RaceSim(0, SEED, null);
        // The first boosted tick takes BOOST_DRAIN off STAMINA_START, and 48 boosted ticks empty
        // stamina while speed stays above vmax. On the 49th tick boosting stops and stamina
        // regains STAMINA_REGEN.
        s.step(RaceSim.IN_BOOST);
        assertTrue(s.boosting[0]);
        assertEquals(RaceSim.STAMINA_START - RaceSim.BOOST_DRAIN, s.stamina[0], 1e-9);
        for (int t = 1; t < 48; t++) s.step(RaceSim.IN_BOOST);
        assertEquals(0, s.stamina[0], 1e-9);
        assertTrue(s.v[0] > s.track.vmax);
        s.step(RaceSim.IN_BOOST);
        assertFalse(s.boosting[0]);
        assertEquals(RaceSim.STAMINA_REGEN, s.stamina[0], 1e-9);
    }

    @Test
    void offroadIsClampedAndSlow() {
        RaceSim s = new RaceSim(0, SEED, null);
        // 300 ticks of steering right pin x at 1.5 and speed at vmax × OFFROAD.
        for (int t = 0; t < 300; t++) s.step(RaceSim.IN_RIGHT);
        assertEquals(1.5, s.x[0]);
        assertEquals(s.track.vmax * RaceSim.OFFROAD, s.v[0], 1e-9);
    }

    @Test
    void pickupRefillsStaminaAndIsTakenUntilTheNextLap() {
        RaceSim s = new RaceSim(0, SEED, null);
        while (s.pickupTick[0] < 0 && s.tick < 400) s.step(s.x[0] < -0.05 ? RaceSim.IN_RIGHT : 0);
        assertEquals(RaceSim.STAMINA_MAX, s.stamina[0]); // +40 on 60-ish, capped
        assertFalse(s.pickupAvailable(0, 0));
        while (s.z[0] < s.track.length && s.tick < 1000) s.step(s.x[0] < -0.05 ? RaceSim.IN_RIGHT : s.x[0] > 0.05 ? RaceSim.IN_LEFT : 0);
        assertTrue(s.pickupAvailable(0, 0));
    }

    @Test
    void bubblesAreSolidOnlyWhileUp() {
        // This bubble is up at ticks 0 and 12, down at 13 and up again at 45, while a MAGMA
        // obstacle is not up even at tick 0.
        RaceSim.Obstacle bubble = new RaceSim.Obstacle(0, 0, 0.22, RaceSim.BUBBLE, 5);
        assertTrue(RaceSim.Track.bubbleUp(bubble, 0));
        assertTrue(RaceSim.Track.bubbleUp(bubble, 12));
        assertFalse(RaceSim.Track.bubbleUp(bubble, 13));
        assertTrue(RaceSim.Track.bubbleUp(bubble, 45));
        assertFalse(RaceSim.Track.bubbleUp(new RaceSim.Obstacle(0, 0, 0.2, RaceSim.MAGMA, 0), 0));
    }

    @Test
    void unknownTrackIdsAreClamped() {
        // Track ids past the end map to the last track and negative ones to the first.
        assertSame(RaceSim.TRACKS[RaceSim.TRACKS.length - 1], RaceSim.track(99));
        assertSame(RaceSim.TRACKS[0], new RaceSim(-3, SEED, null).track);
    }
}
