package com.example.arcade;

/**
 * Dance Dash rules: judging, the score formula, the life gauge and the
 * elapsed-time bounds used to check a reported run.
 */
public final class DanceRules {
    private DanceRules() {}

    /** Judgement-window offsets, in ms, inside which a press hits a step. */
    private static final int PERFECT_WINDOW_MS = 50;
    private static final int GREAT_WINDOW_MS = 100;
    private static final int GOOD_WINDOW_MS = 150;

    /** Sentinel offset for a step that passed with no recognised press. */
    public static final int MISS = 9999;

    public enum Judge {
        PERFECT, GREAT, GOOD, MISS
    }

    /** Judge one timing offset; {@code null} means it lands outside every window. */
    public static Judge judge(int offsetMs) {
        // The sentinel is tested before the windows because its magnitude lies outside them all
        // and would otherwise come back null, which replay treats as an invalid run.
        if (offsetMs == MISS) {
            return Judge.MISS;
        }
        // Early and late presses are judged alike, and each bound is inclusive: 50 ms is PERFECT,
        // 51 ms is GREAT, and 151 ms is outside every window.
        int ab = Math.abs(offsetMs);
        if (ab <= PERFECT_WINDOW_MS) {
            return Judge.PERFECT;
        }
        if (ab <= GREAT_WINDOW_MS) {
            return Judge.GREAT;
        }
        if (ab <= GOOD_WINDOW_MS) {
            return Judge.GOOD;
        }
        return null;
    }

    /** Score weight per judgement: the score is points over the theoretical MAX. */
    public static int weight(Judge judge) {
        // PERFECT's 10 is the largest weight, which is why score() divides by 10 per step.
        return switch (judge) {
            case PERFECT -> 10;
            case GREAT -> 7;
            case GOOD -> 3;
            case MISS -> 0;
        };
    }

    /**
     * Life delta per judgement. A MISS costs the difficulty's DDR drain — the
     * harder the chart, the more every miss hurts.
     */
    public static int lifeDelta(Judge judge, DanceChart.Difficulty difficulty) {
        return switch (judge) {
            case PERFECT -> 15;
            case GREAT -> 8;
            case GOOD -> 0;
            // An ordinal past the end of the drain table reuses its last entry. The entry is
            // subtracted from life.
            case MISS -> -ArcadeEconomy.DDR_LIFE_MISS[Math.min(
                    difficulty.ordinal(), ArcadeEconomy.DDR_LIFE_MISS.length - 1)];
        };
    }

    /** The grade name for a grade index; a negative index means FAILED. */
    public static String grade(int gradeIndex) {
        if (gradeIndex < 0) {
            return "FAILED";
        }
        // Indices past the end of the name table show the last grade.
        return ArcadeEconomy.DDR_GRADES[Math.min(gradeIndex, ArcadeEconomy.DDR_GRADES.length - 1)];
    }

    /** Running counts, combo, life gauge and points of a run. */
    public static final class Tally {
        public final DanceChart.Difficulty difficulty;
        public final int total;
        public int perfect, great, good, miss, combo, maxCombo;
        /**
         * The gauge starts halfway on a 0..1000 scale and is clamped to that range in add.
         */
        public int life = 500;
        public long points;
        public int judged;
        /** Life hit zero: the run is over. */
        public boolean failed;

        public Tally(DanceChart.Difficulty difficulty, int total) {
            this.difficulty = difficulty;
            this.total = total;
        }

        /** Feed one judged step; returns false once the gauge is empty (run over). */
        public boolean add(Judge judge) {
            if (failed) {
                return false;
            }
            switch (judge) {
                case PERFECT -> perfect++;
                case GREAT -> great++;
                case GOOD -> good++;
                case MISS -> miss++;
                default -> {
                }
            }
            // Every judgement other than MISS, including GOOD, extends the combo.
            if (judge == Judge.MISS) {
                combo = 0;
            } else {
                combo++;
                maxCombo = Math.max(maxCombo, combo);
            }
            points += weight(judge);
            life += lifeDelta(judge, difficulty);
            // Life gained above 1000 is lost, not banked.
            life = Math.max(0, Math.min(1000, life));
            judged++;
            // The step that empties the gauge is still counted and returns true. Only the next
            // call returns false.
            if (life <= 0) {
                failed = true;
            }
            return true;
        }

