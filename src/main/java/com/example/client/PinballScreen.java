/*
 * Runs a paid pinball game on the client. start() asks the server for a coin, and onStarted()
 * builds a fresh PinballTable and enters PLAYING. Each frame, extractRenderState calls run(),
 * which advances the table in fixed STEP slices of real elapsed time and turns its queued events
 * into sounds and display call-outs. When the table reports game over, run() submits the score,
 * jackpots, flags and play time, and onResult() refreshes best, top and pot from the server's
 * verdict. The State value decides what input does, and drawing splits into the scaled table under
 * a scissor and a side column led by the dot-matrix display built in drawDmd.
 */
package com.example.client;

import com.example.arcade.ScoreEntry;
import com.example.network.PinballNetworking;

import java.util.List;
import java.util.Random;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/**
 * Creeper Pinball: the machine's table ({@link PinballTable}) played on the client, drawn with
 * PinballArt over the painted playfield, with the dot-matrix display beside it. A game costs
 * one coin through PinballNetworking; the table runs on real elapsed time, and the finished
 * game is submitted with its run token.
 */
public class PinballScreen extends Screen {
    /**
     * SIDE_W is the width of the side column and DMD_H the height of the display; both set the
     * layout in init() and in drawing.
     */
    private static final int SIDE_W = 170, DMD_H = 42;
    private static final int DMD_TINT = 0xFFFF9A3C;

    /**
     * ATTRACT and RESULT accept a start; STARTING and SUBMITTING wait for a reply, with a 5 s
     * timeout in run(); PLAYING runs the table.
     */
    private enum State { ATTRACT, STARTING, PLAYING, SUBMITTING, RESULT }

    private final BlockPos pos;
    /**
     * Shown in the side column and replaced from server replies: pot from every start and result
     * reply, best and top only from accepted results.
     */
    private int best;
    private List<ScoreEntry> top;
    private int pot;
    private State state = State.ATTRACT;
    /**
     * A table exists before any game so that init() and the drawing code always have one; each
     * granted start replaces it.
     */
    private PinballTable table = new PinballTable(new Random());
    private final PinballDmd dmd = new PinballDmd();
    /**
     * Run token from the start reply; it is sent with the submit and must match the result's
     * token.
     */
    private long token;
    /**
     * Time the last start or submit was sent, used for the 5 s no-response timeout.
     */
    private long sentMs;
    /**
     * Game start time; the submit reports now minus this as the play time.
     */
    private long startMs;
    /**
     * Nanosecond clock of the last run() call; it is reset on start, so time spent waiting for the
     * server is not simulated.
     */
    private long lastNanos;
    /**
     * Real seconds accumulated but not yet simulated, carried into the next frame.
     */
    private float pending;
    /**
     * Makes one nudge per key press, so key repeat while held does nothing.
     */
    private boolean nudgeHeld;
    /**
     * Time the first Escape was pressed during a game; a second Escape within 2000 ms closes the
     * screen.
     */
    private long escArmMs = -10_000;
    /** The DMD's current call-out: text, value (-1 none) and since when. */
    private String callout = "";
    /**
     * -1 means the call-out shows no number.
     */
    private long calloutValue = -1;
    private long calloutMs;
    private PinballNetworking.ResultPayload result;
    private String message = "";

    /**
     * Table units to pixels, set in init(); the table is drawn under this scale.
     */
    private float scale;
    private int x0, y0, tw, th;
    private NeonButton playButton;

