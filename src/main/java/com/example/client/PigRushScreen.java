/*
 * Runs a two-track racing minigame for one cabinet position: the menu sends a start request, and
 * the server's reply supplies the token, seed, track and ghost used to build a local RaceSim. Each
 * render frame calls update(), which turns elapsed milliseconds into fixed 50 ms simulation steps.
 * During a race, each step records one input byte. When racer 0 finishes, the recorded bytes go to
 * the server, and the server's ResultPayload is shown. The phase field orders everything (MENU,
 * STARTING, COUNTDOWN, RACE, SUBMITTING, RESULT), and the submitted flag ensures each run sends at
 * most one submit or abort packet.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.RaceSim;
import com.example.arcade.ScoreEntry;
import com.example.block.RaceCabinetBlock;
import com.example.network.RaceNetworking;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Options;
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

/** Pig Rush racing screen. Steps the RaceSim locally in 50 ms ticks, records the input bytes and
 *  submits them to the server when the player crosses the line. */
public class PigRushScreen extends Screen {

    /**
     * Sprite sheet addressed by sprite() as a grid of 32-pixel cells, 8 columns by 4 rows,
     * matching the 256x128 TEX_W/TEX_H size below.
     */
    private static final Identifier SPRITES =
            Identifier.fromNamespaceAndPath("minigamesarcade", "textures/gui/pig_rush_sprites.png");
    /**
     * All race and menu drawing happens in a VW x VH virtual viewport that is later scaled to the
     * window. HZ is the horizon row where sky ends and road rows begin.
     */
    private static final int TEX_W = 256, TEX_H = 128, VW = 320, VH = 180, HZ = 70;
    /**
     * Projection constants: a point at distance z ahead of the camera is drawn at FOCAL*CAM_H/z
     * pixels per world unit, so at z = CAM_BACK = 1.6 that is 87.5. Lateral positions are
     * multiplied by ROAD_R, so lateral 1 lands on the road edge.
     */
    private static final double FOCAL = 140, CAM_H = 1.0, ROAD_R = 1.36, CAM_BACK = 1.6;
    /**
     * Depth cut-off for road rows and sprites. With the row formula z = FOCAL*CAM_H/dy, a row is
     * only drawn as road once dy reaches about 2, so the row at HZ itself is plain grass.
     */
    private static final int DRAW = 72;
    /**
     * Passed with DRAW to RaceSim.roadOffsets to build the per-frame table of lateral road
     * offsets.
     */
    private static final double CURVE_K = 0.0075;
    /**
     * Indexed by racer number. The opponent loop in drawRace starts at racer 1, so entry 0 is not
     * read there.
     */
    private static final int[] OPP_TINT = {0xFFFFFFFF, 0xFFFFB8C8, 0xFFC8A078, 0xFFB0E8B0};
    /**
     * Translucent tint used for racer 3 instead of OPP_TINT when the sim carries a ghost.
     */
    private static final int GHOST_TINT = 0x99E0F0FF;
    /**
     * Indexed by place minus one, clamped to 3, so fourth place and lower all share the last
     * colour.
     */
    private static final int[] PLACE_COLOR = {0xFFFFD54F, 0xFFCFD8DC, 0xFFE0915A, 0xFFB0B0C0};

    /**
     * Phases in the order a run moves through them. RESULT can be reached either from the server
     * reply or locally when the sim runs out of ticks.
     */
    private enum Phase { MENU, STARTING, COUNTDOWN, RACE, SUBMITTING, RESULT }

    /**
     * Every incoming payload is checked against this position, so replies for another cabinet are
     * ignored.
     */
    private final BlockPos pos;
    /**
     * Menu data. It is replaced wholesale by onOpen, and recordCs and laps are read per track
     * index 0 and 1.
     */
    private int cost;
    private List<List<ScoreEntry>> laps;
    private List<String> recordNames;
    private int[] recordCs;

    /**
     * Drives which widgets layout() builds, which branch update() runs and whether drawMenu or
     * drawRace is used.
     */
    private Phase phase = Phase.MENU;
    /** Track of the current run; replaced by the server's track once a run starts. */
    private int track;

    /**
     * Stays null until the first accepted start. After a run ends it is kept so the result overlay
     * can still read it.
     */
    private RaceSim sim;
    /**
     * Server-issued run id. abortRun only sends while it is non-zero.
     */
    private long token;
    /**
     * True when the server answered the start with status 1. drawResult uses it to label a
     * zero-ticket result as a free run.
     */
    private boolean free;
    private String ghostName = "";
    /**
     * One byte per race step. Its size matches RaceSim.MAX_TICKS, the bound update checks on
     * sim.tick before each step.
     */
    private byte[] inputs = new byte[RaceSim.MAX_TICKS];
    private int inputCount;

    /**
     * Clock readings from ArcadeFrame.now(), used as milliseconds. acc holds time not yet spent on
     * 50 ms steps, and acc/50 is the interpolation fraction in drawRace.
     */
    private long countdownStart;
    private long lastMs;
    private double acc;
    /**
     * Racer positions from just before the latest step, used to interpolate between steps so
     * motion stays smooth at any frame rate.
     */
    private final double[] prevZ = new double[RaceSim.RACERS];
    private final double[] prevX = new double[RaceSim.RACERS];
    /**
     * Accumulated skyline scroll and its value before the latest step, interpolated the same way
     * as racer positions.
     */
    private double bgX, bgPrev;
    /**
     * Last countdown digit that played a sound, so each second beeps only once.
     */
    private int lastCountBeep = -1;
    /**
     * Last lap number that played the bell. It starts at 1 so the opening lap is silent.
     */
    private int lastLapSeen = 1;
    private boolean lastBoosting;
    /**
     * Time of the last Escape press that armed the close. A second press within 2000 ms closes the
     * race.
     */
    private long escArmMs = -10_000;
    /**
     * Guard shared by abortRun and the finish submit, so a run sends one packet at most. onStarted
     * resets it.
     */
    private boolean submitted;

    /**
     * Held-key flags set by keyPressed and cleared by keyReleased. input() packs them into the
     * per-step byte.
     */
    private boolean keyLeft, keyRight, keyBoost;

    /**
     * Either the server's reply or a local placeholder with place 0 for a run that timed out.
     */
    private RaceNetworking.ResultPayload result;
    private String status = "";
    /**
     * Time of the last start request, used to drop repeat clicks within 500 ms.
     */
    private long lastStartMs = -10_000;