        public int score() {
            // An empty chart scores 0 rather than dividing by zero.
            if (total <= 0) {
                return 0;
            }
            // Points over 10 per step, scaled to a million. Example: 100 steps and 900 points give
            // 900,000, and all PERFECT gives 1,000,000. Long arithmetic keeps points * 1,000,000
            // from overflowing.
            return (int) (points * 1_000_000L / (10L * total));
        }

        /** True when every step was judged and the gauge never emptied. */
        public boolean cleared() {
            return !failed && judged == total;
        }

        /**
         * The first cut the score reaches wins, so the cuts are read from highest to lowest. A
         * score under every cut gets cuts.length, and an uncleared run gets -1, which grade()
         * shows as FAILED.
         */
        public int gradeIndex() {
            if (!cleared()) {
                return -1;
            }
            int score = score();
            int[] cuts = ArcadeEconomy.DDR_GRADE_SCORES;
            for (int i = 0; i < cuts.length; i++) {
                if (score >= cuts[i]) {
                    return i;
                }
            }
            return cuts.length;
        }

        public boolean fullCombo() {
            // GOOD judgements do not break a full combo; only misses do.
            return cleared() && miss == 0;
        }

        public boolean allPerfect() {
            return cleared() && perfect == total;
        }
    }

    /** Result of {@link #replay}: a verdict plus the re-derived tally. */
    public record Verdict(boolean valid, String reason, Tally tally) {}

    /**
     * Re-judge a claimed run against a chart.
     *
     * @param offsetsMs one timing offset per judged step IN ORDER;
     *                  {@link #MISS} marks a step that passed unhit, a value
     *                  outside every window makes the run invalid.
     */
    public static Verdict replay(DanceChart.Chart chart, DanceChart.Difficulty difficulty,
            int[] offsetsMs) {
        Tally tally = new Tally(difficulty, chart.size());
        // Results are checked step by step in order. Any result after the step that emptied the
        // gauge invalidates the run.
        if (offsetsMs.length > chart.size()) {
            return new Verdict(false, "more results than steps", tally);
        }
        for (int i = 0; i < offsetsMs.length; i++) {
            Judge judge = judge(offsetsMs[i]);
            if (judge == null) {
                return new Verdict(false, "timing outside every window at step " + i, tally);
            }
            if (tally.failed) {
                return new Verdict(false, "results after the gauge emptied", tally);
            }
            tally.add(judge);
        }
        // A short result list is valid only when the gauge emptied. A valid verdict therefore does
        // not mean the run was cleared.
        if (offsetsMs.length < chart.size() && !tally.failed) {
            return new Verdict(false, "unfinished run", tally);
        }
        return new Verdict(true, "", tally);
    }

    /**
     * The earliest elapsed time after which {@code judged} steps can have been
     * judged: the lead-in plus the last judged note's time, less some slack.
     */
    public static long minElapsedMs(DanceChart.Chart chart, int judged) {
        if (judged <= 0) {
            return 0;
        }
        // With judged > 0, the chart needs at least one note. Example: the last judged note at
        // 20,000 ms gives 3000 + 20,000 - 1500 = 21,500 ms.
        double last = chart.notes().get(Math.min(judged, chart.size()) - 1).timeMs();
        return Math.max(0, 3000 + (long) last - 1500);
    }

    /** The longest a run of this song may take: lead-in, song length and a grace period. */
    public static long maxElapsedMs(DanceChart.Song song) {
        // Example: a 180,000 ms song allows 303,000 ms.
        return 3000 + (long) song.lengthMs() + 120_000;
    }

    /** Count of actually-hit panels in a result array. */
    public static int hits(int[] offsetsMs) {
        int n = 0;
        for (int off : offsetsMs) {
            // Every value other than the sentinel counts, including offsets outside every window.
            if (off != MISS) {
                n++;
            }
        }
        return n;
    }

    /**
     * True when every hit carries one identical offset and there are at least
     * 24 hits; misses are ignored.
     */
    public static boolean uniformTiming(int[] offsetsMs) {
        // first is only read once hits > 0, so its starting 0 never matters. An empty array, or
        // fewer than 24 hits, gives false.
        int hits = 0, first = 0;
        for (int off : offsetsMs) {
            if (off == MISS) {
                continue;
            }
            if (hits == 0) {
                first = off;
            } else if (off != first) {
                return false;
            }
            hits++;
        }
        return hits >= 24;
    }
}
