/*
 * Runs one paid single-player cabinet game inside a framed field, with subclasses supplying the
 * field, its drawing and its input. Space or a click calls requestStart, which sends a start
 * request and marks it pending in startSentMs. The server's reply reaches onRunStarted, which
 * stores the run token, switches to PLAYING and calls resetGame and then startGame. Each frame,
 * extractRenderState plays due sounds, times out a pending start, ticks the game and draws. The
 * subclass calls finishRun, which submits the score once; onServerScores then stores the reply.
 * Closing or removing the screen forfeits a run still live, and runLive makes sure only one of
 * submit or forfeit is ever sent.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.network.ArcadeNetworking;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Base of the single-player cabinet games: the cabinet frame around the game's field, the
 * READY → PLAYING → OVER loop, the HUD, particles, float texts, flashes, shake and queued sounds,
 * and the paid run: the start is paid through the server, which answers with a one-use token;
 * the finished run submits its score once with that token, and a run left unfinished is forfeited.
 * Subclasses lay out and draw the field; every coordinate passed to the helpers is field-local.
 */
public abstract class ArcadeGameScreen extends Screen implements ArcadeRunScreen {
    /**
     * Height of the control panel under the field; init counts it in the cabinet's total height
     * and drawCabinet receives it.
     */
    private static final int PANEL_H = 28;
    /**
     * Checked every frame: a start request with no reply after 5 s is dropped and shown as
     * refused.
     */
    private static final long START_TIMEOUT_MS = 5_000;

    protected enum State { READY, PLAYING, OVER }

    protected final ArcadeGame game;
    protected final Random random = new Random();
    protected State state = State.READY;
    /** Field size, set by {@link #layoutField}, and its top-left corner on screen. */
    protected int fw = 200, fh = 150;
    /**
     * Set by init. Every field-local coordinate, whether from effects, text or subclass clicks, is
     * shifted by these at draw or input time.
     */
    protected int gx0, gy0;
    /**
     * Reset to 0 when a start is accepted; addScore keeps it at 0 or above.
     */
    protected int score;
    /**
     * Cleared on each accepted start; when set, drawOver shows the score in rainbow and adds a
     * PERFECT line.
     */
    protected boolean perfect;
    /**
     * Start time of the run; the elapsed time sent with the score is measured from it.
     */
    protected long playStartMs;

    private final BlockPos cabinetPos;
    /**
     * init runs again on every resize, so this guard lets resetGame run only the first time and a
     * resize mid-run keeps the field.
     */
    private boolean initialised;
    /**
     * One-use token from the accepted start, sent back with either the score or the forfeit.
     */
    private long token;
    /**
     * True from an accepted start until the score is submitted or the run is forfeited.
     */
    private boolean runLive;
    /**
     * -1 when no start request is pending; otherwise the time it was sent, which blocks repeat
     * requests and drives the timeout.
     */
    private long startSentMs = -1;
    /**
     * When the run went OVER; it drives the overlay fade and the 700 ms restart delay.
     */
    private long overMs;
    /**
     * True from the score submit until a matching scores reply; meanwhile drawOver shows animated
     * dots.
     */
    private boolean awaitingScores;
    /**
     * Last scores reply; it stays null until one arrives and is cleared on restart and on each
     * accepted start.
     */
    private ArcadeNetworking.@Nullable ScoresPayload result;
    /**
     * Red message line; an empty string means there is none. A start request that is actually sent
     * clears it.
     */
    private String status = "";

    /**
     * Position is the launch point in field coordinates, velocity is in px per ms, and born and
     * life are in ms.
     */
    private record Spark(float x, float y, float vx, float vy, long born, long life, int color) {}
    private record FloatText(float x, float y, String text, int color, float scale, long born) {}
    /**
     * at is an absolute ArcadeFrame.now() time.
     */
    private record Queued(long at, Holder<SoundEvent> sound, float pitch, float volume) {}

