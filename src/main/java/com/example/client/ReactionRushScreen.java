/*
 * Runs a ten-round reaction test on an arcade screen, where each round shows a traffic light, a
 * creeper or a bullseye target after a random delay. tickGame moves each round through WAIT, GO
 * and RESULT: it waits the random delay, times out GO, and after the result pause either starts
 * the next round or calls finish. Key and mouse handlers end a round early, through react for a
 * valid or invalid reaction or through falseStart for input during WAIT. Each round's outcome goes
 * into the results and failed arrays at index round; drawField and overDetail read them for the
 * progress row, averages and summary, and finish turns the average into the score.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.ReactionRules;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/**
 * Reaction Rush. Ten rounds, each with one of three stimuli:
 * <ul>
 *   <li><b>Traffic light</b> — wait, then press SPACE/ENTER or click on green;
 *       pressing early is a false start, waiting too long is a miss.</li>
 *   <li><b>Creeper</b> — appears with a burning fuse and must be clicked before
 *       it explodes; under 250 ms earns a <i>lightning</i> bonus text.</li>
 *   <li><b>Target</b> — a bullseye appears somewhere; click it before its
 *       timer runs out.</li>
 * </ul>
 * The score is derived from the average reaction time.
 */
public class ReactionRushScreen extends ArcadeGameScreen {

    private static final Identifier CREEPER_TEX =
            Identifier.withDefaultNamespace("textures/entity/creeper/creeper.png");

    private static final int ROUNDS = ReactionRules.ROUNDS;

    private static final long WAIT_MS_MIN = ReactionRules.MIN_WAIT_MS;
    private static final long WAIT_MS_MAX = ReactionRules.MAX_WAIT_MS;
    private static final long GO_MS = ReactionRules.TIMEOUT_MS;
    /**
     * How long a round's result text stays up before tickGame advances to the next round.
     */
    private static final long RESULT_MS = 750;

    private enum Kind {CREEPER, LIGHT, TARGET}

    private enum Phase {WAIT, GO, RESULT}

    // ---- round state ----
    private final long[] results = new long[ROUNDS];   // ms; -1 = not played, 1000 = failed
    /**
     * Parallel to results and indexed the same way; true marks a timeout, early reaction, false
     * start or invalid click.
     */
    private final boolean[] failed = new boolean[ROUNDS];
    /**
     * Index of the round in progress; it reaches ROUNDS only when the run finishes, so readers
     * clamp it before indexing.
     */
    private int round;

    private Kind kind = Kind.LIGHT;
    private Phase phase = Phase.WAIT;
    /**
     * Start time of the current phase; once GO begins, react measures the reaction time from it.
     */
    private long phaseStartMs;
    /**
     * Random delay before GO for this round, chosen in beginRound.
     */
    private long waitMs;

    // target (creeper / bullseye) position in field-local px, and its base radius
    private float tx, ty, tr;

    // result text shown briefly after a round
    private String resultText = "";
    /**
     * ARGB colour for resultText, set together with it in react or falseStart.
     */
    private int resultColor;

    // miss feedback
    private long missFlashMs = -1;
    /**
     * A value of -1 means no miss has been recorded, so no miss cross is drawn.
     */
    private float missX, missY;

    /**
     * Time of the last fuse tick sound, reset when GO starts so the first tick waits a full
     * interval.
     */
    private long lastTickSoundMs;

    public ReactionRushScreen(BlockPos cabinetPos) {
        super(cabinetPos, ArcadeGame.REACTION_RUSH);
    }

    @Override
    protected void layoutField(int screenW, int screenH) {
        // Uses the larger field only when the screen is at least 262 pixels tall and 400 wide; for
        // example, 800x480 gives 240x176, while 800x240 gives 200x150.
        boolean big = screenH >= (22 + 176 + 64) && screenW >= 400;
        this.fw = big ? 240 : 200;
        this.fh = big ? 176 : 150;
    }

