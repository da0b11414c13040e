/*
 * Runs a Flappy-style game on top of ArcadeGameScreen. Keys and mouse clicks call flap, tickGame
 * feeds wall-clock time into a fixed-step loop that calls step, and drawField renders a frame
 * blended between the last two steps. The phase goes from GET_READY to FLYING on the first flap. A
 * pillar hit leads to DYING and then LANDED, while a ground hit goes straight to LANDED, and
 * finishRun follows 650 simulated ms after landing. Pillars are made lazily from their index ahead
 * of the view and dropped behind it, and nextScoreIndex makes them score strictly in index order.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.FlappyRules;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

/**
 * Flappy Phantom. The phantom flies on a fixed-timestep simulation: each step
 * adds gravity to vertical velocity (capped at a terminal speed) and then
 * integrates velocity into position, and every flap <b>overwrites</b> velocity
 * with a fixed upward thrust.
 *
 * <p>Presentation is a parallax stack of stars, moon, two cloud layers, hills,
 * the scrolling pillars and a theme-coloured ground strip; a new theme is
 * announced every 10 pillars. The phantom stays at x = 52 in virtual
 * coordinates while the pillars scroll past it.
 */
public class FlappyPhantomScreen extends ArcadeGameScreen {

    // sprite sheet, addressed in texture pixels
    private static final Identifier ATLAS =
            Identifier.fromNamespaceAndPath("minigamesarcade", "textures/gui/flappy_phantom.png");
    /**
     * Atlas size in texture pixels, passed to every blit so that u/v offsets map onto the right
     * part of the sheet.
     */
    private static final int AW = 128, AH = 64;

    private enum Phase { GET_READY, FLYING, DYING, LANDED }

    /** A pillar pair; theme is frozen at spawn time so old pillars keep their colours. */
    private record Pillar(int index, float gapCenter, float gap, int theme) {
        /**
         * World x of the pillar's left edge, derived only from its index, so a probe pillar can
         * test a position before a real one is built; index 0 sits FIRST_PILLAR_DIST ahead of the
         * phantom's x.
         */
        float left() { return FlappyRules.PHANTOM_X + FlappyRules.FIRST_PILLAR_DIST + index * FlappyRules.PILLAR_SPACING; }
    }

    /**
     * Wing animation frames in ping-pong order; each value picks a 32-px-wide column in atlas row
     * 0.
     */
    private static final int[] WING_CYCLE = {0, 1, 2, 1};
    /**
     * Hill heights in virtual px, tiled cyclically with floorMod, so the skyline repeats every 24
     * columns (24 × 12 = 288 px).
     */
    private static final int[] HILLS =
            {14, 22, 18, 30, 26, 12, 20, 34, 24, 16, 28, 19, 13, 25, 31, 17, 21, 27, 15, 23, 29, 18, 26, 20};
    private static final int HILL_W = 12;
    private static final int STARS = 40;

    private final List<Pillar> pillars = new ArrayList<>();
    /**
     * Filled once from a fixed seed in the constructor, so the sky looks the same in every run.
     */
    private final float[] starX = new float[STARS];
    private final float[] starY = new float[STARS];

    private Phase phase = Phase.GET_READY;
    // simulation state in virtual px (144 px tall)
    private float y, vy, angle;
    /**
     * Only FLYING advances this, so pillars stay frozen while the phantom waits, dies or lies on
     * the ground.
     */
    private double dist;        // world distance traveled (px)
    /**
     * Advances in GET_READY as well, so the backdrop keeps scrolling before the first flap.
     */
    private double decor;       // cosmetic distance: cloud/land layer scroll (px)
    // previous step snapshots for render interpolation
    private float prevY, prevAngle;
    private double prevDist, prevDecor;

