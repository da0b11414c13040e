package com.example.arcade;

/**
 * Deterministic simulation of a skee-ball throw: a shot is fully determined by its {@code power}
 * and aim, and stepping it to DONE yields the outcome.
 *
 * <p>Speeds are in lane units per tick, integrated in {@link #SUB} substeps of {@value #DT} tick
 * each. The lane frame: {@code a} = down the lane toward the board (board face at
 * {@value #BACK_A}), {@code c} = across (board centre {@code 0}), {@code y} = up from the
 * lane-bottom reference.
 */
public final class SkeeBallSim {

    /**
     * Lane units, the same as the a/c/y positions; collision checks use the ball's centre offset
     * by this radius.
     */
    public static final double R = 0.09;          // ball radius
    public static final double FLOOR_Y = 0.25;
    public static final double DECK_Y = 0.375;    // board deck
    public static final double RAMP_START = 1.15;
    public static final double RAMP_END = 1.45;
    public static final double RAMP_TOP = 0.4375; // rise over the ramp
    public static final double TARGET_START = 1.5;
    public static final double BACK_A = 2.285;    // board face
    public static final double BACK_TOP = 1.0;
    public static final double HALF_W = 0.34750000000000003; // playable half-width from centre

    public static final double GRAVITY = 0.035;
    private static final double DT = 0.25;        // tick fraction per substep
    public static final double LAUNCH_K = 0.45;   // along speed → upward launch speed
    public static final double ROLL_FRICTION = 0.988;
    public static final double MIN_LAUNCH = 0.075;
    public static final int MAX_TICKS = 140;
    /** Substeps per tick while rolling or in the air. */
    public static final int SUB = 4;

    public enum Phase { ROLL, ROLLBACK, AIR, SINK, DONE }

    public Phase phase = Phase.ROLL;
    public double a, c, y;
    public double va, vc, vy;
    public int ticks;

    // Outcome (valid once phase == DONE)
    public int points;
    public String ring = "";
    /** Where the ball settles on the board, in board blocks. */
    public double holeX, holeZ;

    /** Per-tick event flags. */
    public boolean evLaunch, evBack, evRail, evLand, evDone;
    /** True once the ball has bounced off the backboard — disqualifies the pocket. */
    public boolean bounced;

    // Board scoring in board blocks: square rings around (RING_X, RING_Z), plus side pockets near
    // the front of the board worth 100.
    public static final double RING_X = 8.0, RING_Z = 10.0;
    public static final double[] RINGS = {1.5, 3.0, 4.5, 6.0};        // radius bands outward
    public static final int[] RING_POINTS = {50, 40, 30, 20};
    public static final double POCKET_Z0 = 1.0, POCKET_Z1 = 5.5, POCKET_X_IN = 4.5;

    /** @param power 0..1 launch strength  @param aimRad yaw offset from straight (0 = square) */
    public SkeeBallSim(float power, float aimRad) {
        double p = Math.max(0.0, Math.min(1.0, power));
        // Lane speed in lane units per tick: power 0 gives 0.06 and power 1 gives 0.24.
        double v = 0.06 + 0.18 * p;
        // Clamped to ±12°, so out-of-range aim is accepted rather than rejected.
        double aim = Math.max(-maxAim(), Math.min(maxAim(), aimRad));
        a = 0.15;
        c = 0.0;
        // Starts resting on the floor, with its centre at 0.25 + 0.09 = 0.34.
        y = FLOOR_Y + R;
        va = v * Math.cos(aim);
        vc = v * Math.sin(aim);
    }

    /** Max aim yaw off dead-centre. */
    public static double maxAim() {
        return Math.toRadians(12);
    }

    public boolean done() {
        return phase == Phase.DONE;
    }

    /** Clears the per-tick event flags. */
    public void clearEvents() {
        evLaunch = evBack = evRail = evLand = evDone = false;
    }

