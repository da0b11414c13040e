/*
 * Runs a rhythm game tied to one machine block, from song menu through a paid round to a results
 * screen, plus a tap-calibration mode that sets the player's timing offset. A single phase value
 * decides what keyPressed, update, layout and the draw methods do. update runs once per rendered
 * frame from extractRenderState, so game logic advances with the frame rate. A round follows a
 * fixed network order: requestStart sends a start request and waits in STARTING, onStarted parses
 * the song and enters PLAY, each lane press sends a step report, and finishPlay sends the
 * submission and waits in SUBMITTING until onResult moves to RESULT. If the screen closes or the
 * player walks away mid-run, an abort goes out once, and the start and result waits give up after
 * 5 and 6 seconds.
 */
package com.example.client;

import com.example.arcade.DanceChart;
import com.example.arcade.DanceClock;
import com.example.arcade.DancePlay;
import com.example.arcade.DanceRules;
import com.example.arcade.ScoreEntry;
import com.example.block.DanceMachineBlock;
import com.example.network.DanceNetworking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/** Everything the player sees while playing. */
public class DanceScreen extends Screen {

    /**
     * STARTING waits for onStarted and SUBMITTING waits for onResult; both end early by timeout in
     * update if the server stays silent.
     */
    private enum Phase { MENU, STARTING, PLAY, SUBMITTING, RESULT, CALIBRATE }

    /**
     * One scheduled sound in song milliseconds, played by sequence through ClientDance.voice;
     * count-in hats carry negative times.
     */
    private record Cue(double timeMs, String instrument, int pitch, float volume) {}

    /**
     * A single horizontal strip of 32×32 tiles, TEX_W wide; the U_ offsets below pick a tile by
     * its x position.
     */
    private static final Identifier ARROWS = Identifier.fromNamespaceAndPath("minigamesarcade", "textures/gui/dance_arrows.png");
    /** 32×32 tiles along the strip. */
    private static final int TEX_W = 128;
    /**
     * x offsets of the note, receptor and glow tiles inside the strip, passed as u to arrow.
     */
    private static final int U_NOTE = 0, U_RECEPTOR = 32, U_GLOW = 64;
    /**
     * Pixel width of one lane; the field is LANE_W × LANES wide and centred on the screen.
     */
    private static final int LANE_W = 36;
    /**
     * Screen y of the receptor row; notes are drawn at RECEPTOR_Y plus their arrow distance, so a
     * distance of 0 sits on the receptor.
     */
    private static final int RECEPTOR_Y = 46;

    /** Rotation per lane: left, down, up, right. */
    private static final float[] LANE_ROT = {(float) -Math.PI / 2, (float) Math.PI, 0, (float) Math.PI / 2};
    /**
     * Indexed by judge ordinal in the order perfect, great, good, miss, matching JUDGE_KEY and the
     * tally counts drawn beside them.
     */
    private static final int[] JUDGE_COLOR = {0xFF5CF5FF, 0xFF6CFF6C, 0xFFFFD23C, 0xFFFF4A4A};
    private static final String[] JUDGE_KEY = {"perfect", "great", "good", "miss"};
    /**
     * Indexed by Tally.gradeIndex; indices past the end use the last colour, and a negative grade
     * is drawn red instead.
     */
    private static final int[] GRADE_COLOR = {0xFFFFD54F, 0xFF5CF5FF, 0xFF6CFF6C, 0xFFFFB74D, 0xFFCFD8DC};
    /**
     * Indexed by difficulty 0–2; the key also forms the "songId/key" lookup into tops.
     */
    private static final String[] DIFF_KEY = {"easy", "normal", "hard"};
    /**
     * Same order as DIFF_KEY; used for the selected difficulty button, the step count line and the
     * in-play difficulty label.
     */
    private static final int[] DIFF_COLOR = {0xFF6CFF6C, 0xFFFFD23C, 0xFFFF4A6A};

    /** Music more than this behind the song clock gets skipped over instead of catching up. */
    private static final double MUSIC_LATE_SKIP_MS = 120;

    // Remembered across screens: the last song and difficulty picked.
    private static String lastSongId = "";
    /**
     * Starts at 1, the middle difficulty; the constructor snaps it with fixDiff in case the
     * restored song lacks that chart.
     */
    private static int lastDiff = 1;

    /**
     * Every outgoing payload carries this position, and onStarted and onResult ignore answers for
     * any other position.
     */
    private final BlockPos pos;
    /**
     * Song list from the open payload; sel and listTop index into it.
     */
    private final List<DanceNetworking.SongInfo> songs;
    /**
     * Keyed "songId/difficultyKey"; copied into a HashMap so onResult can replace one chart's
     * board after an accepted run.
     */
    private final Map<String, List<ScoreEntry>> tops;

    // --- Menu state ---
    private int sel;
    /**
     * Difficulty index 0–2; fixDiff moves it onto a chart with a level above 0 whenever the song
     * has one.
     */
    private int diff;
    /**
     * Index of the first song row shown; layout scrolls it so sel stays on screen.
     */
    private int listTop;
    private Phase phase = Phase.MENU;
    /**
     * Status text for the menu footer; messageBad picks red over green.
     */
    private String message = "";
    private boolean messageBad;
    /**
     * ArcadeFrame time when the start request went out, for the five-second wait in update.
     */
    private long requestMs;

    // --- Play state ---
    private long token;
    /**
     * token is the server's run id from a successful start, 0 before any start, and abortRun sends
     * nothing while it is 0. submitted is set once a submit or abort has gone out, so neither is
     * sent twice for one token.
     */
    private boolean submitted;
    private DanceChart.Song song;
    private DanceChart.Chart chart;
    private DancePlay play;
    private DanceClock clock;
    private final List<Cue> cues = new ArrayList<>();
    /**
     * Next cue not yet played; cues are sorted by time, so sequence only ever walks forward.
     */
    private int cueIndex;
    /**
     * Set when a song is failed, so the backing music stops with the round.
     */
    private boolean musicStopped;
    /**
     * Scroll rate fixed at round start from the speed setting and the song's bpm; changing speed
     * later has no effect on a running round.
     */
    private double pxPerMs;

    /** First note that is neither resolved nor scrolled off the top — the only ones worth drawing. */
    private int noteLo;

    // Held keys by GLFW key code, and presses per lane.
    private final int[] held = new int[DanceChart.LANES];
    /**
     * held counts keys per lane rather than flags, so a lane stays held while any of its keys is
     * down. keysDown holds the GLFW codes counted as down; add returning false filters key
     * repeats, so a held key presses only once.
     */
    private final Set<Integer> keysDown = new HashSet<>();
    // --- Receptor state ---
    private final long[] hitMs = new long[DanceChart.LANES];
    /**
     * Judge ordinal of that last hit, used to pick the flash colour.
     */
    private final int[] hitJudge = new int[DanceChart.LANES];

    // --- Judgement pops ---
    private int popJudge = -1;
    private long popMs;
    /**
     * Signed timing of the last hit; negative is shown as early, otherwise late.
     */
    private int popOffset;

    // --- Session counters ---
    private int liveCombo;
    /**
     * -1 when disarmed; the first Escape in play stores the time, and a second within 2000 ms
     * abandons the run.
     */
    private long escArmMs = -1;

