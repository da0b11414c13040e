package com.example.arcade;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * A four-lane dance song, parsed from a JSON text file into a {@link Song} with full validation
 * up front, so a bad file is reported as an {@link IllegalArgumentException} with a readable message.
 *
 * <h3>Format</h3>
 * <pre>{@code
 * {
 *   "title": "Example Song",     "artist": "Example Artist",
 *   "bpm": 135,                  "order": 11,
 *   "beats_per_measure": 4,      "measures": 16,     // optional: derived from charts+tracks
 *   "charts": {
 *     "easy": { "level": 3, "measures": [ "1000 0100 0010 0001", "-" ] },
 *     "hard": { "level": 8, "measures": [ "1010 0101 ...", "..." ] }
 *   },
 *   "tracks": [
 *     { "instrument": "harp", "volume": 0.4, "pattern": [ "0 2 4 5 7 5 4 2" ],
 *       "from": 0, "to": 24 },
 *     { "instrument": "bass", "pattern": [ "0 . 0 ." ] }
 *   ]
 * }
 * }</pre>
 *
 * <ul>
 *   <li><b>charts[*].measures[m]</b>: each measure is a string of 4-digit rows; {@code "-"} = that
 *       measure is empty. Rows are spread evenly across the measure.</li>
 *   <li><b>A row is 4 lanes in the order LEFT DOWN UP RIGHT</b>; each digit is 1 (a step) or 0 (empty).</li>
 *   <li><b>tracks</b>: each {@code pattern} entry is one measure of steps, looped over
 *       {@code from}…{@code to}.</li>
 *   <li><b>pattern steps</b>: {@code .} or {@code -} = rest, a number ({@code 0}-{@code 24}) = a
 *       Note Block pitch, {@code x} = pitch 12, {@code a+b} = several pitches at once.</li>
 * </ul>
 */
public final class DanceChart {

    public static final int LANES = 4;

    /** The four lanes, left to right: LEFT DOWN UP RIGHT. */
    public static final int LEFT = 0;
    public static final int DOWN = 1;
    public static final int UP = 2;
    public static final int RIGHT = 3;

    /** Note Block instruments a song may name, validated at load time. */
    public static final Set<String> INSTRUMENTS = Set.of(
            "harp", "basedrum", "snare", "hat", "bass", "flute", "bell", "guitar",
            "chime", "xylophone", "iron_xylophone", "cow_bell", "didgeridoo",
            "bit", "banjo", "pling");

    private static final int MAX_MEASURES = 512;
    private static final int MAX_ROWS = 192;
    private static final int MAX_NOTES = 5000;
    private static final int MAX_TONES = 40_000;

    public enum Difficulty {
        EASY("easy"), NORMAL("normal"), HARD("hard");

        private final String key;

        Difficulty(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }

        /** 0 easy / 1 normal / 2 hard; out-of-range indices are clamped. */
        public static Difficulty byIndex(int i) {
            Difficulty[] v = values();
            // For example, -1 gives EASY and 5 gives HARD.
            return v[Math.max(0, Math.min(v.length - 1, i))];
        }
    }

    /**
     * A lane step: ms from song start and a column 0-3. {@code quant} is the beat grid the step sits
     * on (4 = quarters, 8 eighths, 12 triplets, 16 sixteenths), 0 if none of these.
     */
    public record Note(double timeMs, int lane, int quant) {
    }

    /** A soundtrack hit: a Note Block pitch played directly. {@code volume} 0..1 scales it. */
    public record Tone(double timeMs, String instrument, int pitch, float volume) {
    }

    /** Note Block pitch 0-24 as a sound pitch multiplier (12 = 1.0, one octave either way). */
    public static float pitch(int noteBlockPitch) {
        // For example, pitch 0 gives 0.5, pitch 12 gives 1.0, and pitch 24 gives 2.0.
        return (float) Math.pow(2.0, (noteBlockPitch - 12) / 12.0);
    }

    public record Chart(Difficulty difficulty, int level, List<Note> notes) {
        public int size() {
            return notes.size();
        }

        public double lastTimeMs() {
            return notes.isEmpty() ? 0 : notes.get(notes.size() - 1).timeMs();
        }
    }

