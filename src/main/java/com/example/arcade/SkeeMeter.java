package com.example.arcade;

import java.util.Random;

/**
 * The skee-ball shot's power meter and its per-ball random profile — pure math with no vanilla
 * types. Everything derives from the per-ball seed and the elapsed hold time.
 */
public final class SkeeMeter {

    /** The per-ball meter profile derived from a ball seed. */
    public record Spec(
            double periodMs, double wobbleAmp, double wobbleHz, double wobblePhase,
            double sweet, double pocket, double powerNoise, double aimNoise,
            double bullWidth, double pocketWidth,
            double driftAmp, double driftHz, double driftPhase) {}

    private SkeeMeter() {}

    // Launch-power levels at the knots of the piecewise power curve (see curve()).
    public static final double P_SOFT = 0.22;
    public static final double P_BULL_LO = 0.355;
    public static final double P_BULL_HI = 0.500;
    public static final double P_POCKET_LO = 0.676;
    public static final double P_POCKET_HI = 0.754;

    /** Ring-aim calibration (degrees off dead centre) for a bullseye / the pocket. */
    public static final double AIM_BULL_DEG = 2.3;
    public static final double AIM_POCKET_LO_DEG = 6.0;

    // Power steps per aim row in the ringFor table.
    private static final int POWER_SAMPLES = 96;

    // === Seeded profile and meter phase ===