    public PigRushScreen(RaceNetworking.OpenPayload p) {
        super(Component.translatable("block.minigamesarcade.pig_rush"));
        this.pos = p.pos();
        onOpen(p);
    }

    /** Re-open refresh: never tear down a running race. */
    public void onOpen(RaceNetworking.OpenPayload p) {
        // Only the menu data is replaced here. phase, sim, token and the recorded inputs are
        // untouched, so a re-open during a run leaves the race going.
        this.cost = p.cost();
        this.laps = p.laps();
        this.recordNames = p.recordNames();
        this.recordCs = p.recordCs();
    }

    /**
     * True while a start request is pending or a run is live. MENU and RESULT count as idle.
     */
    public boolean busy() {
        return phase == Phase.STARTING || phase == Phase.COUNTDOWN || phase == Phase.RACE || phase == Phase.SUBMITTING;
    }

    /**
     * Prefixes the key with the screen's namespace and resolves it to a string at once, passing
     * args as format arguments.
     */
    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.pig_rush." + key, args).getString();
    }

    private void sound(SoundEvent ev, float pitch, float volume) {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(ev, pitch, volume));
    }

    /**
     * True only when a player exists and has infinite materials. It affects only the cost line;
     * the free flag for a run comes from the server's status.
     */
    private boolean freePlay() {
        return minecraft.player != null && minecraft.player.hasInfiniteMaterials();
    }

    /**
     * Largest uniform scale that fits the 320x180 viewport inside the window less an 8 px margin
     * per side, never below 0.5. For example, a 656x376 window gives min(640/320, 360/180) = 2.
     */
    private float scale() {
        return Math.max(0.5f, Math.min((width - 16) / (float) VW, (height - 16) / (float) VH));
    }

    /**
     * Offsets that centre the scaled viewport in the window.
     */
    private int vx0() { return (int) ((width - VW * scale()) / 2f); }
    private int vy0() { return (int) ((height - VH * scale()) / 2f); }

    @Override protected void init() { layout(); }

    /**
     * Rebuilds every widget for the current phase. It must be called after each phase change,
     * since other phases get no buttons and old ones would linger.
     */
    private void layout() {
        clearWidgets();
        int cx = width / 2;
        int by = vy0() + (int) (VH * scale()) - 26;
        if (phase == Phase.MENU) {
            int bw = 120;
            for (int t = 0; t < 2; t++) {
                // Copy of the loop index so each lambda starts its own track: 0 for the pig, 1 for
                // the strider.
                int tt = t;
                addRenderableWidget(new NeonButton(cx + (t == 0 ? -bw - 6 : 6), by, bw, 20,
                        Component.literal(tr(t == 0 ? "ride_pig" : "ride_strider")),
                        t == 0 ? 0xFFFF8FB8 : 0xFFFF6A1A, () -> start(tt)));
            }
        } else if (phase == Phase.RESULT) {
            int bw = 96;
            // Three 96-wide buttons with 6 px gaps, centred on cx at x = cx-150, cx-48 and cx+54.
            // "Again" reruns the last track.
            addRenderableWidget(new NeonButton(cx - bw * 3 / 2 - 6, by, bw, 20, Component.literal(tr("again")), 0xFF39FF6A, () -> start(track)));
            addRenderableWidget(new NeonButton(cx - bw / 2, by, bw, 20, Component.literal(tr("menu")), 0xFF3EF0FF, () -> { phase = Phase.MENU; layout(); }));
            addRenderableWidget(new NeonButton(cx + bw / 2 + 6, by, bw, 20, Component.literal(tr("close")), 0xFFFF3EC8, this::onClose));
        }
    }

    private void start(int track) {
        long now = ArcadeFrame.now();
        // Debounce: two clicks 300 ms apart send only one StartPayload.
        if (now - lastStartMs < 500) return;
        lastStartMs = now;
        this.track = track;
        // STARTING is set before sending, because onStarted only accepts a reply in that phase.
        phase = Phase.STARTING;
        status = tr("starting");
        result = null;
        layout();
        ClientPlayNetworking.send(new RaceNetworking.StartPayload(pos, track));
    }

    /**
     * Returns whether the payload was meant for this screen. Replies arriving in any other phase,
     * or for another position, are left unhandled and return false.
     */
    public boolean onStarted(RaceNetworking.StartedPayload p) {
        if (phase != Phase.STARTING || !p.pos().equals(pos)) return false;
        if (!p.ok()) {
            phase = Phase.MENU;
            // Failure codes: 2 means not enough funds and 4 means not seated; any other failure
            // shows the generic message. The cost is passed as a format argument to all three.
            String key = switch (p.status()) {
                case 2 -> "no_funds";
                case 4 -> "not_seated";
                default -> "invalid";
            };
            status = tr(key, cost);
            layout();
            sound(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.6f);
            return true;
        }
        // Success path: every per-run field is reset here, so nothing from a previous run leaks
        // into the countdown.
        this.token = p.token();
        this.free = p.status() == 1;
        this.track = p.track();
        this.ghostName = p.ghostName();
        // The sim is built from the server's track, seed and ghost rather than the menu choice, so
        // its content is whatever the server chose.
        this.sim = new RaceSim(p.track(), p.seed(), p.ghost());
        this.inputs = new byte[RaceSim.MAX_TICKS];
        this.inputCount = 0;
        this.acc = 0;
        this.bgX = 0;
        this.bgPrev = 0;
        this.lastCountBeep = -1;
        this.lastLapSeen = 1;
        this.submitted = false;
        this.keyLeft = this.keyRight = this.keyBoost = false;
        // Copies the fresh sim's positions into prevZ/prevX so the first interpolated frames don't
        // blend from the previous run's racers.
        snapshot();
        this.countdownStart = ArcadeFrame.now();
        // Starting lastMs at the countdown start keeps the first update's dt small instead of
        // spanning the whole menu time.
        this.lastMs = countdownStart;
        phase = Phase.COUNTDOWN;
        status = "";
        layout();
        return true;
    }

    public void onResult(RaceNetworking.ResultPayload r) {
        // Accepted only while waiting for a submit reply. A late reply after the player left
        // SUBMITTING is dropped.
        if (!r.pos().equals(pos) || phase != Phase.SUBMITTING) return;
        result = r;
        phase = Phase.RESULT;
        // First place gets the level-up sound and other positive places a note. A place of 0 or
        // below, meaning rejected, plays nothing.
        if (r.place() == 1) sound(SoundEvents.PLAYER_LEVELUP, 1.2f, 0.6f);
        else if (r.place() > 0) sound(SoundEvents.NOTE_BLOCK_BIT.value(), 1f, 0.6f);
        layout();
    }

    /** Tells the server the run was abandoned; sent at most once per run. */
    private void abortRun() {
        // Needs a server token and no earlier submit or abort, so repeated calls from tick,
        // removed and keyPressed send one packet at most.
        if (token != 0 && !submitted) {
            ClientPlayNetworking.send(new RaceNetworking.AbortPayload(pos, token));
            submitted = true;
        }
    }

    @Override
    public void tick() {
        super.tick();
        // Checks run every 10 player ticks. The cabinet counts as gone only if its chunk is loaded
        // and the block is no longer a RaceCabinetBlock, so an unloaded chunk never closes the
        // screen.
        if (minecraft == null || minecraft.player == null || minecraft.level == null) return;
        if (minecraft.player.tickCount % 10 != 0) return;
        boolean gone = minecraft.level.isLoaded(pos)
                && !(minecraft.level.getBlockState(pos).getBlock() instanceof RaceCabinetBlock);
        double far = 12;
        // Squared-distance test from the block centre: more than 12 blocks (144 squared) counts as
        // walked away.
        boolean away = minecraft.player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > far * far;
        if (gone || away) { abortRun(); onClose(); }
    }

    @Override
    public void removed() {
        // Aborts only a live run. In SUBMITTING and RESULT the run was already reported, and in
        // MENU or STARTING the token may belong to an older run.
        if (phase == Phase.COUNTDOWN || phase == Phase.RACE) abortRun();
        super.removed();
    }

    // ---------------- simulation ----------------

    private void snapshot() {
        // Saves pre-step positions and skyline scroll, the starting point for drawRace's
        // interpolation.
        for (int r = 0; r < RaceSim.RACERS; r++) { prevZ[r] = sim.z[r]; prevX[r] = sim.x[r]; }
        bgPrev = bgX;
    }

    private int input() {
        // Bitwise OR of the flags, so holding left and right together sends both bits.
        return (keyLeft ? RaceSim.IN_LEFT : 0) | (keyRight ? RaceSim.IN_RIGHT : 0) | (keyBoost ? RaceSim.IN_BOOST : 0);
    }

    /**
     * Called once per render frame, so the race advances with real time rather than frame count.
     */
    private void update() {
        long now = ArcadeFrame.now();
        // dt is clamped to 0..250 ms, so a one-second hitch feeds only 250 ms, at most five steps,
        // into the sim.
        long dt = Math.min(250, Math.max(0, now - lastMs));
        lastMs = now;

        if (phase == Phase.COUNTDOWN) {
            long since = now - countdownStart;
            // Digit shown for each second: since 0..999 gives 3, 1000..1999 gives 2, and from 3000
            // on it gives 0, which plays the pling and the mount's sound.
            int n = 3 - (int) (since / 1000);
            if (n != lastCountBeep && n >= 0) {
                lastCountBeep = n;
                sound(n == 0 ? SoundEvents.NOTE_BLOCK_PLING.value() : SoundEvents.NOTE_BLOCK_HAT.value(),
                        n == 0 ? 2f : 1.2f, 0.6f);
                if (n == 0) sound(track == RaceSim.STRIDER ? SoundEvents.STRIDER_HAPPY : SoundEvents.PIG_AMBIENT_BABY.value(), 1.3f, 0.5f);
            }
            // The race begins at exactly 3000 ms. acc is zeroed so countdown time never turns into
            // steps, and this frame returns without stepping.
            if (since >= 3000) { phase = Phase.RACE; acc = 0; }
            return;
        }
        // Steps continue in SUBMITTING and RESULT with input 0, so opponents keep racing behind
        // the overlay.
        if (sim == null || (phase != Phase.RACE && phase != Phase.SUBMITTING && phase != Phase.RESULT)) return;

        acc += dt;
        int steps = 0;
        // Fixed 50 ms steps, at most five per frame. For example, dt = 130 with acc = 0 runs two
        // steps and leaves acc = 30, which drawRace uses as alpha 0.6.
        while (acc >= 50.0 && steps < 5) {
            acc -= 50.0;
            steps++;
            // Stops stepping at the tick limit. The 50 ms is already subtracted, so the leftover
            // backlog is dropped by the acc > 200 check below.
            if (sim.tick >= RaceSim.MAX_TICKS) break;
            // Snapshot before each step so prev values always hold the state one step behind the
            // sim.
            snapshot();
            int in = phase == Phase.RACE ? input() : 0;
            // Pre-step hit and pickup ticks, compared in raceEvents to detect that this step
            // caused a hit or pickup.
            int hitBefore = sim.hitTick[0], pickBefore = sim.pickupTick[0];
            double z0 = sim.z[0];
            // Only race steps are recorded, so inputCount equals the number of steps taken in
            // RACE.
            if (phase == Phase.RACE) inputs[inputCount++] = (byte) in;
            sim.step(in);
            // Scroll grows with curvature at the pre-step position times speed, so the skyline
            // drifts only on bends and faster at higher speed.
            bgX += sim.track.curveAt(z0) * sim.v[0] * 9.0;
            if (phase == Phase.RACE) raceEvents(hitBefore, pickBefore);
        }
        // Drops any backlog over 200 ms so rendering never tries to catch up long after the tick
        // limit.
        if (acc > 200.0) acc = 0;
        /* Sim ran out of ticks without a finish: give up the run and show it as not finished. */
        if (phase == Phase.RACE && sim.tick >= RaceSim.MAX_TICKS && !sim.finished[0]) {
            abortRun();
            phase = Phase.RESULT;
            // Local placeholder with place 0. drawResult shows "dnf" for it because racer 0 never
            // finished.
            result = new RaceNetworking.ResultPayload(pos, 0, 0, 0, 0, 0, -1, false, false);
            layout();
        }
    }

    /**
     * Turns state changes from the latest step into one-shot sounds and, on finishing, sends the
     * recorded inputs. It runs only during RACE, so these fire once per event.
     */
    private void raceEvents(int hitBefore, int pickBefore) {
        RaceSim s = sim;
        boolean strider = track == RaceSim.STRIDER;
        // A changed hit tick means this step hit something. Kinds other than the four listed fall
        // to the default strider-hurt sound.
        if (s.hitTick[0] != hitBefore) {
            switch (s.hitKind[0]) {
                case RaceSim.MUD -> sound(SoundEvents.HONEY_BLOCK_SLIDE, 0.8f, 0.8f);
                case RaceSim.HAY -> sound(SoundEvents.GRASS_BREAK, 0.7f, 0.9f);
                case RaceSim.CACTUS -> sound(SoundEvents.PIG_HURT_BABY.value(), 1.0f, 0.8f);
                case RaceSim.BUBBLE -> sound(SoundEvents.LAVA_POP, 0.8f, 1.0f);
                default -> sound(SoundEvents.STRIDER_HURT, 1.0f, 0.8f);
            }
        }
        if (s.pickupTick[0] != pickBefore)
            sound(strider ? SoundEvents.STRIDER_EAT : SoundEvents.PIG_EAT_BABY.value(), 1.2f, 0.7f);
        // Plays only on the step where boosting turns on, not while it stays on.
        if (s.boosting[0] && !lastBoosting) sound(SoundEvents.FIREWORK_ROCKET_LAUNCH, 1.4f, 0.35f);
        lastBoosting = s.boosting[0];
        int lap = s.lap(0);
        // Bell on each lap change before finishing, pitched higher on the final lap.
        if (lap != lastLapSeen && !s.finished[0]) {
            lastLapSeen = lap;
            sound(SoundEvents.NOTE_BLOCK_BELL.value(), lap == RaceSim.LAPS ? 2f : 1.5f, 0.7f);
        }
        // Finishing moves to SUBMITTING, which stops recording, and sends only the inputCount
        // bytes actually used. submitted keeps this to one send.
        if (s.finished[0] && !submitted) {
            submitted = true;
            phase = Phase.SUBMITTING;
            sound(SoundEvents.NOTE_BLOCK_PLING.value(), 1f, 0.8f);
            ClientPlayNetworking.send(new RaceNetworking.SubmitPayload(pos, token, Arrays.copyOf(inputs, inputCount)));
        }
    }

    // ---------------- input ----------------

    private static boolean isLeft(KeyEvent e, Options o) { return e.key() == GLFW.GLFW_KEY_A || e.key() == GLFW.GLFW_KEY_LEFT || o.keyLeft.matches(e); }
    /**
     * Like isLeft, these accept the fixed letter and arrow keys plus the player's bound movement
     * key, so either layout works.
     */
    private static boolean isRight(KeyEvent e, Options o) { return e.key() == GLFW.GLFW_KEY_D || e.key() == GLFW.GLFW_KEY_RIGHT || o.keyRight.matches(e); }
    private static boolean isBoost(KeyEvent e, Options o) { return e.key() == GLFW.GLFW_KEY_W || e.key() == GLFW.GLFW_KEY_UP || o.keyUp.matches(e); }

    /**
     * During countdown and race, Escape needs a second press within 2 s to leave. Movement keys
     * are taken even in the countdown, so a key held at "go" counts from the first step. In the
     * menu, 1 or left starts track 0 and 2 or right starts track 1. In the result, Enter or Space
     * reruns the same track.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        Options o = minecraft.options;
        int key = event.key();
        if (phase == Phase.RACE || phase == Phase.COUNTDOWN) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                long ms = ArcadeFrame.now();
                // The first press only arms and shows a hint. A second press within 2000 ms aborts
                // the run and closes.
                if (ms - escArmMs < 2000) { abortRun(); onClose(); } else escArmMs = ms;
                return true;
            }
            boolean used = false;
            if (isLeft(event, o)) { keyLeft = true; used = true; }
            if (isRight(event, o)) { keyRight = true; used = true; }
            if (isBoost(event, o)) { keyBoost = true; used = true; }
            // Keys that aren't movement go on to the base screen. Escape never does, so it can't
            // close the screen in one press here.
            return used || super.keyPressed(event);
        }
        if (phase == Phase.MENU) {
            if (key == GLFW.GLFW_KEY_1 || isLeft(event, o)) { start(0); return true; }
            if (key == GLFW.GLFW_KEY_2 || isRight(event, o)) { start(1); return true; }
        }
        if (phase == Phase.RESULT && (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE)) {
            start(track);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        // Release is handled in every phase, so a key let go after the race ends still clears its
        // flag.
        Options o = minecraft.options;
        boolean used = false;
        if (isLeft(event, o)) { keyLeft = false; used = true; }
        if (isRight(event, o)) { keyRight = false; used = true; }
        if (isBoost(event, o)) { keyBoost = false; used = true; }
        return used || super.keyReleased(event);
    }

    // ---------------- rendering ----------------

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fillGradient(0, 0, width, height, 0x90000000, 0xC0000000);
    }

    /**
     * Advances the sim first, then draws the menu or race into a scissored, translated and scaled
     * copy of the virtual viewport. Widgets are drawn last by the base class, so buttons sit on
     * top.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        update();
        long ms = ArcadeFrame.now();
        float s = scale();
        int x0 = vx0(), y0 = vy0(), w = (int) (VW * s), h = (int) (VH * s);
        // Dark 4 px frame around the viewport, with a 1 px accent strip in the track's colour
        // along the top.
        g.fill(x0 - 4, y0 - 4, x0 + w + 4, y0 + h + 4, 0xFF07070D);
        g.fill(x0 - 2, y0 - 2, x0 + w + 2, y0 - 1, track == RaceSim.STRIDER ? 0xFFFF6A1A : 0xFFFF8FB8);
        g.enableScissor(x0, y0, x0 + w, y0 + h);
        g.pose().pushMatrix();
        g.pose().translate(x0, y0);
        g.pose().scale(s, s);
        // The menu also stays up while STARTING and before any sim exists, so drawRace can assume
        // sim is non-null.
        if (phase == Phase.MENU || phase == Phase.STARTING || sim == null) drawMenu(g, ms);
        else drawRace(g, ms);
        g.pose().popMatrix();
        g.disableScissor();
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /**
     * Two side-by-side panels for tracks 0 and 1, at x 12 and 166 and 142 wide, each with mounts,
     * track name, record holder and the top five lap scores.
     */
    private void drawMenu(GuiGraphicsExtractor g, long ms) {
        g.fillGradient(0, 0, VW, VH, 0xFF2A1238, 0xFF0A0614);
        ArcadeFrame.neonTitle(g, font, tr("title"), VW / 2f, 14, 1.6f, ms);
        for (int t = 0; t < 2; t++) {
            int cx0 = t == 0 ? 12 : 166, cw = 142;
            int accent = t == 0 ? 0xFFFF8FB8 : 0xFFFF6A1A;
            g.fill(cx0, 30, cx0 + cw, 146, t == 0 ? 0xC0183018 : 0xC0301008);
            g.fill(cx0, 30, cx0 + cw, 31, accent);
            g.fill(cx0, 145, cx0 + cw, 146, accent);
            int bob = (int) (Math.sin(ms / 200.0 + t) * 1.5);
            sprite(g, t == 0 ? 0 : 2, 0, cx0 + 4, 36 + bob, 32, 32, 0xFFFFFFFF);
            sprite(g, t == 0 ? 5 : 6, 1, cx0 + 38, 44, 16, 16, 0xFFFFFFFF);
            g.text(font, tr(t == 0 ? "track_pig" : "track_strider"), cx0 + 58, 38, accent, true);
            g.text(font, tr(t == 0 ? "track_pig_desc" : "track_strider_desc"), cx0 + 58, 50, 0xFFB8C0D0, false);
            // A record is shown only when the track's record time is positive. Otherwise the panel
            // shows the no-record line.
            String rec = (recordCs != null && recordCs[t] > 0)
                    ? tr("record", clip(recordNames.get(t), 10), ArcadeEconomy.formatRaceTime(recordCs[t]))
                    : tr("no_record");
            g.text(font, rec, cx0 + 6, 74, PLACE_COLOR[0], true);
            g.text(font, tr("best_laps"), cx0 + 6, 88, 0xFF3EF0FF, false);
            // The lap table may be absent or shorter than two tracks, so an empty list fills in.
            // Missing rows print "---" in grey.
            List<ScoreEntry> top = laps != null && t < laps.size() ? laps.get(t) : List.of();
            for (int i = 0; i < 5; i++) {
                String line = i < top.size()
                        ? (i + 1) + ". " + clip(top.get(i).name(), 10) + "  " + ArcadeEconomy.formatRaceScore(top.get(i).score())
                        : (i + 1) + ". ---";
                g.text(font, line, cx0 + 8, 99 + i * 9, i < top.size() ? PLACE_COLOR[Math.min(3, i)] : 0xFF606878, false);
            }
        }
        String costLine = freePlay() ? tr("free")
                : tr("cost", cost, ClientArcadeState.wallet());
        g.centeredText(font, costLine, VW / 2, 150, freePlay() ? ArcadeFrame.rainbow(ms, 0) : 0xFFE6ECFF);
        // While STARTING the status line shows "starting". Otherwise the hint shows unless an
        // error status from onStarted is set, which turns the line amber.
        String line = phase == Phase.STARTING ? status : (status.isEmpty() ? tr("menu_hint") : status);
        g.centeredText(font, line, VW / 2, 22, status.isEmpty() ? 0xFF9098A8 : 0xFFFFB74D);
    }

    private static String clip(String s, int max) { return s.length() > max ? s.substring(0, max) : s; }

    /**
     * Column wraps modulo 8 and row modulo 4 so any index stays inside the sheet. The 32x32 source
     * cell is stretched to w x h, and zero or negative sizes are skipped.
     */
    private void sprite(GuiGraphicsExtractor g, int col, int row, int x, int y, int w, int h, int tint) {
        if (w <= 0 || h <= 0) return;
        col = Math.floorMod(col, 8);
        row = Math.floorMod(row, 4);
        g.blit(RenderPipelines.GUI_TEXTURED, SPRITES, x, y,
                col * 32f, row * 32f, w, h, 32, 32, TEX_W, TEX_H, tint);
    }

    /**
     * Pseudo-3D view: road rows projected by depth, scenery and racers sorted far to near, then
     * the player's mount and the HUD. Positions are blended between the last two steps.
     */
    private void drawRace(GuiGraphicsExtractor g, long ms) {
        RaceSim s = sim;
        boolean strider = track == RaceSim.STRIDER;
        // The fraction of a step elapsed since the last one, e.g. acc = 30 gives 0.6. The
        // countdown uses 1, showing current positions.
        double alpha = phase == Phase.COUNTDOWN ? 1.0 : Math.max(0, Math.min(1, acc / 50.0));
        double pz = prevZ[0] + (s.z[0] - prevZ[0]) * alpha;
        double px = prevX[0] + (s.x[0] - prevX[0]) * alpha;
        // The camera sits CAM_BACK behind the player and follows only 70% of the player's lateral
        // position, so the mount drifts sideways on screen when steering.
        double camZ = pz - CAM_BACK;
        double camX = px * ROAD_R * 0.7;
        int shake = 0;
        // For 8 ticks after a hit the view shifts by ±2 px, alternating with tick and with 40 ms
        // of clock time.
        if (s.tick - s.hitTick[0] < 8 && phase == Phase.RACE) shake = ((s.tick + (int) (ms / 40)) % 2 == 0) ? 2 : -2;
        int cx = VW / 2 + shake;

        // Road offsets are sampled once per frame and then read by offsetAt for both road rows and
        // sprites, so sprites follow the same curve.
        double[] off = RaceSim.roadOffsets(s.track, camZ, DRAW, CURVE_K);
        double bg = bgPrev + (bgX - bgPrev) * alpha;

        // sky + parallax skyline
        g.fillGradient(0, 0, VW, HZ, strider ? 0xFF1A0404 : 0xFF6FB8F0, strider ? 0xFF6A1A0A : 0xFFD8F0FF);
        // Two skyline layers scroll at 0.3 and 0.7 of the background offset. Each has 12 blocks 40
        // px apart, tiling a 480 px strip wrapped with floorMod and shifted 40 px left so blocks
        // slide in from the left edge.
        for (int layer = 0; layer < 2; layer++) {
            int col = strider ? (layer == 0 ? 0xFF3A0E0E : 0xFF5A1414) : (layer == 0 ? 0xFF7FAF8F : 0xFF4E8A4E);
            double par = layer == 0 ? 0.3 : 0.7;
            int n = 12, span = 40;
            for (int i = 0; i < n; i++) {
                // Fixed height pattern: for the far layer, block 1 gets 10 + (37 % 9) * 2 = 12 px.
                int hh = (layer == 0 ? 10 : 6) + (i * 37 + layer * 11) % 9 * (layer == 0 ? 2 : 1);
                int bx = (int) Math.floorMod((long) (i * span - bg * par), (long) (n * span)) - span;
                g.fill(bx, HZ - hh, bx + span + 2, HZ, col);
            }
        }
        if (!strider) g.fill(250, 12, 262, 24, 0xFFFFF4B0);

        int grassA = strider ? 0xFF35313B : 0xFF5DBB3F;
        int grassB = strider ? 0xFF2B2830 : 0xFF52A836;
        int roadA = strider ? 0xFFFF7A1A : 0xFFB98A57;
        int roadB = strider ? 0xFFF0661A : 0xFFAD7F4E;
        int rumA = strider ? 0xFF8A2A10 : 0xFFE8E0C8;
        int rumB = strider ? 0xFF1A1414 : 0xFFB04030;
        int line = strider ? 0xFFFFD27A : 0xFFEDE3C3;

        double len = s.track.length;
        // Rows are 2 px tall. Depth is taken at the row's middle, e.g. y = 100 gives dy = 31, z ≈
        // 4.52, about 31 px per unit, and a road half-width of 42 px.
        for (int y = HZ; y < VH; y += 2) {
            double dy = (y + 1) - HZ;
            double z = FOCAL * CAM_H / dy;
            if (z > DRAW) { g.fill(0, y, VW, y + 2, grassB); continue; }
            double zAbs = camZ + z;
            // Three-unit bands alternate grass, rumble and road shades. Because the band comes
            // from absolute position, stripes slide past as the camera moves.
            int band = (int) Math.floor(zAbs / 3.0);
            boolean alt = (band & 1) == 0;
            double o = RaceSim.offsetAt(off, z);
            double scale = FOCAL * CAM_H / z;
            // Road centre on screen: the curve offset at this depth minus the camera's lateral
            // position, scaled by the row's projection factor.
            double centre = cx + ((o - camX) * scale);
            double half = ROAD_R * scale;
            double rum = half * 0.12;
            g.fill(0, y, VW, y + 2, alt ? grassA : grassB);
            // Rumble strips extend 12% of the half-width beyond each road edge. The road is drawn
            // over them afterwards.
            int l = (int) (centre - half - rum), r = (int) (centre + half + rum);
            g.fill(l, y, r, y + 2, alt ? rumA : rumB);
            double wz = s.track.wrap(zAbs);
            // The finish stripe covers wrapped positions below 1.6. Eight cells per row flip
            // parity every 0.8 units, giving two checker rows.
            boolean finish = wz < 1.6;
            if (finish) {
                int cells = 8;
                double cw = 2 * half / cells;
                for (int k = 0; k < cells; k++) {
                    boolean black = (((k + (int) (wz / 0.8)) & 1) == 0);
                    g.fill((int) (centre - half + k * cw), y, (int) (centre - half + (k + 1) * cw) + 1, y + 2,
                            black ? 0xFF101010 : 0xFFF0F0F0);
                }
            } else {
                int roadCol = alt ? roadA : roadB;
                // Lava cracks shift with both position and time, so they flicker even when
                // standing still.
                if (strider && ((int) (zAbs * 0.7 + ms / 300.0) % 5 == 0)) roadCol = 0xFFFFA040; // lava cracks
                g.fill((int) (centre - half), y, (int) (centre + half), y + 2, roadCol);
                // The centre line is drawn only on alternate bands, which makes it dashed.
                if (alt) {
                    int lw = Math.max(1, (int) (half * 0.03));
                    g.fill((int) centre - lw, y, (int) centre + lw, y + 2, line);
                }
            }
        }

        // sprites
        List<Drawn> list = new ArrayList<>();
        // Roadside scenery is generated from segment indices, covering the camera's segment and
        // the next 19. floorMod wraps the index to the track's segment count so scenery repeats
        // each lap.
        int seg0 = (int) Math.floor(camZ / RaceSim.SEG);
        for (int k = seg0; k <= seg0 + 18 + 1; k++) {
            int seg = Math.floorMod(k, s.track.curve.length);
            double rel = k * RaceSim.SEG + RaceSim.SEG / 2 - camZ;
            // Every third segment gets a large prop at lateral ±2, well outside the road edge,
            // with the side alternating between such segments.
            if (seg % 3 == 0) {
                boolean left = (seg / 3) % 2 == 0;
                int dcol = strider ? (seg % 2 == 0 ? 2 : 3) : (seg % 2 == 0 ? 0 : 5);
                double dh = strider ? (dcol == 2 ? 1.7 : 1.3) : (dcol == 0 ? 1.5 : 0.6);
                list.add(new Drawn(rel, dcol, 2, left ? -2.0 : 2.0, dh, dh, -1, 0));
            }
            // On the pig track, the segment after each prop gets a small pair at ±1.35, just past
            // both road edges.
            if (!strider && seg % 3 == 1) {
                list.add(new Drawn(rel, 1, 2, -1.35, 0.6, 0.6, -1, 0));
                list.add(new Drawn(rel, 1, 2, 1.35, 0.6, 0.6, -1, 0));
            }
        }
        for (RaceSim.Obstacle ob : s.track.obstacles) {
            // Distance is wrapped so obstacles just past the lap line still show. Anything nearer
            // than 0.3 or beyond DRAW is skipped.
            double rel = s.track.wrap(ob.z() - camZ);
            if (rel <= 0.3 || rel > DRAW) continue;
            // Sprite width in world units is the obstacle's full width on the road scale, enlarged
            // by 25%.
            double wdt = ob.halfW() * 2 * ROAD_R * 1.25;
            int col = ob.kind();
            double hgt = wdt;
            if (ob.kind() == RaceSim.CACTUS) {
                hgt = wdt * 2; // cactus is drawn twice as tall
            } else if (ob.kind() == RaceSim.BUBBLE) {
                boolean up = RaceSim.Track.bubbleUp(ob, s.tick);
                // until counts ticks left in the current BUBBLE_PERIOD cycle. A lowered bubble
                // grows from 0.5 to 0.8 of its width in its last 10 ticks, then 1.8 when up.
                int until = RaceSim.BUBBLE_PERIOD - Math.floorMod(s.tick + ob.phase(), RaceSim.BUBBLE_PERIOD);
                col = up ? 3 : 7;
                hgt = up ? wdt * 1.8 : (until < 10 ? wdt * 0.8 : wdt * 0.5);
            }
            list.add(new Drawn(rel, col, 1, ob.x(), wdt, hgt, -1, 0));
        }
        RaceSim.Pickup[] pickups = s.track.pickups;
        for (int k = 0; k < pickups.length; k++) {
            // Pickups are listed only while still available to racer 0, so taken ones vanish for
            // the player.
            if (!s.pickupAvailable(0, k)) continue;
            double rel = s.track.wrap(pickups[k].z() - camZ);
            if (rel <= 0.3 || rel > DRAW) continue;
            double lift = 0.15 + 0.05 * Math.sin(ms / 160.0 + k);
            list.add(new Drawn(rel, strider ? 6 : 5, 1, pickups[k].x(), 0.4, 0.4, -1, lift));
        }
        // Animation frame flips every 3 ticks. Opponents add their racer number so neighbours step
        // out of phase.
        int frame = (s.tick / 3) & 1;
        for (int r = 1; r < RaceSim.RACERS; r++) {
            double oz = prevZ[r] + (s.z[r] - prevZ[r]) * alpha;
            double ox = prevX[r] + (s.x[r] - prevX[r]) * alpha;
            double rel = oz - camZ;
            if (rel <= 0.4 || rel > DRAW) continue;
            // Opponents closer than 0.4 are skipped so they don't cover the player's mount.
            int tint = (r == 3 && s.hasGhost()) ? GHOST_TINT : OPP_TINT[r];
            list.add(new Drawn(rel, (strider ? 2 : 0) + ((frame + r) & 1), 0, ox, 0.62, 0.62, tint, 0));
        }
        // far-to-near so nearer sprites draw over farther ones
        list.sort((a, b) -> Double.compare(b.rel(), a.rel()));
        // Visibility is checked again for every entry, since the scenery loop adds items without a
        // distance check.
        for (Drawn d : list) {
            double z = d.rel();
            if (z <= 0.3 || z > DRAW) continue;
            double scale = FOCAL * CAM_H / z;
            double o = RaceSim.offsetAt(off, z);
            double sx = cx + (d.lateral() * ROAD_R + o - camX) * scale;
            // The sprite's foot sits on the projected ground line, raised by lift (used by pickups
            // to bob).
            double sy = HZ + FOCAL * CAM_H / z - d.lift() * scale;
            int w = (int) (d.width() * scale), h = (int) (d.height() * scale);
            // Skips sprites under one pixel, oversized ones very close to the camera, and any
            // whose foot lands above y 68 near the horizon.
            if (w < 1 || h < 1 || w > 960 || h > 540 || sy < 68) continue;
            sprite(g, d.col(), d.row(), (int) (sx - w / 2.0), (int) (sy - h), w, h, d.tint());
        }

        // player mount (fixed, bottom centre)
        double pscale = FOCAL * CAM_H / CAM_BACK;
        // The mount is drawn at the camera's own distance: 140/1.6 = 87.5 px per unit, so 0.62
        // units is 54 px wide.
        int pw = (int) (0.62 * pscale);
        // Only the 30% of lateral position the camera doesn't follow reaches the screen: px = 1
        // gives about cx + 35.7.
        double psx = cx + (px * ROAD_R - camX) * pscale;
        // The mount bobs one pixel with the animation frame, except while boosting.
        int psy = VH - 23 + (s.boosting[0] ? 0 : frame);
        // Red flash for 8 ticks after a hit, toggling every 80 ms.
        boolean hurt = s.tick - s.hitTick[0] < 8 && (ms / 80) % 2 == 0;
        sprite(g, (strider ? 2 : 0) + frame, 0, (int) (psx - pw / 2.0), psy - pw, pw, pw, hurt ? 0xFFFF8080 : 0xFFFFFFFF);
        if (s.boosting[0]) {
            // Four small exhaust squares jittered by the clock, cyan on the strider track and
            // orange on the pig track.
            for (int i = 0; i < 4; i++) {
                int fx = (int) psx - 10 + i * 6 + (int) ((ms / 30 + i * 7) % 3);
                int fy = psy - 2 + (int) ((ms / 25 + i * 5) % 4);
                g.fill(fx, fy, fx + 3, fy + 3, strider ? 0xFF7CFFE0 : 0xFFFFA030);
            }
        }

        drawHud(g, ms);
    }

    /** A deferred sprite draw: distance ahead of the camera, sprite cell, lateral position, size, tint and lift. */
    private record Drawn(double rel, int col, int row, double lateral, double width, double height, int tint, double lift) {}

    private void drawHud(GuiGraphicsExtractor g, long ms) {
        RaceSim s = sim;
        boolean strider = track == RaceSim.STRIDER;
        // After finishing, the server's place is preferred once known. Otherwise the sim's live
        // position is used.
        int place = (s.finished[0] && result != null && result.place() > 0) ? result.place() : s.position(0);

        // lap box
        g.fill(4, 4, 74, 26, 0xA0000000);
        // The lap is clamped to LAPS, so the display never reads past the last lap after crossing
        // the line.
        g.text(font, tr("lap", Math.min(RaceSim.LAPS, s.lap(0)), RaceSim.LAPS), 8, 7, 0xFFE6ECFF, true);
        // Timer shows 0 in the countdown, the frozen finish time once finished, and the current
        // tick otherwise, converted with RaceSim.cs.
        double t = phase == Phase.COUNTDOWN ? 0 : (s.finished[0] ? s.finishTime[0] : s.tick);
        g.text(font, ArcadeEconomy.formatRaceTime(RaceSim.cs(t)), 8, 16, 0xFF3EF0FF, true);

        // place
        String pl = tr("place." + place);
        ArcadeFrame.scaledText(g, font, pl, VW - 26f, 6, 1.6f, PLACE_COLOR[Math.min(3, place - 1)], true);
        if (s.hasGhost()) g.text(font, tr("ghost", clip(ghostName, 10)), VW - 4 - font.width(tr("ghost", clip(ghostName, 10))), 24, 0xFFB0D8FF, true);

        // stamina
        g.fill(4, VH - 18, 104, VH - 4, 0xA0000000);
        sprite(g, strider ? 6 : 5, 1, 5, VH - 18, 14, 14, 0xFFFFFFFF);
        // Stamina bar 80 px long, proportional to stamina over STAMINA_MAX. It turns rainbow while
        // boosting and red below 20.
        int st = (int) (s.stamina[0] / RaceSim.STAMINA_MAX * 80);
        int stCol = s.boosting[0] ? ArcadeFrame.rainbow(ms, 0) : (s.stamina[0] < 20 ? 0xFFFF5252 : (strider ? 0xFF3EF0C8 : 0xFFFFA030));
        g.fill(21, VH - 13, 101, VH - 8, 0xFF202020);
        g.fill(21, VH - 13, 21 + st, VH - 8, stCol);
        // speed
        int spd = (int) Math.min(80, s.v[0] / (s.track.vmax * RaceSim.BOOST_MULT) * 80);
        g.fill(VW - 104, VH - 18, VW - 4, VH - 4, 0xA0000000);
        g.text(font, tr("speed"), VW - 101, VH - 15, 0xFFB0B0C0, false);
        g.fill(VW - 70, VH - 13, VW - 8, VH - 8, 0xFF202020);
        g.fill(VW - 70, VH - 13, VW - 70 + spd * 62 / 80, VH - 8, Math.abs(s.x[0]) > 1 ? 0xFFFF5252 : 0xFF7CFF4C);

        // centre banners
        if (s.tick - s.hitTick[0] < 14 && phase == Phase.RACE) {
            String key = switch (s.hitKind[0]) {
                case RaceSim.MUD -> "hit_mud";
                case RaceSim.HAY -> "hit_hay";
                case RaceSim.CACTUS -> "hit_cactus";
                case RaceSim.BUBBLE -> "hit_bubble";
                default -> "hit_magma";
            };
            ArcadeFrame.scaledText(g, font, tr(key), VW / 2f, 40, 1.4f, 0xFFFF6040, true);
        } else if (s.tick - s.pickupTick[0] < 14 && phase == Phase.RACE) {
            ArcadeFrame.scaledText(g, font, tr("refill"), VW / 2f, 40, 1.2f, 0xFF7CFF4C, true);
        } else if (phase == Phase.RACE && Math.abs(s.x[0]) > 1) {
            ArcadeFrame.scaledText(g, font, tr(strider ? "off_lava" : "off_road"), VW / 2f, 40, 1f, 0xFFFFB74D, true);
        }
        if (phase == Phase.COUNTDOWN) {
            long since = ArcadeFrame.now() - countdownStart;
            // Same second-count formula as update(), so the big digit matches the beeps. From 0 on
            // it reads "go".
            int n = 3 - (int) (since / 1000);
            String c = n <= 0 ? tr("go") : String.valueOf(n);
            ArcadeFrame.scaledText(g, font, c, VW / 2f, 60, 3.0f, n <= 0 ? 0xFF39FF6A : 0xFFFFD54F, true);
            g.centeredText(font, tr("controls"), VW / 2, 96, 0xFFE6ECFF);
        }
        if (phase == Phase.RACE && ms - escArmMs < 2000) g.centeredText(font, tr("esc_again"), VW / 2, 30, 0xFFFFB74D);

        // The result panel overlays the race view while waiting for and after the server reply.
        if (phase == Phase.SUBMITTING || phase == Phase.RESULT) drawResult(g, ms);
    }

    private void drawResult(GuiGraphicsExtractor g, long ms) {
        g.fill(VW / 2 - 100, 42, VW / 2 + 100, 140, 0xD0100818);
        g.fill(VW / 2 - 100, 42, VW / 2 + 100, 43, 0xFFFF3EC8);
        g.fill(VW / 2 - 100, 139, VW / 2 + 100, 140, 0xFF3EF0FF);
        RaceSim.Result local = sim.result();
        // Until the server answers, the sim's own place and times are shown with a "checking"
        // line.
        if (phase == Phase.SUBMITTING || result == null) {
            ArcadeFrame.scaledText(g, font, tr("finished", tr("place." + local.place())),
                    VW / 2f, 52, 1.5f, 0xFFFFD54F, true);
            g.centeredText(font, tr("time_line", ArcadeEconomy.formatRaceTime(local.timeCs()),
                    ArcadeEconomy.formatRaceTime(local.bestLapCs())), VW / 2, 76, 0xFFE6ECFF);
            g.centeredText(font, tr("checking"), VW / 2, 100, 0xFF9098A8);
            return;
        }
        RaceNetworking.ResultPayload r = result;
        // A place of 0 or below means rejected if the sim finished, otherwise the run ended
        // unfinished.
        if (r.place() <= 0) {
            ArcadeFrame.scaledText(g, font, tr(sim.finished[0] ? "rejected" : "dnf"), VW / 2f, 60, 1.4f, 0xFFFF5252, true);
            return;
        }
        int pc = PLACE_COLOR[Math.min(3, r.place() - 1)];
        ArcadeFrame.scaledText(g, font, tr("finished", tr("place." + r.place())), VW / 2f, 50, 1.6f,
                r.place() == 1 ? ArcadeFrame.rainbow(ms, 0) : pc, true);
        g.centeredText(font, tr("time_line", ArcadeEconomy.formatRaceTime(r.timeCs()),
                ArcadeEconomy.formatRaceTime(r.bestLapCs())), VW / 2, 72, 0xFFE6ECFF);
        // A free run that earned no tickets says so instead of showing "0 tickets".
        String tickets = free && r.tickets() == 0 ? tr("free_run") : tr("tickets", r.tickets());
        g.centeredText(font, tickets, VW / 2, 86, r.tickets() > 0 ? 0xFF39FF6A : 0xFFB0B0C0);
        int y = 100;
        // Extra lines stack 11 px apart from y = 100. If none were added, the par hint takes that
        // spot.
        if (r.underPar()) {
            g.centeredText(font, tr("under_par", ArcadeEconomy.formatRaceTime(ArcadeEconomy.raceParCs(track))), VW / 2, y, 0xFFFFD54F);
            y += 11;
        }
        if (r.jackpot() > 0) {
            g.centeredText(font, tr("jackpot", r.jackpot()), VW / 2, y, ArcadeFrame.rainbow(ms, 0.2f));
            y += 11;
        }
        if (r.newRecord()) {
            g.centeredText(font, tr("new_record"), VW / 2, y, 0xFF3EF0FF);
            y += 11;
        } else if (r.lapRank() == 0) {
            g.centeredText(font, tr("best_lap_top"), VW / 2, y, 0xFF3EF0FF);
            y += 11;
        }
        if (y == 100) g.centeredText(font, tr("par_hint", ArcadeEconomy.formatRaceTime(ArcadeEconomy.raceParCs(track))), VW / 2, y, 0xFF9098A8);
    }

    /**
     * The world keeps running behind the screen, and the screen reports itself as in-game UI.
     */
    @Override public boolean isPauseScreen() { return false; }
    @Override public boolean isInGameUi() { return true; }
}