    @Override
    protected String startHintKey() {
        return "minigamesarcade.reaction_rush.start";
    }

    @Override
    protected String hudCenter(long now) {
        // The Math.min keeps the counter at ROUNDS of ROUNDS after finish raises round to ROUNDS.
        return Component.translatable("minigamesarcade.reaction_rush.hud",
                Math.min(round + 1, ROUNDS), ROUNDS).getString();
    }

    // ================================================================
    //  Round logic
    // ================================================================

    @Override
    protected void resetGame() {
        round = 0;
        phase = Phase.WAIT;
        kind = Kind.LIGHT;
        resultText = "";
        // Resets every slot to -1, so average and the progress row treat it as not played.
        for (int i = 0; i < ROUNDS; i++) {
            results[i] = -1;
            failed[i] = false;
        }
    }

    @Override
    protected void startGame(long now) {
        resetGame();
        beginRound(now);
    }

    private void beginRound(long now) {
        phase = Phase.WAIT;
        phaseStartMs = now;
        // Chooses the delay uniformly between MIN_WAIT_MS inclusive and MAX_WAIT_MS exclusive.
        waitMs = WAIT_MS_MIN + (long) (random.nextDouble() * (WAIT_MS_MAX - WAIT_MS_MIN));
        // Pick a random kind, making an immediate repeat less likely.
        Kind[] kinds = Kind.values();
        Kind next = kinds[random.nextInt(kinds.length)];
        // When the same kind is drawn again, a coin flip moves it to the next kind in enum order,
        // so LIGHT becomes TARGET and TARGET wraps to CREEPER; a repeat then has a chance of one
        // in six instead of one in three.
        if (next == kind && random.nextBoolean()) {
            next = kinds[(next.ordinal() + 1) % kinds.length];
        }
        kind = next;
        float margin = 24;
        // Keeps the target 24 pixels from the left and right edges; with fw 240, tx falls in 24 to
        // 216.
        tx = margin + random.nextFloat() * (fw - margin * 2);
        // The vertical range is 32 to fh minus 38, which keeps clear of the progress row near the
        // bottom; with fh 176 that is 32 to 138.
        ty = margin + 8 + random.nextFloat() * (fh - margin * 2 - 22);
        // Base radius, 14 for the creeper and 9 otherwise; targetScale scales it during GO.
        tr = (kind == Kind.CREEPER) ? 14 : 9;
    }

    /** Record a reaction and show feedback. {@code ok} = valid click. */
    private void react(long now, boolean ok) {
        long reaction = now - phaseStartMs;
        // A valid input that comes faster than ANTICIPATION_MS after GO still fails, since it
        // counts as guessing rather than reacting.
        boolean fail = !ok || reaction < ReactionRules.ANTICIPATION_MS;
        // A failed round stores FAIL_MS, so failures raise the average instead of being skipped.
        long value = fail ? ReactionRules.FAIL_MS : reaction;
        results[round] = value;
        failed[round] = fail;
        phase = Phase.RESULT;
        phaseStartMs = now;
        if (fail) {
            resultText = Component.translatable(
                    reaction < ReactionRules.ANTICIPATION_MS && ok ? "minigamesarcade.reaction_rush.too_fast"
                            : "minigamesarcade.reaction_rush.fail").getString();
            resultColor = 0xFFFF5252;
            playSound(SoundEvents.NOTE_BLOCK_BASS, 0.7f, 0.7f);
            shake(160, 2f);
        } else {
            resultText = reaction + " ms";
            // Colour bands: under 250 ms is green, under 400 is yellow, and slower is orange; for
            // example, 320 ms is yellow with pitch 1.5.
            resultColor = reaction < 250 ? 0xFF39FF6A
                    : reaction < 400 ? 0xFFFFD54F : 0xFFFFB74D;
            float pitch = reaction < 250 ? 2.0f : reaction < 400 ? 1.5f : 1.0f;
            playSound(SoundEvents.NOTE_BLOCK_PLING, pitch, 0.6f);
            // The light's burst comes from the field centre, and the creeper and target bursts
            // come from where they were shown.
            burst(kind == Kind.LIGHT ? fw / 2f : tx,
                    kind == Kind.LIGHT ? fh / 2f - 6 : ty, 18, resultColor, 0.07f, 450);
            if (reaction < 250) {
                floatText(fw / 2f, fh / 2f + 20,
                        Component.translatable("minigamesarcade.reaction_rush.lightning")
                                .getString(),
                        ArcadeFrame.rainbow(now, 0f), 1.0f);
            }
        }
    }

