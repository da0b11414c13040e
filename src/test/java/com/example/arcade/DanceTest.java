/*
 * DanceChart.parse turns a song's JSON text into timed note charts and a list of music tones, and
 * refuses bad input with an IllegalArgumentException whose exact message names the field and the
 * fault. Times are milliseconds from the bpm, with four beats to a measure. DanceClock turns
 * nanosecond timestamps into song and judging time and into arrow distances in pixels.
 */
package com.example.arcade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Dance: song-file parsing and validation ({@link DanceChart}) and song timing ({@link DanceClock}). */
class DanceTest {

    /** 120 bpm, 4/4: one beat is 500 ms, one measure 2000 ms. */
    private static String song(String charts, String tracks) {
        // A null tracks argument leaves the tracks key out, so the song has no music.
        return "{\"bpm\":120,\"charts\":{" + charts + "}" + (tracks == null ? "" : ",\"tracks\":[" + tracks + "]") + "}";
    }

    /**
     * Three measures: four single-arrow rows, an empty measure written "-", and one row stepping
     * LEFT and RIGHT together; each digit is a column in LEFT DOWN UP RIGHT order.
     */
    private static final String EASY = "\"easy\":{\"level\":3,\"measures\":[\"1000 0100 0010 0001\",\"-\",\"1001\"]}";

    private static String error(String json) {
        // Fails the test if parse accepts the text; otherwise returns its message.
        return assertThrows(IllegalArgumentException.class, () -> DanceChart.parse("t", json)).getMessage();
    }

    @Test
    void rowsSpreadEvenlyAndEmptyMeasuresKeepLaterOnesInPlace() {
        DanceChart.Song s = DanceChart.parse("t", song(EASY, null));
        List<DanceChart.Note> n = s.chart(DanceChart.Difficulty.EASY).notes();
        // The four rows share a 2000 ms measure, 500 ms apart, and the empty measure still takes
        // its 2000 ms, so the last row lands at 4000.
        assertEquals(List.of(
                new DanceChart.Note(0, DanceChart.LEFT, 4),
                new DanceChart.Note(500, DanceChart.DOWN, 4),
                new DanceChart.Note(1000, DanceChart.UP, 4),
                new DanceChart.Note(1500, DanceChart.RIGHT, 4),
                new DanceChart.Note(4000, DanceChart.LEFT, 4),
                new DanceChart.Note(4000, DanceChart.RIGHT, 4)), n);
        assertEquals(3, s.measures()); // derived from the longest chart
        assertEquals(6000, s.lengthMs(), 1e-9);
        assertEquals(null, s.chart(DanceChart.Difficulty.HARD));
    }

    @Test
    void quantNamesTheBeatGridARowSitsOn() {
        // Row 2 of an 8-row measure falls on a beat (4) and row 1 on an eighth; grids of 32 or 5
        // rows give 0.
        assertEquals(4, DanceChart.quant(2, 8, 4));
        assertEquals(8, DanceChart.quant(1, 8, 4));
        assertEquals(12, DanceChart.quant(1, 12, 4));
        assertEquals(16, DanceChart.quant(1, 16, 4));
        assertEquals(0, DanceChart.quant(1, 32, 4));
        assertEquals(0, DanceChart.quant(1, 5, 4));
    }

    @Test
    void tracksLoopTheirPatternAndPlayChords() {
        // Each pattern entry fills one measure and the list loops, so "0 ." plays at 2000 and
        // 6000; tones sound only in measures 1 to 3, "x+24" gives pitches 12 and 24 at once, and
        // the instrument name comes out lowercased.
        String track = "{\"instrument\":\"Bass\",\"volume\":3,\"pattern\":[\"0 .\",\"x+24\"],\"from\":1,\"to\":4}";
        DanceChart.Song s = DanceChart.parse("t", song(EASY, track));
        assertEquals(4, s.measures()); // the track's "to" stretches the song
        assertEquals(List.of(
                new DanceChart.Tone(2000, "bass", 0, 1f),
                new DanceChart.Tone(4000, "bass", 12, 1f),
                new DanceChart.Tone(4000, "bass", 24, 1f),
                new DanceChart.Tone(6000, "bass", 0, 1f)), s.music());
    }

