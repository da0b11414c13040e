package com.example.arcade;

/**
 * Constants and server-side checks for the Block Drop game.
 */
public final class BlockDropRules {
    public static final String GAME_ID = "block_drop";

    public static final int COLS = 10;
    public static final int ROWS = 20;

    /** Levels advance every this many cleared lines. */
    public static final int LINES_PER_LEVEL = 10;
    /** Gravity stops accelerating past this level. */
    public static final int MAX_LEVEL = 20;

    /** Points for 1..4 lines cleared at once. */
    public static final int[] LINE_POINTS = {0, 100, 300, 500, 800};
    /** Score percentage for back-to-back clears. */
    public static final int BACK_TO_BACK_PERCENT = 150;

    /** Points per consecutive clear. */
    public static final int COMBO_POINTS = 50;

    public static final int SOFT_DROP_POINTS = 1;
    public static final int HARD_DROP_POINTS = 2;

    /** How long a piece may rest on the stack before it locks. */
    public static final long LOCK_DELAY_MS = 500L;
    /** Manual moves/rotations that may reset the lock timer before it forces. */
    public static final int MAX_LOCK_RESETS = 15;

    /** Ceiling on score growth rate (points per second), used by {@link #plausible}. */
    public static final int MAX_POINTS_PER_SECOND = 6_000;
    public static final int MAX_SCORE = 9_999_999;

    private BlockDropRules() {
    }

    /** Milliseconds per gravity row at a given level, never below 50. */
    public static long gravityMs(int level) {
        // Level is clamped to 1..MAX_LEVEL. Level 1 is 800 ms, level 2 is 688 ms, level 19 is
        // about 53 ms, and level 20 (about 46 ms) hits the 50 ms floor.
        int l = Math.max(1, Math.min(MAX_LEVEL, level));
        double ms = 800.0 * Math.pow(0.86, l - 1);
        return Math.max(50L, Math.round(ms));
    }

    /**
     * For example, 10 s elapsed allows up to 62,000 points. At 0 ms only the 2,000-point grace is
     * allowed.
     */
    public static boolean plausible(int score, long elapsedMs) {
        // Negative scores or scores above MAX_SCORE fail before any rate check.
        if (score < 0 || score > MAX_SCORE) {
            return false;
        }
        // 2 000 points of grace on top of the rate cap.
        return score <= (elapsedMs / 1000.0) * MAX_POINTS_PER_SECOND + 2_000;
    }
}