    private void falseStart(long now) {
        // Fails the round right away, with the same FAIL_MS penalty and phase change as a failed
        // react, but with its own text and effects.
        results[round] = ReactionRules.FAIL_MS;
        failed[round] = true;
        phase = Phase.RESULT;
        phaseStartMs = now;
        resultText = Component.translatable("minigamesarcade.reaction_rush.false_start")
                .getString();
        resultColor = 0xFFFF5252;
        playSound(SoundEvents.NOTE_BLOCK_BASS, 0.6f, 0.8f);
        shake(200, 2.5f);
        flash(0xFF3030, 200, 70);
    }

    @Override
    protected void tickGame(long now) {
        // Time spent in the current phase; each switch arm compares it against that phase's limit.
        long dt = now - phaseStartMs;
        switch (phase) {
            case WAIT -> {
                if (dt >= waitMs) {
                    phase = Phase.GO;
                    // Restarting the phase clock here makes reaction times count from the moment
                    // the stimulus appears, not from the start of the round.
                    phaseStartMs = now;
                    lastTickSoundMs = now;
                    switch (kind) {
                        case CREEPER -> playUi(SoundEvents.CREEPER_PRIMED, 1.0f, 0.6f);
                        case LIGHT -> playSound(SoundEvents.NOTE_BLOCK_BELL, 2.0f, 0.6f);
                        case TARGET -> playSound(SoundEvents.NOTE_BLOCK_HAT, 1.6f, 0.5f);
                    }
                }
            }
            case GO -> {
                if (kind == Kind.CREEPER) {
                    // Fuse: accelerating tick, then the explosion.
                    long interval = Math.max(60, 260 - dt / 6);
                    if (now - lastTickSoundMs > interval) {
                        lastTickSoundMs = now;
                        playSound(SoundEvents.NOTE_BLOCK_HAT, 1.0f + dt / 1400.0f, 0.25f);
                    }
                }
                // Reaching GO_MS with no valid input ends the round as a failure; the creeper also
                // explodes.
                if (dt >= GO_MS) {
                    // Timed out.
                    if (kind == Kind.CREEPER) {
                        burst(tx, ty, 40, 0xFFE0E0E0, 0.12f, 600);
                        burst(tx, ty, 20, 0xFF6BCB3C, 0.09f, 500);
                        shake(380, 5f);
                        flash(0x00FFFFFF, 220, 140);
                        playSound(SoundEvents.NOTE_BLOCK_BASEDRUM, 0.5f, 1.0f);
                    }
                    react(now, false);
                    // Must come after react, because react sets the generic fail text, and this
                    // replaces it with boom or too_slow.
                    resultText = Component.translatable(
                            kind == Kind.CREEPER ? "minigamesarcade.reaction_rush.boom"
                                    : "minigamesarcade.reaction_rush.too_slow").getString();
                }
            }
            case RESULT -> {
                if (dt >= RESULT_MS) {
                    // After the result pause the round advances; past the last round the run
                    // finishes instead of starting another round.
                    round++;
                    if (round >= ROUNDS) {
                        finish(now);
                    } else {
                        beginRound(now);
                    }
                }
            }
        }
    }

    /**
     * Averages every played round, with failed rounds counting as FAIL_MS, and skips the -1 slots;
     * for example, 210 and 305 give 515/2 = 257.5, which rounds to 258, and with no rounds played
     * it returns 0 instead of dividing by zero.
     */
    private long average() {
        long sum = 0;
        int n = 0;
        for (long r : results) {
            if (r >= 0) {
                sum += r;
                n++;
            }
        }
        return n == 0 ? 0 : Math.round((double) sum / n);
    }