    /**
     * Advances one tick: {@link #SUB} substeps while rolling or in the air, one sink step while
     * sinking. Gives up as a "miss" after {@link #MAX_TICKS} ticks.
     */
    public void step() {
        if (phase == Phase.DONE) return;
        ticks++;
        // The cap applies in every phase, including SINK, and ends the shot on the 141st call.
        if (ticks > MAX_TICKS) {
            finish(0, "miss", a, c);
            return;
        }
        // SINK is tick-based and not divided into substeps, so the slide takes a fixed number of
        // ticks.
        if (phase == Phase.SINK) { sink(); return; } // one sink step per tick
        // The loop stops as soon as a substep leaves ROLL/ROLLBACK/AIR, so land() or finish()
        // results are not stepped again within the same tick.
        for (int s = 0; s < SUB && (phase == Phase.ROLL || phase == Phase.ROLLBACK || phase == Phase.AIR); s++) {
            switch (phase) {
                case ROLL -> roll();
                case ROLLBACK -> rollBack();
                case AIR -> air();
            }
        }
    }

    private void rails() {
        if (c > HALF_W) {
            c = HALF_W;
            // abs() forces the rebound to point inward, so a ball still past the rail on the next
            // substep cannot be pushed further out; 55% of the cross speed is kept.
            vc = -Math.abs(vc) * 0.55;
            evRail = true;
        } else if (c < -HALF_W) {
            c = -HALF_W;
            vc = Math.abs(vc) * 0.55;
            evRail = true;
        }
    }

    private void roll() {
        // This is per substep: 0.988^0.25 compounded over four substeps gives 0.988 per tick.
        double f = Math.pow(ROLL_FRICTION, DT);
        va *= f;
        vc *= f;
        a += va * DT;
        c += vc * DT;
        rails();
        if (a < RAMP_START) {
            y = FLOOR_Y + R;
            return;
        }
        // On the ramp: slow down as it climbs, then launch.
        va *= Math.pow(0.965, DT);
        // Ramp progress runs 0..1. The centre height rises linearly from 0.34 to 0.7775 and is
        // capped at the ramp top.
        double t = Math.min(1, (a - RAMP_START) / (RAMP_END - RAMP_START));
        y = FLOOR_Y + RAMP_TOP * t + R;
        // Only checked while still short of RAMP_END; once a reaches the lip, the ball launches
        // whatever its speed.
        if (va < MIN_LAUNCH && a < RAMP_END) {
            // Too slow to clear the lip → roll back down.
            phase = Phase.ROLLBACK;
            va = -0.06;
            return;
        }
        if (a >= RAMP_END) {
            // Upward speed is 0.45 of the along speed taken before the 0.92 trim; for example, va
            // 0.2 gives vy 0.09.
            vy = va * LAUNCH_K;
            va *= 0.92;
            phase = Phase.AIR;
            evLaunch = true;
        }
    }

    private void rollBack() {
        a += va * DT;
        c += vc * 0.5 * DT;
        rails();
        // The lower clamp keeps y on the floor once the ball has rolled back below RAMP_START.
        double t = Math.max(0, Math.min(1, (a - RAMP_START) / (RAMP_END - RAMP_START)));
        y = FLOOR_Y + RAMP_TOP * t + R;
        // The shot starts at a = 0.15, so this ends it shortly after it returns past the start.
        if (a < 0.3) {
            finish(0, "soft", a, c);
        }
    }

    private void air() {
        va *= Math.pow(0.997, DT);
        a += va * DT;
        c += vc * DT;
        // y is advanced with the old vy before gravity is applied. Keep this order, because a swap
        // changes every trajectory and the cached ring table.
        y += vy * DT;
        vy -= GRAVITY * DT;
        rails();

        if (a >= BACK_A) {
            // Below the top the backboard bounces the ball back; at or above it the ball flies
            // over (0).
            if (y < BACK_TOP) {
                a = BACK_A;
                // Keeps 30% of the speed, now pointing back up the lane. min(vy, 0) means the
                // bounce can never add lift.
                va = -Math.abs(va) * 0.3;
                vy = Math.min(vy, 0) * 0.3;
                evBack = true;
                bounced = true;
            } else {
                finish(0, "over", a, c);
                return;
            }
        }

        // Lands once it drops to the deck past the target start; short of it, a drop to the floor
        // is a gutter ball.
        if (a >= TARGET_START && y <= DECK_Y + R) {
            land();
        } else if (a < TARGET_START && y <= FLOOR_Y + R && vy < 0) {
            finish(0, "gutter", a, c); // plopped on the approach without reaching
        }
    }