    @Test
    void trackIsCutAtAnExplicitSongLength() {
        // An explicit measures of 2 cuts the track's "to" of 10 down to two tones, and a track
        // with no instrument plays harp.
        String json = "{\"bpm\":120,\"measures\":2,\"charts\":{" + EASY + "},"
                + "\"tracks\":[{\"pattern\":[\"5\"],\"to\":10}]}";
        DanceChart.Song s = DanceChart.parse("t", json);
        assertEquals(2, s.measures());
        assertEquals(2, s.music().size());
        assertEquals("harp", s.music().get(0).instrument());
    }

    @Test
    void unknownInstrumentIsRefusedWithTheAllowedList() {
        String msg = error(song(EASY, "{\"instrument\":\"kazoo\",\"pattern\":[\"1\"]}"));
        assertTrue(msg.startsWith("tracks[0]: unknown instrument \"kazoo\" (use one of banjo, basedrum"), msg);
    }

    @Test
    void malformedChartsAreRefusedWithWhereAndWhy() {
        // Each message gives the chart path and the measure counted from zero; rows of only zeros
        // do not count as steps, and a blank measure is refused unless written "-".
        assertEquals("charts.easy measure 0: row \"1002\" may only use 0 and 1",
                error(song("\"easy\":{\"measures\":[\"1002\"]}", null)));
        assertEquals("charts.hard measure 1: row \"101\" must be 4 digits (LEFT DOWN UP RIGHT)",
                error(song("\"hard\":{\"measures\":[\"1000\",\"101\"]}", null)));
        assertEquals("charts.normal has no steps", error(song("\"normal\":{\"measures\":[\"0000\",\"-\"]}", null)));
        assertEquals("charts.easy measure 0 is empty (use \"-\" for an empty chart measure)",
                error(song("\"easy\":{\"measures\":[\" \"]}", null)));
        // An expert key alone does not satisfy the check for a chart.
        assertEquals("\"charts\" needs at least one of easy, normal, hard", error(song("\"expert\":{}", null)));
        assertEquals("missing \"charts\" object", error("{\"bpm\":120}"));
    }

    @Test
    void badSongSettingsAreRefused() {
        assertEquals("\"bpm\" must be between 40 and 300", error("{\"bpm\":301,\"charts\":{" + EASY + "}}"));
        // A missing bpm fails the same range check rather than taking a default.
        assertEquals("\"bpm\" must be between 40 and 300", error("{\"charts\":{" + EASY + "}}"));
        assertEquals("\"bpm\" must be a number", error("{\"bpm\":\"fast\",\"charts\":{" + EASY + "}}"));
        // Broken JSON and a top-level array each get their own message.
        assertTrue(error("{").startsWith("not valid JSON: "));
        assertEquals("the file must be a JSON object", error("[1]"));
    }

    @Test
    void badPatternPitchesAreRefused() {
        assertEquals("tracks[0] pattern step \"25\": pitch must be 0-24",
                error(song(EASY, "{\"pattern\":[\"25\"]}")));
        assertEquals("tracks[0] pattern step \"do\": use . or a pitch 0-24",
                error(song(EASY, "{\"pattern\":[\"do\"]}")));
    }

    @Test
    void difficultyIndexIsClamped() {
        assertEquals(DanceChart.Difficulty.EASY, DanceChart.Difficulty.byIndex(-1));
        assertEquals(DanceChart.Difficulty.HARD, DanceChart.Difficulty.byIndex(7));
    }

    @Test
    void clockCountsInLeadInAndOffsetAndPlacesArrowsByBeat() {
        long start = 1_000_000_000L;
        // songMs(start) comes out at -2000, giving a 2000 ms lead-in, and judgeMs runs 30 ms
        // behind songMs.
        DanceClock c = new DanceClock(start, 2000, 30);
        assertEquals(-2000, c.songMs(start), 1e-9);
        // 2.5e9 ns is 2500 ms, and taking away the 2000 ms lead-in gives 500.
        assertEquals(500, c.songMs(start + 2_500_000_000L), 1e-9);
        assertEquals(470, c.judgeMs(start + 2_500_000_000L), 1e-9);
        // 64 px per beat at 120 bpm gives 64 / 500 = 0.128 px per ms.
        double pxPerMs = DanceClock.pxPerMs(64, 120);
        assertEquals(64, DanceClock.arrowDistance(1000, 500, pxPerMs), 1e-9); // one beat out
        assertEquals(-32, DanceClock.arrowDistance(1000, 1250, pxPerMs), 1e-9); // half a beat past
    }
}
