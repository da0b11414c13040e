package com.example.arcade;

import java.util.Arrays;

/** Deterministic four-racer lap race simulation. */
public final class RaceSim {

    public static final int PIG = 0, STRIDER = 1;

    public static final int RACERS = 4, LAPS = 3, MAX_TICKS = 4800;

    public static final int IN_LEFT = 1, IN_RIGHT = 2, IN_BOOST = 4;

    public static final double SEG = 4;

    public static final double RACER_HALF = 0.12, PICKUP_HALF = 0.22;

    public static final double STAMINA_MAX = 100, STAMINA_START = 60, BOOST_MULT = 1.4;

    public static final double OFFROAD = 0.45, ACCEL = 0.018, STEER = 0.05, CENTRIFUGAL = 0.024,
            BOOST_DRAIN = 1.25, STAMINA_REGEN = 0.1, PICKUP_STAMINA = 40;

    public static final int MUD = 0, HAY = 1, CACTUS = 2, BUBBLE = 3, MAGMA = 4;

    public static final int BUBBLE_PERIOD = 50, BUBBLE_ACTIVE = 18;

    private static final double[] HIT_SPEED = { 0.55, 0.30, 0.25, 0.35, 0.40 },
            HIT_STAMINA = { 0, 0, 15, 10, 5 }, HALF_W = { 0.30, 0.20, 0.13, 0.22, 0.20 };

    public record Obstacle(double z, double x, double halfW, int kind, int phase) {}
    public record Pickup(double z, double x) {}

    /** Immutable per-track data; wrap, curveAt, obstacle physics helpers */
    public static final class Track {
        public final int id;
        public final double vmax;
        public final double[] curve;
        public final double length;
        public final Obstacle[] obstacles;
        public final Pickup[] pickups;

        Track(int id, double vmax, int[][] sections, double[][] obstacles, double[][] pickups) {
            this.id = id;
            this.vmax = vmax;
            int n = 0;
            for (int[] s : sections) n += s[0];
            curve = new double[n];
            int i = 0;
            // Section rows are {segments, curvature × 10}, so {8,6} gives eight segments of
            // curvature 0.6.
            for (int[] s : sections) for (int k = 0; k < s[0]; k++) curve[i++] = s[1] / 10.0;
            // Both built-in tracks sum to 100 segments, so each is 400 units long.
            length = n * SEG;
            this.obstacles = new Obstacle[obstacles.length];
            for (int k = 0; k < obstacles.length; k++) {
                double[] o = obstacles[k];
                int kind = (int) o[2];
                // Obstacles sit mid-segment, so segment 6 maps to z 26. Width comes from the kind,
                // and a row without a fourth entry gets phase 0.
                this.obstacles[k] = new Obstacle(o[0] * SEG + SEG / 2, o[1], HALF_W[kind], kind, o.length > 3 ? (int) o[3] : 0);
            }
            this.pickups = new Pickup[pickups.length];
            for (int k = 0; k < pickups.length; k++)
                this.pickups[k] = new Pickup(pickups[k][0] * SEG + SEG / 2, pickups[k][1]);
        }

        /** z wrapped onto the circuit. */
        public double wrap(double z) {
            // Java's % keeps the dividend's sign, so negatives are shifted up: -1 on a 400-unit
            // track wraps to 399.
            double m = z % length;
            return m < 0 ? m + length : m;
        }

        /** Curvature of the segment covering z. */
        public double curveAt(double z) {
            int seg = (int) Math.floor(wrap(z) / SEG);
            // The clamp keeps the index in range if a tiny negative z rounds up to exactly length
            // after wrapping.
            return curve[Math.min(curve.length - 1, Math.max(0, seg))];
        }

        /** Only active bubbles are solid. */
        public static boolean bubbleUp(Obstacle o, int tick) {
            // floorMod keeps the result non-negative. A bubble is solid for 18 of every 50 ticks,
            // offset by its phase.
            return o.kind() == BUBBLE && Math.floorMod(tick + o.phase(), BUBBLE_PERIOD) < BUBBLE_ACTIVE;
        }
    }

