package com.example.arcade;

/** Shared movement/economy constants for Minecart Rush. */
public final class RushRules {
    public static final String GAME_ID = "minecart_rush";
    public static final float START_SPEED = 8.0f;
    public static final float ACCEL = 0.25f;
    public static final float MAX_SPEED = 30.0f;
    public static final int COIN_POINTS = 10;
    public static final float COIN_SPACING_M = 3.0f;
    public static final int LANES = 3;

    private RushRules() {}

    /** Speed after elapsed seconds, capped at {@link #MAX_SPEED}. */
    public static float speedAt(double seconds) {
        return (float) Math.min(MAX_SPEED, START_SPEED + ACCEL * seconds);
    }

    /** Distance covered after seconds with linear acceleration and a max-speed cap. */
    public static double distanceAt(double seconds) {
        // Speed caps after 88 s, by which point 1672 m have been covered.
        double tCap = (MAX_SPEED - START_SPEED) / ACCEL;
        if (seconds <= tCap) return START_SPEED * seconds + 0.5 * ACCEL * seconds * seconds;
        return START_SPEED * tCap + 0.5 * ACCEL * tCap * tCap
                + MAX_SPEED * (seconds - tCap);
    }

    /** Lenient upper bound on a Rush score for the elapsed time. */
    public static boolean plausible(int score, long elapsedMs) {
        // Adds half a second and 2 m of slack to the distance.
        double d = distanceAt(elapsedMs / 1000.0 + 0.5) + 2.0;
        // Assumes a coin every 3 m in every lane. For 10 s this gives a bound of about 1097.
        double maxCoins = d / COIN_SPACING_M * LANES;
        // Distance counts one point per metre on top of coin points.
        return score <= d + maxCoins * COIN_POINTS;
    }
}
