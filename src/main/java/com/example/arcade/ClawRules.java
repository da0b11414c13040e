package com.example.arcade;

/**
 * Pure rules for the crane claw: no Android types, no clock, no randomness.
 * Callers pass in elapsed time and luck.
 */
public final class ClawRules {
    private ClawRules() {}

    public static final float PIT_W = 100f, PIT_D = 60f;
    public static final float START_X = 50f, START_Z = 30f;
    public static final float SPEED = 32f;
    /** Steering phase length. */
    public static final long STEER_MS = 15000L;
    /** No drop counts before this much time has passed. */
    public static final long MIN_DROP_MS = 250L;
    /** Extra time accepted on top of the steering window. */
    public static final long GRACE_MS = 2000L;
    public static final int PRIZES = 7;
    public static final float CHUTE = 16f;     // reward chute x
    public static final float GRAB_RADIUS = 9f;       // closed claw spread

    /**
     * Plausibility check: is this drop position inside the pit, and reachable
     * from the start at claw speed within the elapsed time? The time must lie
     * between {@link #MIN_DROP_MS} and {@link #STEER_MS} + {@link #GRACE_MS}.
     */
    public static boolean plausible(float x, float z, long elapsedMs) {
        if (x < 0 || z < 0 || x > PIT_W || z > PIT_D) return false;
        // Accepts 250..17000 ms inclusive.
        if (elapsedMs < MIN_DROP_MS || elapsedMs > STEER_MS + GRACE_MS) return false;
        // Distance is the larger axis offset, so both axes are assumed to move at SPEED together.
        float dStart = Math.max(Math.abs(x - START_X), Math.abs(z - START_Z));
        // +4 units of slip slack
        return dStart <= SPEED * (elapsedMs / 1000f) + 4f;
    }

    /**
     * Chance of grabbing a prize at {@code dist} from the claw centre. The
     * grab radius scales with grip; the chance falls off towards the edge and
     * is capped at 0.97.
     */
    public static float grabChance(float dist, float grip, float luck) {
        // Grip is floored at 0.3, so the edge is never below 2.7.
        float edge = GRAB_RADIUS * Math.max(.3f, grip);
        if (dist >= edge) return 0f;
        // Falloff runs from 1 at the centre down to 0.35 at the edge.
        float c = 1f - dist / edge, falloff = .35f + .65f * c;
        // Luck is not clamped, only the result is. dist 0, grip 1, luck 1 gives 1, capped to 0.97.
        return Math.max(0f, Math.min(.97f,
                luck * falloff * Math.min(1f, grip + .25f)));
    }
}
