package com.example.arcade;

/**
 * Shared Duck Hunt maths: wave timing and a plausibility check that bounds a
 * reported score by the waves it needs and a minimum time per wave.
 *
 * <p>All point values are multiples of 50.
 */
public final class DuckHuntRules {
    private DuckHuntRules() {}

    public static final String GAME_ID = "duck_hunt";

    public static final int WAVES = 8;
    public static final int TARGETS_PER_WAVE = 2;
    public static final int ARROWS_PER_WAVE = TARGETS_PER_WAVE + 1;

    public static final int PHANTOM_POINTS = 100;
    public static final int BAT_POINTS = 150;
    public static final int SPARE_ARROW_POINTS = 50;
    public static final int PERFECT_WAVE_POINTS = 100;

    /** Time given per wave in ms, shrinking as the waves climb. */
    public static final long WAVE_TIME_MS = 6500;
    public static final long MIN_WAVE_TIME_MS = 3600;
    public static final long MIN_WAVE_MS = 900;

    /** All bats, one spare arrow and a perfect wave. */
    public static final int MAX_WAVE_POINTS = BAT_POINTS * TARGETS_PER_WAVE
            + SPARE_ARROW_POINTS + PERFECT_WAVE_POINTS;
    public static final int MAX_SCORE = WAVES * MAX_WAVE_POINTS;

    /** The time budget for a given wave. */
    public static long waveTimeMs(int wave) {
        // waveTimeMs(0) is 6500 and each wave takes 400 off: wave 7 gets 3700, and the 3600 floor
        // applies from wave 8.
        return Math.max(MIN_WAVE_TIME_MS, WAVE_TIME_MS - (long) (wave) * 400);
    }

    /**
     * Is a reported score within range, a multiple of 50, and reached in at
     * least {@link #MIN_WAVE_MS} per wave it requires?
     */
    public static boolean plausible(int score, long elapsedMs) {
        // Every point value is a multiple of 50, so no other total can be reached.
        if (score < 0 || score > MAX_SCORE || score % 50 != 0) {
            return false;
        }
        // Ceiling division: 500 points need 2 waves and so at least 1800 ms, while a score of 0
        // needs none.
        long wavesNeeded = (score + MAX_WAVE_POINTS - 1) / MAX_WAVE_POINTS;
        return elapsedMs >= wavesNeeded * MIN_WAVE_MS;
    }
}