    /** Per-ball seed derived from the session seed. */
    public static long ballSeed(long sessionSeed, int ballIndex) {
        // Index + 1 means ball 0 also gets an offset. The mix spreads neighbouring indices to
        // unrelated seeds, using the same mixing as StackerRules.mix.
        long z = sessionSeed + 0x9E3779B97F4A7C15L * (ballIndex + 1L);
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** A uniform double from a seeded stream (min + (max-min) * nextDouble). */
    private static double range(Random r, double lo, double hi) {
        return lo + (hi - lo) * r.nextDouble();
    }

    /** The per-ball profile from the per-ball seed (uniform ranges; period in ms, rates in Hz). */
    public static Spec spec(long seed) {
        // Each field consumes the stream in order, so reordering or inserting a draw changes every
        // field after it for the same seed.
        Random r = new Random(seed);
        double period = range(r, 1500, 2700);   // meter sweep period, ms
        double amp = range(r, 0.004, 0.028);
        double hz = range(r, 1.2, 3.6);
        double ph = r.nextDouble() * Math.PI * 2;
        // Meter values the bullseye and pocket bands are centred on.
        double sweet = 0.42 + range(r, -0.10, 0.10);
        double pocket = 0.76 + range(r, -0.05, 0.05);
        double pn = range(r, -0.004, 0.004);    // launch-power noise
        double an = Math.toRadians(range(r, -0.35, 0.35)); // aim input noise off the look aim
        double bw = range(r, 0.050, 0.085);     // bullseye band width
        double pw = range(r, 0.050, 0.075);     // pocket band width
        double da = range(r, 0.015, 0.045);
        double dh = range(r, 0.25, 0.55);
        double dp = r.nextDouble() * Math.PI * 2;
        return new Spec(period, amp, hz, ph, sweet, pocket, pn, an, bw, pw, da, dh, dp);
    }

    /** The meter's accumulated phase (in sweeps) {@code t} seconds into its current hold: the time
     *  rate starts at 1 and ramps up by 0.1/s until it caps at 1.5, then holds; the result is
     *  divided by the sweep period. */
    public static double phase(Spec s, double t) {
        double accel = 0.1;
        double cap = 1.5;
        double periodS = s.periodMs() / 1000.0;
        // Time to reach the rate cap: (1.5 - 1) / 0.1 = 5 s.
        double tr = accel <= 0 ? Double.MAX_VALUE : (cap - 1) / accel;
        // The two branches agree at t = tr. For example, with a 2000 ms period, t = 5 gives (5 +
        // 1.25) / 2 = 3.125 sweeps; after that the phase grows at 1.5 / periodS per second.
        return t <= tr ? (t + accel * t * t / 2.0) / periodS : (tr + accel * tr * tr / 2.0 + cap * (t - tr)) / periodS;
    }

    /** The half-sweep index a hold of {@code holdMs} is on (even = rising, odd = falling). */
    public static int halfSweep(Spec s, long holdMs) {
        return (int) Math.floor(phase(s, holdMs / 1000.0) * 2);
    }

    /** The power bar's displayed fill: triangle wave over the accumulated phase, eased, carrying
     *  the small shake. */
    public static double meter(Spec s, long holdMs) {
        double t = Math.max(0, holdMs) / 1000.0;
        // f runs 0..1 per sweep. The triangle rises to full at f = 0.5 and falls back, and the
        // cosine eases both ends so the bar lingers near empty and full.
        double f = phase(s, t) % 1.0;
        double tri = 1 - Math.abs(1 - 2 * f);
        double m = 0.5 - 0.5 * Math.cos(Math.PI * tri);
        m += s.wobbleAmp() * Math.sin(2 * Math.PI * s.wobbleHz() * t + s.wobblePhase());
        // The wobble can push the fill past the ends, so it is clamped to [0, 1].
        return Math.max(0, Math.min(1, m));
    }

    /** The slow power-zone drift at a hold time. */
    public static double drift(Spec s, long holdMs) {
        double t = Math.max(0, holdMs) / 1000.0;
        return s.driftAmp() * Math.sin(2 * Math.PI * s.driftHz() * t + s.driftPhase());
    }

    /** The meter value the bullseye band is currently centred on. */
    public static double sweetAt(Spec s, long holdMs) {
        return s.sweet() + drift(s, holdMs);
    }

    /** The meter value the pocket band is currently centred on. */
    public static double pocketAt(Spec s, long holdMs) {
        // Drifts opposite to the bullseye centre, so the two bands move toward and away from each
        // other.
        return s.pocket() - drift(s, holdMs);
    }

    /** The piecewise-linear launch power for meter value {@code m} at a hold time: the bullseye
     *  and pocket power bands sit on this ball's band widths around the drifting centres. */
    public static double curve(Spec s, double m, long holdMs) {
        double half = s.bullWidth() / 2, pWidth = s.pocketWidth();
        double sweet = sweetAt(s, holdMs);
        double pc = pocketAt(s, holdMs) - pWidth / 2;
        // Knots (meter → power): 0 → 0, 0.08 → 0.22, bull band → 0.355..0.5, pocket band →
        // 0.676..0.754, 1 → 0.93.
        double[] mx = {0.0, 0.08, sweet - half, sweet + half, pc, pc + pWidth, 1.0};
        double[] py = {0.0, P_SOFT, P_BULL_LO, P_BULL_HI, P_POCKET_LO, P_POCKET_HI, 0.930};
        // A large drift can push bands toward the edges of [0,1]; keep the knots strictly
        // increasing and the last inner knot below 1, then interpolate.
        for (int i = 1; i < mx.length - 1; i++) mx[i] = Math.max(mx[i], mx[i - 1] + 0.01);
        mx[mx.length - 2] = Math.min(mx[mx.length - 2], 0.99);
        if (m <= 0) return 0;
        for (int i = 0; i < mx.length - 1; i++)
            if (m <= mx[i + 1]) {
                // The 0.99 cap can make the last inner knot equal to or below its predecessor; the
                // 1e-9 floor prevents a zero or negative segment width.
                double t = (m - mx[i]) / Math.max(1e-9, mx[i + 1] - mx[i]);
                return py[i] + (py[i + 1] - py[i]) * t;
            }
        return py[py.length - 1];
    }

    /** The launch power the wind-up maps to. */
    public static float launchPower(Spec s, long holdMs) {
        // Noise is added after the curve and then clamped, so the launch power stays within 0..1.
        return (float) Math.max(0, Math.min(1, curve(s, meter(s, holdMs), holdMs) + s.powerNoise()));
    }

    /** The look aim clamped to the lane. */
    public static double clampAim(float lookAim) {
        double max = SkeeBallSim.maxAim();
        return Math.max(-max, Math.min(max, lookAim));
    }

    /** The clamped look aim plus the ball's aim noise, clamped again. */
    public static float launchAim(Spec s, float lookAim) {
        double max = SkeeBallSim.maxAim();
        // Noise is applied after the first clamp and clamped again, so the launch aim never
        // exceeds ±12°.
        return (float) Math.max(-max, Math.min(max, clampAim(lookAim) + s.aimNoise()));
    }

    // === Ring lookup ===

    /** ARGB display color for a resolved ring. */
    public static int ringColor(String ring) {
        return switch (ring) {
            case "bullseye" -> 0xFFFFD54F;
            case "pocket" -> 0xFFFF4FD8;
            case "40" -> 0xFFFF6E40;
            case "30" -> 0xFFB388FF;
            case "20" -> 0xFF40C4FF;
            case "10" -> 0xFF69F0AE;
            case "soft" -> 0xFF4A4A5A;
            // Covers every other outcome name, including "miss", "gutter" and "over".
            default -> 0xFFE53935;     // misses read red
        };
    }

    /**
     * 49 rows cover -12° to +12° in 0.5° steps, with row 24 at dead centre.
     */
    private static final String[][] TABLE = new String[49][]; // [aimIdx][powerStep] -> ring name

    /** The ring a shot at this aim and power lands in, found by running the simulator. Rows are
     *  computed lazily per 0.5° aim bucket and cached. */
    public static synchronized String ringFor(double aimRad, double power) {
        // For example, 3° gives round(6) + 24 = row 30.
        int ai = (int) Math.round(Math.toDegrees(aimRad) * 2) + 24; // 0.5° buckets
        ai = Math.max(0, Math.min(48, ai));
        String[] row = TABLE[ai];
        if (row == null) {
            row = new String[POWER_SAMPLES + 1];
            // Each row is simulated at its bucket-centre aim, not at the caller's exact aim.
            float aim = (float) Math.toRadians((ai - 24) / 2.0);
            for (int p = 0; p <= POWER_SAMPLES; p++) {
                SkeeBallSim sim = new SkeeBallSim(p / (float) POWER_SAMPLES, aim);
                while (!sim.done()) sim.step();
                row[p] = sim.ring;
            }
            TABLE[ai] = row;
        }
        // Power is quantised to 1/96. For example, 0.5 maps to sample 48.
        int pi = (int) Math.round(Math.max(0, Math.min(1, power)) * POWER_SAMPLES);
        return row[pi];
    }
}