    /**
     * Animation timers (flap boost, hurt flash, landing delay) are measured against this, so they
     * pause whenever the simulation pauses.
     */
    private double simMs;       // elapsed fixed-time
    /**
     * Whatever is left under one step also serves as the render interpolation fraction in
     * drawField.
     */
    private double acc;         // leftover ms since last step
    private long lastMs;
    private double flapBoostUntil;
    /**
     * A value of -1 means the phantom has not landed yet; land sets it to the current sim time.
     */
    private double landedAt = -1;
    /**
     * Index of the next pillar to score, which is also the number of pillars cleared this run; it
     * picks the theme for the HUD and the ground strip.
     */
    private int nextScoreIndex;
    /**
     * Counted only for the game-over detail text.
     */
    private int flaps;
    /**
     * Set on the first flap key press and cleared on release, so key auto-repeat cannot flap again
     * while the key is held.
     */
    private boolean flapHeld;
    private double hitAt = -1;  // hurt-flash timestamp

    public FlappyPhantomScreen(BlockPos cabinetPos) {
        super(cabinetPos, ArcadeGame.FLAPPY_PHANTOM);
        // The fixed seed 7 gives a repeatable star layout; gameplay randomness uses the inherited
        // random instead.
        Random r = new Random(7L);
        for (int i = 0; i < STARS; i++) {
            // The range 0–400 matches the wrap width used when stars scroll in drawField.
            starX[i] = r.nextFloat() * 400f;
            starY[i] = 4 + r.nextFloat() * 92;
        }
    }

    @Override
    protected void layoutField(int screenW, int screenH) {
        // A larger playfield is used only when the screen is at least 400 × 262.
        boolean big = screenH >= 262 && screenW >= 400;
        fw = big ? 250 : 210;
        fh = big ? 176 : 150;
    }

    @Override protected String startHintKey() { return "minigamesarcade.flappy_phantom.start"; }

    @Override
    protected String hudCenter(long now) {
        // The theme of the next pillar to be scored, looked up as a translation key.
        return Component.translatable("minigamesarcade.flappy_phantom.theme." + FlappyRules.theme(nextScoreIndex)).getString();
    }

    @Override
    protected String overDetail() {
        return Component.translatable("minigamesarcade.flappy_phantom.detail", score, flaps).getString();
    }

    // --- lifecycle -------------------------------------------------------

    @Override
    protected void resetGame() {
        // decor and prevDecor are not reset here, so the backdrop scroll carries on across runs.
        pillars.clear();
        phase = Phase.GET_READY;
        // 58.5 is the centre of the idle bob, so the start position matches the bob in step and
        // drawField.
        prevY = y = 58.5f;
        vy = 0;
        prevAngle = angle = 0;
        prevDist = dist = 0;
        simMs = 0; acc = 0;
        lastMs = ArcadeFrame.now();
        flapBoostUntil = 0;
        landedAt = -1; hitAt = -1;
        nextScoreIndex = 0;
        flaps = 0;
        flapHeld = false;
    }

    @Override
    protected void startGame(long now) {
        resetGame();
        lastMs = now; // discard idle time from before the run
    }

    /**
     * Screen px per virtual px. With fh 176 and the 144-px world height from the field comment,
     * this gives about 1.22.
     */
    private float scale() { return fh / FlappyRules.WORLD_H; }
    /**
     * Visible world width in virtual px; for example 250 / 1.22 is about 204.
     */
    private float viewW() { return fw / scale(); }

    // --- input -----------------------------------------------------------

    @Override
    protected boolean gameKeyPressed(KeyEvent event) {
        int key = event.key();
        // Space, W, the up arrow, or the player's bound jump or forward key all count as flap
        // keys.
        boolean flapKey = key == InputConstants.KEY_SPACE
                || key == InputConstants.KEY_W
                || key == InputConstants.KEY_UP
                || minecraft.options.keyJump.matches(event)
                || minecraft.options.keyUp.matches(event);
        if (!flapKey) return false;
        if (!flapHeld) {
            flapHeld = true;
            flap();
        }
        // The event is consumed even when a held key is ignored, so the base screen never sees
        // flap keys.
        return true;
    }