    private void finish(long now) {
        long avg = average();
        this.score = ReactionRules.scoreFor(avg);
        boolean allOk = true;
        for (boolean f : failed) {
            allOk &= !f;
        }
        // Perfect requires that no round failed and that the average is below 300 ms.
        this.perfect = allOk && avg < 300;
        finishRun();
    }

    // ================================================================
    //  Input
    // ================================================================

    @Override
    protected boolean gameKeyPressed(KeyEvent event) {
        int key = event.key();
        if (key != GLFW.GLFW_KEY_SPACE && key != GLFW.GLFW_KEY_ENTER) {
            // Any other key returns false, so the base screen can handle it.
            return false; // let arrows etc. fall through
        }
        long now = ArcadeFrame.now();
        if (phase == Phase.WAIT) {
            if (kind == Kind.LIGHT) {
                // Only the traffic light punishes an early key press; during WAIT for the creeper
                // or target, the key is consumed and nothing happens.
                falseStart(now);
            }
            return true; // consumed
        }
        if (phase == Phase.GO && kind == Kind.LIGHT) {
            react(now, true);
            return true;
        }
        // Space and Enter during RESULT, or during GO for the creeper or target, are consumed but
        // ignored, since those rounds need a click.
        return true;
    }

    @Override
    protected boolean gameMouseClicked(double fx, double fy, int button) {
        // fx and fy are field-local; right clicks and clicks outside the fw by fh field go back to
        // the caller.
        if (button != 0 || fx < 0 || fy < 0 || fx >= fw || fy >= fh) {
            return false;
        }
        long now = ArcadeFrame.now();
        if (phase == Phase.WAIT) {
            // Unlike a key press, a click during WAIT is a false start for all three kinds.
            falseStart(now);
            return true;
        }
        if (phase != Phase.GO) {
            return true;
        }
        if (kind == Kind.LIGHT) {
            react(now, true);
            return true;
        }
        // The hit test uses the radius as it is currently drawn, plus 2 pixels of slack, and
        // compares squared distances; for example, a creeper at dt 0 has r 14, so a click up to 16
        // pixels from the centre hits.
        float r = tr * targetScale(now - phaseStartMs);
        double dx = fx - tx, dy = fy - ty;
        if (dx * dx + dy * dy <= (r + 2) * (r + 2)) {
            react(now, true);
        } else {
            // A miss leaves the round running; it only records where the miss cross is drawn and
            // plays a snare.
            missFlashMs = now;
            missX = (float) fx;
            missY = (float) fy;
            playSound(SoundEvents.NOTE_BLOCK_SNARE, 0.6f, 0.4f);
        }
        return true;
    }

    /** Scale of the click target from its current pop-in / shrink animation. */
    private float targetScale(long dt) {
        if (kind == Kind.CREEPER) {
            // Swells as the fuse burns.
            return 1.0f + 0.35f * clamp01(dt / (float) GO_MS);
        }
        float pop = clamp01(dt / 120f);
        // The light and the bullseye pop in over the first 120 ms through easeOutBack, then shrink
        // to 0.75 of that by GO_MS; for example, at dt 60 the pop input is 0.5.
        return easeOutBack(pop) * (1.0f - 0.25f * clamp01(dt / (float) GO_MS));
    }

    // ================================================================
    //  Rendering
    // ================================================================