    /** Obstacle rows are {segment, x, kind[, phase]}; pickup rows are {segment, x}. */
    public static final Track[] TRACKS = {
            new Track(0, 1.0,
            new int[][] {{10,0},{8,6},{6,0},{10,-9},{4,0},{6,12},{6,-6},{10,0},{8,8},{4,0},{8,-13},{6,0},{6,5},{8,0}},
            new double[][] {{6,0.4,MUD},{12,-0.5,HAY},{15,0.3,CACTUS},{20,-0.2,MUD},{24,0.55,HAY},{28,-0.6,CACTUS},{31,0,MUD},{36,0.55,CACTUS},{36,-0.55,CACTUS},{42,-0.3,HAY},{46,0.35,MUD},{52,-0.55,MUD},{56,0.45,HAY},{60,-0.1,CACTUS},{64,0.6,MUD},{68,-0.45,HAY},{72,0.15,MUD},{77,0.65,CACTUS},{80,-0.35,CACTUS},{85,0.3,HAY},{89,-0.6,MUD},{93,0.1,MUD},{97,-0.3,HAY}},
            new double[][] {{9,0},{26,-0.3},{40,0.6},{58,0},{75,-0.5},{90,0.4}}),
            new Track(1, 0.96,
            new int[][] {{8,0},{10,-7},{5,0},{8,11},{8,0},{6,-14},{6,7},{10,0},{10,10},{6,0},{8,-8},{7,0},{8,4}},
            new double[][] {{6,-0.3,BUBBLE,0},{11,0.4,MAGMA},{16,-0.5,MAGMA},{19,0.1,BUBBLE,17},{24,0.6,MAGMA},{27,-0.2,BUBBLE,33},{31,0.35,BUBBLE,8},{35,-0.6,MAGMA},{39,0,MAGMA},{44,0.5,BUBBLE,25},{48,-0.4,BUBBLE,41},{53,0.2,MAGMA},{57,-0.55,MAGMA},{61,0.45,BUBBLE,12},{65,0,BUBBLE,30},{70,-0.35,MAGMA},{74,0.6,MAGMA},{79,-0.1,BUBBLE,5},{84,0.4,BUBBLE,38},{88,-0.5,MAGMA},{93,0.25,MAGMA},{97,-0.2,BUBBLE,20}},
            new double[][] {{9,0.3},{23,-0.4},{42,-0.1},{59,0.5},{77,0.2},{91,-0.4}})
    };

    public static Track track(int id) {
        // Out-of-range ids fall back to the nearest track instead of throwing.
        return TRACKS[Math.max(0, Math.min(TRACKS.length - 1, id))];
    }

    public final Track track;   // never switched mid-race

    public final long seed;
    private final byte[] ghost;          // per-tick input stream
    public int tick;

    // Per racer; index 0 is the player. x is clamped to +/-1.5.
    public final double[] z = new double[RACERS], x = new double[RACERS],
            v = new double[RACERS], stamina = new double[RACERS];
    public final boolean[] boosting = new boolean[RACERS], finished = new boolean[RACERS];
    public final double[] finishTime = new double[RACERS];
    public final double[][] lapCross = new double[RACERS][LAPS + 1];
    /** Tick and kind of each racer's last collision. */
    public final int[] hitTick = new int[RACERS], hitKind = new int[RACERS];
    /** Tick of each racer's last pickup grab. */
    public final int[] pickupTick = new int[RACERS];

    private final int[][] pickupLap;
    private final double[] power = new double[RACERS], lane = new double[RACERS],
            boostAt = new double[RACERS];
    private final boolean[] aiBoosting = new boolean[RACERS];

    public RaceSim(int trackId, long seed, byte[] ghost) {
        this.track = track(trackId);
        this.seed = seed;
        this.ghost = ghost != null && ghost.length > 0 ? ghost : null;
        pickupLap = new int[RACERS][track.pickups.length];
        long s = seed ^ 0x5DEECE66DL;
        for (int r = 0; r < RACERS; r++) {
            stamina[r] = STAMINA_START;
            hitTick[r] = pickupTick[r] = -1000;
            java.util.Arrays.fill(pickupLap[r], -1);
            // Each draw takes 20 bits of the 64-bit LCG state, giving a value in [0, 1). The same
            // seed always gives the same field.
            s = s * 6364136223846793005L + 1442695040888963407L; double rp = ((s >>> 11) & 0xFFFFF) / 1048576.0;
            s = s * 6364136223846793005L + 1442695040888963407L; double rl = ((s >>> 11) & 0xFFFFF) / 1048576.0;
            s = s * 6364136223846793005L + 1442695040888963407L; double ra = ((s >>> 11) & 0xFFFFF) / 1048576.0;
            // AI power spans 0.90 to just under 0.979 (racer 3), so before rubber banding no AI
            // matches the player's 1.0.
            power[r] = r == 0 ? 1.0 : 0.90 + 0.022 * (r - 1) + 0.035 * rp;
            // The preferred lane lies in [-0.5, 0.5).
            lane[r] = -0.5 + rl;
            // The AI starts boosting only above a threshold between 50 and 85 stamina.
            boostAt[r] = 50 + 35 * ra;
        }
        // A ghost racer runs at full power.
        if (this.ghost != null) power[3] = 1.0;
        // Centred 2+2 grid.
        x[0] = -0.45;
        x[1] = -0.45; z[1] = SEG;
        x[2] = 0.45;  z[2] = SEG;
        // With a ghost, racer 3 starts on the player's exact spot at z 0.
        x[3] = this.ghost != null ? -0.45 : 0.45;
    }

