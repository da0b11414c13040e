package com.example.arcade;

/** Mob Whack's timing and scoring constants, plus a plausibility check for a submitted score. */
public final class WhackRules {

    public static final String GAME_ID = "mob_whack";
    public static final long GAME_MS = 45_000;
    public static final int HOLES = 9;
    public static final int MAX_UP = 3;

    public static final int ZOMBIE_POINTS = 10;
    public static final int CREEPER_POINTS = 25;
    public static final int GOLDEN_POINTS = 50;
    public static final int VILLAGER_PENALTY = 30;
    public static final int STREAK_BONUS = 5;
    public static final int MAX_STREAK_BONUS = 25;
    public static final long START_SPAWN_MS = 900;
    public static final long MIN_SPAWN_MS = 380;

    /** Maximum score increase one hit can add: golden mob plus the capped streak bonus. */
    public static final int MAX_HIT_POINTS = GOLDEN_POINTS + MAX_STREAK_BONUS;
    /** Absolute theoretical ceiling for an ordinary Mob Whack session. */
    public static final int MAX_SCORE = 9225;

    private WhackRules() {}

    /** Checks score bounds and 5-point granularity, that the session ran its full length, and that
     *  the score fits the pops possible in the elapsed time at the best per-hit score. */
    public static boolean plausible(int score, long elapsedMs) {
        // Every point and penalty value is a multiple of 5, so any other score is rejected.
        if (score < 0 || score > MAX_SCORE || score % STREAK_BONUS != 0) return false;
        // Requires at least 43.5 s, which allows 1.5 s of slack below the full 45 s.
        if (elapsedMs < GAME_MS - 1_500) return false;                  // early completion/timing spoof
        // One pop per minimum spawn interval, plus the mobs already up and a little slack.
        long maxPops = Math.min(elapsedMs, GAME_MS) / MIN_SPAWN_MS + MAX_UP + 2;
        return score <= maxPops * MAX_HIT_POINTS;
    }
}
