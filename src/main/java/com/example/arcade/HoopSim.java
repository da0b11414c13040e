package com.example.arcade;

/**
 * Pure-data ball/hoop simulation with no Minecraft dependencies, so headless tests
 * can run full shots and assert on both the end state and the collision events.
 * Axes: a = distance toward the backboard, y = height, c = lateral offset.
 *
 * The hoop can sway laterally (c) following {@code hoopOffset}; the backboard, rim,
 * cage walls and stepped floor are fixed geometry.
 */
public final class HoopSim {

    // ---------------- Static geometry ----------------
    // Floor: START_TOP before the ramp, a 0.2-per-unit ramp for 0.5 <= a < 1.5,
    // BACK_TOP behind it; outside the lane the floor is at 0.
    public static final double R = 0.12;            // ball radius
    public static final double G = 0.04;            // gravity per tick^2
    /**
     * Each tick runs four substeps of dt 0.25, so per tick gravity adds up to G (4 × 0.04 × 0.25 =
     * 0.04).
     */
    private static final int SUB = 4;
    public static final double START_TOP = 0.75;
    public static final double BACK_TOP = 1.0;
    public static final double BOARD_A = 2.375, BOARD_Y0 = 1.0, BOARD_Y1 = 3.0, BOARD_HALF = 0.47;
    /**
     * Ring centre sits at a = 2.375 - 0.06 - 0.26 = 2.055, which leaves a 0.06 gap between the
     * ring's back edge and the board.
     */
    public static final double RIM_R = 0.26, RIM_TUBE = 0.02, RIM_GAP = 0.06, RIM_A = BOARD_A - RIM_GAP - RIM_R, RIM_Y = 1.9;
    public static final double NET_DEPTH = 0.32;
    public static final double CAGE_A0 = 0.5, CAGE_A1 = 2.5, CAGE_HALF = 0.5;   // half-width 0.5
    public static final double NET_TOP_RAMP = 2.0, NET_TOP_BACK = 2.5;
    private static final int MAX_TICKS = 160;

    /** Sentinel phase: the hoop does not sway. */
    public static final long NO_MOVE = -2305843009213693952L;

    public double a, y, c, va, vy, vc;
    public final long phase0;   // tick origin of the hoop sway, or NO_MOVE
    public int ticks;
    public boolean touchedRim, touchedBoard, touchedFloor, scored, done, returned;
    private int netTicks, restTicks, groundTicks;

    // ---- Last-tick event record (what the game would SHOW for this tick) ----
    public boolean evRim, evBoard, evNet, evFloor, evFirstFloor, evScore;

    public HoopSim(double a, double y, double c, double va, double vy, double vc, long phase0) {
        this.a = a; this.y = y; this.c = c;
        this.va = va; this.vy = vy; this.vc = vc;
        this.phase0 = phase0;
    }

    /** The lateral hoop-mouth offset at a given (possibly fractional) tick t. */
    public static double hoopOffset(double t) {
        if (t <= 0.0) return 0.0;
        // The hoop sways with amplitude 0.2 and a period of 50 ticks; for example, t = 12.5 gives
        // the full 0.2.
        return 0.2 * StrictMath.sin(2 * Math.PI * t / 50.0);
    }

    public double offsetNow() {
        // Compared by equality, so only the exact NO_MOVE value disables the sway.
        return phase0 == NO_MOVE ? 0.0 : hoopOffset(phase0 + ticks);
    }

    /** Playable floor top at (a, c). */
    public static double floor(double a, double c) {
        // The ramp climbs from 0.75 to just under 0.95, and BACK_TOP then jumps to 1.0; substep
        // handles that 0.05 step as a wall when the ball comes from below.
        if (Math.abs(c) > 0.5 || a < -0.5 || a > 2.5) return 0.0;
        if (a < 0.5) return START_TOP;
        if (a < 1.5) return START_TOP + 0.2 * (a - 0.5);
        return BACK_TOP;
    }

