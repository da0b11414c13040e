/*
 * Drives SkeeBallSim to completion by stepping it until done, either from a real launch or from a
 * ball placed mid-flight by writing its phase, position and velocity fields, then checks the ring
 * label and points it ends with. The SkeeMeter tests use one fixed Spec from flatSpec and check
 * the meter's timing, the power curve's knots, its continuity and the aim clamp against worked
 * numbers.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

// Covers SkeeBallSim (ring/pocket scoring, miss outcomes) and SkeeMeter (seeded meter, power curve, ring lookup).
class SkeeBallTest {

    /**
     * The helper has no tick limit of its own, so a run ends only when the simulator reports done.
     */
    private static SkeeBallSim run(SkeeBallSim s) {
        while (!s.done()) s.step();
        return s;
    }

    /** A ball in flight at lane position (a, c), height y. */
    private static SkeeBallSim inAir(double a, double c, double y, double va, double vy) {
        // The constructor's power and aim are overwritten at once, so only the fields set below
        // shape the flight.
        SkeeBallSim s = new SkeeBallSim(0.5f, 0f);
        s.phase = SkeeBallSim.Phase.AIR;
        s.a = a;
        s.c = c;
        s.y = y;
        s.va = va;
        // With no sideways speed the ball stays in lane column c for the whole drop.
        s.vc = 0;
        s.vy = vy;
        return s;
    }

    /** A ball at (a, c) about to drop straight onto the board deck. */
    private static SkeeBallSim dropAt(double a, double c, boolean bounced) {
        // Starts at DECK_Y + R with a slight downward speed and no forward speed, so it comes down
        // at (a, c) itself.
        SkeeBallSim s = inAir(a, c, SkeeBallSim.DECK_Y + SkeeBallSim.R, 0, -0.01);
        s.bounced = bounced;
        return run(s);
    }

    private static SkeeMeter.Spec flatSpec(double sweet, double pocket) {
        // Only the two band centres vary, so the meter tests can use exact numbers; the leading
        // 2000 gives the 2 s sweep the meter test relies on.
        return new SkeeMeter.Spec(2000, 0, 1, 0, sweet, pocket, 0, 0.005, 0.06, 0.06, 0, 0.3, 0);
    }

    @Test
    void landingSpotScoresItsRing() {
        // Spots are 2.5 minus a distance in sixteenths: 10/16 gives a = 1.875, inside the
        // bullseye.
        SkeeBallSim centre = dropAt(2.5 - 10 / 16.0, 0, false);
        assertEquals(50, centre.points);
        assertEquals("bullseye", centre.ring);
        // 11.5/16 gives a = 1.78125; a ball exactly on the edge scores the outer 40, not 50.
        assertEquals(40, dropAt(2.5 - 11.5 / 16.0, 0, false).points); // exactly on the 1.5 band edge
        SkeeBallSim outer = dropAt(SkeeBallSim.TARGET_START, 0, false); // 6 out: past every ring
        assertEquals(10, outer.points);
        assertEquals("10", outer.ring);
    }

    @Test
    void sidePocketPaysOnlyWithoutABackboardBounce() {
        // At a = 2.1875 and c = -0.25 the ball lands in a side pocket; with bounced set, the same
        // spot pays only 20.
        SkeeBallSim pocket = dropAt(2.5 - 5 / 16.0, -0.25, false);
        assertEquals(100, pocket.points);
        assertEquals("pocket", pocket.ring);
        assertEquals(20, dropAt(2.5 - 5 / 16.0, -0.25, true).points);
    }

    @Test
    void shotsThatNeverLandScoreZero() {
        assertEquals("soft", run(new SkeeBallSim(0f, 0f)).ring); // cannot clear the ramp lip
        // Starts at floor height at a = 1.0, short of the target area, so it can only fall into
        // the gutter.
        SkeeBallSim gutter = run(inAir(1.0, 0, SkeeBallSim.FLOOR_Y + SkeeBallSim.R, 0.01, -0.01));
        assertEquals("gutter", gutter.ring); // dropped short of the target area
        // At height 1.2 and moving forward with no vertical speed, the ball passes above the
        // backboard.
        SkeeBallSim over = run(inAir(2.28, 0, 1.2, 0.1, 0));
        assertEquals("over", over.ring);     // above the backboard top
        SkeeBallSim late = new SkeeBallSim(0.5f, 0f);
        // Presetting the counter to MAX_TICKS makes the timeout end the run as a miss before the
        // ball lands.
        late.ticks = SkeeBallSim.MAX_TICKS;
        assertEquals("miss", run(late).ring);
        assertEquals(0, gutter.points + over.points + late.points);
    }

    @Test
    void fullThrowsReachTheirRings() {
        assertEquals("bullseye", run(new SkeeBallSim(0.28f, 0f)).ring);
        // The shots at +6° and -6° reach a pocket on either side.
        assertEquals("pocket", run(new SkeeBallSim(0.54f, (float) Math.toRadians(6))).ring);
        assertEquals("pocket", run(new SkeeBallSim(0.54f, (float) Math.toRadians(-6))).ring);
    }

    @Test
    void ringLookupMatchesTheSimulatorForTheBucketedAimAndPower() {
        for (double power : new double[] {0.1, 0.28, 0.4, 0.55, 0.95}) {
            // The simulator gets power rounded to the nearest 1/96 (0.28 becomes 27/96 = 0.28125)
            // and exactly 6°, while ringFor gets the raw power and 6.1°, so the lookup must bucket
            // both to match.
            SkeeBallSim s = run(new SkeeBallSim(Math.round(power * 96) / 96f, (float) Math.toRadians(6.0)));
            assertEquals(s.ring, SkeeMeter.ringFor(Math.toRadians(6.1), power), "power " + power);
        }
    }

    @Test
    void ballProfileIsSeededPerBall() {
        long s0 = SkeeMeter.ballSeed(77L, 0);
        assertEquals(s0, SkeeMeter.ballSeed(77L, 0));
        assertNotEquals(s0, SkeeMeter.ballSeed(77L, 1));
        assertEquals(SkeeMeter.spec(s0), SkeeMeter.spec(s0));
        assertNotEquals(SkeeMeter.spec(s0), SkeeMeter.spec(SkeeMeter.ballSeed(77L, 1)));
    }

    @Test
    void meterSpeedsUpForFiveSecondsThenHolds() {
        SkeeMeter.Spec s = flatSpec(0.42, 0.76); // 2 s sweep
        // With a 2 s sweep the phase is (t + t²/20) / 2: at 1 s it is 1.05/2 and at 5 s it is
        // 6.25/2. After 5 s the rate holds at 1.5 per second, so each later second adds 0.75.
        assertEquals(1.05 / 2, SkeeMeter.phase(s, 1.0), 1e-12);
        assertEquals(6.25 / 2, SkeeMeter.phase(s, 5.0), 1e-12);
        assertEquals(1.5 / 2, SkeeMeter.phase(s, 10.0) - SkeeMeter.phase(s, 9.0), 1e-12);
        assertEquals(0, SkeeMeter.meter(s, 0), 1e-12);
        // At 954 ms, 0.954 + 0.0455 is about 1, one half sweep, where the meter peaks at 1.
        assertEquals(1, SkeeMeter.meter(s, 954), 1e-3); // half a sweep: t + t²/20 = 1
        assertEquals(0, SkeeMeter.halfSweep(s, 900));
        assertEquals(1, SkeeMeter.halfSweep(s, 1000));
    }

    @Test
    void powerCurvePutsTheBandCentresOnTheirPowerKnots() {
        SkeeMeter.Spec s = flatSpec(0.42, 0.76);
        // Meter 0.39 sits three hundredths below the 0.42 sweet spot and maps to the bullseye
        // band's low knot; the top of the meter maps to 0.93.
        assertEquals(0, SkeeMeter.curve(s, 0, 0));
        assertEquals(SkeeMeter.P_SOFT, SkeeMeter.curve(s, 0.08, 0), 1e-12);
        assertEquals(SkeeMeter.P_BULL_LO, SkeeMeter.curve(s, 0.39, 0), 1e-12);
        assertEquals((SkeeMeter.P_BULL_LO + SkeeMeter.P_BULL_HI) / 2, SkeeMeter.curve(s, 0.42, 0), 1e-12);
        assertEquals((SkeeMeter.P_POCKET_LO + SkeeMeter.P_POCKET_HI) / 2, SkeeMeter.curve(s, 0.76, 0), 1e-12);
        assertEquals(0.93, SkeeMeter.curve(s, 1, 0), 1e-12);
    }

    @Test
    void powerCurveStaysContinuousWhenTheBullseyeBandDriftsTooLow() {
        // A thousand evenly spaced samples check that power never falls and never jumps by 0.05 or
        // more.
        SkeeMeter.Spec s = flatSpec(0.02, 0.76); // bullseye band drifted below the soft knot
        double prev = 0;
        for (int i = 1; i <= 1000; i++) {
            double p = SkeeMeter.curve(s, i / 1000.0, 0);
            assertTrue(p >= prev && p - prev < 0.05, "m=" + i / 1000.0);
            prev = p;
        }
        assertEquals(0.93, prev, 1e-12);
    }

    @Test
    void aimNoiseCannotPushTheShotPastTheLaneLimit() {
        SkeeMeter.Spec s = flatSpec(0.42, 0.76);
        assertEquals((float) SkeeBallSim.maxAim(), SkeeMeter.launchAim(s, 1.0f));
        // Full input is clamped to the lane's maxAim, and zero input gives 0.005, flatSpec's
        // eighth argument.
        assertEquals((float) (0.005), SkeeMeter.launchAim(s, 0f));
    }
}
