package com.example.arcade;

/**
 * Deterministic 2-D bowling: one ball, ten pins, fixed-timestep Euler.
 *
 * Split detection ({@link #isSplit}) works on the rack seats, using pin
 * adjacency rather than a depth threshold.
 */
public final class BowlingSim {
    public static final int PINS = 10;
    /**
     * 1023: bit i set means seat i holds a pin.
     */
    public static final int FULL_RACK = (1 << PINS) - 1;

    // World units: the ball travels in +a, lane is c ∈ [-LANE_HALF, LANE_HALF].
    public static final double LANE_HALF = 0.375;
    public static final double GUTTER_C = 0.44;
    public static final double FOUL_A = 1.0;      // foul line a
    public static final double BALL_R = 0.075;
    public static final double PIN_R = 0.046;
    /** Effective radius of a LYING pin, larger than an upright one's. */
    public static final double LYING_R = 0.064;
    /** Where pins kicked off the side of the deck are held, across the lane. */
    public static final double KICKBACK_C = 0.52;
    public static final double PIN_S = 0.2;                    // pin spacing within a row
    public static final double HEAD_A = 5.22;                  // headpin a
    /**
     * PIN_S·√3/2, so seats in neighbouring rows are also exactly PIN_S apart. The rack is
     * equilateral.
     */
    public static final double PIN_D = 0.17320508;             // row spacing along a
    public static final double PIT_A = 6.02;                   // past the back row
    public static final double END_A = 6.8;                    // off the far end
    public static final int TPS = 20;             // ticks per second
    public static final int SUB = 16;             // physics substeps per tick
    /**
     * 1/320 s per substep.
     */
    private static final double DT = 1.0 / TPS / SUB;

    /**
     * 140 ticks.
     */
    public static final int MAX_TICKS = TPS * 7; // safety cap ~7s of action
    private static final double BALL_M = 6.0, PIN_M = 1.6;
    private static final double HOOK = 2.45;
    private static final double OIL_END = 2.6;
    private static final double HOOK_FULL = 4.8;
    private static final double BALL_FRICTION = 0.12; // 1/s along the lane
    private static final double FALL_V = 0.9;         // impact that tips a pin
    private static final double LYING_FRICTION = 2.6, UPRIGHT_FRICTION = 7.0;
    private static final double RESTITUTION = 0.72;   // ball ↔ pin
    private static final double PP_RESTITUTION = 0.6; // pin ↔ pin
    // Jitter the glancing normal so pins fan out instead of advancing in lanes.
    private static final double JIT = 0.4;
    private static final double FALL_SPREAD = 0.8; // radians of fan on a fall

    // Pin states.
    public static final int UP = 0;
    public static final int LYING = 1;
    public static final int GONE = 2;
    public static final int ABSENT = 3;

    public record Throw(double startC, double angle, double speed, double spin) {
        /** Clamp everything the input layer can't be trusted to (replay). */
        public Throw clamp() {
            return new Throw(
                    Math.max(-0.3, Math.min(0.3, startC)),
                    Math.max(-0.16, Math.min(0.16, angle)),
                    Math.max(1.5, Math.min(7.0, speed)),
                    Math.max(-1, Math.min(1, spin)));
        }
    }

    public record Result(int knocked, int standing, boolean gutter, int ticks,
                         int firstHit, int hitTick) {}

    // Snapshot layout for playback: ball(3) + pins(5 each).
    public static final int FRAME_W = 3 + PINS * 5; // a, c, roll, then {a,c,state,angle,wobble}

    // -- state --
    public final double[] pa = new double[PINS], pc = new double[PINS];
    private final double[] pva = new double[PINS], pvc = new double[PINS];
    public final int[] state = new int[PINS];
    public final double[] lieAngle = new double[PINS];
    /** Transient lean after a hit that didn't topple the pin. */
    public final double[] wobble = new double[PINS];
    public double ba, bc; private double bva, bvc;
    /** Ball rotation, in radii rolled. */
    public double roll;
    public boolean gutter, ballGone;
    private final double spin; private long rng;
    /** First pin struck and its contact tick — feedback only. */
    private int firstHit = -1;
    private int hitTick = -1;

    private int tick;
    private final boolean record;
    /**
     * Array length is (140 + 1) · 53 = 7473 floats when recording.
     */
    public float[] frames; // (MAX_TICKS + 1) * FRAME_W, tick-aligned (index 0 = rest)
    public int frameCount;