    @Override
    protected boolean gameKeyReleased(KeyEvent event) {
        int key = event.key();
        boolean flapKey = key == InputConstants.KEY_SPACE
                || key == InputConstants.KEY_W
                || key == InputConstants.KEY_UP
                || minecraft.options.keyJump.matches(event)
                || minecraft.options.keyUp.matches(event);
        if (flapKey) {
            flapHeld = false;
            return true;
        }
        return false;
    }

    @Override
    protected boolean gameMouseClicked(double fx, double fy, int button) {
        // Only the left or right button flaps; clicks do not touch flapHeld, so each click flaps.
        if (button != 0 && button != 1) return false;
        flap();
        return true;
    }

    private void flap() {
        // The first flap starts the run and, in the same call, also applies the thrust below.
        if (phase == Phase.GET_READY) phase = Phase.FLYING;
        // Flaps are ignored in DYING and LANDED.
        if (phase != Phase.FLYING) return;
        vy = FlappyRules.FLAP_VY;
        // For 260 ms of sim time the wings beat faster (see drawPhantom).
        flapBoostUntil = simMs + 260;
        flaps++;
        playUi(SoundEvents.PHANTOM_FLAP, 1.25f + random.nextFloat() * 0.2f, 0.55f);
        float s = scale();
        // Particles are placed in screen px, so virtual coordinates are multiplied by scale.
        burst(44f * s, (y + 2) * s, 3, 0x80C8D6FF, 0.02f, 260);
    }

    // --- fixed-timestep simulation --------------------------------------

    @Override
    protected void tickGame(long now) {
        // The frame time is clamped to 0–100 ms, so a clock going backwards adds nothing and a
        // long stall adds at most 100 ms of steps instead of a burst of catch-up steps.
        double frame = Math.max(0, Math.min(100, now - lastMs));
        lastMs = now;
        acc += frame;
        while (acc >= FlappyRules.STEP_MS) {
            acc -= FlappyRules.STEP_MS;
            // The state is saved before each step so drawField can blend from it toward the new
            // state.
            prevY = y; prevAngle = angle; prevDist = dist; prevDecor = decor;
            simMs += FlappyRules.STEP_MS;
            step(FlappyRules.STEP_MS);
            // Returning here leaves any remaining acc unused, and no step runs after finishRun.
            if (phase == Phase.LANDED && simMs - landedAt > 650) {
                finishRun();
                return;
            }
        }
    }

    private void step(float dt) {
        switch (phase) {
            case GET_READY -> {
                // idle bob
                y = 58.5f + (float) Math.sin(simMs / 260.0) * 3f;
                decor += 0.03 * dt;
            }
            case FLYING -> {
                // Scroll speed is chosen from the current score.
                float speed = FlappyRules.speed(score);
                // Gravity is added first and then capped, and position uses the capped velocity.
                vy = Math.min(FlappyRules.MAX_FALL_VY, vy + FlappyRules.GRAVITY * dt);
                y += vy * dt;            // position integrates the post-update velocity
                dist += speed * dt;
                decor += speed * dt;
                // A soft ceiling at y = 4: the phantom is pinned there and any upward velocity is
                // dropped, while a downward one is kept.
                if (y < 4f) {
                    y = 4f;
                    vy = Math.max(0, vy);
                }
                // Pillars are generated before scoring and collision, so both see every pillar up
                // to the horizon.
                ensurePillars();
                checkScore();
                // The ground is tested first, and break skips the pillar test once the run has
                // ended.
                if (y + FlappyRules.HIT_HALF_H >= FlappyRules.GROUND_Y) { die(false); break; }
                if (hitsPillar()) { die(true); break; }
            }
            case DYING -> {
                // A fixed gentler gravity capped at 0.36 px/ms; dist does not advance, so the
                // world stops while the phantom falls. Starting from vy = -0.07 it first rises a
                // little.
                vy = Math.min(0.36f, vy + 0.000715f * dt);
                y += vy * dt;
                if (y + FlappyRules.HIT_HALF_H >= FlappyRules.GROUND_Y) land();
            }
            case LANDED -> { /* settled briefly, then finishRun() */ }
        }
        // smooth nose-up / nose-dive angle; straight down once hit
        float target;
        if (phase == Phase.DYING || phase == Phase.LANDED) {
            target = 90f;
        } else if (phase == Phase.GET_READY) {
            target = 0f;
        } else {
            // Rising aims nose-up at -24°. Falling tilts with the square of the fraction of
            // terminal speed: half of MAX_FALL_VY gives 0.25 × 110 = 27.5°, capped at 80°.
            target = vy < 0 ? -24f : Math.min(80f, (vy / FlappyRules.MAX_FALL_VY) * (vy / FlappyRules.MAX_FALL_VY) * 110f);
        }
        // Turning toward a smaller angle (nose up) is about three times faster than diving; the
        // per-step fraction is clamped to 1 so the angle never overshoots.
        float rate = target < angle ? 0.025f : 0.008f;
        angle += (target - angle) * Math.min(1f, rate * dt);
    }

