package com.example.arcade;

/**
 * Plausibility gate for uploaded Pearl Pong scores. There is no minimum: a
 * zero score is always accepted. The maximum rejects impossible throughput,
 * not low skill.
 */
public final class PongRules {
    private PongRules() { }

    public static final String GAME_ID = "pearl_pong";
    public static final int POINTS_TO_WIN = 7;
    public static final int POINT_SCORE = 100;
    public static final int HIT_POINTS = 2;
    public static final int WIN_BONUS = 300;
    public static final int MARGIN_BONUS = 50;
    public static final float FIELD_W = 200f;
    public static final float FIELD_H = 140f;
    public static final float START_BALL_SPEED = 90f;
    public static final float MAX_BALL_SPEED = 260f;
    public static final long SERVE_MS = 900L;

    /**
     * Caps the score by a full win plus hit points for the fastest possible
     * rally, and requires each claimed point to take at least 80% of a serve
     * plus one full-speed crossing.
     */
    public static boolean plausible(int score, long elapsedMs) {
        // crossMs = 1000 * 200 / 260 = 769 after truncation.
        long crossMs = (long) (1000f * FIELD_W / MAX_BALL_SPEED);
        // Allows one hit per round trip (1538 ms) plus one. The max(1) keeps the divisor nonzero.
        long maxHits = elapsedMs / Math.max(1L, crossMs * 2L) + 1L;
        // The fixed part is 700 + 300 + 350 = 1350.
        int max = POINTS_TO_WIN * POINT_SCORE + WIN_BONUS + POINTS_TO_WIN * MARGIN_BONUS
                + (int) Math.min(100_000L, maxHits * HIT_POINTS);
        if (score > max) {
            return false;
        }
        // Each point counts as 101, so 350 claims 3 points. The count is capped at 7.
        int pointsClaimed = Math.min(POINTS_TO_WIN, score / (POINT_SCORE + 1));
        // Three points need 3 * (900 + 769) * 8 / 10 = 4005 ms.
        return elapsedMs >= pointsClaimed * (SERVE_MS + crossMs) * 8L / 10L;
    }
}
