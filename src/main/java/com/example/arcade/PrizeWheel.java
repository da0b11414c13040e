package com.example.arcade;

import java.util.List;
import java.util.Random;

/**
 * Display model for the prize wheel: payoff weights from ArcadeEconomy,
 * fixed display segments and the spin easing.
 */
public final class PrizeWheel {
    public static final int SEGMENTS = 16;
    /**
     * Each segment is 22.5 degrees.
     */
    public static final float SEG_DEG = 360f / SEGMENTS;
    /** Fraction of the spin spent accelerating. */
    private static final float SPIN_UP = 0.07f;

    private PrizeWheel() { }

    public static List<ArcadeEconomy.WheelSegment> segments() {
        return ArcadeEconomy.WHEEL_SEGMENTS;
    }

    public static int tiers() {
        return ArcadeEconomy.WHEEL_COSTS.length;
    }

    /** Jackpot weight scales with the paid tier; every other weight is fixed. */
    public static int weight(int seg, int tier) {
        // seg must be a valid index into segments(), which needs at least SEGMENTS entries.
        ArcadeEconomy.WheelSegment s = segments().get(seg);
        int w = s.weight();
        if (s.kind() == ArcadeEconomy.WheelKind.JACKPOT) {
            // Tiers outside the range clamp to the nearest one.
            w *= ArcadeEconomy.WHEEL_JACKPOT_WEIGHT_MULT[Math.max(0, Math.min(tiers() - 1, tier))];
        }
        return Math.max(0, w);
    }

    public static int roll(Random random, int tier) {
        int total = 0;
        for (int i = 0; i < SEGMENTS; i++) {
            total += weight(i, tier);
        }
        // max(1) keeps nextInt from throwing when all weights are zero. In that case segment 0 is
        // returned.
        int r = random.nextInt(Math.max(1, total));
        for (int i = 0; i < SEGMENTS; i++) {
            r -= weight(i, tier);
            if (r < 0) {
                return i;
            }
        }
        return 0;
    }

    public static float chance(int seg, int tier) {
        int total = 0;
        for (int i = 0; i < SEGMENTS; i++) {
            total += weight(i, tier);
        }
        return total <= 0 ? 0f : 100f * weight(seg, tier) / total;
    }

    /**
     * Segment under the fixed pointer for a wheel rotated by {@code angle}
     * degrees.
     */
    public static int segmentAt(float angle) {
        // Negating the angle converts wheel rotation into the offset under the fixed pointer. The
        // min guards against float rounding reaching 16.
        float local = ((-angle % 360f) + 360f) % 360f;
        return Math.min(SEGMENTS - 1, (int) (local / SEG_DEG));
    }

    /** Pointer position inside its segment, from 0 to 1. */
    public static float withinSegment(float angle) {
        float local = ((-angle % 360f) + 360f) % 360f;
        return (local % SEG_DEG) / SEG_DEG;
    }

    /**
     * Full forward turns plus the forward delta that places the selected
     * segment's center, shifted by {@code offset} segments, under the pointer.
     */
    public static float target(float from, int seg, int turns, float offset) {
        float local = (seg + 0.5f + offset) * SEG_DEG;
        float want = ((-local % 360f) + 360f) % 360f;
        float cur = ((from % 360f) + 360f) % 360f;
        // delta is in [0, 360), so the wheel only ever moves forward.
        float delta = (((want - cur) % 360f) + 360f) % 360f;
        return from + turns * 360f + delta;
    }

    /** Uniform acceleration for the first `SPIN_UP` of the spin, then a cubic
     * ease-out; normalized so the spin ends at 1. */
    public static float ease(float u) {
        u = Math.max(0f, Math.min(1f, u));
        float a = SPIN_UP;
        // With a = 0.07, total = 0.035 + 0.31 = 0.345. Speed at u = a is 1 on both sides, so the
        // handoff has no jump.
        float total = a / 2f + (1f - a) / 3f;
        float done;
        if (u < a) {
            done = u * u / (2f * a);
        } else {
            float v = (u - a) / (1f - a);
            float rest = 1f - v;
            done = a / 2f + (1f - a) / 3f * (1f - rest * rest * rest);
        }
        return done / total;
    }

    public static float angleAt(float from, float to, float u) {
        return from + (to - from) * ease(u);
    }
}