    public boolean hasGhost() { return ghost != null; }

    /** Current lap (1..LAPS) of racer r. */
    public int lap(int r) {
        // Clamped so lap stays LAPS after the finish; negative z counts as lap 1.
        return Math.min(LAPS, (int) Math.floor(Math.max(0, z[r]) / track.length) + 1);
    }

    /** Whether pickup k is still available to racer r on its current lap. */
    public boolean pickupAvailable(int r, int k) {
        // The lap index here is unclamped and 0-based, matching crossings. The -1 fill makes every
        // pickup available at the start.
        return pickupLap[r][k] != (int) Math.floor(z[r] / track.length);
    }

    /** 1-based position: finishers by finish time, then distance. */
    public int position(int r) {
        int pos = 1;
        for (int o = 0; o < RACERS; o++) {
            if (o == r) continue;
            // A finisher beats a non-finisher. Equal times or distances do not push either racer
            // back, so tied racers share a place.
            boolean ahead = finished[o] && finished[r] ? finishTime[o] < finishTime[r]
                    : finished[o] != finished[r] ? finished[o] : z[o] > z[r];
            if (ahead) pos++;
        }
        return pos;
    }

    /**
     * One deterministic tick. Each racer moves in order:
     *
     * 1. velocity -> target (offroad clamp, boost);
     * 2. v += toward target (+boost kick);
     * 3. boost drain / regen;
     * 4. steer / centrifugal;
     * 5. advance z + crossings (obstacles, pickups);
     * 6. finish latching.
     */
    public void step(int playerInput) {
        for (int r = 0; r < RACERS; r++) {
            int in;
            if (r == 0) in = playerInput;
            else if (r == 3 && ghost != null) in = tick < ghost.length ? ghost[tick] : 0;
            else in = aiInput(r);
            // Racers move in index order, so AI rubber banding reads the player's already-advanced
            // z.
            move(r, in);
        }
        // Incremented after all racers move, so every crossing and bubble check in a step sees the
        // same tick.
        tick++;
    }

    // Rubber band: AI racers more than 40 units from the player get +/-4% power.

    private double effectivePower(int r) {
        double p = power[r];
        if (r == 0 || (r == 3 && ghost != null)) return p;     // player and ghost are not rubber-banded
        double lead = z[r] - z[0];
        // 40 units is ten segments.
        return lead > 40 ? p * 0.96 : lead < -40 ? p * 1.04 : p;
    }

    // ---- movement ------------------------------------------------