    private final List<Spark> sparks = new ArrayList<>();
    private final List<FloatText> floats = new ArrayList<>();
    private final List<Queued> queued = new ArrayList<>();
    private int flashColor;
    private int flashAlpha;
    /**
     * -1 means no flash or shake has been started yet.
     */
    private long flashStartMs = -1, flashMs;
    private long shakeStartMs = -1, shakeMs;
    private float shakeAmp;

    protected ArcadeGameScreen(BlockPos cabinetPos, ArcadeGame game) {
        super(Component.translatable(game.titleKey()));
        this.cabinetPos = cabinetPos;
        this.game = game;
    }

    // ---- hooks ----

    /** Sets fw/fh for the screen size. */
    protected abstract void layoutField(int screenW, int screenH);

    /** Lang key of the how-to-play line shown before a run. */
    protected abstract String startHintKey();

    /** The game's own HUD line under the field. */
    protected abstract String hudCenter(long now);

    /** Back to the idle field shown before a run. */
    protected abstract void resetGame();

    /** The paid run begins now. */
    protected abstract void startGame(long now);

    /** Called every frame while PLAYING. */
    protected abstract void tickGame(long now);

    /** Draws the field at (gx0, gy0); the mouse is in screen coordinates. */
    protected abstract void drawField(GuiGraphicsExtractor g, long now, int mouseX, int mouseY);

    /**
     * By default the game takes no keys, so they fall through to Screen handling.
     */
    protected boolean gameKeyPressed(KeyEvent event) {
        return false;
    }

    protected boolean gameKeyReleased(KeyEvent event) {
        return false;
    }

    /** A click while PLAYING, in field coordinates. */
    protected boolean gameMouseClicked(double fx, double fy, int button) {
        return false;
    }

    /** Whether a click starts a run, besides Space. */
    protected boolean clickToStart() {
        // Returning false leaves Space as the only start and switches the prompt to the non-click
        // wording.
        return true;
    }

    /** A line under the final score. */
    protected String overDetail() {
        return "";
    }

    // ---- layout and lifecycle ----

    @Override
    protected void init() {
        // layoutField runs first so fw and fh are current before centring.
        layoutField(width, height);
        gx0 = width / 2 - fw / 2;
        // Whole cabinet height: 28 px above the field, the field, a 6 px gap and the panel; with
        // fh 150 this is 22+6+150+6+28 = 212.
        int totalH = 22 + 6 + fh + 6 + PANEL_H;
        // Centres the block vertically, keeping its top at least 4 px from the screen edge, then
        // drops 28 px to the field top. With height 240 and totalH 212: max(4, 120-106) = 14, so
        // gy0 = 42.
        gy0 = Math.max(4, height / 2 - totalH / 2) + 22 + 6;
        if (!initialised) {
            initialised = true;
            resetGame();
        }
    }

    /** Escape: a live run is forfeited and the cabinet menu comes back. */
    @Override
    public void onClose() {
        // forfeit sends at most once, so a later removed() on this screen sends nothing more.
        forfeit();
        minecraft.gui.setScreen(new ArcadeMenuScreen(cabinetPos));
    }