    // --- Round end and frame timing ---
    private boolean failed;
    /**
     * When the submission went out; SUBMITTING gives up 6000 ms later.
     */
    private long endMs;
    /**
     * Smoothed frame length in ms, starting at a 60 fps guess, used to size how far ahead cues are
     * played.
     */
    private double frameMs = 16;
    /**
     * 0 until the first frame, which is why update skips the average on that frame.
     */
    private long lastFrameNanos;

    // --- Results ---
    private DanceNetworking.ResultPayload result;
    /**
     * The tally as it stood when the round ended, read by drawResult.
     */
    private DanceRules.Tally finalTally;

    // --- Calibration ---
    private DanceClock calClock;
    /**
     * Index of the next calibration beat to sound, counting the count-in beats.
     */
    private int calCue;
    /**
     * Signed ms of each accepted tap from its nearest counted beat; negative means early.
     */
    private final List<Double> calTaps = new ArrayList<>();

    /**
     * A 600 ms beat; 4 count-in beats plus 16 counted beats give 20 beats, so calibration ends at
     * 20 × 600 + 400 = 12400 ms.
     */
    private static final double CAL_BEAT_MS = 600;
    private static final int CAL_COUNT_IN = 4;
    private static final int CAL_BEATS = 16;

    /**
     * Restores the last picked song by id, the last match winning and sel staying 0 if none match,
     * then the last difficulty, which fixDiff(0) snaps onto a chart this song has.
     */
    public DanceScreen(DanceNetworking.OpenPayload payload) {
        super(Component.translatable("block.minigamesarcade.dance_dash"));
        this.pos = payload.pos();
        this.songs = payload.songs();
        this.tops = new HashMap<>(payload.tops());
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).id().equals(lastSongId)) sel = i;
        }
        this.diff = lastDiff;
        fixDiff(0);
    }

    /** True while a round or a calibration is in progress. */
    public boolean busy() {
        // A new round or calibration cannot start until this returns false.
        return phase == Phase.STARTING || phase == Phase.PLAY || phase == Phase.SUBMITTING || phase == Phase.CALIBRATE;
    }

    /**
     * Prefixes the key with "minigamesarcade.dance." and returns the translated plain string.
     */
    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.dance." + key, args).getString();
    }

    /**
     * UI sounds play at a fixed volume regardless of the player's position.
     */
    private void sound(SoundEvent sound, float pitch, float volume) {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    // ===========================================================================================
    // Menu
    // ===========================================================================================

    private DanceNetworking.SongInfo selected() {
        // Clamps sel into range, so a stale index still yields a song; null only when the list is
        // empty.
        return songs.isEmpty() ? null : songs.get(Math.max(0, Math.min(songs.size() - 1, sel)));
    }

    /** Snap the difficulty to one this song actually has, stepping in the given direction. */
    private void fixDiff(int step) {
        // With no song there is no level table to check, so diff is left as is.
        DanceNetworking.SongInfo s = selected();
        if (s == null) return;
        // Clamps first, so at hard a step of +1 stays on hard if it exists instead of wrapping to
        // easy.
        int d = Math.max(0, Math.min(2, diff + step));
        // Tries three indices, moving backward for a negative step and forward otherwise, zero
        // included. From diff 1 with step -1: d=0, then 2, then 1. If none has a level, the three
        // moves bring d back to its clamped start.
        for (int tries = 0; tries < 3; tries++, d = step < 0 ? (d + 2) % 3 : (d + 1) % 3) {
            if (s.levels()[d] > 0) {
                diff = d;
                return;
            }
        }
        diff = d;
    }

    private boolean canPay() {
        // Local guess at the two-coin cost; the server still checks and can answer START_NO_FUNDS.
        return ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= 2;
    }

    private int panelW() {
        // Panel keeps an 8 px margin on each side and is at most 380×236.
        return Math.min(width - 16, 380);
    }

    private int panelH() {
        return Math.min(height - 16, 236);
    }

    private int px() {
        return (width - panelW()) / 2;
    }

    private int py() {
        return (height - panelH()) / 2;
    }

    /** Song rows that fit between the title and the buttons. */
    private int visibleRows() {
        // 40 px header and 30 px footer, 20 px per row; a 236 px panel gives (236 - 70) / 20 = 8
        // rows.
        return Math.max(1, (panelH() - 40 - 30) / 20);
    }

    @Override
    protected void init() {
        layout();
    }

    /**
     * Rebuilds every widget for the current phase, so it runs after each state change. Only MENU
     * and RESULT get buttons.
     */
    private void layout() {
        clearWidgets();
        int px = px(), py = py(), pw = panelW(), ph = panelH();

        if (phase == Phase.MENU) {
            // Keep the selected row visible.
            int rows = visibleRows();
            // Scrolls the minimum needed: with 8 rows, listTop 0 and sel 10, listTop becomes 3,
            // putting sel on the last row.
            if (sel < listTop) listTop = sel;
            else if (sel >= listTop + rows) listTop = sel - rows + 1;

            for (int r = 0; r < rows && listTop + r < songs.size(); r++) {
                int i = listTop + r;
                DanceNetworking.SongInfo s = songs.get(i);
                // Each row captures its own index i; clicking it selects the song, snaps the
                // difficulty and relays to recolour the rows.
                addRenderableWidget(new NeonButton(px + 10, py + 38 + r * 20, 148, 18,
                        Component.literal(s.title()), i == sel ? 0xFFFF3EC8 : 0xFF3EF0FF,
                        () -> {
                            sel = i;
                            fixDiff(0);
                            layout();
                        }));
            }

            // The detail pane starts 168 px in; three difficulty buttons share its width with 4 px
            // gaps, so a 380 px panel gives rw 202 and buttons 64 px wide.
            int rx = px + 168;
            int rw = pw - 178;
            DanceNetworking.SongInfo s = selected();
            int bw = (rw - 8) / 3;
            for (int d = 0; d < 3; d++) {
                int dd = d;
                // A level of 0 means the song has no chart at that difficulty.
                int level = s == null ? 0 : s.levels()[d];
                NeonButton b = addRenderableWidget(new NeonButton(rx + d * (bw + 4), py + 72, bw, 18,
                        Component.literal(tr("diff_short." + DIFF_KEY[d]) + (level > 0 ? " " + level : "")),
                        d == diff ? DIFF_COLOR[d] : 0xFF707088,
                        () -> {
                            diff = dd;
                            layout();
                        }));
                // Missing charts cannot be clicked, and their labels show no level number.
                b.active = level > 0;
            }

            // Offset row 70 px above the panel bottom, speed row 20 px below it; drawMenu centres
            // their values between the - and + buttons at rx + 46.
            int oy = py + ph - 70;
            addRenderableWidget(new NeonButton(rx, oy, 16, 16, Component.literal("-"), 0xFF3EF0FF, () -> offset(-5)));
            addRenderableWidget(new NeonButton(rx + 76, oy, 16, 16, Component.literal("+"), 0xFF3EF0FF, () -> offset(5)));
            addRenderableWidget(new NeonButton(rx + 96, oy, rw - 96, 16,
                    Component.literal(tr("calibrate")), 0xFFFFB74D, this::startCalibration));

            int sy = oy + 20;
            addRenderableWidget(new NeonButton(rx, sy, 16, 16, Component.literal("-"), 0xFF3EF0FF, () -> speed(-0.5)));
            addRenderableWidget(new NeonButton(rx + 76, sy, 16, 16, Component.literal("+"), 0xFF3EF0FF, () -> speed(0.5)));

            // The label reads the free-play state when the layout is built.
            addRenderableWidget(new NeonButton(rx, py + ph - 28, rw, 20,
                    Component.literal(ClientArcadeState.freePlay() ? tr("start_free") : tr("start", 2)),
                    0xFF39FF6A, this::requestStart));
        } else if (phase == Phase.RESULT) {
            // Two 110 px buttons placed 4 px either side of the screen centre.
            int bw = 110;
            addRenderableWidget(new NeonButton(width / 2 - bw - 4, py + ph - 26, bw, 20,
                    Component.literal(tr("again")), 0xFF39FF6A, this::backToMenu));
            addRenderableWidget(new NeonButton(width / 2 + 4, py + ph - 26, bw, 20,
                    Component.literal(tr("close")), 0xFFFF3EC8, this::onClose));
        }
    }

    private void offset(int delta) {
        // Offset is clamped to ±400 ms and saved on every change; menu buttons step 5 ms, the
        // keyboard steps 1 ms with Shift.
        ArcadeClientConfig.danceOffsetMs = Math.max(-400, Math.min(400, ArcadeClientConfig.danceOffsetMs + delta));
        ArcadeClientConfig.save();
    }

    private void speed(double delta) {
        // Speed runs 1.0–5.0 in 0.5 steps and only takes effect when the next round starts.
        ArcadeClientConfig.danceSpeed = Math.max(1.0, Math.min(5.0, ArcadeClientConfig.danceSpeed + delta));
        ArcadeClientConfig.save();
    }

    /**
     * Leaves the last round's play state in place; onStarted resets it on the next start.
     */
    private void backToMenu() {
        phase = Phase.MENU;
        result = null;
        message = "";
        layout();
    }

    // ===========================================================================================
    // Starting a round
    // ===========================================================================================

    private void requestStart() {
        // Ignored outside the menu, so double clicks or Enter during STARTING send one request.
        if (phase != Phase.MENU) return;
        DanceNetworking.SongInfo s = selected();
        // No song, or no chart at the chosen difficulty, quietly does nothing.
        if (s == null || s.levels()[diff] <= 0) return;
        if (!canPay()) {
            message = Component.translatable("minigamesarcade.coin.need", 2).getString();
            messageBad = true;
            sound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
            return;
        }
        // The choice is remembered only once a request actually goes out.
        lastSongId = s.id();
        lastDiff = diff;
        phase = Phase.STARTING;
        requestMs = ArcadeFrame.now();
        message = "";
        layout();
        sound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.6f, 0.5f);
        // The answer comes back through onStarted; update falls back to the menu if none arrives
        // within 5 s.
        ClientPlayNetworking.send(new DanceNetworking.StartPayload(pos, s.id(), diff));
    }

    /** The server answered. The song is parsed here so a broken chart never reaches playback. */
    public boolean onStarted(DanceNetworking.StartedPayload p) {
        // Returns false for another machine's payload or an answer that arrives when not waiting,
        // such as after the 5 s timeout; true means handled here.
        if (!p.pos().equals(pos) || phase != Phase.STARTING) return false;
        if (!p.ok()) {
            phase = Phase.MENU;
            messageBad = true;
            message = switch (p.status()) {
                case DanceNetworking.START_NO_FUNDS -> Component.translatable("minigamesarcade.coin.need", 2).getString();
                case DanceNetworking.START_BUSY -> tr("busy");
                case DanceNetworking.START_NO_SONG -> tr("no_song");
                // Unknown statuses fall back to the generic invalid-coin message.
                default -> Component.translatable("minigamesarcade.coin.invalid").getString();
            };
            sound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
            layout();
            return true;
        }

        DanceChart.Song parsed;
        try {
            // parse signals bad data with IllegalArgumentException; the run is then aborted with
            // the server's token so the machine is released.
            parsed = DanceChart.parse(p.song(), p.json());
        } catch (IllegalArgumentException e) {
            MiniGamesArcadeClient.LOGGER.warn("Dance Dash: bad song data for {}: {}", p.song(), e.getMessage());
            ClientPlayNetworking.send(new DanceNetworking.AbortPayload(pos, p.token()));
            phase = Phase.MENU;
            messageBad = true;
            message = tr("no_song");
            layout();
            return true;
        }
        // A song without a chart at the granted difficulty is aborted without a message.
        var c = parsed.chart(DanceChart.Difficulty.byIndex(p.difficulty()));
        if (c == null) {
            ClientPlayNetworking.send(new DanceNetworking.AbortPayload(pos, p.token()));
            phase = Phase.MENU;
            layout();
            return true;
        }

        // Resets every piece of round state, since the previous round's values stay after
        // backToMenu.
        token = p.token();
        submitted = false;
        song = parsed;
        chart = c;
        play = new DancePlay(c);
        // Scroll rate from 48 × speed and the song's bpm; at speed 2 the first argument is 96.
        pxPerMs = DanceClock.pxPerMs(48.0 * ArcadeClientConfig.danceSpeed, parsed.bpm());

        cues.clear();
        // A count-in bar of hi-hats ahead of 0.
        double beat = parsed.beatMs();
        for (int k = 4; k >= 1; k--) {
            double t = -k * beat;
            if (t > -2850.0) cues.add(new Cue(t, "hat", k == 1 ? 18 : 12, 0.7f));
        }
        for (DanceChart.Tone t : parsed.music()) cues.add(new Cue(t.timeMs(), t.instrument(), t.pitch(), t.volume()));
        // Merges the count-in with the song's tones into one time-ordered list for sequence.
        cues.sort(Comparator.comparingDouble(Cue::timeMs));
        cueIndex = 0;
        musicStopped = false;

        noteLo = 0;
        liveCombo = 0;
        popJudge = -1;
        failed = false;
        escArmMs = -1;
        result = null;
        finalTally = null;
        Arrays.fill(held, 0);
        Arrays.fill(hitMs, 0);
        keysDown.clear();

        // Stops the game's own music so it does not clash with the song.
        minecraft.getMusicManager().stopPlaying();
        phase = Phase.PLAY;
        layout();
        // Built last, so time spent parsing and building cues above does not eat into the lead
        // before the first beat.
        clock = new DanceClock(System.nanoTime(), 3000.0, ArcadeClientConfig.danceOffsetMs);
        return true;
    }

    // ===========================================================================================
    // Ending a round
    // ===========================================================================================

    private void finishPlay(boolean failedSong) {
        // Called once per round from update, on failure or after the last note; moving out of PLAY
        // stops further judging.
        phase = Phase.SUBMITTING;
        failed = failedSong;
        endMs = ArcadeFrame.now();
        finalTally = play.tally;
        if (failedSong) {
            // A failed round cuts the rest of the song; a cleared one keeps playing under the
            // banner and results.
            musicStopped = true;
            sound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.5f, 1.0f);
            sound(SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.5f, 0.8f);
        } else {
            sound(SoundEvents.PLAYER_LEVELUP, 1.4f, 0.5f);
        }
        // Set before sending so a later close cannot also send an abort for this token.
        submitted = true;
        ClientPlayNetworking.send(new DanceNetworking.SubmitPayload(pos, token, play.submission()));
        layout();
    }

    public void onResult(DanceNetworking.ResultPayload p) {
        // A result that arrives after the 6 s timeout, or for another machine, is dropped.
        if (!p.pos().equals(pos) || phase != Phase.SUBMITTING) return;
        result = p;
        phase = Phase.RESULT;
        if (p.accepted() && song != null) {
            // Refreshes the cached board for this chart so the menu shows the new standings.
            tops.put(song.id() + "/" + DIFF_KEY[chart.difficulty().ordinal()], p.top());
            if (p.tickets() > 0) sound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.2f, 0.7f);
        }
        layout();
    }

    // ===========================================================================================
    // Frame loop
    // ===========================================================================================

    /** Tells the server a live, unsubmitted run is given up. */
    private void abortRun() {
        // Sends at most once per token, and never before a round was started.
        if (token != 0 && !submitted) {
            ClientPlayNetworking.send(new DanceNetworking.AbortPayload(pos, token));
            submitted = true; // so removed() does not send it twice
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (minecraft == null || minecraft.player == null || minecraft.level == null) return;
        // Runs the checks every 10 player ticks, not every tick.
        if ((minecraft.player.tickCount % 10) != 0) return;
        // Only a loaded chunk with a different block counts as gone; an unloaded chunk does not
        // close the screen.
        boolean gone = minecraft.level.isLoaded(pos)
                && !(minecraft.level.getBlockState(pos).getBlock() instanceof DanceMachineBlock);
        double far = 12.0;
        // Distance from the block's centre, compared squared: beyond 12 blocks, 144 squared.
        boolean away = minecraft.player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > far * far;
        if (gone || away) {
            abortRun();
            onClose();
        }
    }

    @Override
    public void removed() {
        // A run that is starting or in play is aborted when the screen goes away.
        if (phase == Phase.PLAY || phase == Phase.STARTING) abortRun();
        super.removed();
    }

    private void startCalibration() {
        // Calibration only starts from the menu.
        if (phase != Phase.MENU) return;
        phase = Phase.CALIBRATE;
        calTaps.clear();
        calCue = 0;
        layout();
        minecraft.getMusicManager().stopPlaying();
        // Offset 0 here so the taps measure the raw delay the saved offset should cover.
        calClock = new DanceClock(System.nanoTime(), 1200, 0.0);
    }

    private void calibrationTap(long nanos) {
        // Pairs the tap with the nearest beat by rounding. At t = 3050, k = 5 and d = +50, a late
        // tap; taps on count-in beats or after the last counted beat are ignored.
        double t = calClock.songMs(nanos);
        long k = Math.round(t / CAL_BEAT_MS);
        if (k < CAL_COUNT_IN || k >= CAL_COUNT_IN + CAL_BEATS) return;
        double d = t - k * CAL_BEAT_MS;
        // Rounding keeps |d| at most 300, so this only drops a tap landing exactly halfway between
        // beats.
        if (Math.abs(d) < 300) calTaps.add(d);
    }

    private void updateCalibration(long nanos) {
        double t = calClock.songMs(nanos);
        // Plays beats due within the next 8 ms, or half a frame if shorter.
        double look = Math.min(8, frameMs / 2);
        int total = CAL_COUNT_IN + CAL_BEATS;
        while (calCue < total && calCue * CAL_BEAT_MS <= t + look) {
            // A beat already more than 120 ms late is skipped silently but still consumed.
            if (t - calCue * CAL_BEAT_MS < MUSIC_LATE_SKIP_MS) {
                boolean countIn = calCue < CAL_COUNT_IN;
                // Count-in beats are a high hat alone; counted beats add a lower hat and a bass
                // drum.
                ClientDance.voice("hat", countIn ? 18 : 12, 0.8f);
                if (!countIn) ClientDance.voice("basedrum", 6, 0.9f);
            }
            calCue++;
        }

        // Ends 400 ms after the last beat, at 12400 ms.
        if (t > total * CAL_BEAT_MS + 400) {
            phase = Phase.MENU;
            // At least six taps are needed; fewer leaves the offset unchanged.
            if (calTaps.size() >= 6) {
                List<Double> sorted = new ArrayList<>(calTaps);
                sorted.sort(Double::compare);
                // The upper middle for an even count: with 8 taps it is index 4. The median
                // ignores a stray tap.
                double median = sorted.get(sorted.size() / 2);
                // Rounded and clamped to ±400 ms; late taps give a positive offset.
                ArcadeClientConfig.danceOffsetMs = (int) Math.max(-400, Math.min(400, Math.round(median)));
                ArcadeClientConfig.save();
                message = tr("calibrated", fmtOffset(ArcadeClientConfig.danceOffsetMs), calTaps.size());
                messageBad = false;
            } else {
                message = tr("calibrate_failed");
                messageBad = true;
            }
            layout();
        }
    }

    private static String fmtOffset(int ms) {
        // Prints +25 ms, -10 ms or 0 ms; only positive values get a sign added.
        return (ms > 0 ? "+" : "") + ms + " ms";
    }

    // ===========================================================================================
    // Keyboard
    // ===========================================================================================

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Timestamped first so the judgement uses the moment of the key event, not when the press
        // is handled.
        long nanos = System.nanoTime();
        int key = event.key();
        long ms = ArcadeFrame.now();

        switch (phase) {
            case MENU -> {
                // In the menu, lane keys double as arrows: up and down pick a song, left and right
                // a difficulty.
                int lane = ClientDance.lane(event);
                if (lane == DanceChart.UP || lane == DanceChart.DOWN) { // up / down → song
                    if (!songs.isEmpty()) {
                        // floorMod wraps the selection, so up from the first song goes to the
                        // last.
                        sel = Math.floorMod(sel + (lane == DanceChart.UP ? -1 : 1), songs.size());
                        fixDiff(0);
                        sound(SoundEvents.NOTE_BLOCK_HAT.value(), 1.6f, 0.4f);
                        layout();
                    }
                    return true;
                }
                if (lane == DanceChart.LEFT || lane == DanceChart.RIGHT) { // left / right → difficulty
                    fixDiff(lane == DanceChart.LEFT ? -1 : 1);
                    sound(SoundEvents.NOTE_BLOCK_HAT.value(), 1.3f, 0.4f);
                    layout();
                    return true;
                }
                if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE) {
                    requestStart();
                    return true;
                }
                if (key == GLFW.GLFW_KEY_MINUS) { offset(event.hasShiftDown() ? -1 : -5); return true; }
                if (key == GLFW.GLFW_KEY_EQUAL) { offset(event.hasShiftDown() ? 1 : 5); return true; }
                if (key == GLFW.GLFW_KEY_LEFT_BRACKET) { speed(-0.5); return true; }
                if (key == GLFW.GLFW_KEY_RIGHT_BRACKET) { speed(0.5); return true; }
                // Other keys fall out of the switch to Screen's default handling, such as Escape
                // closing the menu.
                if (key == GLFW.GLFW_KEY_C) { startCalibration(); return true; }
            }
            case STARTING, SUBMITTING -> {
                // Every key is swallowed while waiting; Escape closes, and removed() aborts a
                // pending start.
                if (key == GLFW.GLFW_KEY_ESCAPE) onClose();
                return true;
            }
            case PLAY -> {
                if (key == GLFW.GLFW_KEY_ESCAPE) {
                    // Escape needs a second press within 2000 ms to abandon the run; the first
                    // only arms the warning.
                    if (escArmMs >= 0 && ms - escArmMs < 2000) {
                        abortRun();
                        onClose();
                    } else {
                        escArmMs = ms;
                    }
                    return true;
                }
                int lane = ClientDance.lane(event);
                // Non-lane keys are swallowed too, so nothing reaches the default handling during
                // play.
                if (lane >= 0 && keysDown.add(key)) {
                    held[lane]++;
                    press(lane, nanos);
                }
                return true;
            }
            case RESULT -> {
                // Enter or Space returns to the menu; other keys fall through to default handling.
                if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE) {
                    backToMenu();
                    return true;
                }
            }
            case CALIBRATE -> {
                if (key == GLFW.GLFW_KEY_ESCAPE) {
                    // Escape cancels calibration without saving anything.
                    phase = Phase.MENU;
                    message = "";
                    layout();
                } else if ((ClientDance.lane(event) >= 0 || key == GLFW.GLFW_KEY_SPACE) && keysDown.add(key)) {
                    calibrationTap(nanos);
                }
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Only keys that were counted as down are released from their lane.
        if (keysDown.remove(event.key())) {
            int lane = ClientDance.lane(event);
            // Clamped at 0 so a stray release cannot drive the count negative.
            if (lane >= 0) held[lane] = Math.max(0, held[lane] - 1);
            return true;
        }
        return super.keyReleased(event);
    }

    private void press(int lane, long nanos) {
        long ms = ArcadeFrame.now();
        // Judgement time from the event's own timestamp.
        double t = clock.judgeMs(nanos);
        // Returns null when the press matches no note; then no pop shows and the combo is
        // unchanged.
        DancePlay.Hit hit = play.press(lane, t);
        int judge = -1;
        if (hit != null) {
            judge = hit.judge().ordinal();
            hitMs[lane] = ms;
            hitJudge[lane] = judge;
            popJudge = judge;
            popMs = ms;
            popOffset = hit.offset();
            // Any hit extends the local combo; update resets it when a note is missed.
            liveCombo++;
        }
        // Every press is reported, hit or not.
        ClientPlayNetworking.send(new DanceNetworking.StepPayload(pos, token, lane, judge,
                liveCombo, play.tally.score(), play.tally.life));
    }

    // ===========================================================================================
    // Update
    // ===========================================================================================

    private void update(long nanos) {
        if (lastFrameNanos != 0) {
            // Exponential average, nine parts old to one part new; dt is capped at 100 ms so a
            // stall moves it only a little: 16 with dt 100 gives 24.4.
            double dt = (nanos - lastFrameNanos) / 1e6;
            frameMs = frameMs * 0.9 + Math.min(100, dt) * 0.1;
        }
        lastFrameNanos = nanos;
        long ms = ArcadeFrame.now();

        // Give up waiting for the server's start answer after five seconds.
        if (phase == Phase.STARTING && ms - requestMs > 5_000) {
            phase = Phase.MENU;
            message = Component.translatable("minigamesarcade.coin.no_response").getString();
            messageBad = true;
            layout();
        }

        // Cues keep playing through SUBMITTING and RESULT after a clear; only a fail stops them.
        if (clock != null && !musicStopped
                && (phase == Phase.PLAY || phase == Phase.SUBMITTING || phase == Phase.RESULT)) {
            sequence(nanos);
        }

        if (phase == Phase.PLAY) {
            // Returns how many notes passed unhit this frame; any miss resets the combo and shows
            // a MISS pop.
            int missed = play.update(clock.judgeMs(nanos));
            if (missed > 0) {
                popJudge = DanceRules.Judge.MISS.ordinal();
                popMs = ms;
                liveCombo = 0;
            }
            if (play.tally.failed) {
                finishPlay(true);
            } else if (play.finished() && clock.songMs(nanos) >= chart.lastTimeMs() + 1200) {
                finishPlay(false);
            }
        } else if (phase == Phase.CALIBRATE) {
            updateCalibration(nanos);
        } else if (phase == Phase.SUBMITTING && ms - endMs > 6_000) {
            phase = Phase.RESULT; // no answer from the server
            result = null;
            layout();
        }
    }

    /** Plays the cues that are due, skipping those that are already too late. */
    private void sequence(long nanos) {
        double t = clock.songMs(nanos);
        // About 8 ms at 60 fps, shrinking at high frame rates so cues are not played early.
        double look = Math.min(8, frameMs / 2);
        while (cueIndex < cues.size() && cues.get(cueIndex).timeMs() <= t + look) {
            Cue c = cues.get(cueIndex++);
            // A cue more than 120 ms late, say after a stall, is skipped but still consumed so
            // playback catches up.
            if (t - c.timeMs() <= MUSIC_LATE_SKIP_MS) {
                ClientDance.voice(c.instrument(), c.pitch(), c.volume());
            }
        }
    }

    // ===========================================================================================
    // Rendering
    // ===========================================================================================

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // No dimming during play, so the world stays visible behind the field.
        if (phase != Phase.PLAY && phase != Phase.SUBMITTING) {
            // Dims the world for the menu, results and calibration.
            g.fillGradient(0, 0, width, height, 0x60000000, 0xA0000000);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        long nanos = System.nanoTime();
        // Game logic advances here, once per rendered frame, before anything is drawn.
        update(nanos);
        long ms = ArcadeFrame.now();
        switch (phase) {
            case MENU, STARTING -> drawMenu(g, ms);
            case PLAY, SUBMITTING -> drawPlay(g, nanos, ms);
            case RESULT -> drawResult(g, ms);
            case CALIBRATE -> drawCalibration(g, nanos, ms);
        }
        super.extractRenderState(g, mouseX, mouseY, a);
    }

    private void panel(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1, long ms) {
        g.fill(x0 - 2, y0 - 2, x1 + 2, y1 + 2,
                ArcadeFrame.withAlpha(0xFF3EC8, 48 + (int) (32 * Math.sin(ms / 400.0))));
        g.fill(x0, y0, x1, y1, 0xE0120722);
        g.fill(x0, y0, x1, y0 + 1, 0xFFFF3EC8);
        g.fill(x0, y1 - 1, x1, y1, 0xFF3EF0FF);
    }

    private void drawMenu(GuiGraphicsExtractor g, long ms) {
        int px = px(), py = py(), pw = panelW(), ph = panelH();
        panel(g, px, py, px + pw, py + ph, ms);
        ArcadeFrame.neonTitle(g, font, tr("title"), width / 2f, py + 12, 1.4f, ms);

        int rx = px + 168;
        int rw = pw - 178;

        // Song list.
        g.text(font, tr("songs"), px + 10, py + 27, 0xFF8A93A8, true);
        // The position counter only appears when the list does not fit.
        if (songs.size() > visibleRows()) {
            g.text(font, (sel + 1) + "/" + songs.size(), px + 130, py + 27, 0xFF8A93A8, true);
        }
        int rows = visibleRows();
        // Row of the selection within the visible window.
        int selRow = sel - listTop;
        if (selRow >= 0 && selRow < rows) { // off the visible window the marquee is meaningless
            int y = py + 38 + selRow * 20;
            // Highlight alpha swings between 16 and 112.
            g.fill(px + 7, y - 1, px + 160, y + 19,
                    ArcadeFrame.withAlpha(0xFF3EC8, 64 + (int) (48 * Math.sin(ms / 200.0))));
        }

        // Detail pane.
        DanceNetworking.SongInfo s = selected();
        if (s != null) {
            g.text(font, s.title(), rx, py + 30, 0xFFFFD54F, true);
            g.text(font, tr("info", s.artist(), s.bpm(), s.seconds() / 60, String.format("%02d", s.seconds() % 60)),
                    rx, py + 42, 0xFF8A93A8, true);

            int steps = s.steps()[diff];
            g.text(font, tr("steps", steps, Component.translatable("minigamesarcade.dance.diff." + DIFF_KEY[diff]).getString()),
                    rx, py + 54, DIFF_COLOR[diff], true);

            // Machine top scores for the selected chart.
            g.text(font, tr("machine_top"), rx, py + 96, 0xFF3EF0FF, true);
            // Boards for charts the payload did not include show as empty.
            List<ScoreEntry> top = tops.getOrDefault(s.id() + "/" + DIFF_KEY[diff], List.of());
            if (top.isEmpty()) g.text(font, tr("no_scores"), rx + 4, py + 108, 0xFF8A93A8, true);
            for (int i = 0; i < top.size(); i++) {
                ScoreEntry e = top.get(i);
                // Names longer than 12 characters are cut to keep the score column clear.
                String name = e.name().length() > 12 ? e.name().substring(0, 12) : e.name();
                String sc = String.format("%,d", e.score());
                int color = i == 0 ? 0xFFFFD54F : 0xFFE6ECFF;
                g.text(font, (i + 1) + ". " + name, rx + 4, py + 108 + i * 10, color, true);
                g.text(font, sc, rx + rw - font.width(sc), py + 108 + i * 10, color, true);
            }
        } else {
            g.text(font, tr("no_songs"), rx, py + 40, 0xFFFF5252, true);
        }

        // Local player settings.
        int oy = py + ph - 70;
        g.centeredText(font, tr("offset_value", fmtOffset(ArcadeClientConfig.danceOffsetMs)), rx + 46, oy + 4, 0xFFE6ECFF);
        g.centeredText(font, tr("speed_value", String.format("%.1f", ArcadeClientConfig.danceSpeed)), rx + 46, oy + 24, 0xFFE6ECFF);
        ArcadeFrame.drawCoinSlot(g, font, rx + 132, oy + 23, canPay(), ClientArcadeState.freePlay(), true, 2);

        // Foot status line.
        String foot = phase == Phase.STARTING ? tr("starting")
                : !message.isEmpty() ? message
                : tr("menu_hint");
        int fc = phase == Phase.STARTING ? 0xFFFFD54F : !message.isEmpty() ? (messageBad ? 0xFFFF5252 : 0xFF39FF6A) : 0xFF8A93A8;
        // Scaled down to fit 150 px, never above normal size; Math.max guards an empty string's
        // zero width.
        ArcadeFrame.scaledText(g, font, foot, px + 84, py + ph - 22, Math.min(1, 150f / Math.max(1, font.width(foot))), fc, false);
    }

    // ------------------------------------------------------------------ playfield --

    /** Draws one arrow tile (u picks note, receptor or glow) centred on x/y, rotated for the lane. */
    private static void arrow(GuiGraphicsExtractor g, int u, float x, float y, int lane, float scale, int color) {
        // The tile is drawn at -16,-16 after translating, so rotation and scale happen about its
        // centre.
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().rotate(LANE_ROT[lane]);
        if (scale != 1) g.pose().scale(scale, scale);
        g.blit(RenderPipelines.GUI_TEXTURED, ARROWS, -16, -16, u, 0, 32, 32, 32, 32, TEX_W, 32, color);
        g.pose().popMatrix();
    }

    /** Note colours by quantisation: 4ths red, 8ths blue, 12ths purple, 16ths yellow. */
    private static int quantColor(int quant) {
        // Any other quantisation is drawn green.
        return switch (quant) {
            case 4 -> 0xFFFF4A4A;
            case 8 -> 0xFF4A8CFF;
            case 12 -> 0xFFC070FF;
            case 16 -> 0xFFFFD23C;
            default -> 0xFF5CFF7A;
        };
    }

    private void drawPlay(GuiGraphicsExtractor g, long nanos, long ms) {
        int cx = width / 2;
        int fieldW = LANE_W * DanceChart.LANES;
        int fx = cx - fieldW / 2;
        // t positions notes and judges them; songT drives the beat glow, progress bar and ready
        // prompt.
        double t = clock.judgeMs(nanos);
        double songT = clock.songMs(nanos);
        DanceRules.Tally tally = play.tally;

        // The lane: a dark band with lane dividers and neon edges.
        g.fill(fx - 6, 0, fx + fieldW + 6, height, 0xB0080412);
        for (int l = 1; l < DanceChart.LANES; l++) g.fill(fx + l * LANE_W, 0, fx + l * LANE_W + 1, height, 0x20FFFFFF);
        g.fill(fx - 6, 0, fx - 5, height, ArcadeFrame.withAlpha(0xFF3EC8, 160));
        g.fill(fx + fieldW + 5, 0, fx + fieldW + 6, height, ArcadeFrame.withAlpha(0x3EF0FF, 160));

        // Beat glow.
        double beatPhase = songT >= 0 ? (songT / song.beatMs()) % 1.0 : 1;
        if (beatPhase < 0.2) {
            // Glow for the first 20% of each beat, alpha fading from 34 to 0.
            int a = (int) (34 * (1 - beatPhase / 0.2));
            g.fill(fx, RECEPTOR_Y - 18, fx + fieldW, RECEPTOR_Y + 18, ArcadeFrame.withAlpha(0xFFFFFF, a));
        }

        // The life meter.
        int lifeW = fieldW;
        int life = tally.life;
        // Life is out of 1000: above 500 green, above 250 yellow, otherwise blinking red every 150
        // ms.
        int lifeColor = life > 500 ? 0xFF39FF6A
                : life > 250 ? 0xFFFFD23C
                : (ms / 150) % 2 == 0 ? 0xFFFF4A4A : 0xFF801818;
        g.fill(fx - 1, 7, fx + lifeW + 1, 17, 0xFF000000);
        // Bar width scales with life: 500 fills half of the 144 px field.
        g.fill(fx, 8, fx + lifeW * life / 1000, 16, lifeColor);
        g.fill(fx, 8, fx + lifeW * life / 1000, 10, 0x50FFFFFF);

        // Receptors: white and slightly smaller while held, with a judge-coloured flash after a hit.
        for (int l = 0; l < DanceChart.LANES; l++) {
            float x = fx + l * LANE_W + LANE_W / 2f;
            boolean down = held[l] > 0;
            arrow(g, U_RECEPTOR, x, RECEPTOR_Y, l, down ? 0.88f : 1f, down ? 0xFFFFFFFF : 0xFF9098B0);

            long since = ms - hitMs[l];
            // Flash lasts 180 ms, growing from 1× to 1.35× while fading out.
            if (hitMs[l] > 0 && since < 180) {
                float k = since / 180f;
                int c = JUDGE_COLOR[hitJudge[l]];
                arrow(g, U_GLOW, x, RECEPTOR_Y, l, 1f + 0.35f * k,
                        ArcadeFrame.withAlpha(c, (int) (255 * (1 - k))));
            }
        }

        // The notes. Only the live window is touched.
        List<DanceChart.Note> notes = chart.notes();
        // Notes more than 78 px above the receptor count as off screen.
        double topLimit = -78.0;
        double bottomLimit = (height - RECEPTOR_Y) + 32.0;
        // Passes only notes that are both off screen and resolved; an open note keeps the window
        // from moving past it.
        while (noteLo < notes.size()
                && DanceClock.arrowDistance(notes.get(noteLo).timeMs(), t, pxPerMs) < topLimit
                && play.result(noteLo) != DancePlay.OPEN) {
            noteLo++;
        }
        for (int i = noteLo; i < notes.size(); i++) {
            DanceChart.Note n = notes.get(i);
            double dist = DanceClock.arrowDistance(n.timeMs(), t, pxPerMs);
            // Stops at the first note below the screen, which relies on notes being in time order.
            if (dist > bottomLimit) break;
            int r = play.result(i);
            // Hit notes vanish; misses keep scrolling, faded to alpha 80.
            if (r != DancePlay.OPEN && r != DanceRules.MISS) continue;
            int color = quantColor(n.quant());
            if (r == DanceRules.MISS) color = ArcadeFrame.withAlpha(color, 80);
            arrow(g, U_NOTE, fx + n.lane() * LANE_W + LANE_W / 2f, (float) (RECEPTOR_Y + dist), n.lane(), 1, color);
        }

        // Judgement — big on screen-centre, offsets readable, late/early at a glance.
        long popAge = ms - popMs;
        if (popJudge >= 0 && popAge < 700) {
            // Pops in at 1.4× and shrinks to normal over 80 ms, then fades after 500 ms, never
            // below alpha 16 until 700 ms.
            float pop = popAge < 80 ? 1f + 0.4f * (1 - popAge / 80f) : 1f;
            int alpha = popAge > 500 ? (int) (255 * (1 - (popAge - 500) / 200f)) : 255;
            int color = popJudge == 0
                    ? ArcadeFrame.lerpColor(JUDGE_COLOR[0], 0xFFFFFFFF, 0.5f + 0.5f * (float) Math.sin(ms / 60.0))
                    : JUDGE_COLOR[popJudge];
            ArcadeFrame.scaledText(g, font, tr("judge." + JUDGE_KEY[popJudge]), cx, height * 0.42f, 2f * pop,
                    ArcadeFrame.withAlpha(color, Math.max(16, alpha)), true);
            // Only great and good show early or late; perfect and miss do not.
            if (popJudge == 1 || popJudge == 2) {
                ArcadeFrame.scaledText(g, font, tr(popOffset < 0 ? "early" : "late", Math.abs(popOffset)),
                        cx, height * 0.42f + 20, 0.75f, ArcadeFrame.withAlpha(0xC0C8E0, Math.max(16, alpha)), false);
            }
        }
        if (liveCombo >= 4) {
            ArcadeFrame.scaledText(g, font, tr("combo", liveCombo), cx, height * 0.42f + 32, 1.3f, 0xFFFFD54F, true);
        }

        // Side panels, only where there is room beside the field.
        int lx = fx - 14; // right edge of the left panel
        // The side panels appear only when there is more than about 100 px beside the field.
        if (lx > 110) {
            int y = height - 120;
            rightText(g, song.title(), lx, y, 0xFFFFD54F);
            DanceChart.Difficulty d = chart.difficulty();
            rightText(g, Component.translatable("minigamesarcade.dance.diff." + d.key()).getString() + " " + chart.level(),
                    lx, y + 12, DIFF_COLOR[d.ordinal()]);

            rightText(g, tr("score"), lx, y + 30, 0xFF8A93A8);
            // Score is zero-padded to seven digits and right-aligned at lx at 1.6× size.
            String score = String.format("%07d", tally.score());
            g.pose().pushMatrix();
            g.pose().translate(lx, y + 41);
            g.pose().scale(1.6f, 1.6f);
            g.text(font, score, -font.width(score), 0, 0xFFE6ECFF, true);
            g.pose().popMatrix();

            // Song progress.
            double prog = Math.max(0, Math.min(1, songT / song.lengthMs()));
            g.fill(lx - 100, y + 62, lx, y + 66, 0xFF000000);
            g.fill(lx - 100, y + 62, lx - 100 + (int) (100 * prog), y + 66, 0xFFFF3EC8);

            rightText(g, tr("offset_value", fmtOffset((int) clock.offsetMs())), lx, y + 72, 0xFF8A93A8);
        }

        int rx = fx + fieldW + 14; // left edge of the right panel
        if (width - rx > 100) {
            int y = height - 120;
            String[] labels = {tr("judge.perfect"), tr("judge.great"), tr("judge.good"), tr("judge.miss")};
            int[] counts = {tally.perfect, tally.great, tally.good, tally.miss};
            for (int i = 0; i < 4; i++) {
                g.text(font, labels[i], rx, y + i * 11, JUDGE_COLOR[i], true);
                String c = String.valueOf(counts[i]);
                g.text(font, c, rx + 86 - font.width(c), y + i * 11, 0xFFE6ECFF, true);
            }
            g.text(font, tr("max_combo", tally.maxCombo), rx, y + 50, 0xFFFFD54F, true);
        }

        // The count-in / ready prompt.
        if (songT < 0 && phase == Phase.PLAY) {
            // The last beat before 0 says go; earlier ones say ready.
            boolean go = songT > -song.beatMs();
            ArcadeFrame.scaledText(g, font, tr(go ? "go" : "ready"), cx, height * 0.55f,
                    go ? 3.0f : 2.4f, go ? 0xFF39FF6A : ArcadeFrame.rainbow(ms, 0f), true);
            ArcadeFrame.scaledText(g, font, tr("play_hint"), cx, height * 0.55f + 34, 0.8f, 0xFF8A93A8, false);
        }

        if (phase == Phase.PLAY && escArmMs >= 0 && ms - escArmMs < 2000) {
            ArcadeFrame.scaledText(g, font, tr("esc_again"), cx, height - 20, 0.9f, 0xFFFF5252, false);
        }

        if (phase == Phase.SUBMITTING) {
            // Precedence: failed, then all perfect, then full combo, then cleared.
            String big = failed ? tr("failed")
                    : tally.allPerfect() ? tr("perfect_attack")
                    : tally.fullCombo() ? tr("full_combo")
                    : tr("cleared");
            int c = failed ? 0xFFFF5252 : ArcadeFrame.rainbow(ms, 0f);
            ArcadeFrame.scaledText(g, font, big, cx, height * 0.3f, 2.6f, c, true);
            ArcadeFrame.scaledText(g, font, tr("checking"), cx, height * 0.3f + 30, 0.9f, 0xFF8A93A8, false);
        }
    }

    private void rightText(GuiGraphicsExtractor g, String s, int right, int y, int color) {
        g.text(font, s, right - font.width(s), y, color, true);
    }

    // ------------------------------------------------------------------ result --

    private void drawResult(GuiGraphicsExtractor g, long ms) {
        int px = px(), py = py(), pw = panelW(), ph = panelH();
        panel(g, px, py, px + pw, py + ph, ms);
        int cx = width / 2;
        DanceRules.Tally t = finalTally;
        // Without a tally from a finished round, only the panel is drawn.
        if (t == null || song == null) return;

        ArcadeFrame.scaledText(g, font,
                song.title() + "  -  " + Component.translatable("minigamesarcade.dance.diff." + chart.difficulty().key()).getString() + " " + chart.level(),
                cx, py + 8, 1.0f, 0xFFFFD54F, false);

        int grade = t.gradeIndex();
        String letter = DanceRules.grade(grade);
        // A negative grade is shown smaller and red; grade 0 also shimmers toward white.
        int gc = grade < 0 ? 0xFFFF5252 : GRADE_COLOR[Math.min(grade, GRADE_COLOR.length - 1)];
        if (grade == 0) gc = ArcadeFrame.lerpColor(gc, 0xFFFFFFFF, 0.5f + 0.5f * (float) Math.sin(ms / 120.0));
        int lx = px + pw / 4;
        ArcadeFrame.scaledText(g, font, letter, lx, py + 30, grade < 0 ? 2.4f : 5.0f, gc, true);
        ArcadeFrame.scaledText(g, font, String.format("%,d", t.score()), lx, py + 84, 1.6f, 0xFFE6ECFF, true);

        // All perfect outranks full combo; neither leaves the badge empty.
        String badge = t.allPerfect() ? tr("perfect_attack") : t.fullCombo() ? tr("full_combo") : "";
        if (!badge.isEmpty()) {
            ArcadeFrame.scaledText(g, font, badge, lx, py + 104, 1.0f, ArcadeFrame.rainbow(ms, 0f), true);
        }

        String[] labels = {tr("judge.perfect"), tr("judge.great"), tr("judge.good"), tr("judge.miss")};
        int[] counts = {t.perfect, t.great, t.good, t.miss};
        for (int i = 0; i < 4; i++) {
            g.text(font, labels[i], lx - 50, py + 120 + i * 11, JUDGE_COLOR[i], true);
            String c = String.valueOf(counts[i]);
            g.text(font, c, lx + 50 - font.width(c), py + 120 + i * 11, 0xFFE6ECFF, true);
        }
        g.text(font, tr("max_combo", t.maxCombo), lx - 50, py + 166, 0xFFFFD54F, true);

        int rx = px + pw / 2 + 10;
        DanceNetworking.ResultPayload r = result;
        if (r == null) {
            g.text(font, tr("no_answer"), rx, py + 34, 0xFFFF5252, true);
        } else if (!r.accepted()) {
            g.text(font, tr("rejected"), rx, py + 34, 0xFFFF5252, true);
        } else {
            String tickets = tr("tickets", r.tickets());
            g.text(font, tickets, rx, py + 34, r.tickets() > 0 ? 0xFFFFD54F : 0xFF8A93A8, true);
            if (r.jackpot() > 0) {
                g.text(font, tr("jackpot", r.jackpot()), rx, py + 46, ArcadeFrame.rainbow(ms, 0.3f), true);
            }

            // Rank 0 is a new top score, a positive rank is shown counting from 1, and a negative
            // rank shows nothing.
            if (r.rank() == 0) {
                g.text(font, tr("new_record"), rx, py + 58, ArcadeFrame.lerpColor(0xFF3EF0FF, 0xFFFFFFFF, 0.5f + 0.5f * (float) Math.sin(ms / 150.0)), true);
            } else if (r.rank() > 0) {
                g.text(font, tr("rank", r.rank() + 1), rx, py + 58, 0xFF3EF0FF, true);
            }
            g.text(font, tr("machine_top"), rx, py + 76, 0xFF3EF0FF, true);
            for (int i = 0; i < r.top().size(); i++) {
                ScoreEntry e = r.top().get(i);
                String name = e.name().length() > 12 ? e.name().substring(0, 12) : e.name();
                String sc = String.format("%,d", e.score());
                // The player's own row, index equal to rank, is cyan.
                int color = i == r.rank() ? 0xFF3EF0FF : i == 0 ? 0xFFFFD54F : 0xFFE6ECFF;
                g.text(font, (i + 1) + ". " + name, rx + 4, py + 88 + i * 10, color, true);
                g.text(font, sc, px + pw - 12 - font.width(sc), py + 88 + i * 10, color, true);
            }
        }
    }

    // ------------------------------------------------------------------ calibration --

    private void drawCalibration(GuiGraphicsExtractor g, long nanos, long ms) {
        int px = px(), py = py(), pw = panelW(), ph = panelH();
        panel(g, px, py, px + pw, py + ph, ms);
        int cx = width / 2;
        ArcadeFrame.neonTitle(g, font, tr("calibrate_title"), cx, py + 12, 1.2f, ms);
        g.centeredText(font, tr("calibrate_hint"), cx, py + 30, 0xFFE6ECFF);
        g.centeredText(font, tr("calibrate_hint2"), cx, py + 42, 0xFF8A93A8);

        double t = calClock.songMs(nanos);
        int beat = (int) Math.floor(t / CAL_BEAT_MS);
        // Before 0 the phase is forced to 1, so the disc stays small and dim.
        double ph01 = t < 0 ? 1 : (t / CAL_BEAT_MS) % 1;
        // Disc radius jumps to 20 on each beat and shrinks to 10 over the first quarter of it.
        float r = 10 + (ph01 < 0.25 ? 10f * (float) (1 - ph01 / 0.25) : 0);
        boolean countIn = beat < CAL_COUNT_IN;
        int col = countIn ? 0xFFFFB74D : 0xFF3EF0FF;
        ArcadeFrame.disc(g, cx, py + 96, r, ArcadeFrame.withAlpha(col, t >= 0 && ph01 < 0.25 ? 255 : 96));

        // Counts down 4, 3, 2, 1 through the count-in, then 1/16 to 16/16.
        String label = t < 0 ? "..."
                : countIn ? String.valueOf(CAL_COUNT_IN - beat)
                : (beat - CAL_COUNT_IN + 1) + "/" + CAL_BEATS;
        g.centeredText(font, label, cx, py + 124, 0xFFE6ECFF);

        // The tap meter: where did each tap land against the beat?
        int lx0 = cx - 100, ly = py + 150;
        g.fill(lx0, ly, lx0 + 200, ly + 1, 0x80FFFFFF);
        g.fill(cx, ly - 6, cx + 1, ly + 7, 0xFF39FF6A);
        for (double d : calTaps) {
            // Half scale: ±200 ms spans the 200 px meter, so taps between 200 and 300 ms are
            // pinned to its ends.
            int x = cx + (int) Math.max(-100, Math.min(100, d / 2));
            g.fill(x, ly - 4, x + 1, ly + 5, 0xFFFF3EC8);
        }
        g.text(font, tr("early_label"), lx0, ly + 8, 0xFF8A93A8, true);
        String late = tr("late_label");
        g.text(font, late, lx0 + 200 - font.width(late), ly + 8, 0xFF8A93A8, true);
        g.centeredText(font, tr("taps", calTaps.size()), cx, ly + 22, 0xFFE6ECFF);
    }

    @Override
    public boolean isPauseScreen() {
        // The world keeps running behind the screen, so tick's distance checks still work.
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }
}