    private double rand() {
        // Xorshift64. A zero state would stay zero forever, hence the guard in the constructor.
        long x = rng; x ^= x << 13; x ^= x >>> 7; x ^= x << 17; rng = x;
        // The top 53 bits scaled into [0, 1).
        return (x >>> 11) * (1.0 / (1L << 53));
    }

    public BowlingSim(int standingMask, Throw t, long seed, boolean record) {
        Throw th = t.clamp();
        int i = 0;
        for (; i < PINS; i++) {
            // Every seat gets its rack position, even ABSENT ones.
            pa[i] = RACK_A[i]; pc[i] = RACK_C[i];
            state[i] = ((standingMask & (1 << i)) != 0) ? UP : ABSENT;
        }
        ba = 0.85; bc = th.startC();
        bva = th.speed() * StrictMath.cos(th.angle());
        bvc = th.speed() * StrictMath.sin(th.angle());
        spin = th.spin();
        // Mixes the seed so nearby seeds diverge. The state must be non-zero for xorshift.
        rng = seed ^ 0x9E3779B97F4A7C15L; if (rng == 0) rng = 1;
        this.record = record;
        // Slot 0 holds the rest pose before the first tick.
        if (record) { frames = new float[(MAX_TICKS + 1) * FRAME_W]; snapshot(); }
    }

    /** Ten pins in the standard triangle: rows of 1,2,3,4 stepping back by PIN_D. */
    public static final double[] RACK_A = new double[PINS], RACK_C = new double[PINS];

    static {
        for (int row = 0, i = 0; row < 4; row++)
            for (int k = 0; k <= row; k++, i++) {
                RACK_A[i] = HEAD_A + row * PIN_D;
                // Seat 0 is the headpin at c = 0. Seats 6..9 form the back row at c = -0.3, -0.1,
                // 0.1, 0.3 and a ≈ 5.74, short of PIT_A.
                RACK_C[i] = (k - row / 2.0) * PIN_S;
            }
    }

    public static Result run(int standingMask, Throw t, long seed) {
        BowlingSim sim = new BowlingSim(standingMask, t, seed, false);
        return sim.runAll();
    }

    public Result runAll() {
        while (!done()) step();
        int st = 0, kn = 0;
        for (int i = 0; i < PINS; i++) {
            // ABSENT pins are counted as neither knocked nor standing.
            if (state[i] == UP) st |= 1 << i;
            else if (state[i] == LYING || state[i] == GONE) kn |= 1 << i;
        }
        return new Result(kn, st, gutter, tick, firstHit, hitTick);
    }

    public boolean done() {
        // The tick cap ends the run even if pins are still moving.
        if (tick >= MAX_TICKS) return true;
        if (!ballGone) return false;
        for (int i = 0; i < PINS; i++) {
            if (state[i] == LYING || state[i] == UP) {
                double v2 = pva[i] * pva[i] + pvc[i] * pvc[i];
                // 0.0004 is speed 0.02 squared.
                if (v2 > 0.0004 || (state[i] == UP && wobble[i] > 0.05)) return false;
            }
        }
        return true;
    }

    public void step() {
        for (int s = 0; s < SUB; s++) substep();
        // Wobble decays per tick, not per substep.
        for (int i = 0; i < PINS; i++) wobble[i] *= 0.86;
        tick++;
        if (record) snapshot();
    }