    @Override
    protected void drawField(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int x0 = gx0, y0 = gy0;
        boolean go = state == State.PLAYING && phase == Phase.GO;
        // The background turns dark green only during a light's GO, as a second signal to react.
        int bg = (go && kind == Kind.LIGHT) ? 0xFF062010 : 0xFF0A0614;
        g.fill(x0, y0, x0 + fw, y0 + fh, bg);
        // Draws six nested accent outlines, each 10 pixels further in, with alpha rising from 8 to
        // 18.
        for (int i = 0; i < 6; i++) {
            int a = 8 + i * 2;
            int inset = i * 10;
            g.outline(x0 + inset, y0 + inset, fw - inset * 2, fh - inset * 2,
                    ArcadeFrame.withAlpha(game.accent(), a));
        }

        if (state == State.PLAYING) {
            long dt = now - phaseStartMs;
            switch (kind) {
                case CREEPER -> drawCreeper(g, now, dt);
                case LIGHT -> drawLight(g, now, dt);
                case TARGET -> drawTarget(g, now, dt);
            }
            // The creeper and target show nothing during WAIT, so a pulsing wait prompt and a hint
            // fill the field; the light instead shows its red lamp.
            if (phase == Phase.WAIT && kind != Kind.LIGHT) {
                float pulse = 0.5f + 0.5f * (float) Math.sin(now / 160.0);
                ArcadeFrame.scaledText(g, font,
                        Component.translatable("minigamesarcade.reaction_rush.wait")
                                .getString(),
                        x0 + fw / 2f, y0 + fh / 2f - 10, 1.4f,
                        ArcadeFrame.lerpColor(0xFFFF8080, 0xFFFFFFFF, pulse), true);
                String hint = Component.translatable(kind == Kind.CREEPER
                                ? "minigamesarcade.reaction_rush.hint_creeper"
                                : "minigamesarcade.reaction_rush.hint_target")
                        .getString();
                g.centeredText(font, hint, x0 + fw / 2, y0 + fh / 2 + 8, 0xFF8A93A8);
            }
            if (phase == Phase.RESULT) {
                float p = clamp01(dt / 160f);
                // The result text starts at scale 1.6 and settles to 1.0 over 160 ms.
                float s = 1.0f + 0.6f * (1 - p);
                ArcadeFrame.scaledText(g, font, resultText, x0 + fw / 2f, y0 + 14, s,
                        resultColor, true);
            }
            // miss flash
            if (missFlashMs >= 0 && now - missFlashMs < 250) {
                // The miss cross fades from alpha 192 to 0 over 250 ms, reaching 96 at 125 ms, and
                // is drawn as a 7x1 bar and a 1x7 bar crossing at the click point.
                int a = (int) (192 * (1 - (now - missFlashMs) / 250f));
                g.fill(x0 + (int) missX - 3, y0 + (int) missY,
                        x0 + (int) missX + 4, y0 + (int) missY + 1,
                        ArcadeFrame.withAlpha(0xFFFF5252, a));
                g.fill(x0 + (int) missX, y0 + (int) missY - 3,
                        x0 + (int) missX + 1, y0 + (int) missY + 4,
                        ArcadeFrame.withAlpha(0xFFFF5252, a));
            }
        } else {
            // Idle / over: showcase all three graphics.
            float bob = (float) Math.sin(now / 300.0) * 2f;
            // When no run is in progress, the light, creeper and bullseye bob side by side, and
            // the light toggles green every 700 ms.
            int cy = y0 + fh / 2 + 34;
            lightGraphic(g, x0 + fw / 2 - 52, cy - 14 + (int) bob, 0.55f,
                    ((now / 700) % 2 == 0));
            creeperFace(g, x0 + fw / 2f, cy - bob, 9, 0);
            targetGraphic(g, x0 + fw / 2f + 52, cy + bob, 8);
        }

        // ---- Progress row: one box per round, coloured by its result ----
        int boxW = 14, gap = 3;
        // Centres a row of ROUNDS boxes 14 pixels wide with 3-pixel gaps above the bottom edge of
        // the field.
        int total = ROUNDS * boxW + (ROUNDS - 1) * gap;
        int bx = x0 + fw / 2 - total / 2;
        int by = y0 + fh - 12;
        for (int i = 0; i < ROUNDS; i++) {
            int x = bx + i * (boxW + gap);
            long r = results[i];
            int col;
            if (r < 0) {
                // The current round's empty box blinks between alpha 96 and 48 every 300 ms, and
                // other unplayed boxes stay dim.
                col = (i == round && state == State.PLAYING)
                        ? ArcadeFrame.withAlpha(0xFFFFFF,
                        (now / 300) % 2 == 0 ? 96 : 48)
                        : 0x30FFFFFF;
            } else if (failed[i]) {
                col = 0xFFFF5252;
            } else {
                // Successful rounds use the same colour bands as the result text in react.
                col = r < 250 ? 0xFF39FF6A : r < 400 ? 0xFFFFD54F : 0xFFFFB74D;
            }
            g.fill(x, by, x + boxW, by + 8, ArcadeFrame.withAlpha(col, 80));
            g.outline(x, by, boxW, 8, col);
        }

        // Live average readout once at least one round is done.
        if (state == State.PLAYING && round > 0) {
            String avg = Component.translatable("minigamesarcade.reaction_rush.avg",
                    average()).getString();
            // Draws the average at 0.7 scale inside a push/pop, so the scale does not reach later
            // drawing.
            g.pose().pushMatrix();
            g.pose().translate(x0 + 4, y0 + 4);
            g.pose().scale(0.7f, 0.7f);
            g.text(font, avg, 0, 0, 0xFF8A93A8, true);
            g.pose().popMatrix();
        }
    }

