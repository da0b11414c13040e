package com.example.arcade;

/**
 * Converts wall-clock time into song time and places arrows relative to the judgement line.
 *
 * <p>Song time is signed and measured in milliseconds: it starts at {@code -leadInMs} and reaches 0
 * once the lead-in has elapsed. {@link #judgeMs} additionally subtracts a sync offset.
 */
public final class DanceClock {

    private final long startNanos;
    private final double leadInMs;
    private final double offsetMs;

    /**
     * @param startNanos   the {@code System.nanoTime} reading when the run began
     * @param leadInMs     the pre-roll length before song time 0
     * @param offsetMs     the sync offset subtracted in {@link #judgeMs}
     */
    public DanceClock(long startNanos, double leadInMs, double offsetMs) {
        this.startNanos = startNanos;
        this.leadInMs = leadInMs;
        this.offsetMs = offsetMs;
    }

    /** Song time in ms ({@code nowNanos} is a {@code System.nanoTime} reading). */
    public double songMs(long nowNanos) {
        // For example, 3 s after start with a 2000 ms lead-in gives 1000 ms.
        return (nowNanos - startNanos) / 1e6 - leadInMs;
    }

    /** Judgement time: {@link #songMs} minus the sync offset. */
    public double judgeMs(long nowNanos) {
        // A positive offset makes judgement time run behind song time, so a step is judged later
        // on the wall clock.
        return songMs(nowNanos) - offsetMs;
    }

    /** The offset applied in {@link #judgeMs}. */
    public double offsetMs() {
        return offsetMs;
    }

    /**
     * Distance from the line to an arrow. Zero means it is on the line right now; positive means
     * it is still approaching.
     *
     * @param pxPerMs {@link #pxPerMs} (distance per ms)
     */
    public static double arrowDistance(double noteMs, double judgeMs, double pxPerMs) {
        // A negative value means the arrow has already passed the line.
        return (noteMs - judgeMs) * pxPerMs;
    }

    /** Distance per millisecond for a given distance per beat and tempo. */
    public static double pxPerMs(double pxPerBeat, double bpm) {
        // For example, 100 px per beat at 120 bpm gives 0.2 px per ms.
        return pxPerBeat * bpm / 60000.0;
    }
}