    private void land() {
        // 16 board blocks per lane unit. For example, c = 0 maps to bx = 8 (RING_X), and a = 1.875
        // maps to bz = (2.5 - 1.875) * 16 = 10 (RING_Z).
        double bx = RING_X + c * 16.0;
        double bz = (2.5 - a) * 16.0; // lane-unit → board blocks, flipped
        y = DECK_Y + R;
        evLand = true;
        int pts;
        String name;
        double hx, hz;
        // A pocket needs no backboard bounce, bz in [1, 5.5], and bx in an outer strip: [0.5, 4.5]
        // or [11.5, 15.5].
        if (!bounced && bz >= POCKET_Z0 && bz <= POCKET_Z1
                && (bx <= POCKET_X_IN || bx >= 2 * RING_X - POCKET_X_IN)
                && bx >= RING_X - 7.5 && bx <= RING_X + 7.5) {
            pts = 100; name = "pocket";
            // Pocket balls always settle at a fixed hole: x 2.5 or 13.5, z 3.
            hx = bx <= RING_X ? RING_X - 5.5 : RING_X + 5.5;
            hz = 3.0;
        } else {
            // Chebyshev distance, which is why the rings are squares. For example, bx 10 and bz 9
            // give d = 2, which scores 40.
            double d = Math.max(Math.abs(bx - RING_X), Math.abs(bz - RING_Z));
            pts = 10; name = "10";
            // The 10 ring is the fallback for d ≥ 6; its hole keeps bx, and z is clamped to [5,
            // 15].
            hx = bx; hz = Math.min(RING_Z + 5, Math.max(RING_Z - 5, bz));
            for (int bi = 0; bi < RINGS.length; bi++) {
                if (d < RINGS[bi]) {
                    pts = RING_POINTS[bi];
                    name = pts == 50 ? "bullseye" : String.valueOf(pts);
                    double inner = bi == 0 ? 0.0 : RINGS[bi - 1];
                    // The hole is placed on the band's middle radius along the landing direction.
                    // For example, band 1 uses (1.5 + 3) / 2 = 2.25.
                    double mid = (inner + RINGS[bi]) / 2.0;
                    // Guards against dividing by zero when the ball lands exactly on the centre.
                    if (d > 1e-6) {
                        hx = RING_X + (bx - RING_X) / d * mid;
                        hz = RING_Z + (bz - RING_Z) / d * mid;
                    } else {
                        hx = RING_X;
                        hz = RING_Z;
                    }
                    break;
                }
            }
        }
        points = pts;
        ring = name;
        holeX = hx;
        holeZ = hz;
        // Slide the ball into its hole over the next ticks (see sink()).
        sinkFromA = a;
        sinkFromC = c;
        // This is the inverse of the mapping above, so the slide ends exactly over holeX/holeZ.
        sinkToA = 2.5 - hz / 16.0;
        sinkToC = (hx - RING_X) / 16.0;
        phase = Phase.SINK;
        sinkTicks = 0;
    }

    private int sinkTicks;
    private double sinkFromA, sinkFromC, sinkToA, sinkToC;

    /** Rolls the ball on the board deck into its hole, then ends the shot (see {@link #land}). */
    private void sink() {
        sinkTicks++;
        // Reaches the hole on sink tick 6. DONE comes on tick 7, so the ball rests in the hole for
        // one tick.
        double t = Math.min(1, sinkTicks / 6.0);
        a = sinkFromA + (sinkToA - sinkFromA) * t;
        c = sinkFromC + (sinkToC - sinkFromC) * t;
        y = DECK_Y + R - 0.12 * t * t; // drop into the hole
        if (sinkTicks >= 7) {
            phase = Phase.DONE;
            evDone = true;
        }
    }

    private void finish(int pts, String name, double fa, double fc) {
        points = pts;
        ring = name;
        // Uses the same lane-to-board mapping as land(), but without clamping or snapping to a
        // hole.
        holeX = RING_X + fc * 16.0;
        holeZ = (2.5 - fa) * 16.0;
        phase = Phase.DONE;
        evDone = true;
    }
}