    /** Traffic light graphic; red while waiting, green on go. */
    private void drawLight(GuiGraphicsExtractor g, long now, long dt) {
        // Clamping the index keeps reads inside the array when round has reached ROUNDS; in
        // RESULT, the light stays green only if this round succeeded.
        boolean green = phase == Phase.GO
                || (phase == Phase.RESULT && !failed[Math.min(round, ROUNDS - 1)]);
        int cx = gx0 + fw / 2;
        int top = gy0 + 22;
        lightGraphic(g, cx - 14, top, 1.0f, green);
        String label = Component.translatable(phase == Phase.WAIT
                        ? "minigamesarcade.reaction_rush.hint_light"
                        : "minigamesarcade.reaction_rush.go").getString();
        int col = phase == Phase.WAIT ? 0xFF8A93A8 : 0xFF39FF6A;
        if (phase != Phase.RESULT) {
            g.centeredText(font, label, cx, top + 90, col);
        }
    }

    /**
     * Draws in a local 28x76 housing frame with the pole below it, translated and scaled, so the
     * same shape works at full size and at 0.55 in the showcase.
     */
    private void lightGraphic(GuiGraphicsExtractor g, int x, int y, float scale, boolean green) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(scale, scale);
        // pole
        g.fill(12, 76, 16, 86, 0xFF2A2A34);
        // housing
        g.fill(0, 0, 28, 76, 0xFF15151C);
        g.outline(0, 0, 28, 76, 0xFF3A3A48);
        int red = green ? 0xFF3A0E0E : 0xFFFF3030;
        int amber = 0xFF3A2A0A;
        int grn = green ? 0xFF39FF6A : 0xFF0E2A14;
        // Only the lit lamp gets a halo disc, and the amber lamp is always dark.
        if (!green) {
            ArcadeFrame.disc(g, 14, 14, 13, 0x40FF3030);
        } else {
            ArcadeFrame.disc(g, 14, 62, 14, 0x5039FF6A);
        }
        ArcadeFrame.disc(g, 14, 14, 9, red);
        ArcadeFrame.disc(g, 14, 38, 9, amber);
        ArcadeFrame.disc(g, 14, 62, 9, grn);
        ArcadeFrame.disc(g, 11, 11, 2.5f, 0x60FFFFFF);
        ArcadeFrame.disc(g, 11, 59, 2.5f, 0x60FFFFFF);
        g.pose().popMatrix();
    }

    /** Creeper face that swells and flashes white as the fuse burns. */
    private void drawCreeper(GuiGraphicsExtractor g, long now, long dt) {
        if (phase == Phase.WAIT) {
            return; // not primed yet
        }
        // After a successful click the creeper stays drawn at base size; after a timeout or a
        // failed click it disappears.
        if (phase == Phase.RESULT && failed[Math.min(round, ROUNDS - 1)]) {
            return; // hidden after a failed round
        }
        float s = (phase == Phase.GO) ? targetScale(dt) : 1.0f;
        int whiteA = 0;
        if (phase == Phase.GO) {
            // Faster flashing as it gets bigger.
            long period = Math.max(70, 300 - dt / 5);
            whiteA = ((now / period) % 2 == 0)
                    ? (int) (48 + 144 * clamp01(dt / (float) GO_MS)) : 0;
        }
        creeperFace(g, gx0 + tx, gy0 + ty, tr * s, whiteA);
    }

    private void creeperFace(GuiGraphicsExtractor g, float cx, float cy, float half, int whiteA) {
        // The size is at least 2 pixels, and the blit copies the 8x8 region at (8,8) of the 64x32
        // texture, stretched to that size.
        int size = Math.max(2, Math.round(half * 2));
        int x = Math.round(cx - size / 2f), y = Math.round(cy - size / 2f);
        // A translucent black border 2 pixels wide is drawn behind the face as a shadow.
        g.fill(x - 2, y - 2, x + size + 2, y + size + 2, 0x60000000);
        g.blit(RenderPipelines.GUI_TEXTURED, CREEPER_TEX, x, y,
                8f, 8f, size, size, 8, 8, 64, 32);
        if (whiteA > 0) {
            g.fill(x, y, x + size, y + size, ArcadeFrame.withAlpha(0xFFFFFF, whiteA));
        }
    }

    /** Red/white bullseye with a draining timer bar. */
    private void drawTarget(GuiGraphicsExtractor g, long now, long dt) {
        if (phase != Phase.GO) {
            return; // only visible while live
        }
        float s = targetScale(dt);
        targetGraphic(g, gx0 + tx, gy0 + ty, tr * s);
        // Timer bar under the target.
        float left = 1.0f - clamp01(dt / (float) GO_MS);
        // The bar spans the base diameter 2*tr, not the animated size, and shrinks linearly to
        // zero at GO_MS.
        int w = (int) (tr * 2f * left);
        int x = Math.round(gx0 + tx - tr), y = Math.round(gy0 + ty + tr + 3);
        g.fill(x, y, x + w, y + 1, ArcadeFrame.withAlpha(0xFFFFD54F, 192));
    }

    private void targetGraphic(GuiGraphicsExtractor g, float cx, float cy, float r) {
        // Skips radii too small to draw, such as a target that is only starting to pop in.
        if (r <= 0.5f) {
            return;
        }
        ArcadeFrame.disc(g, cx, cy, r + 1.5f, 0x80000000);     // shadow ring
        ArcadeFrame.disc(g, cx, cy, r, 0xFFFF3030);            // red
        ArcadeFrame.disc(g, cx, cy, r * 0.72f, 0xFFFFFFFF);    // white
        ArcadeFrame.disc(g, cx, cy, r * 0.45f, 0xFFFF3030);    // red
        ArcadeFrame.disc(g, cx, cy, r * 0.18f, 0xFFFFFFFF);    // bullseye
    }

    @Override
    protected String overDetail() {
        // The best time is taken from successful rounds only; if none succeeded, Long.MAX_VALUE is
        // left and the summary shows "-" instead.
        long best = Long.MAX_VALUE;
        int fails = 0;
        for (int i = 0; i < ROUNDS; i++) {
            if (results[i] >= 0 && !failed[i]) {
                best = Math.min(best, results[i]);
            }
            if (failed[i]) {
                fails++;
            }
        }
        return Component.translatable("minigamesarcade.reaction_rush.detail",
                average(), best == Long.MAX_VALUE ? "-" : String.valueOf(best), fails)
                .getString();
    }
}
