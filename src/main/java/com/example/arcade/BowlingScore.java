package com.example.arcade;

/**
 * Bowling score as a flat list of rolls, derived on demand. Deriving (instead
 * of threading frame boundaries through a state machine) keeps spares and
 * strikes in the 10th frame simple.
 *
 * <p>A game is at most 21 rolls: nine ordinary frames (strike = one roll,
 * otherwise two) plus the 10th frame's three.
 */
public final class BowlingScore {
    public static final int MAX_ROLLS = 21;

    private final int[] rolls = new int[MAX_ROLLS];
    private int count;

    public BowlingScore() {}

    /** Rebuild from saved rolls. */
    public BowlingScore(int[] rolls) {
        // Only the first MAX_ROLLS entries are kept and the rest are dropped. Values are stored as
        // given, without the 0..10 clamp that roll() applies.
        for (int r : rolls) if (count < MAX_ROLLS) this.rolls[count++] = r;
    }

    public int[] rolls() { return java.util.Arrays.copyOf(rolls, count); }

    public int rollCount() { return count; }

    /**
     * Record a roll, clamped to 0..10. Ignored once the game is over or the
     * roll list is full.
     */
    public void roll(int pins) {
        // The over() check comes first, so a finished game ignores extra rolls even when the array
        // has room.
        if (over() || count >= MAX_ROLLS) return;
        rolls[count++] = Math.max(0, Math.min(10, pins));
    }

    /**
     * {frame, roll-within-frame} the NEXT roll happens in, 0-based. In frames
     * 1-9 a strike ends the frame after one roll.
     */
    public int[] position() {
        int i = 0;
        for (int f = 0; f < 10; f++) {
            // The 10th frame has no early end. The within-frame index is simply the number of
            // rolls already thrown in it.
            if (f == 9) return new int[] { 9, count - i };
            if (i >= count) return new int[] { f, 0 };
            if (rolls[i] == 10) { i += 1; continue; }
            // A first ball is down but no second yet, so the next roll is the frame's second.
            if (i + 1 >= count) return new int[] { f, 1 };
            i += 2;
        }
        return new int[] { 9, count - i }; // unreachable
    }

    /** Index of the first roll of {@code frame}. */
    private int frameStart(int frame) {
        int i = 0;
        for (int f = 0; f < frame; f++) {
            // Stops at count, so a frame not yet reached starts at count. Callers then see zero
            // rolls for it.
            if (i >= count) break;
            i += rolls[i] == 10 ? 1 : 2;
        }
        return i;
    }

    public boolean over() {
        int s = frameStart(9);
        int n = count - s;
        // Also covers the case where the 10th frame hasn't started: s == count gives n == 0.
        if (n < 2) return false;
        int a = rolls[s], b = rolls[s + 1];
        // A strike or spare on the first two balls earns the third. For example, 10,5 is not over,
        // but 5,3 is.
        boolean fillEarned = a == 10 || a + b == 10;
        return n >= (fillEarned ? 3 : 2);
    }

    /** In frames 1-9 a second ball only happens off an open first ball. */
    public boolean freshRackNext() {
        int[] p = position();
        if (p[0] < 9) return p[1] == 0;
        int s = frameStart(9);
        int n = count - s;
        if (n == 0) return true;
        // After one ball the pins are re-racked only if it was a strike.
        if (n == 1) return rolls[s] == 10;
        if (n == 2) {
            int a = rolls[s], b = rolls[s + 1];
            // Two strikes or a spare re-rack. A strike then 9 leaves one pin for the third ball.
            return a == 10 && b == 10 || a != 10 && a + b == 10;
        }
        return true;
    }

    /** Per-frame cumulative score; -1 where rolls are still missing. */
    public int[] frameTotals() {
        int[] out = new int[10];
        // -1 marks a frame still waiting for rolls, including its bonus rolls.
        java.util.Arrays.fill(out, -1);
        int total = 0, i = 0;
        for (int f = 0; f < 10; f++) {
            if (i >= count) break;
            if (f == 9) {
                int n = count - i, a = rolls[i];
                boolean fill = a == 10;
                if (n >= 2) {
                    int b = rolls[i + 1];
                    if (fill || a + b == 10) {
                        // A 10th frame with a strike or spare scores only once all three balls are
                        // in.
                        if (n >= 3) { total += a + b + rolls[i + 2]; out[f] = total; }
                    } else { total += a + b; out[f] = total; }
                }
                break;
            }
            if (rolls[i] == 10) {
                // A strike needs both following rolls. Breaking here leaves every later frame at
                // -1, because a cumulative total can't skip a frame.
                if (i + 2 >= count) break;
                total += 10 + rolls[i + 1] + rolls[i + 2];
                out[f] = total;
                i += 1;
            } else {
                if (i + 1 >= count) break;
                int fr = rolls[i] + rolls[i + 1];
                if (fr == 10) {
                    // A spare needs the next roll as its bonus.
                    if (i + 2 >= count) break;
                    total += 10 + rolls[i + 2];
                } else total += fr;
                out[f] = total;
                i += 2;
            }
        }
        return out;
    }