    private void ensurePillars() {
        // Pillars are created until the next left edge lies more than one spacing past the right
        // edge of the view.
        double horizon = dist + viewW() + FlappyRules.PILLAR_SPACING;
        // New pillars carry on from the last index, so indices stay consecutive even after old
        // ones are removed.
        int next = pillars.isEmpty() ? 0 : pillars.get(pillars.size() - 1).index() + 1;
        while (true) {
            Pillar probe = new Pillar(next, 0, 0, 0);
            if (probe.left() > horizon) break;
            float gap = FlappyRules.gap(next);
            // Gap centres are limited so the gap stays at least 14 px below the top and 10 px
            // above the ground.
            float lo = gap / 2f + 14, hi = FlappyRules.GROUND_Y - gap / 2f - 10;
            float c = lo + random.nextFloat() * (hi - lo);
            // keep consecutive gap centres within 52 px of each other
            if (!pillars.isEmpty()) {
                float prev = pillars.get(pillars.size() - 1).gapCenter();
                // Clamping to the previous centre ± 52 keeps jumps flyable; for example, prev 60
                // and a random 130 become 112.
                c = Math.max(prev - 52, Math.min(prev + 52, c));
            }
            pillars.add(new Pillar(next, c, gap, FlappyRules.theme(next)));
            next++;
        }
        // A pillar is dropped once its right edge is more than 40 px left of the view's left edge
        // (world x = dist).
        pillars.removeIf(p -> p.left() + FlappyRules.PILLAR_W + 40f < dist);
    }

    private void checkScore() {
        // The phantom's x in world coordinates.
        double phantomTrackX = dist + FlappyRules.PHANTOM_X;
        for (Pillar p : pillars) {
            // A pillar scores once its right edge passes the phantom. Matching nextScoreIndex
            // counts each pillar once and in order.
            if (p.index() == nextScoreIndex && p.left() + FlappyRules.PILLAR_W < phantomTrackX) {
                nextScoreIndex++;
                float s = scale();
                addScore(1, FlappyRules.PHANTOM_X * s, (y - 12) * s, 0xFF3EF0FF);
                playUi(SoundEvents.ARROW_HIT_PLAYER, 1.0f, 0.45f);
                // Each time the count reaches a multiple of THEME_EVERY, the new theme is
                // announced.
                if (nextScoreIndex % FlappyRules.THEME_EVERY == 0) {
                    String name = Component.translatable("minigamesarcade.flappy_phantom.theme."
                            + FlappyRules.theme(nextScoreIndex)).getString();
                    floatText(fw / 2f, fh * 0.30f, name, 0xFFFFD54F, 1.0f);
                    playSound(SoundEvents.NOTE_BLOCK_CHIME, 1.5f, 0.5f);
                }
            }
        }
    }