    private void move(int r, int in) {
        double vmax = track.vmax * effectivePower(r);
        // Boost needs more than 0.5 stamina. At 1.25 drain per tick, the starting 60 lasts 48
        // ticks.
        boolean boost = (in & IN_BOOST) != 0 && stamina[r] > 0.5;
        boosting[r] = boost;
        double target = boost ? vmax * BOOST_MULT : vmax;
        // Beyond the road edge the offroad cap overrides boost, at 45% of vmax.
        if (Math.abs(x[r]) > 1) target = Math.min(target, vmax * OFFROAD);
        // Speeding up adds 0.018 per tick (0.0324 when boosting). Slowing sheds 10% of the excess
        // plus 0.002 and never undershoots the target.
        if (v[r] < target) v[r] = Math.min(target, v[r] + ACCEL * (boost ? 1.8 : 1.0));
        else v[r] = Math.max(target, v[r] - (v[r] - target) * 0.1 - 0.002);
        if (boost) stamina[r] = Math.max(0, stamina[r] - BOOST_DRAIN);
        else stamina[r] = Math.min(STAMINA_MAX, stamina[r] + STAMINA_REGEN);
        int steer = ((in & IN_RIGHT) != 0 ? 1 : 0) - ((in & IN_LEFT) != 0 ? 1 : 0);
        // Grip rises from 0.35 at rest to 1 at the track's vmax; speed above vmax adds no grip.
        double grip = 0.35 + 0.65 * Math.min(1.0, v[r] / track.vmax);
        x[r] += steer * STEER * grip;
        // Positive curvature pushes toward negative x. Curve 1.2 at speed 1 drifts 0.0288 per
        // tick, against a full-grip steer of 0.05.
        x[r] -= track.curveAt(z[r]) * v[r] * CENTRIFUGAL;
        x[r] = Math.max(-1.5, Math.min(1.5, x[r]));
        double z0 = z[r];
        z[r] += v[r];
        // Uses x after steering and clamping, and the tick before it is incremented.
        crossings(r, z0, z[r]);
        // Latch lap and finish crossings at sub-tick time so results don't quantise to the grid.
        double len = track.length;
        int l0 = (int) Math.floor(z0 / len), l1 = (int) Math.floor(z[r] / len);
        // Only forward moves into a new lap index latch, and nothing latches after finishing.
        // lapCross[r][0] stays 0, the race start.
        if (l1 > l0 && l1 >= 1 && l1 <= LAPS && !finished[r] && z[r] > z0) {
            // Fractional crossing tick: tick 100, z0 399.5 and z 400.5 on a 400-unit track give
            // 100.5.
            double cross = tick + (l1 * len - z0) / (z[r] - z0);
            lapCross[r][l1] = cross;
            if (l1 == LAPS) {
                finished[r] = true;
                finishTime[r] = cross;
            }
        }
    }

    /** Obstacles then pickups whose z the segment (z0, z1] crossed. */
    private void crossings(int r, double z0, double z1) {
        double span = z1 - z0;
        // A racer that does not advance crosses nothing.
        if (span <= 0) return;
        double len = track.length, m0 = track.wrap(z0);
        for (Obstacle o : track.obstacles) {
            double d = o.z() - m0;
            // Distances land in (0, len]. An item exactly at m0 was already counted by the
            // previous tick's half-open interval, so it is not hit twice.
            if (d <= 0) d += len;
            if (d <= span && Math.abs(x[r] - o.x()) < o.halfW() + RACER_HALF
                    && (o.kind() != BUBBLE || Track.bubbleUp(o, tick))) {
                // Several obstacles crossed in one tick each apply, so their multipliers compound.
                v[r] *= HIT_SPEED[o.kind()];
                stamina[r] = Math.max(0, stamina[r] - HIT_STAMINA[o.kind()]);
                // Deflects away from the hay's centre, rightward on an exact tie. x is clamped
                // again only in the next move.
                if (o.kind() == HAY) x[r] += x[r] >= o.x() ? 0.1 : -0.1; // deflect
                hitTick[r] = tick;
                hitKind[r] = o.kind();
            }
        }
        Pickup[] pickups = track.pickups;
        for (int k = 0; k < pickups.length; k++) {
            Pickup p = pickups[k];
            double d = p.z() - m0;
            if (d <= 0) d += len;
            if (d <= span && Math.abs(x[r] - p.x()) < PICKUP_HALF) {
                // Uses the lap of the pickup's own position, not of z1, so one just before the
                // line counts for the lap it lies on.
                int lapIdx = (int) Math.floor((z0 + d) / len);
                // Each pickup gives stamina at most once per lap per racer.
                if (pickupLap[r][k] != lapIdx) {
                    pickupLap[r][k] = lapIdx;
                    stamina[r] = Math.min(STAMINA_MAX, stamina[r] + PICKUP_STAMINA);
                    pickupTick[r] = tick;
                }
            }
        }
    }

