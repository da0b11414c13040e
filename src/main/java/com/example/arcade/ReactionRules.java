package com.example.arcade;

/** Pure rules and validation for Reaction Rush. */
public final class ReactionRules {
    public static final String GAME_ID = "reaction_rush";
    public static final int ROUNDS = 10;
    public static final long MIN_WAIT_MS = 900, MAX_WAIT_MS = 2_600,
            ANTICIPATION_MS = 100, TIMEOUT_MS = 1_400, FAIL_MS = 1_000,
            MIN_AVERAGE_MS = 120;
    public static final int BASE = 1_000;

    private ReactionRules() {}

    public static int scoreFor(long averageMs) {
        // Score drops one point per millisecond of average and floors at 0, so a 250 ms average
        // scores 750.
        return (int) Math.max(0, BASE - averageMs);
    }

    /** Rejects scores above the best possible average and runs finished too quickly. */
    public static boolean plausible(int score, long elapsedMs) {
        // The ceiling is 880, matching the 120 ms minimum average.
        if (score < 0 || score > BASE - MIN_AVERAGE_MS) return false;
        long minimumMs = 8_100;
        return elapsedMs >= minimumMs;
    }
}