    private void substep() {
        double h = DT;
        if (!ballGone) {
            if (!gutter) {
                // Hook is zero on the oil and ramps via smoothstep to full strength between a =
                // 2.6 and a = 4.8.
                double k = smooth((ba - OIL_END) / (HOOK_FULL - OIL_END));
                // Floor of 1.0 keeps some hook at low speed.
                double av = Math.max(1.0, bva);
                bvc += spin * HOOK * k * (av / 4.0) * h;
            }
            // Constant rolling friction brings the ball down.
            double spd = Math.sqrt(bva * bva + bvc * bvc);
            if (spd > 0) {
                // Subtracts a constant BALL_FRICTION·h from the speed, clamped so the ball stops
                // rather than reverses.
                double damp = Math.max(0, 1 - BALL_FRICTION * h / spd);
                bva *= damp; bvc *= damp;
            }
            ba += bva * h; bc += bvc * h;
            roll += spd * h / BALL_R;
            // Once in the gutter, lateral speed is zeroed and the ball skips pin contact below.
            if (!gutter && Math.abs(bc) > LANE_HALF) { gutter = true; bc = Math.signum(bc) * GUTTER_C; bvc = 0; }
            if (gutter) { // settle into the gutter channel
                bc += (Math.signum(bc) * GUTTER_C - bc) * 0.2;
            }
            // A ball that stalls with forward speed ≤ 0.05 is also retired.
            if (ba > END_A || bva <= 0.05) ballGone = true;
        }

        for (int i = 0; i < PINS; i++) {
            int st = state[i];
            if (st == UP || st == LYING) {
                double v = Math.sqrt(pva[i] * pva[i] + pvc[i] * pvc[i]);
                if (v > 0) {
                    double f = (st == LYING ? LYING_FRICTION : UPRIGHT_FRICTION) * h;
                    // Same constant-deceleration rule as the ball. A pin slower than f stops dead.
                    double sc = v > f ? (v - f) / v : 0;
                    pva[i] *= sc; pvc[i] *= sc;
                }
                pa[i] += pva[i] * h; pc[i] += pvc[i] * h;
                // Pins past the pit are parked behind it and frozen.
                if (pa[i] > PIT_A) { state[i] = GONE; pa[i] = 6.17; pva[i] = pvc[i] = 0; }
                else if (Math.abs(pc[i]) > 0.395) {
                    if (state[i] == UP) {
                        // A standing pin leaving the deck falls in its direction of travel.
                        state[i] = LYING; lieAngle[i] = StrictMath.atan2(pvc[i], pva[i]);
                    }
                    // On the deck, pins are stopped at the kickback and bounce
                    // back; in front of the deck they drop into the gutter.
                    if (pa[i] >= 4.97 && Math.abs(pc[i]) > KICKBACK_C) {
                        pc[i] = Math.signum(pc[i]) * KICKBACK_C;
                        // Bounce only when still heading outward, keeping 25–50% of the lateral
                        // speed.
                        if (pvc[i] * pc[i] > 0) pvc[i] = -pvc[i] * (0.25 + rand() * 0.25);
                    } else if (pa[i] < 4.97) {
                        state[i] = GONE; pc[i] = Math.signum(pc[i]) * GUTTER_C; pva[i] = pvc[i] = 0;
                    }
                }
            }
        }

        // ball ↔ pins
        if (!ballGone && !gutter) for (int i = 0; i < PINS; i++) {
            int st = state[i];
            if (st != UP && st != LYING) continue;
            // LYING pins contact a bigger body — otherwise the ball slips
            // past a thin lying pin.
            double r = BALL_R + (st == LYING ? LYING_R : PIN_R);
            double va = pa[i] - ba, vc = pc[i] - bc, d2 = va * va + vc * vc;
            // The lower bound avoids dividing by zero when centres coincide.
            if (d2 < r * r && d2 > 1e-12) {
                // Recorded once, at the first contact only.
                if (firstHit < 0) { firstHit = i; hitTick = tick; }
                double d = Math.sqrt(d2);
                double na = va / d, nc = vc / d;
                double dev = (rand() - 0.5) * JIT;
                double co = StrictMath.cos(dev), si = StrictMath.sin(dev);
                // Rotates the normal by a random angle in [-0.2, 0.2) rad.
                double rna = na * co - nc * si, rnc = na * si + nc * co;
                collide(true, i, rna, rnc, BALL_M, PIN_M);
                // Overlap is pushed out along the true normal, not the jittered one.
                double pen = r - d; // positional correction
                pa[i] += na * pen; pc[i] += nc * pen;
            }
        }

        // pins ↔ pins
        for (int i = 0; i < PINS; i++) {
            int si = state[i]; if (si != UP && si != LYING) continue;
            for (int j = i + 1; j < PINS; j++) {
                int sj = state[j]; if (sj != UP && sj != LYING) continue;
                double ri = (si == LYING ? LYING_R : PIN_R) + (sj == LYING ? LYING_R : PIN_R);
                double va = pa[j] - pa[i], vc = pc[j] - pc[i], d2 = va * va + vc * vc;
                if (d2 < ri * ri && d2 > 1e-12) {
                    double d = Math.sqrt(d2), jt = (rand() - .5) * 0.3;
                    double na = (va * StrictMath.cos(jt) - vc * StrictMath.sin(jt)) / d;
                    double nc = (va * StrictMath.sin(jt) + vc * StrictMath.cos(jt)) / d;
                    // contact speed along normal
                    double rv = (pva[i] - pva[j]) * na + (pvc[i] - pvc[j]) * nc;
                    // Only approaching pairs exchange impulse. Separating overlaps are just pushed
                    // apart.
                    if (rv > 0) {
                        // equal masses: velocity change (1 + PP_RESTITUTION) * rv / 2
                        double Jimp = (1 + PP_RESTITUTION) * rv / 2.0;
                        pva[i] -= Jimp * na; pvc[i] -= Jimp * nc;
                        pva[j] += Jimp * na; pvc[j] += Jimp * nc;
                        // impact energy also tips the bodies
                        hit(i, Jimp, -na, -nc); hit(j, Jimp, na, nc);
                    }
                    // Each pin moves half of the overlap.
                    double pen = (ri - d) / 2; // positional split
                    pa[i] -= na * pen; pc[i] -= nc * pen;
                    pa[j] += na * pen; pc[j] += nc * pen;
                }
            }
        }
    }