    public record Song(
            String id, String title, String artist, double bpm, int beatsPerMeasure, int measures, int order,
            List<Tone> music, Map<Difficulty, Chart> charts) {

        /** Length of one beat in ms. */
        public double beatMs() {
            return 60_000.0 / bpm;
        }

        /** Start of measure {@code m} in ms. */
        public double measureMs(int m) {
            // For example, at 120 bpm in 4/4, measure 3 starts at 3 * 4 * 500 = 6000 ms.
            return m * beatsPerMeasure * beatMs();
        }

        /** Game length: the measure span, or any chart's last step plus 1.5 s, whichever is longer. */
        public double lengthMs() {
            double end = measureMs(measures);
            for (Chart c : charts.values()) {
                // Leaves 1.5 s after the last step so it can still be judged and shown.
                end = Math.max(end, c.lastTimeMs() + 1500);
            }
            return end;
        }

        public Chart chart(Difficulty d) {
            return charts.get(d);
        }
    }

    private DanceChart() {
    }

    /**
     * Parse and validate a song file, throwing {@link IllegalArgumentException} with a readable
     * message. {@code id} is echoed back on the result and is the default title.
     */
    public static Song parse(String id, String json) {
        JsonElement root;
        try {
            // Gson signals bad syntax with runtime exceptions. This rewraps them into this
            // method's error type.
            root = JsonParser.parseString(json);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("not valid JSON: " + e.getMessage());
        }
        if (!root.isJsonObject()) {
            throw new IllegalArgumentException("the file must be a JSON object");
        }
        JsonObject o = root.getAsJsonObject();

        String title = string(o, "title", id);
        String artist = string(o, "artist", "");
        // A missing bpm falls back to -1, which fails the range check, so bpm is required.
        double bpm = number(o, "bpm", -1);
        if (bpm < 40 || bpm > 300) {
            throw new IllegalArgumentException("\"bpm\" must be between 40 and 300");
        }
        // The cast truncates, so 4.9 becomes 4 before the range check.
        int beatsPerMeasure = (int) number(o, "beats_per_measure", 4);
        if (beatsPerMeasure < 1 || beatsPerMeasure > 16) {
            throw new IllegalArgumentException("\"beats_per_measure\" must be 1-16");
        }
        int order = (int) number(o, "order", 100);
        // Title and artist are cut to 48 chars rather than rejected.
        if (title.length() > 48) {
            title = title.substring(0, 48);
        }
        if (artist.length() > 48) {
            artist = artist.substring(0, 48);
        }

        double beatMs = 60_000.0 / bpm;
        double measureLen = beatMs * beatsPerMeasure;

        // --- the charts: four-lane grids, one string of 4-digit rows per measure ---
        Map<Difficulty, Chart> charts = new EnumMap<>(Difficulty.class);
        int longest = 0;
        if (!o.has("charts") || !o.get("charts").isJsonObject()) {
            throw new IllegalArgumentException("missing \"charts\" object");
        }
        JsonObject cs = o.getAsJsonObject("charts");
        for (Difficulty d : Difficulty.values()) {
            if (!cs.has(d.key())) {
                continue;
            }
            if (!cs.get(d.key()).isJsonObject()) {
                throw new IllegalArgumentException("charts." + d.key() + " must be an object");
            }
            JsonObject c = cs.getAsJsonObject(d.key());
            // Truncated to an int, then clamped to 1..20. A missing level becomes 1.
            int level = Math.max(1, Math.min(20, (int) number(c, "level", 1)));
            JsonArray ms = array(c, "measures", "charts." + d.key());
            if (ms.size() > MAX_MEASURES) {
                throw new IllegalArgumentException("charts." + d.key() + " has more than " + MAX_MEASURES + " measures");
            }
            List<Note> notes = new ArrayList<>();
            for (int m = 0; m < ms.size(); m++) {
                String where = "charts." + d.key() + " measure " + m;
                String[] rows = tokens(ms.get(m), where);
                // "-" marks an empty measure only as the sole token. Mixed with rows, it fails the
                // 4-digit check.
                if (rows.length == 1 && rows[0].equals("-")) {
                    continue; // an empty measure, kept in the list so later measures line up
                }
                if (rows.length > MAX_ROWS) {
                    throw new IllegalArgumentException(where + ": more than " + MAX_ROWS + " rows");
                }
                for (int r = 0; r < rows.length; r++) {
                    String row = rows[r];
                    if (row.length() != LANES) {
                        throw new IllegalArgumentException(where + ": row \"" + row + "\" must be 4 digits (LEFT DOWN UP RIGHT)");
                    }
                    for (int lane = 0; lane < LANES; lane++) {
                        char ch = row.charAt(lane);
                        if (ch == '1') {
                            // Row r of n sits r/n of the way through measure m. For example, at
                            // 120 bpm in 4/4 a measure is 2000 ms, so row 1 of 4 in measure 2
                            // lands at 4000 + 500 = 4500 ms.
                            double t = m * measureLen + measureLen * r / rows.length;
                            notes.add(new Note(t, lane, quant(r, rows.length, beatsPerMeasure)));
                        } else if (ch != '0') {
                            throw new IllegalArgumentException(where + ": row \"" + row + "\" may only use 0 and 1");
                        }
                    }
                }
            }
            // Every chart that is present needs at least one step. A chart made only of "-"
            // measures is rejected.
            if (notes.isEmpty()) {
                throw new IllegalArgumentException("charts." + d.key() + " has no steps");
            }
            if (notes.size() > MAX_NOTES) {
                throw new IllegalArgumentException("charts." + d.key() + " has more than " + MAX_NOTES + " steps");
            }
            // Chart.lastTimeMs reads the final element, so notes must stay in time order. Lane
            // breaks ties between steps in the same row.
            notes.sort(Comparator.comparingDouble(Note::timeMs).thenComparingInt(Note::lane));
            charts.put(d, new Chart(d, level, List.copyOf(notes)));
            // Counts the measure list including "-" entries, which is used when the span is
            // derived.
            longest = Math.max(longest, ms.size());
        }
        if (charts.isEmpty()) {
            throw new IllegalArgumentException("\"charts\" needs at least one of easy, normal, hard");
        }

        // --- the measure span: explicit, or long enough for everything written ---
        int measures = (int) number(o, "measures", -1);
        // "tracks" is optional. When it is present, it must be a list.
        JsonArray tracks = o.has("tracks") ? array(o, "tracks", "song") : new JsonArray();
        if (measures < 0) {
            measures = longest;
            for (JsonElement te : tracks) {
                // Non-object entries are skipped here. The music loop below rejects them.
                if (te.isJsonObject() && te.getAsJsonObject().has("to")) {
                    measures = Math.max(measures, (int) number(te.getAsJsonObject(), "to", 0));
                }
            }
        }
        // Clamped to 1..512 whether it was given or derived.
        measures = Math.max(1, Math.min(MAX_MEASURES, measures));

        // --- the music: looping pattern tracks over a measure span ---
        List<Tone> music = new ArrayList<>();
        for (int ti = 0; ti < tracks.size(); ti++) {
            String where = "tracks[" + ti + "]";
            if (!tracks.get(ti).isJsonObject()) {
                throw new IllegalArgumentException(where + " must be an object");
            }
            JsonObject t = tracks.get(ti).getAsJsonObject();
            // Lowercased before lookup, so "Harp" is accepted.
            String inst = string(t, "instrument", "harp").toLowerCase(Locale.ROOT);
            if (!INSTRUMENTS.contains(inst)) {
                throw new IllegalArgumentException(where + ": unknown instrument \"" + inst
                        + "\" (use one of " + String.join(", ", INSTRUMENTS.stream().sorted().toList()) + ")");
            }
            // Volume outside 0..1 is clamped, not rejected.
            float volume = (float) Math.max(0, Math.min(1, number(t, "volume", 1.0)));
            int from = Math.max(0, (int) number(t, "from", 0));
            // A track cannot play past the song span. A negative "from" starts at measure 0.
            int to = Math.min(measures, (int) number(t, "to", measures));

            JsonArray pattern = array(t, "pattern", where);
            if (pattern.isEmpty()) {
                continue;
            }
            // one measure of step tokens per pattern entry, looped over the span
            String[][] steps = new String[pattern.size()][];
            for (int p = 0; p < pattern.size(); p++) {
                steps[p] = tokens(pattern.get(p), where + " pattern " + p);
                if (steps[p].length > MAX_ROWS) {
                    throw new IllegalArgumentException(where + " pattern " + p + ": more than " + MAX_ROWS + " steps");
                }
            }
            for (int m = from; m < to; m++) {
                // The pattern index counts from "from", so pattern entry 0 always plays on the
                // track's first measure. When from >= to, the track adds nothing.
                String[] bar = steps[(m - from) % steps.length];
                for (int s = 0; s < bar.length; s++) {
                    String step = bar[s];
                    if (step.equals(".") || step.equals("-")) {
                        continue;
                    }
                    double time = m * measureLen + measureLen * s / bar.length;
                    // a+b = several pitches played at the same moment
                    for (String p : step.split("\\+")) {
                        int pitch;
                        // "x" in either case means pitch 12.
                        if (p.equalsIgnoreCase("x")) {
                            pitch = 12;
                        } else {
                            try {
                                pitch = Integer.parseInt(p);
                            } catch (NumberFormatException e) {
                                throw new IllegalArgumentException(where + " pattern step \"" + step + "\": use . or a pitch 0-24");
                            }
                            if (pitch < 0 || pitch > 24) {
                                throw new IllegalArgumentException(where + " pattern step \"" + step + "\": pitch must be 0-24");
                            }
                        }
                        music.add(new Tone(time, inst, pitch, volume));
                    }
                }
            }
            // Checked once per track, so the list can go past the limit by one track's worth
            // before this throws.
            if (music.size() > MAX_TONES) {
                throw new IllegalArgumentException("too many music notes (max " + MAX_TONES + ")");
            }
        }
        // List.sort is stable, so tones at the same time keep their track and pitch order.
        music.sort(Comparator.comparingDouble(Tone::timeMs));

        return new Song(id, title, artist, bpm, beatsPerMeasure, measures, order,
                Collections.unmodifiableList(music),
                Collections.unmodifiableMap(charts));
    }