    public int total() {
        int[] t = frameTotals();
        int last = 0;
        // Frames are scored in order, so the last non-negative entry is the latest cumulative
        // total. It is 0 when nothing has scored.
        for (int v : t) if (v >= 0) last = v;
        return last;
    }

    /**
     * Score delivered SO FAR, counting the bonus rolls already thrown.
     *
     * <p>{@link #total()} reports only the frames complete enough to score, so
     * it shows 0 after a first-frame strike; this counts every pin already
     * down.
     */
    public int runningTotal() {
        int total = 0, i = 0;
        for (int f = 0; f < 10; f++) {
            if (i >= count) break;
            if (f == 9) {
                while (i < count) total += rolls[i++];
                break;
            }
            if (rolls[i] == 10) {
                // Bonus rolls not yet thrown count as 0. For example, 10 then 4 gives 14 here
                // while total() is 0.
                total += 10 + (i + 1 < count ? rolls[i + 1] : 0)
                            + (i + 2 < count ? rolls[i + 2] : 0);
                i += 1;
            } else {
                int b = i + 1 < count ? rolls[i + 1] : 0;
                total += rolls[i] + b;
                // Spare bonus only applies once the second ball exists.
                if (i + 1 < count && rolls[i] + b == 10)
                    total += i + 2 < count ? rolls[i + 2] : 0;
                i += 2;
            }
        }
        return total;
    }

    /**
     * Pin marks for the card: frames 1-9 get 2 slots (X in the second if
     * strike), the 10th gets 3. "X" = strike, "/" = spare, "-" = gutter.
     */
    public String[][] marks() {
        String[][] out = new String[10][];
        int i = 0;
        for (int f = 0; f < 10; f++) {
            if (f < 9) {
                out[f] = new String[] { "", "" };
                if (i >= count) continue;
                // The strike goes in the second slot and the first stays "".
                if (rolls[i] == 10) { out[f][1] = "X"; i += 1; continue; }
                out[f][0] = mark(rolls[i]);
                if (i + 1 < count)
                    out[f][1] = rolls[i] + rolls[i + 1] == 10 ? "/" : mark(rolls[i + 1]);
                i += 2;
            } else {
                out[f] = new String[] { "", "", "" };
                // Spare detection restarts whenever a strike or spare re-racks
                // the pins ("X 9 /" is strike-then-spare).
                int prev = -1, k = 0;
                boolean fresh = true;
                while (k < 3 && i + k < count) {
                    int r = rolls[i + k];
                    // In the 10th frame, X then 9 then 1 marks "X","9","/". 9 then 1 then 10 marks
                    // "9","/","X".
                    if (fresh && r == 10) { out[f][k] = "X"; fresh = true; prev = -1; }
                    else if (!fresh && prev + r == 10) { out[f][k] = "/"; fresh = true; prev = -1; }
                    else { out[f][k] = mark(r); if (fresh) { prev = r; fresh = false; } else { fresh = true; prev = -1; } }
                    k++;
                }
            }
        }
        return out;
    }

    private static String mark(int r) { return r == 0 ? "-" : String.valueOf(r); }

    /** Longest consecutive-strike run. */
    public int bestStrikeRun() {
        int best = 0, run = 0;
        for (String[] frame : marks())
            for (String m : frame) {
                // Empty slots are skipped, so a strike frame's blank first slot doesn't break a
                // run.
                if (m.isEmpty()) continue;
                // Any numeric, gutter or spare mark ends the run.
                run = "X".equals(m) ? run + 1 : 0;
                best = Math.max(best, run);
            }
        return best;
    }

    /** Strikes in a row at the end of the rolls so far. */
    public int currentStrikeRun() {
        int run = 0;
        for (String[] frame : marks())
            for (String m : frame) {
                if (m.isEmpty()) continue;
                run = "X".equals(m) ? run + 1 : 0;
            }
        return run;
    }

    public int strikes() {
        int n = 0;
        // Counts every X, including the 10th frame's fill balls.
        for (String[] f : marks()) for (String m : f) if ("X".equals(m)) n++;
        return n;
    }
}