    /** Slope dy/da of the in-lane floor (0 off the ramp). */
    private static double rampSlope(double a, double c) {
        // Uses the same lane and ramp bounds as floor(), so the bounce normal matches the surface
        // height.
        return Math.abs(c) <= 0.5 && a >= 0.5 && a < 1.5 ? 0.2 : 0.0;
    }

    /** Cage ceiling top at a (raised back strip). */
    private static double netTop(double a) { return a < 1.5 ? NET_TOP_RAMP : NET_TOP_BACK; }

    // ---------------- One game tick ----------------
    public void step() {
        // Events are cleared before the done check, so a finished sim reports no events.
        evRim = evBoard = evNet = evFloor = evFirstFloor = evScore = false;
        if (done) return;
        ticks++;
        double off = offsetNow();
        double dt = 1.0 / SUB;
        for (int i = 0; i < SUB; i++) substep(off, dt);
        // Counts game ticks, not substeps, so the net effect lasts 12 ticks after a score.
        if (netTicks > 0) netTicks--;
        // settle / stall handling
        double speed = Math.abs(va) + Math.abs(vy) + Math.abs(vc);
        boolean onFloor = y - R <= floor(a, c) + 0.01;
        if (onFloor && speed < 0.02) restTicks++; else restTicks = 0;
        // Never reset; off-lane ground time accumulates across the whole shot.
        if (onFloor && floor(a, c) == 0.0) groundTicks++;
        // rolled back to the start area
        if (touchedFloor && onFloor && a < 0.15 && a > -0.5 && Math.abs(c) < 0.5 && ticks > 4) {
            // Only counts after the first floor contact and after tick 4, so a ball launched from
            // the start strip isn't counted as returned.
            returned = true;
            done = true;
        }
        if (restTicks > 10 || groundTicks > 25 || ticks > MAX_TICKS
                || y < -1.0 || a > 6.0 || a < -8.0 || Math.abs(c) > 5.0) done = true;
    }

