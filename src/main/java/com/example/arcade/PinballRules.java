package com.example.arcade;

/**
 * Plausibility gate for uploaded pinball scores.
 */
public final class PinballRules {

    private PinballRules() {}

    /**
     * Is the claimed result possible for a game of this length? Bounds the
     * jackpot count by play time and the score by a base, a per-second rate
     * and a per-jackpot allowance.
     *
     * <p>{@code flags} bit 0 = multiball seen.
     */
    public static boolean plausible(long score, int jackpots, int flags, long elapsedMs) {
        // A game must last between 6 seconds and 2 hours.
        if (score < 0 || jackpots < 0 || elapsedMs < 6_000 || elapsedMs > 2 * 60 * 60 * 1000L) {
            return false;
        }
        // Only the low six flag bits may be set. Bit 1 means mode cleared.
        if (score > 25_000_000L || flags < 0 || flags > 0b111111) {
            return false;
        }
        boolean multiball = (flags & 0b000001) != 0;
        boolean modeCleared = (flags & 0b000010) != 0;
        if (jackpots > 0 && !multiball) {
            return false;
        }
        if (modeCleared && jackpots < 3) {
            return false;
        }
        if (multiball && elapsedMs < 15_000) {
            return false;
        }
        // At most two jackpots plus one per 4s of play.
        long evidence = 2 + elapsedMs / 4_000;
        if (jackpots > evidence) {
            return false;
        }
        // For a 60 s game with 5 jackpots, the cap is 300,000 + 1,500,000 + 3,000,000 = 4,800,000.
        // The long arithmetic cannot overflow within 2 hours.
        long cap = 300_000L
                + elapsedMs * 25_000L / 1_000L
                + jackpots * 600_000L;
        return score <= cap;
    }
}
