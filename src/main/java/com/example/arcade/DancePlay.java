package com.example.arcade;

import java.util.Arrays;
import java.util.List;

/**
 * One in-progress Dance Dash run: the chart's result slots plus the committed tally.
 *
 * <p>Pure lane logic — no clock source, no rendering, no networking. {@link #press} and
 * {@link #update} both take an explicit chart-time instead of reading a timer, so a scripted
 * input sequence always produces the same tally.</p>
 */
public final class DancePlay {

    /** Marker for a result slot that is not yet resolved. */
    public static final int OPEN = Integer.MAX_VALUE;

    /** @param index note index committed by this press */
    public record Hit(int index, int lane, DanceRules.Judge judge, int offset) {}

    /**
     * Note order here is the order used for results, the miss scan and the tally.
     */
    private final DanceChart.Chart chart;

    /** Per-note result slot: {@link #OPEN}, 9999 for a miss, or an offset in ms. */
    private final int[] results;

    /** Note indices grouped by lane, in time order, so a press only scans its own column. */
    private final int[][] laneNotes;
    /** Cursor into {@link #laneNotes} — the lane's earliest note with an open result. */
    private final int[] laneNext = new int[DanceChart.LANES];

    /** Cursor for {@link #update}: everything before it is resolved. */
    private int missScan;
    /** Cursor into {@link #results}: the longest fully-resolved prefix committed to the tally. */
    private int commit;

    /** Committed so far; authoritative once {@link #finished()}. */
    public final DanceRules.Tally tally;

    /**
     * Buckets note indices by lane in two passes: count, then fill. Each lane's array is in
     * ascending note index.
     */
    public DancePlay(DanceChart.Chart chart) {
        this.chart = chart;
        results = new int[chart.size()];
        Arrays.fill(results, OPEN);
        int[] counts = new int[DanceChart.LANES];
        for (DanceChart.Note n : chart.notes()) counts[n.lane()]++;
        laneNotes = new int[DanceChart.LANES][];
        for (int l = 0; l < DanceChart.LANES; l++) laneNotes[l] = new int[counts[l]];
        int[] fill = new int[DanceChart.LANES];
        for (int i = 0; i < chart.size(); i++) {
            int l = chart.notes().get(i).lane();
            laneNotes[l][fill[l]++] = i;
        }
        tally = new DanceRules.Tally(chart.difficulty(), chart.size());
    }

    public DanceChart.Chart chart() {
        return chart;
    }

    public int result(int i) {
        return results[i];
    }

    /**
     * A lane was pressed at chart-time {@code t}.
     *
     * <p>Judges only the lane's earliest unresolved note and only within ±150 ms. A press that
     * finds nothing closable is a stray and costs nothing. Returns {@code null} for strays and
     * once the chart is finished.</p>
     */
    public Hit press(int lane, double t) {
        if (lane < 0 || lane >= DanceChart.LANES || finished()) return null;
        // Missed notes are resolved first, so a late press cannot claim a note whose window has
        // already passed.
        update(t);
        int[] ln = laneNotes[lane];
        int k = laneNext[lane];
        while (k < ln.length && results[ln[k]] != OPEN) k++;
        laneNext[lane] = k;
        if (k >= ln.length) return null;

        int index = ln[k];
        double d = t - chart.notes().get(index).timeMs();
        // For example, a press at 1000.6 ms on a note at 1000 ms gives offset 1.
        int offset = (int) Math.round(d);
        // Within the same ±150 ms window that update() uses for misses.
        if (offset < -150 || offset > 150) return null;

        results[index] = offset;
        laneNext[lane] = k + 1;
        commit();
        return new Hit(index, lane, DanceRules.judge(offset), offset);
    }

    /**
     * Advance to chart-time {@code t}: every note whose window has fully passed is recorded as
     * a miss. Safe to call any number of times per frame.
     *
     * @return the number of newly missed notes
     */
    public int update(double t) {
        int missed = 0;
        List<DanceChart.Note> notes = chart.notes();
        // The test is strict. A note at 1000 ms is missed only once t exceeds 1150, so a press at
        // exactly 1150 still hits.
        while (missScan < notes.size() && notes.get(missScan).timeMs() + 150.0 < t) {
            if (results[missScan] == OPEN) {
                results[missScan] = DanceRules.MISS;
                missed++;
            }
            missScan++;
        }
        if (missed > 0) commit();
        return missed;
    }

    /**
     * Tallies results strictly in note order. A hit on a later note waits until every earlier note
     * is resolved. Once the gauge fails, nothing more is added.
     */
    private void commit() {
        while (commit < results.length && results[commit] != OPEN && !tally.failed) {
            tally.add(DanceRules.judge(results[commit]));
            commit++;
        }
    }

    /** The song is fully judged, or the gauge ended it early. */
    public boolean finished() {
        return tally.failed || commit >= results.length;
    }

    /** Notes committed to the tally so far. */
    public int committed() {
        return commit;
    }

    /** The committed prefix of the results, for the submission packet. */
    public int[] submission() {
        // Never contains OPEN. After an early fail it is shorter than the chart.
        return Arrays.copyOf(results, commit);
    }
}
