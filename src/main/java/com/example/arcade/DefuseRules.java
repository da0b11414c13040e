package com.example.arcade;

/**
 * Shared Creeper Defuse maths: escalation and the score formula.
 */
public final class DefuseRules {
    private DefuseRules() {}

    public static final String GAME_ID = "creeper_defuse";

    public static final int LIVES = 3;
    public static final int MIN_WIRES = 3;
    public static final int MAX_WIRES = 7;

    public static final long START_FUSE_MS = 9000;
    public static final long FUSE_STEP_MS = 400;
    public static final long MIN_FUSE_MS = 2500;
    /** Pause between bombs. */
    public static final long BETWEEN_MS = 900;

    /** Shortest time assumed for defusing a bomb. */
    public static final long MIN_CUT_MS = 250;

    public static final int BASE = 100;
    public static final int STEP = 10;
    public static final int TIME_BONUS = 200;

    /** Wires to cut on a given bomb (capped at {@link #MAX_WIRES}). */
    public static int wires(int bomb) {
        // Bombs 1 and 2 have 3 wires, bomb 3 has 4, and bomb 9 onward has 7.
        return Math.min(MAX_WIRES, MIN_WIRES + (bomb - 1) / 2);
    }

    public static long fuseMs(int bomb) {
        // Loses 400 ms per bomb: bomb 17 gets 2600 ms, and from bomb 18 the 2500 ms floor applies.
        return Math.max(MIN_FUSE_MS, START_FUSE_MS - FUSE_STEP_MS * (bomb - 1));
    }

    public static int pointsFor(int bomb, long fuseLeftMs) {
        long fuse = fuseMs(bomb);
        // The bonus is proportional to the share of the fuse left, so half the fuse gives 100. It
        // is clamped to 0..200, and the divisor is at least 1.
        int timeBonus = (int) Math.max(0, Math.min(TIME_BONUS, TIME_BONUS * fuseLeftMs / Math.max(1, fuse)));
        return BASE + STEP * (bomb - 1) + timeBonus;
    }

    /** Score is the sum of {@link #pointsFor} over defused bombs, so it can never
     *  exceed that sum for the bombs a player could possibly have reached. */
    public static boolean plausible(int score, long elapsedMs) {
        // One bomb per 1150 ms plus the first: 11,500 ms allows 11 bombs.
        long maxBombs = elapsedMs / (BETWEEN_MS + MIN_CUT_MS) + 1;
        long max = 0;
        // The bound gives every bomb the full time bonus and stops at 500 bombs.
        for (int b = 1; b <= Math.min(maxBombs, 500); b++) {
            max += BASE + STEP * (b - 1) + TIME_BONUS;
        }
        return score <= max;
    }
}