    @Override
    public void removed() {
        // Covers every way the screen goes away, not just Escape.
        forfeit();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        // The world is not paused while the cabinet screen is open.
        return false;
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    // ---- the run ----

    private void requestStart() {
        long now = ArcadeFrame.now();
        // Ignored while a request is pending, during play, and for 700 ms after a run ends, so a
        // press landing right at game over does not restart at once.
        if (startSentMs >= 0 || state == State.PLAYING || state == State.OVER && now - overMs < 700) {
            return;
        }
        // Leaving OVER goes back to the idle field before the funds check, so a refused restart
        // shows the READY overlay with its error.
        if (state == State.OVER) {
            state = State.READY;
            result = null;
            resetGame();
        }
        // Local funds check; an accepted start still needs the server's reply.
        if (!ClientArcadeState.canPlay(game)) {
            refused(Component.translatable("minigamesarcade.coin.need", game.cost()).getString());
            return;
        }
        status = "";
        // Marks the request pending until onRunStarted or the timeout clears it.
        startSentMs = now;
        playUi(SoundEvents.NOTE_BLOCK_BIT.value(), 1.6f, 0.5f);
        ClientPlayNetworking.send(new ArcadeNetworking.StartRunPayload(cabinetPos, game.id()));
    }

    private void refused(String why) {
        status = why;
        playUi(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
        shake(160, 2f);
    }

    @Override
    public boolean onRunStarted(ArcadeNetworking.RunStartedPayload p) {
        // A reply for another cabinet or game, or one arriving when nothing is pending (for
        // example after a timeout), is not taken and false is returned.
        if (startSentMs < 0 || !p.pos().equals(cabinetPos) || !game.id().equals(p.game())) {
            return false;
        }
        // The pending mark is cleared for both a refusal and an acceptance.
        startSentMs = -1;
        if (!p.ok()) {
            // Unknown status codes fall to the invalid-coin message.
            refused(switch (p.status()) {
                case ArcadeNetworking.START_NO_FUNDS ->
                        Component.translatable("minigamesarcade.coin.need", game.cost()).getString();
                case ArcadeNetworking.START_BUSY -> Component.translatable("minigamesarcade.run.busy").getString();
                case ArcadeNetworking.START_COOLDOWN ->
                        Component.translatable("minigamesarcade.run.cooldown").getString();
                default -> Component.translatable("minigamesarcade.coin.invalid").getString();
            });
            return true;
        }
        long now = ArcadeFrame.now();
        token = p.token();
        runLive = true;
        score = 0;
        perfect = false;
        result = null;
        state = State.PLAYING;
        playStartMs = now;
        // resetGame before startGame, so each run begins from the idle field rather than the last
        // run's end.
        resetGame();
        startGame(now);
        return true;
    }

    /** Ends the run: PLAYING → OVER, and the score goes to the server once. */
    protected void finishRun() {
        // Only a run in play can finish, so a second call does nothing.
        if (state != State.PLAYING) {
            return;
        }
        long now = ArcadeFrame.now();
        state = State.OVER;
        overMs = now;
        // Clearing runLive before sending means a later forfeit on close sends nothing for a run
        // already submitted.
        if (runLive) {
            runLive = false;
            awaitingScores = true;
            // Sends the final score and the run's length in ms since playStartMs.
            ClientPlayNetworking.send(new ArcadeNetworking.SubmitScorePayload(cabinetPos, token, score,
                    now - playStartMs));
        }
    }

    /** Gives up a run still in play; sent at most once. */
    private void forfeit() {
        if (runLive) {
            runLive = false;
            ClientPlayNetworking.send(new ArcadeNetworking.ForfeitRunPayload(cabinetPos, token));
        }
    }

    @Override
    public void onServerScores(ArcadeNetworking.ScoresPayload p) {
        // A refused submit may come without the game id.
        if (!awaitingScores || !p.pos().equals(cabinetPos) || !p.game().isEmpty() && !game.id().equals(p.game())) {
            return;
        }
        // Only the first matching reply is taken.
        awaitingScores = false;
        result = p;
        // A jackpot takes precedence over tickets. Confetti for tickets is min(50, 10 + tickets):
        // 5 tickets give 15 pieces, 60 give 50.
        if (p.jackpot() > 0) {
            confetti(90);
            flash(0xFFD54F, 400, 90);
            playUi(SoundEvents.PLAYER_LEVELUP, 1f, 0.8f);
        } else if (p.tickets() > 0) {
            confetti(Math.min(50, 10 + p.tickets()));
            for (int i = 0; i < 3; i++) {
                // Three rising chimes at 0, 90 and 180 ms, pitches 1.2, 1.5 and 1.8.
                queueSound(i * 90L, SoundEvents.NOTE_BLOCK_CHIME, 1.2f + i * 0.3f, 0.6f);
            }
        }
    }

    // ---- effects ----

    protected void playSound(Holder<SoundEvent> sound, float pitch, float volume) {
        playUi(sound.value(), pitch, volume);
    }

    protected void playUi(SoundEvent sound, float pitch, float volume) {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    protected void queueSound(long delayMs, Holder<SoundEvent> sound, float pitch, float volume) {
        // Stored as an absolute time; extractRenderState plays it once that time has passed.
        queued.add(new Queued(ArcadeFrame.now() + delayMs, sound, pitch, volume));
    }

    /** Tints the field with rgb at alpha, fading out over ms. */
    protected void flash(int rgb, int ms, int alpha) {
        // A new flash replaces any flash still fading.
        flashColor = rgb;
        flashAlpha = alpha;
        flashMs = ms;
        flashStartMs = ArcadeFrame.now();
    }

    /** Shakes the cabinet by up to amplitude px, dying out over ms. */
    protected void shake(int ms, float amplitude) {
        // A new shake replaces any shake still running.
        shakeStartMs = ArcadeFrame.now();
        shakeMs = ms;
        shakeAmp = amplitude;
    }

    /** Sparks flying out of (x, y); speed in px per ms. */
    protected void burst(float x, float y, int count, int color, float speed, int lifeMs) {
        long now = ArcadeFrame.now();
        for (int i = 0; i < count; i++) {
            // Random direction, speed between 0.4 and 1.4 times speed, and an upward bias of half
            // the speed, since screen y grows downward. Life runs from lifeMs/2 to lifeMs: with
            // 1400 that is 700 to 1400 ms.
            double angle = random.nextDouble() * Math.PI * 2;
            float s = speed * (0.4f + random.nextFloat());
            sparks.add(new Spark(x, y, (float) Math.cos(angle) * s, (float) Math.sin(angle) * s - speed * 0.5f,
                    now, lifeMs / 2 + random.nextInt(lifeMs / 2 + 1), color));
        }
    }

    /** Text that pops in at (x, y), rises and fades. */
    protected void floatText(float x, float y, String text, int color, float scale) {
        floats.add(new FloatText(x, y, text, color, scale, ArcadeFrame.now()));
    }

    /** Adds points (the score never drops below 0) and pops them at (x, y). */
    protected void addScore(int points, float x, float y, int color) {
        // With a score of 3, adding -5 leaves 0, but the popped text still reads -5; positive
        // values get a leading +.
        score = Math.max(0, score + points);
        floatText(x, y, (points >= 0 ? "+" : "") + points, color, 0.9f);
    }

    protected void confetti(int count) {
        for (int i = 0; i < count; i++) {
            // One spark at a time along the top edge (y = 2) at a random x across the field, each
            // with a random hue.
            burst(random.nextFloat() * fw, 2, 1, ArcadeFrame.hsv(random.nextFloat(), 0.8f, 1f), 0.08f, 1400);
        }
    }

    protected static float clamp01(float t) {
        return Math.max(0f, Math.min(1f, t));
    }

    /** Overshoots a little past 1 and settles back. */
    protected static float easeOutBack(float t) {
        // Gives 0 at t = 0 and 1 at t = 1, peaking above 1 in between. At t = 0.8: u = -0.2, and 1
        // + 2.70158·(-0.008) + 1.70158·0.04 ≈ 1.046.
        float c1 = 1.70158f, c3 = c1 + 1f, u = t - 1f;
        return 1f + c3 * u * u * u + c1 * u * u;
    }

    // ---- input ----

    @Override
    public boolean keyPressed(KeyEvent event) {
        // During play every key goes first to the game. Outside play, Space requests a start, and
        // other keys go to Screen.
        if (state == State.PLAYING) {
            if (gameKeyPressed(event)) {
                return true;
            }
        } else if (event.key() == GLFW.GLFW_KEY_SPACE) {
            requestStart();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        if (state == State.PLAYING && gameKeyReleased(event)) {
            return true;
        }
        return super.keyReleased(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (state == State.PLAYING) {
            // Screen coordinates become field coordinates by subtracting the field corner.
            if (gameMouseClicked(event.x() - gx0, event.y() - gy0, event.button())) {
                return true;
            }
        } else if (event.button() == 0 && clickToStart()) {
            requestStart();
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    // ---- drawing ----

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        // Plays and removes every queued sound whose time has passed; the iterator allows removal
        // during the loop.
        Iterator<Queued> due = queued.iterator();
        while (due.hasNext()) {
            Queued q = due.next();
            if (now >= q.at()) {
                playSound(q.sound(), q.pitch(), q.volume());
                due.remove();
            }
        }
        // Also clears the pending mark, so a late reply is then ignored by onRunStarted.
        if (startSentMs >= 0 && now - startSentMs > START_TIMEOUT_MS) {
            startSentMs = -1;
            refused(Component.translatable("minigamesarcade.coin.no_response").getString());
        }
        // The game advances once per rendered frame, before drawing, and gets the same now used
        // for the draw.
        if (state == State.PLAYING) {
            tickGame(now);
        }

        var pose = g.pose();
        pose.pushMatrix();
        // Random offset shrinking linearly to 0. With amplitude 2 over 160 ms, at 80 ms k = 1 and
        // each axis moves up to ±1 px. The offset covers everything drawn until popMatrix, the
        // panel included.
        if (shakeStartMs >= 0 && now - shakeStartMs < shakeMs) {
            float k = shakeAmp * (1f - (now - shakeStartMs) / (float) shakeMs);
            pose.translate((random.nextFloat() - 0.5f) * 2f * k, (random.nextFloat() - 0.5f) * 2f * k);
        }
        int x1 = gx0 + fw, y1 = gy0 + fh;
        ArcadeFrame.drawCabinet(g, font, gx0, gy0, x1, y1, title.getString(), PANEL_H);
        // Clips the field, effects and the READY/OVER overlays to the field rectangle.
        g.enableScissor(gx0, gy0, x1, y1);
        drawField(g, now, mouseX, mouseY);
        drawEffects(g, now);
        if (state == State.READY) {
            drawReady(g, now);
        } else if (state == State.OVER) {
            drawOver(g, now);
        }
        g.disableScissor();
        // Screen widgets are drawn after the field; the CRT overlay and the panel come after them.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        ArcadeFrame.drawCrt(g, gx0, gy0, x1, y1);
        // The panel sits 6 px below the field.
        drawPanel(g, now, y1 + 6);
        pose.popMatrix();
    }

    private void drawEffects(GuiGraphicsExtractor g, long now) {
        Iterator<Spark> it = sparks.iterator();
        while (it.hasNext()) {
            Spark s = it.next();
            long age = now - s.born();
            if (age > s.life()) {
                it.remove();
                continue;
            }
            float px = gx0 + s.x() + s.vx() * age;
            // The last term is gravity: 0.00018 px/ms² adds 180 px of drop after 1000 ms.
            float py = gy0 + s.y() + s.vy() * age + 0.00018f * age * age;
            // Alpha falls linearly from 255 at birth to 0 at end of life.
            int alpha = (int) (255 * (1 - (float) age / s.life()));
            g.fill((int) px, (int) py, (int) px + 2, (int) py + 2, ArcadeFrame.withAlpha(s.color(), alpha));
        }
        Iterator<FloatText> ft = floats.iterator();
        while (ft.hasNext()) {
            FloatText f = ft.next();
            long age = now - f.born();
            if (age > 900) {
                ft.remove();
                continue;
            }
            // Scale pops in with overshoot over the first 160 ms. The text rises 0.025 px per ms
            // (22.5 px over 900 ms) and stays opaque until 600 ms, then fades over the last 300
            // ms, never below alpha 8.
            float pop = easeOutBack(clamp01(age / 160f));
            int alpha = (int) (255 * Math.min(1f, (900 - age) / 300f));
            ArcadeFrame.scaledText(g, font, f.text(), gx0 + f.x(), gy0 + f.y() - 4 - age * 0.025f,
                    f.scale() * pop, ArcadeFrame.withAlpha(f.color(), Math.max(8, alpha)), true);
        }
        // Alpha goes linearly from flashAlpha to 0 over flashMs.
        if (flashStartMs >= 0 && now - flashStartMs < flashMs) {
            float p = (now - flashStartMs) / (float) flashMs;
            g.fill(gx0, gy0, gx0 + fw, gy0 + fh, ArcadeFrame.withAlpha(flashColor, (int) (flashAlpha * (1 - p))));
        }
    }

    /** A line centred on the field, shrunk to fit its width. */
    private void fitLine(GuiGraphicsExtractor g, String text, float y, float scale, int color) {
        // Never larger than requested, and shrunk to leave 6 px per side: with fw 200 and a 250 px
        // line, s = 188/250 = 0.752.
        float s = Math.min(scale, (fw - 12f) / Math.max(1, font.width(text)));
        ArcadeFrame.scaledText(g, font, text, gx0 + fw / 2f, y, s, color, true);
    }

    private String pressLine() {
        return Component.translatable(clickToStart() ? "minigamesarcade.run.press_click"
                : "minigamesarcade.run.press").getString();
    }

    private void drawReady(GuiGraphicsExtractor g, long now) {
        g.fill(gx0, gy0, gx0 + fw, gy0 + fh, 0x90000000);
        float cx = gx0 + fw / 2f;
        int y = gy0 + fh / 2 - 34;
        ArcadeFrame.neonTitle(g, font, title.getString(), cx, y,
                Math.min(1.4f, (fw - 12f) / Math.max(1, font.width(title.getString()))), now);
        fitLine(g, Component.translatable(startHintKey()).getString(), y + 20, 0.8f, 0xFFE6ECFF);
        if (startSentMs >= 0) {
            // Zero to three dots, one step every 300 ms.
            String dots = ".".repeat((int) (now / 300 % 4));
            fitLine(g, Component.translatable("minigamesarcade.run.starting").getString() + dots, y + 36, 1f,
                    0xFFFFD54F);
        } else if ((now / 500) % 2 == 0) {
            fitLine(g, pressLine(), y + 36, 1f, game.accent());
        }
        if (!status.isEmpty()) {
            fitLine(g, status, y + 50, 0.8f, 0xFFFF5252);
        }
        int pot = ClientArcadeState.pot();
        if (pot > 0) {
            fitLine(g, Component.translatable("minigamesarcade.jackpot.pot", pot).getString(), gy0 + fh - 12,
                    0.8f, ArcadeFrame.rainbow(now, 0f));
        }
    }

    private void drawOver(GuiGraphicsExtractor g, long now) {
        long since = now - overMs;
        // The dark overlay fades in over 300 ms up to alpha 0xB0.
        g.fill(gx0, gy0, gx0 + fw, gy0 + fh, ArcadeFrame.withAlpha(0, (int) (0xB0 * clamp01(since / 300f))));
        float cx = gx0 + fw / 2f;
        int y = gy0 + 8;
        ArcadeFrame.neonTitle(g, font, "GAME OVER", cx, y, 1.4f, now);
        int best = ClientArcadeState.best(cabinetPos, game);
        float pop = easeOutBack(clamp01(since / 250f));
        // Rainbow when perfect, or when a positive score reaches the stored best; >= also covers a
        // best already updated to this score.
        ArcadeFrame.scaledText(g, font, String.format("%,d", score), cx, y + 17, 2f * pop,
                perfect || score > 0 && score >= best ? ArcadeFrame.rainbow(now, 0f) : 0xFFFFFFFF, true);
        String detail = overDetail();
        if (!detail.isEmpty()) {
            fitLine(g, detail, y + 36, 0.7f, 0xFF8A93A8);
        }
        int ry = y + 46;
        if (perfect) {
            fitLine(g, "PERFECT!", ry, 0.8f, ArcadeFrame.rainbow(now, 0.3f));
            ry += 9;
        }
        ArcadeNetworking.ScoresPayload r = result;
        // Waiting dots come first, then a rejection, then tickets. rank is 0-based and shown plus
        // one; a negative rank adds nothing.
        if (awaitingScores) {
            fitLine(g, ".".repeat(1 + (int) (now / 250 % 3)), ry, 1f, 0xFF8A93A8);
        } else if (r != null && !r.accepted()) {
            fitLine(g, Component.translatable("minigamesarcade.run.rejected").getString(), ry, 0.8f, 0xFFFF5252);
        } else if (r != null) {
            String line = Component.translatable("minigamesarcade.run.tickets", r.tickets()).getString();
            if (r.rank() >= 0) {
                line += "  " + Component.translatable("minigamesarcade.run.rank", r.rank() + 1).getString();
            }
            fitLine(g, line, ry, 0.8f, r.tickets() > 0 ? 0xFFFFD54F : 0xFFE6ECFF);
            if (r.jackpot() > 0) {
                ry += 9;
                fitLine(g, Component.translatable("minigamesarcade.run.jackpot", r.jackpot()).getString(), ry,
                        0.9f, ArcadeFrame.rainbow(now, 0f));
            }
        }
        int tableY = ry + 12;
        // The score table is drawn only if at least 30 px remain above the bottom line.
        if (gy0 + fh - 12 - tableY >= 30) {
            var pose = g.pose();
            pose.pushMatrix();
            pose.translate(cx, tableY);
            pose.scale(0.7f, 0.7f);
            ArcadeFrame.drawScoreTable(g, font, ClientArcadeState.scores(cabinetPos, game), 0, 0, 0xFFE6ECFF);
            pose.popMatrix();
        }
        // The prompt or status appears after the same 700 ms that requestStart waits before
        // allowing a restart.
        if (since > 700) {
            if (!status.isEmpty()) {
                fitLine(g, status, gy0 + fh - 10, 0.8f, 0xFFFF5252);
            } else if ((now / 500) % 2 == 0) {
                fitLine(g, pressLine(), gy0 + fh - 10, 0.8f, game.accent());
            }
        }
    }

    /** Control panel: the game's HUD line while playing, else the wallet and the coin slot; the score on the right. */
    private void drawPanel(GuiGraphicsExtractor g, long now, int pTop) {
        int x1 = gx0 + fw;
        if (state == State.PLAYING) {
            String hud = hudCenter(now);
            // Leaves 48 px on the right for the score and centres the HUD line in the rest.
            float room = fw - 48f;
            float s = Math.min(0.9f, room / Math.max(1, font.width(hud)));
            ArcadeFrame.scaledText(g, font, hud, gx0 + room / 2f, pTop + 10, s, 0xFFE6ECFF, true);
        } else {
            boolean free = ClientArcadeState.freePlay();
            ArcadeFrame.drawWallet(g, font, gx0, pTop + 4, 58, ClientArcadeState.wallet(), free);
            ArcadeFrame.drawCoinSlot(g, font, gx0 + 64, pTop + 4, ClientArcadeState.canPlay(game), free, true,
                    game.cost());
        }
        String value = String.format("%,d", score);
        // The score is right-aligned to the field's right edge.
        g.text(font, value, x1 - font.width(value), pTop + 11, game.accent(), true);
        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(x1 - font.width("SCORE") * 0.6f, pTop + 4);
        pose.scale(0.6f, 0.6f);
        g.text(font, "SCORE", 0, 0, 0xFF8A93A8, false);
        pose.popMatrix();
        // Shows the larger of the live score and the stored best, so a run beating the record
        // shows it during play.
        String best = "BEST " + String.format("%,d", Math.max(score, ClientArcadeState.best(cabinetPos, game)));
        pose.pushMatrix();
        pose.translate(x1 - font.width(best) * 0.6f, pTop + 21);
        pose.scale(0.6f, 0.6f);
        g.text(font, best, 0, 0, 0xFF8A93A8, false);
        pose.popMatrix();
    }
}