    /**
     * The beat grid row {@code r} (of {@code rows} rows in a measure of {@code beatsPerMeasure}
     * beats) lands on: 4, 8, 12 or 16, or 0 if it lands on none of these.
     */
    static int quant(int r, int rows, int beatsPerMeasure) {
        // Measures are counted in 48 ticks per beat. A row whose start is not a whole tick is off
        // every grid. For example, with 16 rows in 4 beats, row 1 is 192 / 16 = 12 ticks, which is
        // a sixteenth. Row 2 is 24 ticks, an eighth. With 12 rows, row 1 is 16 ticks, a triplet.
        long ticks = (long) r * beatsPerMeasure * 48L;
        if (ticks % rows != 0) {
            return 0;
        }
        long t = ticks / rows;
        // Coarsest grid first, so a quarter-beat row never reports 8 or 16.
        if (t % 48 == 0) {
            return 4;
        }
        if (t % 24 == 0) {
            return 8;
        }
        if (t % 16 == 0) {
            return 12;
        }
        if (t % 12 == 0) {
            return 16;
        }
        return 0;
    }

    // --- JSON helpers: every failure names the file position so the error is actionable ---

    private static String[] tokens(JsonElement e, String where) {
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException(where + " must be a string");
        }
        // Commas count as separators, so "1000,0100" and "1000 0100" are the same.
        String s = e.getAsString().replace(',', ' ').trim();
        if (s.isEmpty()) {
            throw new IllegalArgumentException(where + " is empty (use \"-\" for an empty chart measure)");
        }
        return s.split("\\s+");
    }

    private static JsonArray array(JsonObject o, String key, String where) {
        if (!o.has(key) || !o.get(key).isJsonArray()) {
            throw new IllegalArgumentException(where + ": missing \"" + key + "\" list");
        }
        return o.getAsJsonArray(key);
    }

    private static String string(JsonObject o, String key, String fallback) {
        if (!o.has(key)) {
            return fallback;
        }
        JsonElement e = o.get(key);
        if (!e.isJsonPrimitive()) {
            throw new IllegalArgumentException("\"" + key + "\" must be text");
        }
        // Any primitive passes, so a number or boolean is taken as its text form.
        return e.getAsString();
    }

    private static double number(JsonObject o, String key, double fallback) {
        if (!o.has(key)) {
            return fallback;
        }
        JsonElement e = o.get(key);
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("\"" + key + "\" must be a number");
        }
        return e.getAsDouble();
    }
}
