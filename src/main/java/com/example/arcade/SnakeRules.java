package com.example.arcade;

/**
 * Snake's shared rules: grid, scoring, the speed curve and a plausibility check for a submitted
 * score against the elapsed time.
 */
public final class SnakeRules {

    public static final String GAME_ID = "snake";
    public static final int GRID_W = 20;
    public static final int GRID_H = 15;
    public static final int START_LENGTH = 3;
    public static final int RED_APPLE_POINTS = 10;
    public static final int GOLD_APPLE_POINTS = 30;
    public static final int START_STEP_MS = 150;
    public static final int MIN_STEP_MS = 65;
    public static final int APPLES_TO_MAX_SPEED = 30;

    /** Upper bound for one 20x15 run: every free cell filled with a gold apple. */
    public static final int MAX_SCORE = (GRID_W * GRID_H - START_LENGTH) * GOLD_APPLE_POINTS;

    private SnakeRules() {}

    /** Step interval eased from START_STEP_MS down to MIN_STEP_MS over the first
     *  APPLES_TO_MAX_SPEED apples (smoothstep). */
    public static double stepIntervalMsSmooth(int applesEaten) {
        double x = Math.min(1.0, Math.max(0, applesEaten) / (double) APPLES_TO_MAX_SPEED);
        // For example, 15 apples gives x = 0.5 and eased = 0.5, which is 150 - 85 * 0.5 = 107.5
        // ms.
        double eased = x * x * (3.0 - 2.0 * x); // zero slope at first food and at max speed
        return START_STEP_MS - (START_STEP_MS - MIN_STEP_MS) * eased;
    }

    public static long stepIntervalNanos(int applesEaten) {
        return (long)(stepIntervalMsSmooth(applesEaten) * 1_000_000.0);
    }

    public static int stepIntervalMs(int applesEaten) {
        return (int)Math.round(stepIntervalMsSmooth(applesEaten));
    }

    /** Checks score bounds and 10-point granularity, and that the score fits the elapsed time at
     *  most one gold apple per minimum step. */
    public static boolean plausible(int score, long elapsedMs) {
        // Both apple values are multiples of 10, so any other score is rejected.
        if (score < 0 || score > MAX_SCORE || score % 10 != 0) return false;
        // The +1 allows an apple at time zero. For example, 6500 ms allows 101 apples, which is at
        // most 3030 points.
        long maxApples = elapsedMs / MIN_STEP_MS + 1;
        return (long)score <= maxApples * GOLD_APPLE_POINTS;
    }
}