    private void substep(double off, double dt) {
        // Velocity is updated before position, so each substep moves with the new velocity.
        vy -= G * dt;
        if (netTicks > 0) {
            // net drag; the ball falls through the net at a capped speed (0.14)
            double damp = 1.0 - 0.08 * dt;
            // 0.98 per substep, about 0.922 per tick.
            va *= damp;
            vc *= damp;
            if (vy < -0.14) vy = -0.14;
        }
        // Previous positions drive the crossing tests for the rim plane, board, walls and floor.
        double pa = a, py = y, pc = c;
        a += va * dt;
        y += vy * dt;
        c += vc * dt;

        // --- score: descending through the rim plane inside the ring ---
        if (!scored && !touchedFloor && py >= RIM_Y && y < RIM_Y && vy < 0) {
            // py >= RIM_Y > y, so the divisor is positive; t is the fraction of the substep at the
            // plane crossing. Only a first score is possible, and only before any floor contact.
            double t = (py - RIM_Y) / (py - y);
            double ia = pa + (a - pa) * t;
            double ic = pc + (c - pc) * t;
            // The ball centre must cross within 0.24 (RIM_R - RIM_TUBE) of the swaying ring
            // centre; the ball radius is not subtracted.
            double da = ia - RIM_A, dc = ic - off;
            // squared inner ring radius
            if (da * da + dc * dc < (RIM_R - RIM_TUBE) * (RIM_R - RIM_TUBE)) {
                scored = true;
                evScore = true;
                netTicks = 12;
                va *= 0.3; vc *= 0.3; vy *= 0.6;
            }
        }

        // --- rim ring (centre follows the hoop offset) ---
        rim(off);

        // --- backboard: only hit from the front ---
        if (va > 0 && a + R > BOARD_A && pa + R <= BOARD_A + 0.06
                && Math.abs(c) < 0.53 && y > BOARD_Y0 - R && y < BOARD_Y1) {
            // Hits only while moving toward the board, crossing its face this substep (up to 0.06
            // past it) and within the board's span; 55% of va is kept.
            a = BOARD_A - R;
            va = -va * 0.55;
            vc *= 0.85;
            vy *= 0.9;
            touchedBoard = true;
            evBoard = true;
        }

        // --- cage: side walls below the net ceiling ---
        if (a > CAGE_A0 && a < CAGE_A1 + 0.12 && y < netTop(a)) {
            double lim = CAGE_HALF - R;
            // The pc test only catches a crossing from inside, so a ball already outside a wall is
            // not pulled back in.
            if (c > lim && pc <= lim + 0.02 && vc > 0) {
                c = lim; vc = -vc * 0.35; va *= 0.9; evNet = true;
            } else if (c < -lim && pc >= -lim - 0.02 && vc < 0) {
                c = -lim; vc = -vc * 0.35; va *= 0.9; evNet = true;
            }
        }

        // --- floor lane: start strip, ramp and raised plateau ---
        double fl = floor(a, c);
        if (y - R < fl) {
            // A landing is when the ball bottom was at most 0.08 under the new floor, or the floor
            // hasn't risen; otherwise the ball hit a step's side.
            double prevFloor = floor(pa, pc);
            // landing when coming from (nearly) above, or when the floor did not rise
            boolean landing = py - R >= fl - 0.08 || fl <= prevFloor + 1e-3;
            // If the floor at the old a and new c is below the ball, the step lies along a and a
            // is undone; otherwise c is undone.
            if (!landing) {
                // ran into the side of a raised step: push back horizontally only
                if (floor(pa, c) <= y - R) { a = pa; va = -va * 0.4; }
                else { c = pc; vc = -vc * 0.4; }
            } else {
                // snap onto the surface and bounce along the ramp normal
                double s = rampSlope(a, c), inv = 1.0 / Math.sqrt(1 + s * s);
                // Unit normal (-s, 1)/sqrt(1+s²); on the ramp s = 0.2 gives about (-0.196, 0.981).
                double na = -s * inv, ny = inv;
                y = fl + R;
                double vn = va * na + vy * ny;
                if (vn < 0) {
                    // Impacts slower than 0.05 lose all normal velocity, so the ball can settle
                    // instead of bouncing forever.
                    double e = vn < -0.05 ? 0.5 : 0.0;
                    va -= (1 + e) * vn * na; vy -= (1 + e) * vn * ny;
                    if (vn < -0.05) evFloor = true;
                }
                // Rolling friction on va and vc only: 0.995 per substep.
                double f = 1.0 - 0.02 * dt;
                va *= f; vc *= f;
                if (!touchedFloor) { touchedFloor = true; evFirstFloor = true; }
            }
        }
    }

    private void rim(double off) {
        // The nearest point on the ring circle lies in the horizontal plane toward the ball.
        double da = a - RIM_A, dc = c - off, h = Math.sqrt(da * da + dc * dc);
        double ra, rc;
        // At the exact centre the direction is undefined, so +a is picked.
        if (h < 1e-9) { ra = RIM_A + RIM_R; rc = off; } else { ra = RIM_A + da / h * RIM_R; rc = off + dc / h * RIM_R; }
        double na = a - ra, ny = y - RIM_Y, nc = c - rc;
        double dist = Math.sqrt(na * na + ny * ny + nc * nc);
        double min = R + RIM_TUBE;
        // A ball centre exactly on the ring circle has no normal and is skipped.
        if (dist >= min || dist < 1e-9) return;
        na /= dist; ny /= dist; nc /= dist;
        // Pushes the ball out to touching distance along the normal.
        a = ra + na * min; y = RIM_Y + ny * min; c = rc + nc * min;
        double vn = va * na + vy * ny + vc * nc;
        if (vn < 0) {
            double e = 0.5;
            va -= (1 + e) * vn * na; vy -= (1 + e) * vn * ny; vc -= (1 + e) * vn * nc;
            va *= 0.92; vc *= 0.92;
            if (vn < -0.03) evRim = true;
        }
        // Set on any overlap, even when already moving apart.
        touchedRim = true;
    }
}