    /**
     * Look-ahead AI: steer toward a lane that clears the obstacles ahead; hold the line
     * against the upcoming curvature; boost when stamina is healthy and the road ahead is
     * straight enough. Pickup availability is not consulted.
     */
    private int aiInput(int r) {
        double len = track.length, m = track.wrap(z[r]);
        // At speed 1 this looks 22 units, five and a half segments, ahead.
        double window = 14 + v[r] * 8;                 // look-ahead distance
        double target = lane[r];
        // Stamina fork: grab a near pickup instead of the personal line.
        if (stamina[r] < 55) {
            double best = window;
            for (Pickup p : track.pickups) {
                double d = p.z() - m;
                if (d < 0) d += len;
                // Pickups within 2 units are ignored as too close to reach.
                if (d > 2 && d < best) {
                    best = d;
                    target = p.x();
                }
            }
        }
        // Avoidance: slide clear of the nearest obstacle on the target line.
        double nearest = window;
        for (Obstacle o : track.obstacles) {
            double d = o.z() - m;
            if (d < 0) d += len;
            // Obstacles nearer than 1 unit are too late to dodge. Once one is chosen, only closer
            // ones can replace the target.
            if (d < 1 || d > nearest) continue;
            double clear = o.halfW() + RACER_HALF + 0.10;
            if (Math.abs(target - o.x()) < clear) {
                nearest = d;
                double left = o.x() - clear - 0.08, right = o.x() + clear + 0.08;
                // Each side must stay within ±0.92 to remain on the road. The side nearer the
                // current x wins, and if neither fits the racer goes right.
                boolean leftOk = left > -0.92, rightOk = right < 0.92;
                target = leftOk && (!rightOk || Math.abs(left - x[r]) <= Math.abs(right - x[r]))
                        ? left : right;
            }
        }
        int in = 0;
        // Anticipate the curvature push so we hold a line through bends.
        double drift = track.curveAt(z[r] + SEG) * v[r] * CENTRIFUGAL * 3;
        if (x[r] - drift < target - 0.05) in |= IN_RIGHT;
        else if (x[r] - drift > target + 0.05) in |= IN_LEFT;

        double bend = Math.abs(track.curveAt(z[r] + SEG * 2.5));
        // Hysteresis: boost starts below bend 0.7 (section value 7) and ends above 1.0 or under 15
        // stamina, so the AI does not toggle every tick.
        if (aiBoosting[r]) {
            if (stamina[r] < 15 || bend > 1.0) aiBoosting[r] = false;
        } else if (stamina[r] > boostAt[r] && bend < 0.7) aiBoosting[r] = true;
        if (aiBoosting[r]) in |= IN_BOOST;
        return in;
    }

    // ---- result --------------------------------------------------

    /** Ticks to centiseconds, rounded once so totals equal the lap sum. */
    public static int cs(double ticks) {
        // Five centiseconds per tick means 20 ticks per second, so MAX_TICKS is 240 seconds.
        return (int) Math.round(ticks * 5.0);
    }

    public Result result() {
        if (!finished[0])
            return new Result(false, RACERS, 0, 0, tick, new int[0]);
        int place = 1;
        // Only finished racers with earlier times count, so an exact tie shares the place.
        for (int o = 1; o < RACERS; o++) if (finished[o] && finishTime[o] < finishTime[0]) place++;
        int[] laps = new int[LAPS];
        int best = Integer.MAX_VALUE;
        for (int l = 0; l < LAPS; l++) {
            // Laps are differences of rounded cumulative times, so they sum to exactly
            // cs(finishTime).
            laps[l] = cs(lapCross[0][l + 1]) - cs(lapCross[0][l]);
            best = Math.min(best, laps[l]);
        }
        return new Result(true, place, cs(finishTime[0]), best, tick, laps);
    }

    public record Result(boolean finished, int place, int timeCs, int bestLapCs,
            int ticks, int[] lapCs) {
    }

    // ---- client helpers ------------------------------------------

    /** Road x offsets per draw step; segment curvature accumulates into the slope. */
    public static double[] roadOffsets(Track track, double camZ, int draw, double curveK) {
        double[] off = new double[draw + 2];
        double x = 0, dx = 0;
        for (int d = 0; d <= draw + 1; d++) {
            off[d] = x;
            x += dx;
            // Curvature feeds the slope, not the offset, so constant curvature bends the road
            // quadratically. Each draw step advances one unit of z.
            dx += track.curveAt(camZ + d) * curveK * 2.0;
        }
        return off;
    }

    /** Fractional lookup into {@link #roadOffsets}, clamped to the array. */
    public static double offsetAt(double[] off, double z) {
        if (off.length == 0) return 0;
        // NaN reads as the near end, and values past either end clamp.
        double c = Double.isNaN(z) ? 0 : Math.max(0, Math.min(off.length - 1, z));
        int i = (int) c, j = Math.min(off.length - 1, i + 1);
        return off[i] + (off[j] - off[i]) * (c - i);
    }

    /**
     * Deterministic replay: stops once the player finishes and steps at most MAX_TICKS.
     */
    public static Result replay(int trackId, long seed, byte[] ghost, byte[] inputs) {
        RaceSim sim = new RaceSim(trackId, seed, ghost);
        // Inputs past MAX_TICKS or after the player finishes are never stepped.
        int n = Math.min(inputs.length, MAX_TICKS);
        for (int i = 0; i < n && !sim.finished[0]; i++) sim.step(inputs[i]);
        return sim.result();
    }
}