    public PinballScreen(BlockPos pos, int best, List<ScoreEntry> top, int pot) {
        super(Component.translatable("minigamesarcade.game.pinball"));
        this.pos = pos;
        this.best = best;
        this.top = top;
        this.pot = pot;
    }

    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.pinball." + key, args).getString();
    }

    /**
     * Free play, or at least one coin in the wallet.
     */
    private boolean canPay() {
        return ClientArcadeState.freePlay() || ClientArcadeState.wallet() >= 1;
    }

    @Override
    protected void init() {
        // Fits the table's height into the window minus 12 px, never scaling above 1.2.
        scale = Math.min(1.2f, (height - 12) / PinballTable.H);
        tw = Math.round(PinballTable.W * scale);
        th = Math.round(PinballTable.H * scale);
        // Centres the table, a 10 px gap and the side column horizontally.
        x0 = (width - tw - 10 - SIDE_W) / 2;
        y0 = (height - th) / 2;
        int sx = x0 + tw + 10;
        // Sits below the display and the wallet; clicking calls start(), and the tag shows the
        // free-play tag or the price 1.
        playButton = addRenderableWidget(new NeonButton(sx, y0 + DMD_H + 30, SIDE_W, 20,
                Component.literal(tr("play")), 0xFF39FF6A, this::start)
                .tag(() -> ClientArcadeState.freePlay()
                        ? Component.translatable("minigamesarcade.coin.free_tag").getString() : "1"));
        PinballArt.ensure(table);
    }

    // ---- the run ----

    private void start() {
        // Only from ATTRACT or RESULT, so repeated presses send a single request.
        if (state != State.ATTRACT && state != State.RESULT) return;
        if (!canPay()) {
            message = Component.translatable("minigamesarcade.coin.need", 1).getString();
            play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
            return;
        }
        state = State.STARTING;
        sentMs = ArcadeFrame.now();
        message = "";
        // Clearing the result stops the side column showing the previous game's tickets.
        result = null;
        play(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.4f, 0.5f);
        ClientPlayNetworking.send(new PinballNetworking.StartPayload(pos));
    }

    /** The server took (or refused) the coin; a granted start begins a game at once. */
    public void onStarted(PinballNetworking.StartedPayload p) {
        // Replies in any other state are ignored; unlike onResult, no token is compared here.
        if (state != State.STARTING) return;
        // The pot updates even when the start is refused.
        pot = p.pot();
        // OK and FREE both begin a game; every other status returns to ATTRACT with a message.
        if (p.status() != PinballNetworking.OK && p.status() != PinballNetworking.FREE) {
            state = State.ATTRACT;
            message = switch (p.status()) {
                case PinballNetworking.NO_FUNDS -> Component.translatable("minigamesarcade.coin.need", 1).getString();
                case PinballNetworking.BUSY -> tr("busy");
                case PinballNetworking.COOLDOWN -> tr("wait");
                default -> Component.translatable("minigamesarcade.coin.invalid").getString();
            };
            play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
            return;
        }
        token = p.token();
        table = new PinballTable(new Random());
        state = State.PLAYING;
        startMs = ArcadeFrame.now();
        // Restarting the clocks here keeps the wait for the reply out of the first frame's elapsed
        // time.
        lastNanos = System.nanoTime();
        pending = 0;
        callout("BALL 1", -1);
        play(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.2f, 0.6f);
    }

    private void submit() {
        // Leaving PLAYING first means run() and removed() cannot submit the same game again.
        state = State.SUBMITTING;
        sentMs = ArcadeFrame.now();
        ClientPlayNetworking.send(new PinballNetworking.SubmitPayload(token, table.score, table.jackpots,
                table.flags(), sentMs - startMs));
    }

    /** The server's verdict on the submitted game. */
    public void onResult(PinballNetworking.ResultPayload p) {
        // Only a reply to the current token, while waiting for one, is taken.
        if (state != State.SUBMITTING || p.token() != token) return;
        state = State.RESULT;
        result = p;
        pot = p.pot();
        // A refused game keeps the old best and top; only the pot updates.
        if (p.status() != PinballNetworking.OK) {
            message = tr("rejected");
            play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.8f);
            return;
        }
        best = p.best();
        top = p.top();
        play(p.jackpot() > 0 ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : SoundEvents.PLAYER_LEVELUP, 1f, 0.7f);
    }

    /** Runs the table for the real time since the last frame (at most 0.1 s of it) and reacts to its events. */
    private void run(long now) {
        // After 5000 ms without a reply, a start falls back to ATTRACT and a submit moves to
        // RESULT with no result, both with a no-response message.
        if ((state == State.STARTING || state == State.SUBMITTING) && now - sentMs > 5000) {
            state = state == State.STARTING ? State.ATTRACT : State.RESULT;
            message = Component.translatable("minigamesarcade.coin.no_response").getString();
        }
        if (state != State.PLAYING) return;
        long t = System.nanoTime();
        // Each frame adds at most 0.1 s of real time; the table then advances a whole number of
        // STEP slices, at most 72 per frame, and the remainder waits in pending.
        pending += Math.min(0.1f, (t - lastNanos) / 1e9f);
        lastNanos = t;
        int steps = Math.min(72, (int) (pending / PinballTable.STEP));
        if (steps > 0) {
            table.advance(steps * PinballTable.STEP);
            pending -= steps * PinballTable.STEP;
        }
        // Events queued during advance are handled once each and then cleared.
        for (PinballTable.Event e : table.events) react(e);
        table.events.clear();
        // Game over submits, which leaves PLAYING, so this fires only once.
        if (table.gameOver) submit();
    }

    private void callout(String text, long value) {
        callout = text;
        calloutValue = value;
        calloutMs = ArcadeFrame.now();
    }

    /** Sound and display call-out for one table event. */
    private void react(PinballTable.Event e) {
        // The first switch plays a sound for physical contacts; the second picks call-out text and
        // a second sound, and events with no text stop after the first.
        long v = e.value();
        PinballTable.Ev type = e.type();
        switch (type) {
            // Bumper pitch varies randomly between 0.9 and 1.2.
            case BUMPER -> play(SoundEvents.NOTE_BLOCK_BASEDRUM.value(), 0.9f + (float) Math.random() * 0.3f, 0.5f);
            case SLING -> play(SoundEvents.NOTE_BLOCK_HAT.value(), 1.6f, 0.5f);
            case FLIP -> play(SoundEvents.PISTON_EXTEND, 2f, 0.15f);
            case LANE, INLANE -> play(SoundEvents.NOTE_BLOCK_BIT.value(), 1.5f, 0.4f);
            case SPIN -> play(SoundEvents.NOTE_BLOCK_HAT.value(), 2f, 0.2f);
            case DROP -> play(SoundEvents.STONE_HIT, 1.2f, 0.6f);
            case HIT, NUDGE -> play(SoundEvents.WOOD_HIT, type == PinballTable.Ev.HIT ? 1.5f : 0.8f, 0.3f);
            case PLUNGE -> play(SoundEvents.PISTON_CONTRACT, 1.4f, 0.4f);
            // Pitch rises with the bonus line's value: v = 3 gives 1.3.
            case BONUS_LINE -> play(SoundEvents.NOTE_BLOCK_BIT.value(), 1f + v * 0.1f, 0.5f);
            case DRAIN, OUTLANE -> play(SoundEvents.NOTE_BLOCK_BASS.value(), 0.6f, 0.6f);
            default -> { }
        }
        String text = switch (type) {
            case LANES_DONE -> "BONUS X";
            case BANK -> "ORE BANK";
            case ORBIT -> "ORBIT";
            case RAMP -> "MINECART";
            case PORTAL -> "PORTAL";
            case LOCK_LIT -> "LOCK IS LIT";
            case LOCK -> "BALL LOCKED";
            case MULTIBALL -> "MULTIBALL";
            case JACKPOT -> "JACKPOT";
            case SUPER_LIT -> "SUPER LIT";
            case SUPER_JACKPOT -> "SUPER JACKPOT";
            case FRENZY_LIT -> "FRENZY LIT";
            case FRENZY -> "CREEPER FRENZY";
            case FRENZY_END -> "FRENZY TOTAL";
            case EXTRA_LIT -> "EXTRA BALL LIT";
            case EXTRA_BALL -> "EXTRA BALL";
            case SHOOT_AGAIN -> "SHOOT AGAIN";
            case BEACON -> "BEACON";
            case COMBO -> "COMBO";
            case SKILL -> "SKILL SHOT";
            case SAVED -> "BALL SAVED";
            case TILT_WARN -> "DANGER";
            case TILT -> "TILT";
            // For NEW_BALL the value is the ball number, as in "BALL 2".
            case NEW_BALL -> "BALL " + v;
            case BALL_SEARCH -> "BALL SEARCH";
            default -> null;
        };
        if (text == null) return;
        // The call-out shows the points scored, if any.
        boolean counted = v > 0 && type != PinballTable.Ev.LOCK_LIT && type != PinballTable.Ev.SHOOT_AGAIN
                && type != PinballTable.Ev.NEW_BALL;
        callout(text, counted ? v : -1);
        switch (type) {
            case JACKPOT, SUPER_JACKPOT, EXTRA_BALL, MULTIBALL ->
                    play(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.2f, 0.6f);
            case TILT, TILT_WARN -> play(SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), 0.6f, 0.8f);
            case SAVED, SHOOT_AGAIN, NEW_BALL -> play(SoundEvents.NOTE_BLOCK_CHIME.value(), 1.2f, 0.6f);
            default -> play(SoundEvents.NOTE_BLOCK_PLING.value(), 1.5f, 0.5f);
        }
    }

    private void play(SoundEvent sound, float pitch, float volume) {
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    // ---- input ----

    private static boolean leftKey(int k) {
        // Left flipper keys; rightKey mirrors them with right shift, slash, D and Right. Space and
        // S also work the plunger during play.
        return k == GLFW.GLFW_KEY_LEFT_SHIFT || k == GLFW.GLFW_KEY_Z || k == GLFW.GLFW_KEY_A || k == GLFW.GLFW_KEY_LEFT;
    }

    private static boolean rightKey(int k) {
        return k == GLFW.GLFW_KEY_RIGHT_SHIFT || k == GLFW.GLFW_KEY_SLASH || k == GLFW.GLFW_KEY_D
                || k == GLFW.GLFW_KEY_RIGHT;
    }

    private static boolean plungerKey(int k) {
        return k == GLFW.GLFW_KEY_SPACE || k == GLFW.GLFW_KEY_DOWN || k == GLFW.GLFW_KEY_S;
    }

    private static boolean nudgeKey(int k) {
        return k == GLFW.GLFW_KEY_UP || k == GLFW.GLFW_KEY_W;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int k = event.key();
        // While playing, every key handled below is consumed; Escape needs two presses within 2000
        // ms.
        if (state == State.PLAYING) {
            if (k == GLFW.GLFW_KEY_ESCAPE) {
                long now = ArcadeFrame.now();
                // Closing leads to removed(), which submits the game as it stands.
                if (now - escArmMs < 2000) onClose();
                else escArmMs = now;
                return true;
            }
            // leftKey(k) is the side argument: true for the left flipper, false for the right.
            if (leftKey(k) || rightKey(k)) table.setFlipper(leftKey(k), true);
            else if (plungerKey(k)) table.setPlunger(true);
            else if (nudgeKey(k)) {
                // The nudge fires only on the first press, until the key is released.
                if (!nudgeHeld) table.nudge();
                nudgeHeld = true;
            } else return super.keyPressed(event);
            return true;
        }
        // Outside play, Space or Enter starts a game; start() ignores the press while a reply is
        // awaited.
        if (k == GLFW.GLFW_KEY_SPACE || k == GLFW.GLFW_KEY_ENTER) {
            start();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean keyReleased(KeyEvent event) {
        int k = event.key();
        // Outside play, releases go to the default handling.
        if (state != State.PLAYING) return super.keyReleased(event);
        if (leftKey(k) || rightKey(k)) table.setFlipper(leftKey(k), false);
        else if (plungerKey(k)) table.setPlunger(false);
        else if (nudgeKey(k)) nudgeHeld = false;
        else return super.keyReleased(event);
        return true;
    }

    /** A game left open is submitted as it stands, so the machine is free again. */
    @Override
    public void removed() {
        if (state == State.PLAYING) submit();
        // The display is closed whenever the screen is removed, after any pending submit.
        dmd.close();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    // ---- drawing ----

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        // The game advances only from the render pass.
        run(now);
        // The play button shows only in ATTRACT and RESULT and is enabled only when canPay()
        // holds.
        playButton.visible = state == State.ATTRACT || state == State.RESULT;
        playButton.active = canPay();

        // A 3 px border behind the table.
        g.fill(x0 - 3, y0 - 3, x0 + tw + 3, y0 + th + 3, 0xFF000000);
        // The scissor clips to the table rectangle, and the translate and scale let drawTable work
        // in table units.
        g.enableScissor(x0, y0, x0 + tw, y0 + th);
        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(x0, y0);
        pose.scale(scale, scale);
        drawTable(g, now);
        pose.popMatrix();
        g.disableScissor();

        int sx = x0 + tw + 10;
        // The display frame is composed first, then drawn scaled into the side column.
        drawDmd(now);
        g.fill(sx - 2, y0 - 2, sx + SIDE_W + 2, y0 + DMD_H + 2, 0xFF1A1A1A);
        dmd.draw(g, sx, y0, SIDE_W, DMD_H, DMD_TINT, now);
        ArcadeFrame.drawWallet(g, font, sx, y0 + DMD_H + 6, SIDE_W, ClientArcadeState.wallet(),
                ClientArcadeState.freePlay());
        // Starts 6 px below the play button, which runs from DMD_H + 30 to DMD_H + 50.
        int y = y0 + DMD_H + 56;
        // Below the play button: the ball or the last result, then the best, the pot and the machine's top 5.
        int cx = sx + SIDE_W / 2;
        // While playing: the ball count and, when Escape is armed, the press-again hint.
        if (state == State.PLAYING) {
            g.centeredText(font, tr("ball", table.ball, PinballTable.BALLS), cx, y, 0xFFE6ECFF);
            if (now - escArmMs < 2000) g.centeredText(font, tr("esc_again"), cx, y + 12, 0xFFFFB74D);
        } else if (result != null && result.status() == PinballNetworking.OK) {
            ArcadeFrame.glowTextCentered(g, font, tr("tickets", result.tickets()), cx, y, 0xFFFFD54F, 0x40);
            if (result.jackpot() > 0) {
                g.centeredText(font, tr("jackpot", result.jackpot()), cx, y + 12, ArcadeFrame.rainbow(now, 0f));
            } else if (result.rank() >= 0) {
                g.centeredText(font, tr("rank", result.rank() + 1), cx, y + 12, 0xFF3EF0FF);
            }
        }
        if (!message.isEmpty() && state != State.PLAYING) {
            // The message shrinks to fit SIDE_W but never grows past scale 1.
            float s = Math.min(1f, SIDE_W / (float) Math.max(1, font.width(message)));
            ArcadeFrame.scaledText(g, font, message, cx, y + 24, s, 0xFFFFB74D, true);
        }
        y += 38;
        g.centeredText(font, tr("best", String.format("%,d", best)), cx, y, 0xFFE6ECFF);
        g.centeredText(font, Component.translatable("minigamesarcade.jackpot.pot", pot).getString(), cx, y + 11,
                ArcadeFrame.rainbow(now, 0.3f));
        ArcadeFrame.drawScoreTable(g, font, top, cx, y + 24, 0xFFE6ECFF);
        // Key hints go at least 76 px below, or level with the bottom of the table, whichever is
        // lower.
        int hy = Math.max(y + 76, y0 + th - 18);
        for (String line : new String[]{tr("keys.flippers"), tr("keys.plunger")}) {
            float s = Math.min(0.75f, SIDE_W / (float) Math.max(1, font.width(line)));
            ArcadeFrame.scaledText(g, font, line, cx, hy, s, 0xFF8A93A8, false);
            hy += 9;
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** The live parts of the table over the painted playfield, in table units. */
    private void drawTable(GuiGraphicsExtractor g, long now) {
        PinballTable t = table;
        PinballArt.drawPlayfield(g);
        boolean blink = now / 150 % 2 == 0;
        for (int i = 0; i < 3; i++) {
            // The skill lane blinks while the ball waits at the plunger or the skill window is
            // open; otherwise a lane lamp is steady once that lane is done.
            boolean skill = (t.waitingPlunge || t.skillUntil > t.time) && i == t.skillLane;
            lamp(g, 73 + i * 28, 49, skill ? 0xFFFFFF : 0xFF3A2A, t.lanes[i] || skill && blink);
        }
        // bonusX − 1 lamps are lit, up to five: bonusX 3 lights the first two.
        for (int m = 0; m < 5; m++) lamp(g, 61 + m * 20, 290, 0xFFC940, t.bonusX > m + 1);
        float[][] shots = {{17, 236}, {38, 214}, {164, 214}, {185, 236}};
        int[] shotColor = {0x3EF0FF, 0xB04DFF, 0xFFB74D, 0x39FF6A};
        // The first shot has no ready condition; its lamp lights only while it flashes.
        boolean[] shotReady = {false, t.jackpotLit[0] || t.lockLit > 0, t.jackpotLit[1] || t.extraLit, t.frenzyLit};
        for (int i = 0; i < 4; i++) {
            // A flashing shot blinks; otherwise a ready shot blinks; otherwise the lamp is off.
            lamp(g, shots[i][0], shots[i][1], shotColor[i], t.shotFlash[i] > 0 ? blink : shotReady[i] && blink);
            lamp(g, 79.5f + i * 15, 259.5f, 0xFFB03A, t.torches[i]);
        }
        // Locked balls light steady lamps, and lit locks blink the next ones: locked 1 with
        // lockLit 1 gives a steady first lamp and a blinking second.
        for (int k = 0; k < 2; k++) lamp(g, 38, 230 + k * 12, 0xB04DFF, k < t.locked || k < t.locked + t.lockLit && blink);
        lamp(g, 185, 254, 0x39FF6A, t.frenzy() || t.frenzyLit && blink);
        lamp(g, 164, 230, 0xFFB74D, t.extraBalls > 0 || t.extraLit && blink);
        // The ball-save lamp is steady while more than 2 table-time units remain and blinks in the
        // last 2.
        lamp(g, 101, 386, 0x39FF6A, t.saveUntil > t.time && (t.saveUntil - t.time > 2 || blink));
        for (PinballTable.Circle c : t.bumpers) {
            boolean hot = t.bumperFlash[c.id()] > 0;
            if (hot) PinballArt.glow(g, c.x(), c.y(), 20, 0x9CFF7A, 200);
            PinballArt.sprite(g, hot ? PinballArt.CREEPER_HOT : PinballArt.CREEPER, c.x(), c.y(), 22, 0xFFFFFFFF);
        }
        for (int i = 0; i < 3; i++) {
            float cx = t.drops[i].x1() + 8.5f;
            if (t.dropFlash[i] > 0) PinballArt.glow(g, cx, 232, 12, 0xFFFFFF, 180);
            if (!t.dropDown[i]) PinballArt.sprite(g, PinballArt.ORE, 64 + i * 16, cx, 229, 12, 0xFFFFFFFF);
        }
        for (int i = 0; i < 2; i++) {
            if (t.slingFlash[i] > 0) PinballArt.glow(g, i == 0 ? 50 : 152, 306, 14, 0xFFFFFF, 200);
        }
        // The blade's half-height is 3·|cos(spinAngle·π)|, rounded: 3 at angle 0 and 0 at angle
        // 0.5.
        int blade = Math.round(3 * Math.abs((float) Math.cos(t.spinAngle * Math.PI)));
        g.fill(9, 180 - blade, 25, 180 + blade + 1, 0xFFB0BEC5);
        for (PinballTable.Flipper f : new PinballTable.Flipper[]{t.left, t.right}) {
            // Eleven sprites per pass run from pivot to tip with a radius tapering from FLIP_R0 to
            // FLIP_R1; the first pass draws the larger outline and the second a core 2.5 px
            // smaller on top.
            for (int pass = 0; pass < 2; pass++) {
                for (int i = 0; i <= 10; i++) {
                    float u = i / 10f;
                    float r = PinballTable.FLIP_R0 + (PinballTable.FLIP_R1 - PinballTable.FLIP_R0) * u;
                    PinballArt.sprite(g, PinballArt.LAMP, f.px + (f.tipX() - f.px) * u, f.py + (f.tipY() - f.py) * u,
                            pass == 0 ? 2 * r + 1 : 2 * r - 1.5f, pass == 0 ? 0xFFC62828 : 0xFFF2F2F2);
                }
            }
        }
        // The plunger tip moves down the lane as pull grows.
        int tip = Math.round(PinballTable.PLUNGER_Y + t.pull * PinballTable.PLUNGER_PULL);
        int lx = (int) PinballTable.LANE_X0;
        g.fill(lx + 7, tip, lx + 11, (int) PinballTable.H, 0xFF8A93A8);
        g.fill(lx + 3, tip, lx + 15, tip + 3, 0xFFC62828);
        // Balls in transit are skipped here and drawn after the overlay, along transitPath, so
        // they appear above it.
        for (PinballTable.Ball b : t.balls) {
            if (b.transit != PinballTable.TR_NONE) continue;
            PinballArt.sprite(g, PinballArt.SHADOW, b.x + 2, b.y + 3, 14, 0xFFFFFFFF);
            PinballArt.sprite(g, PinballArt.BALL, b.x, b.y, 2 * PinballTable.R + 0.5f, 0xFFFFFFFF);
        }
        PinballArt.drawOverlay(g, 255);
        for (PinballTable.Ball b : t.balls) {
            if (b.transit == PinballTable.TR_NONE) continue;
            float len = b.transit == PinballTable.TR_PORTAL ? PinballTable.PORTAL_TIME : PinballTable.MINECART_TIME;
            // Progress from 0 to 1, using the portal or minecart duration that matches the
            // transit.
            float[] p = PinballTable.transitPath(b.transit, b.transitT / len);
            PinballArt.sprite(g, PinballArt.BALL, p[0], p[1], 2 * PinballTable.R + 1.5f, 0xFFFFFFFF);
        }
        // Darkened while tilted; outside play it is darkened further and shows the title.
        if (t.tilted) g.fill(0, 0, (int) PinballTable.W, (int) PinballTable.H, 0x60000000);
        if (state != State.PLAYING) {
            g.fill(0, 0, (int) PinballTable.W, (int) PinballTable.H, 0x70000000);
            ArcadeFrame.neonTitle(g, font, title.getString(), PinballTable.W / 2, 150, 1.6f, now);
            if (state == State.ATTRACT || state == State.RESULT) {
                if (now / 500 % 2 == 0) g.centeredText(font, tr("press"), (int) PinballTable.W / 2, 180, 0xFFE6ECFF);
            }
        }
    }

    private static void lamp(GuiGraphicsExtractor g, float x, float y, int rgb, boolean on) {
        // An unlit lamp draws nothing, leaving the painted playfield.
        if (!on) return;
        PinballArt.glow(g, x, y, 9, rgb, 150);
        PinballArt.sprite(g, PinballArt.LAMP, x, y, 8, 0xFF000000 | rgb);
    }

    /** Composes the DMD frame for the current state. */
    private void drawDmd(long now) {
        PinballDmd d = dmd;
        d.clear();
        int cx = PinballDmd.W / 2;
        PinballTable t = table;
        // During play and submission the display shows, in order of priority: game over, the bonus
        // count line, a call-out from the last 1600 ms, and otherwise the score.
        if (state == State.PLAYING || state == State.SUBMITTING) {
            if (t.gameOver) {
                d.center("GAME OVER", cx, 3, true, 1, 15);
                d.fit(String.format("%,d", t.score), cx, 14, 124, 13);
            } else if ((t.bonusCounting || t.ballEndT >= 0) && t.bonusShown > 0) {
                // bonusShown counts revealed lines from 1; each line holds a type, two factors and
                // an amount, and types below BL_MULT show "a X b", BL_MULT shows its one factor
                // and later types show only the name.
                long[] line = t.bonusLines.get(t.bonusShown - 1);
                String[] names = {"CREEPERS", "ORES", "RAMPS", "ORBITS", "SPINNERS", "LANES", "BONUS X", "TOTAL BONUS"};
                String head = names[(int) line[0]] + (line[0] < PinballTable.BL_MULT ? " " + line[1] + " X " + line[2]
                        : line[0] == PinballTable.BL_MULT ? " " + line[1] : "");
                d.center(head, cx, 3, false, 1, 12);
                d.fit(String.format("%,d", line[3]), cx, 13, 124, 15);
            } else if (now - calloutMs < 1600 && !callout.isEmpty()) {
                // With a number the call-out rises to row 2 and the value goes below its height;
                // without one it is centred at row 9, and its brightness alternates every 100 ms.
                int h = d.fit(callout, cx, calloutValue >= 0 ? 2 : 9, 124, now / 100 % 2 == 0 ? 15 : 11);
                if (calloutValue >= 0) d.center(String.format("%,d", calloutValue), cx, 2 + h + 4, true, 1, 12);
            } else {
                d.fit(String.format("%,d", t.score), cx, 3, 124, 15);
                d.text("BALL " + t.ball, 2, 25, false, 1, 9);
                String bx = t.tilted ? "TILT" : "X" + t.bonusX;
                d.text(bx, PinballDmd.W - 2 - PinballDmd.width(bx, false, 1), 25, false, 1, 9);
            }
        } else if (state == State.RESULT && result != null && result.status() == PinballNetworking.OK) {
            d.center("FINAL SCORE", cx, 2, false, 1, 10);
            d.fit(String.format("%,d", result.score()), cx, 9, 124, 15);
            d.center(result.tickets() + " TICKETS", cx, 25, false, 1, 12);
        } else {
            // The attract display cycles through three pages, each lasting 2500 ms.
            switch ((int) (now / 2500 % 3)) {
                case 0 -> {
                    d.center("CREEPER", cx, 2, true, 2, 15);
                    d.center("PINBALL", cx, 18, true, 1, 12);
                }
                case 1 -> {
                    d.center("YOUR BEST", cx, 3, false, 1, 10);
                    d.fit(String.format("%,d", best), cx, 11, 124, 15);
                }
                default -> {
                    d.center("JACKPOT", cx, 3, false, 1, 10);
                    d.fit(String.format("%,d", pot), cx, 11, 124, 15);
                }
            }
            // Blinks INSERT COIN while the start reply is pending.
            if (state == State.STARTING) d.center("INSERT COIN", cx, 26, false, 1, now / 200 % 2 == 0 ? 15 : 6);
        }
    }
}