    /** Impulse exchange between the ball (mass m1) and pin i (mass m2)
     *  along the normal (na, nc). */
    private void collide(boolean ball, int i, double na, double nc, double m1, double m2) {
        // approach speed along normal (ball − pin)
        double rv = (bva - pva[i]) * na + (bvc - pvc[i]) * nc;
        if (rv <= 0) return;
        // With masses 6 and 1.6, the pin gains about 1.36·rv. At rv = 4 that is about 5.4, far
        // above any tip threshold.
        double j = (1 + RESTITUTION) * rv / (1.0 / m1 + 1.0 / m2);
        bva -= j / m1 * na; bvc -= j / m1 * nc;
        pva[i] += j / m2 * na; pvc[i] += j / m2 * nc;
        // Passes the pin's velocity change as the hit strength.
        hit(i, j / m2, na, nc);
    }

    /** Impact tips the pin only past a randomised threshold; smaller hits just wobble it. */
    private void hit(int i, double dv, double na, double nc) {
        if (state[i] != UP) return;
        // Threshold is drawn from [0.54, 1.26).
        double thr = FALL_V * (0.6 + rand() * 0.8);
        if (dv >= thr) {
            state[i] = LYING;
            // fall along the hit
            lieAngle[i] = StrictMath.atan2(nc, na);
        } else {
            // Lean accumulates across hits but is capped at 1.
            wobble[i] = Math.min(1, wobble[i] + dv / FALL_V); // settling lean
        }
    }

    private static double smooth(double x) { x = Math.max(0, Math.min(1, x)); return x * x * (3 - 2 * x); }

    private void snapshot() {
        // Recording stops after MAX_TICKS + 1 slots.
        if (frameCount > MAX_TICKS) return;
        int o = frameCount * FRAME_W;
        // Roll -1 marks the ball as gone for playback.
        frames[o] = (float) ba; frames[o + 1] = (float) bc; frames[o + 2] = ballGone ? -1 : (float) roll;
        for (int i = 0; i < PINS; i++) {
            int q = o + 3 + i * 5;
            frames[q] = (float) pa[i]; frames[q + 1] = (float) pc[i];
            frames[q + 2] = state[i]; frames[q + 3] = (float) lieAngle[i];
            frames[q + 4] = (float) wobble[i];
        }
        frameCount++;
    }

    /**
     * Split = headpin down and the standing pins fall into two or more groups
     * that are not connected through neighbouring rack seats ({@link #adjacent}).
     */
    public static boolean isSplit(int standing) {
        // A standing headpin (bit 0) never counts as a split, and neither do fewer than two pins.
        if ((standing & 1) != 0 || Integer.bitCount(standing) < 2) return false;
        int seen = 0, groups = 0;
        for (int i = 0; i < PINS; i++) {
            if ((standing & (1 << i)) == 0 || (seen & (1 << i)) != 0) continue;
            groups++;
            int stack = 1 << i; seen |= 1 << i;
            while (stack != 0) {
                // Pops the lowest set bit, a flood fill over a bitmask stack.
                int k = Integer.numberOfTrailingZeros(stack); stack &= ~(1 << k);
                for (int j = 0; j < PINS; j++)
                    if ((standing & (1 << j)) != 0 && (seen & (1 << j)) == 0 && adjacent(k, j)) {
                        seen |= 1 << j; stack |= 1 << j;
                    }
            }
        }
        return groups >= 2;
    }

    /** Two seats are neighbours when they are one rack spacing (PIN_S) apart. */
    private static boolean adjacent(int i, int j) {
        double da = RACK_A[i] - RACK_A[j], dc = RACK_C[i] - RACK_C[j];
        // Neighbours sit at PIN_S² = 0.04; the margin is float slack only.
        return da * da + dc * dc <= 0.04200000000000001;
    }
}
