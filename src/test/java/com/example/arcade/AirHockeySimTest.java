/*
 * Tests place the puck by writing the sim's public fields, run step and check its return (the side
 * that scored, or -1), the hit counters, the velocity and the mallet positions. Judging by the
 * mallet-limit test, step's first two arrays are per-mallet x and z targets and the third is a
 * per-tick move limit. The static fold, predict and aiTarget are checked on hand-worked numbers.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

// Covers AirHockeySim: goals vs. end-wall bounces, side walls, mallet hits and limits, speed cap, prediction and AI targets.
class AirHockeySimTest {

    /**
     * The assertions below read 0.99 as the per-tick velocity factor, 0.3 as the puck speed cap
     * and 0.8 as the wall damping.
     */
    private static final AirHockeySim.Params P = new AirHockeySim.Params(0.99, 0.3, 0.8, 0.9, 0.05);
    private static final AirHockeySim.AiParams AI = new AirHockeySim.AiParams(0.05, 0, 0, 0.2, 0.2, 2);

    private static AirHockeySim puck(double px, double pz, double vx, double vz) {
        AirHockeySim s = new AirHockeySim(P);
        s.px = px;
        s.pz = pz;
        s.vx = vx;
        s.vz = vz;
        return s;
    }

    /** One tick with both mallets held at home. */
    private static int idle(AirHockeySim s) {
        return s.step(new double[] {0, 0}, new double[] {AirHockeySim.home(0), AirHockeySim.home(1)},
                new double[] {0.1, 0.1}, true);
    }

    @Test
    void puckCrossingTheLineInsideTheMouthScoresForTheOtherSide() {
        // Each puck sits 0.01 short of an end line, inside the mouth, and crosses it this tick:
        // the +z end scores for side 0, the -z end for side 1.
        assertEquals(0, idle(puck(0.1, AirHockeySim.HALF_L - 0.01, 0, 0.1)));
        assertEquals(1, idle(puck(-0.1, -AirHockeySim.HALF_L + 0.01, 0, -0.1)));
    }

    @Test
    void puckOutsideTheMouthBouncesOffTheEndWall() {
        // The same approach at x 0.5, outside the mouth, gives no goal and one wall hit, reverses
        // vz and keeps the puck a radius inside the line.
        AirHockeySim s = puck(0.5, AirHockeySim.HALF_L - 0.1, 0, 0.1);
        assertEquals(-1, idle(s));
        assertEquals(1, s.wallHits);
        assertTrue(s.vz < 0);
        assertTrue(s.pz <= AirHockeySim.HALF_L - AirHockeySim.PUCK_R);
    }

    @Test
    void sideWallReflectsAndDampsThePuck() {
        AirHockeySim s = puck(0.78, 0, 0.1, 0);
        idle(s);
        assertEquals(1, s.wallHits);
        // Reversing -0.1, then applying 0.8 wall damping and 0.99 friction, gives -0.0792.
        assertEquals(-0.1 * 0.8 * 0.99, s.vx, 1e-12);
        assertTrue(s.px <= AirHockeySim.HALF_W - AirHockeySim.PUCK_R);
    }

    @Test
    void movingMalletDrivesTheRestingPuckAway() {
        AirHockeySim s = puck(0, 0.8, 0, 0);
        // Mallet 1 heads from home toward z 0.3 at up to 0.2 per tick, so it meets the puck
        // resting at z 0.8 and drives it toward negative z.
        s.step(new double[] {0, 0}, new double[] {AirHockeySim.home(0), 0.3}, new double[] {0.1, 0.2}, true);
        assertEquals(1, s.malletHits);
        assertEquals(1, s.lastTouch);
        assertEquals(-0.3 * 0.99, s.vz, 1e-12); // strike capped at the top speed, then friction
        assertEquals(0, s.vx, 1e-12);
        assertTrue(s.hitStrength > 0);
    }

    @Test
    void malletsStayOnTheirOwnHalfAtCappedSpeed() {
        AirHockeySim s = new AirHockeySim(P);
        for (int i = 0; i < 40; i++) {
            double before = s.mz[1];
            // Both targets lie off the table (x 5, z -1), so the clamps decide where mallet 1
            // ends; its z move limit is 0.05 per tick.
            s.step(new double[] {0, 5}, new double[] {0, -1}, new double[] {0.1, 0.05}, false);
            assertTrue(before - s.mz[1] <= 0.05 + 1e-12);
        }
        assertEquals(0.0, s.mz[1], 1e-12);
        assertEquals(AirHockeySim.HALF_W - AirHockeySim.MALLET_R, s.mx[1], 1e-12);
    }

    @Test
    void puckSpeedIsCappedAndNonFiniteStateIsReset() {
        AirHockeySim fast = puck(0.5, 0, 0, 1.0);
        idle(fast);
        // A vz of 1.0 comes out at exactly 0.3, not 0.297, so this cap holds after the tick's
        // friction.
        assertEquals(0.3, fast.speed(), 1e-12);
        AirHockeySim broken = puck(0, 0, Double.NaN, 0);
        idle(broken);
        assertEquals(0, broken.px);
        assertEquals(0, broken.pz);
        assertEquals(0, broken.speed());
    }

    @Test
    void predictionFoldsSideBouncesButNotShotsIntoTheMouth() {
        double lx = AirHockeySim.HALF_W - AirHockeySim.PUCK_R, lz = AirHockeySim.HALF_L - AirHockeySim.PUCK_R;
        assertEquals(lx - 0.1, AirHockeySim.fold(lx + 0.1, lx), 1e-12);
        assertEquals(-lx + 0.1, AirHockeySim.fold(-lx - 0.1, lx), 1e-12);
        // predict adds vz 0.1 for 20 ticks with no friction, reaching z 2.0; at x 0 the path stays
        // in the mouth and is not folded, while at x 0.5 it folds at lz.
        assertEquals(2.0, AirHockeySim.predict(0, 0, 0, 0.1, 20)[1], 1e-12);       // into the goal
        assertEquals(lz - (2.0 - lz), AirHockeySim.predict(0.5, 0, 0, 0.1, 20)[1], 1e-12); // off the end wall
    }

    @Test
    void aiBlocksAnIncomingPuckOnItsLineAndTracksFromHomeOtherwise() {
        // With vz 0.05 the puck moves toward side 1, so the target keeps the puck's x 0.1 and sits
        // 0.2 in from that end line.
        double[] block = AirHockeySim.aiTarget(1, AI, 0.1, -0.5, 0, 0.05, 0, 1.075, 0, 0.5);
        assertEquals(0.1, block[0], 1e-12);
        assertEquals(AirHockeySim.HALF_L - 0.2, block[1], 1e-12);
        // Once vz is reversed the puck moves away; x becomes 0.4 * 0.45 = 0.18 and z returns to
        // home(1).
        double[] track = AirHockeySim.aiTarget(1, AI, 0.4, -0.5, 0, -0.05, 0, 1.075, 0, 0.5);
        assertEquals(0.4 * 0.45, track[0], 1e-12);
        assertEquals(AirHockeySim.home(1), track[1], 1e-12);
    }
}