    /** Box test of the phantom against the solid parts of every pillar in view. */
    private boolean hitsPillar() {
        float half = FlappyRules.HIT_HALF_H;
        float x0 = FlappyRules.PHANTOM_X - FlappyRules.HIT_HALF_W, x1 = FlappyRules.PHANTOM_X + FlappyRules.HIT_HALF_W;
        for (Pillar p : pillars) {
            float left = (float) (p.left() - dist);
            // Pillars that do not overlap the hitbox horizontally are skipped.
            if (x1 <= left || x0 >= left + FlappyRules.PILLAR_W) continue;
            float top = p.gapCenter() - p.gap() / 2f, bottom = p.gapCenter() + p.gap() / 2f;
            // Any horizontal overlap with the box poking above or below the gap counts as a hit.
            if (y - half < top || y + half > bottom) return true;
        }
        return false;
    }

    /**
     * A pillar hit leads to DYING with a small upward hop; a ground hit lands at once.
     */
    private void die(boolean pillar) {
        hitAt = simMs;
        float s = scale();
        playUi(SoundEvents.PHANTOM_HURT, 1.0f, 0.7f);
        shake(260, 3.0f);
        flash(0xFFFFFF, 140, 120);
        burst(FlappyRules.PHANTOM_X * s, y * s, 14, 0xFF8FA3CF, 0.06f, 500);
        if (pillar) {
            phase = Phase.DYING;
            vy = -0.07f;
        } else {
            land();
        }
    }

    private void land() {
        // The phantom is snapped so its hitbox rests on the ground, whatever step overshot.
        y = FlappyRules.GROUND_Y - FlappyRules.HIT_HALF_H;
        vy = 0;
        phase = Phase.LANDED;
        landedAt = simMs;
        float s = scale();
        playUi(SoundEvents.PHANTOM_DEATH, 1.0f, 0.7f);
        shake(160, 1.5f);
        burst(FlappyRules.PHANTOM_X * s, FlappyRules.GROUND_Y * s, 10, 0xFF9E9E9E, 0.04f, 400);
    }

    // --- rendering -------------------------------------------------------

