package com.example.arcade;

/** Block Stacker's geometry + scoring. Every value is a small integer function of deterministic
 *  state (seed, row, elapsed time), so the block's horizontal offset can be recomputed exactly. */
public final class StackerRules {

    public static final String GAME_ID = "block_stacker";

    private StackerRules() {}

    /** Block width: 3 cells early, 2 from the fifth row, 1 from the tenth, never wider than the
     *  block below. */
    public static int width(int row, int below) {
        // row is 0-based: width 2 starts at row 4 and width 1 at row 9.
        int d = row + 1 >= 10 ? 1 : row + 1 >= 5 ? 2 : 3;
        return Math.max(1, Math.min(below, d));
    }

    /** ms per one-cell hop of the slide: 230ms at row 0, ×0.91 per row, floored at 55ms. */
    public static int stepMs(int row) {
        // For example, row 5 gives round(230 * 0.624) = 144 ms. The 55 ms floor applies from row
        // 16 on.
        return (int)Math.max(55, Math.round(230 * Math.pow(0.91, row)));
    }

    private static long mix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    /** Per-row phase offset from the session seed. */
    public static int phase0(long seed, int row) {
        long z = seed + 0x9E3779B97F4A7C15L * (row + 1);
        // A starting hop count in [0, 2^20), so each row starts its bounce at a seeded position.
        return (int)Math.floorMod(mix(z), 1048576L);
    }

    /** The block's left cell at time tMs into the row: the hop counter (phase0 + elapsed /
     *  stepMs) bounces on [0, 7-width]. */
    public static int leftAt(long seed, int row, int width, long tMs) {
        // 7 columns. For example, width 3 gives span 4 and period 8, so the hop sequence 0..7 maps
        // to left cells 0,1,2,3,4,3,2,1.
        int span = 7 - width;
        // A block 7 or more wide cannot slide and stays at cell 0.
        if (span <= 0) return 0;
        int period = 2 * span;
        long idx = phase0(seed, row) + Math.max(0, tMs) / stepMs(row);
        int p = (int)Math.floorMod(idx, (long)period);
        return p <= span ? p : period - p;
    }

    /** 1000 per cleared row, plus a time bonus (up to 999) on a major win. */
    public static int score(int rowsCompleted, boolean major, long elapsedMs) {
        int s = rowsCompleted * 1000;
        // For example, 30 s gives 999 - 300 = 699. The bonus is 0 from 99.9 s on.
        if (major) s += (int)Math.max(0, Math.min(999, 999 - elapsedMs / 100));
        return s;
    }

    /** Intersection of two block spans (left cell + width) as {left, width}; width 0 = miss. */
    public static int[] overlap(int aL, int aW, int bL, int bW) {
        int lo = Math.max(aL, bL);
        int hi = Math.min(aL + aW, bL + bW);
        // Disjoint spans give hi ≤ lo, so the width is clamped to 0 and the left cell is
        // meaningless.
        return new int[] { lo, Math.max(0, hi - lo) };
    }
}
