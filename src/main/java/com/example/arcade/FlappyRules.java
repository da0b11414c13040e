package com.example.arcade;

/**
 * Shared Flappy Phantom physics, level generation and score-floor maths.
 *
 * <p>Everything here is a pure function of the score.
 */
public final class FlappyRules {
    private FlappyRules() {}

    public static final String GAME_ID = "flappy_phantom";

    /** The normalised world height — the shared sim-coordinate space. */
    public static final float WORLD_H = 144f;

    /** Top edge of the ground strip. */
    public static final float GROUND_Y = 130f;
    /** The phantom's fixed horizontal position. */
    public static final float PHANTOM_X = 52f;

    public static final float HIT_HALF_W = 10f;
    public static final float HIT_HALF_H = 4f;

    public static final float STEP_MS = 4f;

    // ---- Physics ----
    public static final float GRAVITY = 0.00055f;     // normalised units / ms²
    public static final float FLAP_VY = -0.145f;      // an upward kick (sets the jump apex)
    public static final float MAX_FALL_VY = 0.30f;

    // ---- Level ----
    public static final float PILLAR_W = 26f;
    public static final float PILLAR_SPACING = 92f;   // horizontal distance between pillar pairs
    public static final float FIRST_PILLAR_DIST = 150f; // clear headroom before the first one

    // ---- Score-scaled difficulty ----
    public static final float BASE_GAP = 50f;         // the opening, in normalised height
    public static final float MIN_GAP = 40f;
    public static final float GAP_SHRINK_PER_POINT = 0.2f;

    public static final float BASE_SPEED = 0.060f;    // scroll speed, normalised units / ms
    public static final float MAX_SPEED = 0.085f;
    public static final float SPEED_PER_POINT = 0.0005f;

    /** Every N pillars the scenery switches to the next theme. */
    public static final int THEME_EVERY = 10;
    public static final int THEMES = 4;

    public static final int MAX_SCORE = 9999;

    /** Fraction of the minimum time a run must at least take. */
    public static final double TIME_SLACK = 0.85;

    public static float speed(int score) {
        // 0.060 plus 0.0005 per point, reaching the 0.085 cap at score 50.
        return Math.min(MAX_SPEED, BASE_SPEED + score * SPEED_PER_POINT);
    }

    public static float gap(int score) {
        // 50 minus 0.2 per point, reaching the 40 floor at score 50.
        return Math.max(MIN_GAP, BASE_GAP - score * GAP_SHRINK_PER_POINT);
    }

    /** Scenery theme index 0..{@link #THEMES}-1 for a pillar index. */
    public static int theme(int pillarIndex) {
        // Themes cycle: pillars 0 to 9 use theme 0, and pillar 40 is back to theme 0.
        return (pillarIndex / THEME_EVERY) % THEMES;
    }

    /**
     * Lower bound on real time to reach {@code score}: the distance to clear the
     * first pillar plus one pillar spacing per further point, flown at top speed.
     */
    public static long minMsFor(int score) {
        if (score <= 0) {
            return 0;
        }
        // At top speed the first pillar takes about 2071 ms and each further point about 1082 ms.
        // Score 10 comes to about 11,811 ms.
        double first = (FIRST_PILLAR_DIST + PILLAR_W) / MAX_SPEED;
        double rest = (score - 1) * (PILLAR_SPACING / MAX_SPEED);
        return (long) (first + rest);
    }

    public static boolean plausible(int score, long elapsedMs) {
        if (score < 0 || score > MAX_SCORE) {
            return false;
        }
        // With the slack, a run may be up to 15% faster than the bound: score 10 needs at least
        // about 10,039 ms.
        return elapsedMs >= (long) (minMsFor(score) * TIME_SLACK);
    }
}