    @Override
    protected void drawField(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        // keep ambient motion alive while not playing
        if (state != State.PLAYING && phase == Phase.GET_READY) {
            // While idle, the scroll and bob come from the wall clock instead; the modulo keeps
            // the double small.
            prevDecor = decor = (now % 1_000_000) * 0.03;
            prevY = y = 58.5f + (float) Math.sin(now / 260.0) * 3f;
        }
        // The leftover part of a step as a 0–1 blend; acc at half of STEP_MS gives 0.5.
        float alpha = (float) Math.max(0, Math.min(1, acc / FlappyRules.STEP_MS));
        if (state != State.PLAYING) alpha = 1;
        float py = prevY + (y - prevY) * alpha;
        float ang = prevAngle + (angle - prevAngle) * alpha;
        // These locals shadow the fields, so all drawing below uses the blended values.
        double dist = prevDist + (this.dist - prevDist) * alpha;
        double decor = prevDecor + (this.decor - prevDecor) * alpha;
        float s = scale();
        float vw = viewW();
        int x0 = gx0, y0 = gy0;
        g.fillGradient(x0, y0, x0 + fw, y0 + fh, 0xFF070B24, 0xFF2B1B4E);
        g.pose().pushMatrix();
        g.pose().translate(x0, y0);
        // From here on, coordinates are virtual px.
        g.pose().scale(s, s);
        // stars with a tiny twinkle, quarter-pixel positions
        float wrap = 400f;
        for (int i = 0; i < STARS; i++) {
            // Stars move at 5% of decor and wrap every 400 px. Working in quarter pixels keeps
            // them on a 0.25 grid: starX 10 and decor 400 give -10 → -40 floorMod 1600 = 1560 →
            // 390.
            float sx = Math.floorMod((long) ((starX[i] - decor * 0.05) * 4), (long) (wrap * 4)) / 4f;
            if (sx > vw) continue;
            // Each star is drawn white in one of every 11 slots of 300 ms, spaced 7 slots from its
            // neighbour.
            boolean tw = ((now / 300L + i * 7) % 11) == 0;
            int col = tw ? 0xFFFFFFFF : (i % 3 == 0 ? 0xC0FFF3C8 : 0x80FFFFFF);
            g.fill((int) sx, (int) starY[i], (int) sx + 1, (int) starY[i] + 1, col);
        }
        // moon
        float mx = (float) (vw * 0.7 - (decor * 0.01) % (vw + 40.0));
        if (mx < -30) mx += vw + 40;
        sprite(g, 64, 32, 24, 24, mx, 10, 0xFFFFFFFF);
        // two cloud layers
        clouds(g, decor * 0.15, vw, 0, 18, 150, 0x50C8C8FF);
        clouds(g, decor * 0.35, vw, 1, 46, 190, 0x70D8D8FF);
        // hills on the slow layer, tiled
        double hx = decor * 0.5;
        // Index of the first hill column at or left of the view's left edge.
        int first = (int) Math.floor(hx / HILL_W);
        for (int k = first; (k * HILL_W) - hx < vw; k++) {
            int h = HILLS[Math.floorMod(k, HILLS.length)];
            float lx = (float) (k * HILL_W - hx);
            g.pose().pushMatrix();
            g.pose().translate(lx, 0);
            // Hills stand on a baseline at y = 130, with a lighter one-pixel top row.
            g.fill(0, 130 - h, HILL_W, 130, 0xFF160E2A);
            g.fill(0, 130 - h, HILL_W, 131 - h, 0xFF241839);
            g.pose().popMatrix();
        }
        // pillars on the world layer
        for (Pillar p : pillars) {
            float left = (float) (p.left() - dist);
            // Pillars fully off-screen are skipped, with a 4-px margin on the left.
            if (left > vw || left + FlappyRules.PILLAR_W + 4 < 0) continue;
            drawPillar(g, p, left);
        }
        // theme-coloured ground strip: fast layer
        int gt = FlappyRules.theme(nextScoreIndex);
        // Ground tiles move at full decor speed; the offset decor mod 16 gives a seamless 16-px
        // loop.
        float gx = (float) -(decor % 16);
        for (float x = gx; x < vw; x += 16) {
            // The theme picks a 16-px column in the atlas row at v = 32.
            sprite(g, gt * 16, 32, 16, 16, x, FlappyRules.GROUND_Y, 0xFFFFFFFF);
        }
        drawPhantom(g, py, ang);
        g.pose().popMatrix();
        // HUD
        if (state == State.PLAYING) {
            if (phase == Phase.GET_READY) {
                boolean blink = (now / 450L) % 2 == 0;
                ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.flappy_phantom.get_ready").getString(),
                        x0 + fw / 2f, y0 + fh * 0.22f, 1.6f, 0xFFFFD54F, true);
                if (blink) {
                    ArcadeFrame.scaledText(g, font, Component.translatable("minigamesarcade.flappy_phantom.tap").getString(),
                            x0 + fw / 2f, y0 + fh * 0.62f, 0.8f, 0xFFE6ECFF, true);
                }
            } else {
                ArcadeFrame.scaledText(g, font, String.valueOf(score),
                        x0 + fw / 2f, y0 + 8, 2.0f, 0xFFFFFFFF, true);
            }
        }
    }

    private void clouds(GuiGraphicsExtractor g, double offset, float vw, int kind, float y, float spacing, int color) {
        // Kind 0 is the large 48 × 16 cloud at u = 0 and kind 1 the small 32 × 12 one at u = 48,
        // both at v = 48.
        int w = kind == 0 ? 48 : 32, h = kind == 0 ? 16 : 12, u = kind == 0 ? 0 : 48;
        // The loop starts one cloud width early, so a cloud partly off the left edge is still
        // drawn.
        int first = (int) Math.floor((offset - w) / spacing);
        for (int k = first; (k * spacing) - offset < vw; k++) {
            float cx = (float) (k * spacing - offset);
            // floorMod(k*37, 5) - 2 lies between -2 and 2, giving ±8 px. For example, k = 1 → 37
            // mod 5 = 2 → offset 0.
            float cy = y + (Math.floorMod(k * 37, 5) - 2) * 4f; // deterministic vertical wander
            sprite(g, u, 48, w, h, cx, cy, color);
        }
    }

    private void drawPillar(GuiGraphicsExtractor g, Pillar p, float left) {
        // The drawn width is fixed here and is separate from PILLAR_W, which collision uses.
        int pw = 26;
        int top = Math.round(p.gapCenter() - p.gap() / 2f), bottom = Math.round(p.gapCenter() + p.gap() / 2f);
        // Body tiles sit at the theme column; cap tiles are 64 px further right.
        int bu = p.theme() * 16, cu = 64 + p.theme() * 16;
        g.pose().pushMatrix();
        g.pose().translate(left, 0);
        // bodies tiled outward from the gap
        for (int ty = top - 16; ty > -16; ty -= 16) tileRow(g, bu, 16, ty, pw, 16);
        for (int ty = bottom; ty < 130; ty += 16) tileRow(g, bu, 16, ty, pw, 16);
        // soft pillar shading on the right edge
        g.fill(pw - 4, -2, pw, top, 0x40000000);
        g.fill(pw - 4, bottom, pw, 130, 0x40000000);
        // 8 px cap rows, overhanging the body by 2 px on each side
        tileRow(g, cu, 16, top - 8, pw + 4, 8, -2);
        tileRow(g, cu, 16, bottom, pw + 4, 8, -2);
        g.pose().popMatrix();
    }

    private void tileRow(GuiGraphicsExtractor g, int u, int v, int y, int w, int h) { tileRow(g, u, v, y, w, h, 0); }

    private void tileRow(GuiGraphicsExtractor g, int u, int v, int y, int w, int h, int x) {
        for (int xx = 0; xx < w; xx += 16) {
            // The last tile is clipped to the remaining width, for example 30 → 16 + 14.
            int ww = Math.min(16, w - xx);
            g.blit(RenderPipelines.GUI_TEXTURED, ATLAS, x + xx, y, u, v, ww, h, ww, h, AW, AH);
        }
    }

    /**
     * The pose is translated instead of passing integer coordinates, so float positions keep their
     * fraction.
     */
    private void sprite(GuiGraphicsExtractor g, int u, int v, int w, int h, float x, float y, int color) {
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.blit(RenderPipelines.GUI_TEXTURED, ATLAS, 0, 0, u, v, w, h, w, h, AW, AH, color);
        g.pose().popMatrix();
    }

    private void drawPhantom(GuiGraphicsExtractor g, float py, float angleDeg) {
        int frame;
        if (phase == Phase.DYING || phase == Phase.LANDED) {
            frame = 3; // folded, inert
        } else {
            // The wings cycle every 55 ms during a flap boost and every 130 ms otherwise; the
            // frame is floor(simMs / period) mod 4.
            double period = simMs < flapBoostUntil ? 55 : 130;
            frame = WING_CYCLE[(int) ((simMs / period) % WING_CYCLE.length)];
        }
        // hurt flash: blinking red tint
        int tint = 0xFFFFFFFF;
        // Red in alternating 60-ms windows for 300 ms after a hit: 0–60, 120–180 and 240–300.
        if (hitAt >= 0 && simMs - hitAt < 300 && ((int) ((simMs - hitAt) / 60.0)) % 2 == 0) {
            tint = 0xFFFF8080;
        }
        g.pose().pushMatrix();
        g.pose().translate(FlappyRules.PHANTOM_X, py);
        g.pose().rotate((float) Math.toRadians(angleDeg));
        // Drawn at -16, -9 so the 32 × 16 frame is centred on the rotation point, one pixel high;
        // frame × 32 picks the column.
        g.blit(RenderPipelines.GUI_TEXTURED, ATLAS, -16, -9, frame * 32, 0, 32, 16, 32, 16, AW, AH, tint);
        g.pose().popMatrix();
    }
}
