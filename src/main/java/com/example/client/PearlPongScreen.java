/*
 * Runs a single-player pong match against a computer paddle on a logical field of
 * PongRules.FIELD_W by FIELD_H units, which is drawn scaled to a pixel field of fw by fh.
 * startGame resets all state and serves. Each tickGame then moves the player paddle from the keys
 * or the mouse, steers the AI toward a predicted crossing point, advances the ball, bounces it off
 * walls and paddles, and awards points. afterPoint either serves again or ends the run. drawField
 * only reads this state and converts positions with fx and fy. Motion is stepped by elapsed
 * milliseconds, so startGame sets lastMs before the first tick.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.PongRules;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.lwjgl.glfw.GLFW;

/** Pearl Pong: the pearl is the ball. Two paddles, first to 7 points, AI
 *  that gets meaner the further ahead you are. */
public class PearlPongScreen extends ArcadeGameScreen {

    /**
     * Sizes and x positions are in logical field units, not pixels; PLAYER_X and AI_X are the left
     * edges of the paddles, as paddle() draws from x to the right.
     */
    private static final float PADDLE_H = 28f, PADDLE_W = 4f, PLAYER_X = 8f, AI_X = 188f, BALL_R = 3.5f;
    /**
     * Keyboard speed in field units per second; mouse steering may move up to 1.6 times this.
     */
    private static final float PLAYER_SPEED = 170f;

    /**
     * playerY and aiY are paddle centres, and bx and by the ball centre; vx and vy always form a
     * unit direction from cos and sin, scaled by ballSpeed each tick.
     */
    private float playerY, aiY, bx, by, vx, vy, ballSpeed;
    private int playerPts, aiPts, hits, rally, bestRally;
    /**
     * Until serveAtMs the ball stays at the serve point, the AI heads for 70, and the pearl
     * blinks.
     */
    private long serveAtMs = -1, lastMs;
    private boolean up, down;
    private float mouseTarget = -1f;   // mouse-controlled paddle target (-1 = keys)
    /**
     * Offset added to the AI's predicted intercept so that it can miss; it is rerolled on every
     * serve and every AI return.
     */
    private float aiError;
    /**
     * Ring buffer of the last 10 ball positions; trailHead points at the oldest slot, which is the
     * next one overwritten.
     */
    private final float[][] trail = new float[10][2];
    private int trailHead;
    private ItemStack pearl;

    public PearlPongScreen(BlockPos cabinetPos) {
        super(cabinetPos, ArcadeGame.PEARL_PONG);
    }

    @Override protected void init() {
        super.init();
        pearl = new ItemStack(Items.ENDER_PEARL);
    }

    @Override protected void layoutField(int screenW, int screenH) {
        // The larger field is used only when the screen is at least 400 by 262.
        boolean big = screenH >= 262 && screenW >= 400;
        fw = big ? 240 : 200;
        fh = big ? 168 : 140;
    }

    @Override protected String startHintKey() { return "minigamesarcade.pearl_pong.start"; }

    @Override protected String hudCenter(long now) {
        return Component.translatable("minigamesarcade.pearl_pong.hud", playerPts, aiPts, PongRules.POINTS_TO_WIN).getString();
    }

    @Override protected void resetGame() {
        // 70 and 100 are the same rest values that serve, the AI target and predictY use.
        playerY = aiY = 70;
        playerPts = aiPts = hits = rally = bestRally = 0;
        bx = 100; by = 70; vx = 0; vy = 0;
        up = down = false;
        mouseTarget = -1;
    }

    @Override protected void startGame(long now) {
        resetGame();
        lastMs = now;
        // A coin flip picks who receives the first serve.
        serve(now, random.nextBoolean());
    }

    @Override protected boolean clickToStart() { return true; }

    private void serve(long now, boolean towardPlayer) {
        bx = 100; by = 70;
        ballSpeed = PongRules.START_BALL_SPEED;
        // angle lies in [-0.45, 0.45) radians, so every serve heads mostly sideways.
        float angle = (random.nextFloat() - 0.5f) * 0.9f;
        vx = (float) Math.cos(angle) * (towardPlayer ? -1 : 1);
        vy = (float) Math.sin(angle);
        serveAtMs = now + PongRules.SERVE_MS;
        rally = 0;
        // The serve error spans about ±0.45 paddle heights, i.e. ±12.6 units.
        aiError = (random.nextFloat() - 0.5f) * PADDLE_H * 0.9f;
        // Every trail slot is filled with the serve point so the tail does not streak from the
        // last ball position.
        for (float[] t : trail) { t[0] = bx; t[1] = by; }
    }

    @Override protected boolean gameKeyPressed(KeyEvent event) {
        int k = event.key();
        // A key press clears mouseTarget, handing control back to the keys until the mouse next
        // moves over the field.
        if (k == GLFW.GLFW_KEY_W || k == GLFW.GLFW_KEY_UP) { up = true; mouseTarget = -1; return true; }
        if (k == GLFW.GLFW_KEY_S || k == GLFW.GLFW_KEY_DOWN) { down = true; mouseTarget = -1; return true; }
        return false;
    }

    @Override protected boolean gameKeyReleased(KeyEvent event) {
        int k = event.key();
        if (k == GLFW.GLFW_KEY_W || k == GLFW.GLFW_KEY_UP) { up = false; return true; }
        if (k == GLFW.GLFW_KEY_S || k == GLFW.GLFW_KEY_DOWN) { down = false; return true; }
        return false;
    }

    @Override public void mouseMoved(double mouseX, double mouseY) {
        super.mouseMoved(mouseX, mouseY);
        // Pixel y relative to the field top; moves outside the field or outside play leave the
        // target unchanged.
        double ly = mouseY - gy0;
        if (state == State.PLAYING && ly >= 0 && ly <= fh && mouseX >= gx0 && mouseX <= gx0 + fw) {
            mouseTarget = (float) (ly / fh * PongRules.FIELD_H);
        }
    }

    @Override protected void tickGame(long now) {
        // dt is clamped to [0, 0.05] s, so a 200 ms stall advances only 50 ms worth of motion.
        float dt = Math.min(0.05f, Math.max(0f, (now - lastMs) / 1000f));
        lastMs = now;

        // Player paddle: mouse wins when the cursor is over the field.
        float move = 0f;
        if (mouseTarget >= 0) {
            // The paddle steps toward the cursor, capped at 272 units/s; at dt 0.016 that is at
            // most about 4.35 units.
            move = Math.max(-PLAYER_SPEED * 1.6f * dt, Math.min(PLAYER_SPEED * 1.6f * dt, mouseTarget - playerY));
        } else if (up != down) {
            move = (up ? -1 : 1) * PLAYER_SPEED * dt;
        }
        playerY = clampPaddle(playerY + move);

        // AI: strength scales with the score difference.
        float lead = playerPts - aiPts;
        // AI speed is 85 + 12·lead, clamped to 60..150: a lead of 3 gives 121, a lead of -3 gives
        // 49, raised to 60.
        float aiSpeed = Math.max(60f, Math.min(150f, 85f + lead * 12f));
        float aiTarget = 70f;
        // The AI chases only a ball in play that heads toward it; the error factor 1 - 0.15·lead
        // is 0.7 at lead 2, floors at 0.2 from lead 6, and grows above 1 when the player trails.
        if (vx > 0 && now >= serveAtMs) {
            aiTarget = predictY(AI_X) + aiError * Math.max(0.2f, 1f - lead * 0.15f);
        }
        aiY = clampPaddle(aiY + Math.max(-aiSpeed * dt, Math.min(aiSpeed * dt, aiTarget - aiY)));

        // Paddles keep moving during the serve delay; only the ball waits.
        if (now < serveAtMs) return;

        // Ball physics.
        float sp = ballSpeed * dt;
        bx += vx * sp;
        by += vy * sp;
        // Forcing the sign of vy and clamping by keeps a ball that overshot the wall from flipping
        // direction again on the next tick.
        if (by < BALL_R) { by = BALL_R; vy = Math.abs(vy); playSound(SoundEvents.NOTE_BLOCK_HAT, 1.2f, 0.3f); }
        else if (by > PongRules.FIELD_H - BALL_R) { by = PongRules.FIELD_H - BALL_R; vy = -Math.abs(vy); playSound(SoundEvents.NOTE_BLOCK_HAT, 1.2f, 0.3f); }

        // The ball's left edge must reach the paddle face, while its centre is no more than 2
        // units behind PLAYER_X, so a ball that has already passed is not pulled back.
        if (vx < 0 && bx - BALL_R <= PLAYER_X + PADDLE_W && bx > PLAYER_X - 2f
                && Math.abs(by - playerY) <= PADDLE_H / 2f + BALL_R) {
            bounce(playerY, 1, now);
            hits++;
            rally++;
            bestRally = Math.max(bestRally, rally);
            // Score is earned only for the player's returns.
            addScore(PongRules.HIT_POINTS, fx(bx), fy(by) - 6, 0xFF3EF0FF);
        } else if (vx > 0 && bx + BALL_R >= AI_X && bx < AI_X + PADDLE_W + 2f
                && Math.abs(by - aiY) <= PADDLE_H / 2f + BALL_R) {
            bounce(aiY, -1, now);
            // This roll is wider than the serve roll: about ±15.4 units.
            aiError = (random.nextFloat() - 0.5f) * PADDLE_H * 1.1f;   // new human flaw
        }

        // A point counts only once the ball is two radii (7 units) past the edge.
        if (bx < -BALL_R * 2) {
            aiPts++;
            shake(200, 2.5f);
            flash(0xFF3EC8, 160, 70);
            playSound(SoundEvents.NOTE_BLOCK_BASS, 0.7f, 0.7f);
            playUi(SoundEvents.ENDERMAN_TELEPORT, 1.4f, 0.35f);
            // The side that conceded the point receives the next serve.
            afterPoint(now, true);
        } else if (bx > PongRules.FIELD_W + BALL_R * 2) {
            playerPts++;
            addScore(PongRules.POINT_SCORE, fw - 30, fh / 2f, 0xFFFFD54F);
            burst(fw - 4f, fy(by), 24, 0xFFB388FF, 0.09f, 500);
            playSound(SoundEvents.NOTE_BLOCK_CHIME, 1.6f, 0.7f);
            playUi(SoundEvents.ENDERMAN_TELEPORT, 0.8f, 0.35f);
            afterPoint(now, false);
        }

        trail[trailHead][0] = bx;
        trail[trailHead][1] = by;
        trailHead = (trailHead + 1) % trail.length;
    }

    /** After a point: first to 7 ends the match, and a win earns a bonus
     *  scaled by the margin; otherwise serve again. */
    private void afterPoint(long now, boolean towardPlayer) {
        if (playerPts >= PongRules.POINTS_TO_WIN || aiPts >= PongRules.POINTS_TO_WIN) {
            boolean won = playerPts > aiPts;
            if (won) {
                // Example: a 7-3 win pays WIN_BONUS plus 4 times MARGIN_BONUS.
                int bonus = PongRules.WIN_BONUS + PongRules.MARGIN_BONUS * (playerPts - aiPts);
                addScore(bonus, fw / 2f, fh / 2f, ArcadeFrame.rainbow(now, 0f));
                confetti(50);
            }
            // perfect is set only for a shutout win.
            perfect = won && aiPts == 0;
            finishRun();
        } else {
            serve(now, towardPlayer);
        }
    }

    private void bounce(float paddleY, int dir, long now) {
        // offset runs from -1 at the paddle top to 1 at its bottom; a ball 7 units below the
        // centre gives 0.5, so it leaves at 0.5 radians.
        float offset = Math.max(-1f, Math.min(1f, (by - paddleY) / (PADDLE_H / 2f)));
        float angle = offset * 1.0f;
        vx = (float) Math.cos(angle) * dir;
        vy = (float) Math.sin(angle);
        // Each paddle hit adds 9 units/s, up to MAX_BALL_SPEED.
        ballSpeed = Math.min(PongRules.MAX_BALL_SPEED, ballSpeed + 9f);
        // Placing the ball at the paddle face keeps it from registering a second hit on the next
        // tick.
        bx = dir > 0 ? PLAYER_X + PADDLE_W + BALL_R : AI_X - BALL_R;
        burst(fx(bx), fy(by), 8, dir > 0 ? 0xFF3EF0FF : 0xFFFF3EC8, 0.05f, 300);
        playSound(SoundEvents.NOTE_BLOCK_BIT, dir > 0 ? 1.5f : 1.1f, 0.5f);
    }

    /** Predicts where the ball crosses targetX, folding the triangle wave
     *  between the top and bottom walls. */
    private float predictY(float targetX) {
        // A ball moving away returns the rest height 70.
        if (vx <= 0) return 70f;
        float t = (targetX - bx) / vx;
        // Straight-line height at targetX, ignoring the walls.
        float y = by + vy * t;
        // h is the distance the ball centre can travel between the walls; one up-and-down cycle
        // spans 2h.
        float h = PongRules.FIELD_H - 2f * BALL_R;
        float m = (y - BALL_R) % (2f * h);
        // Java's % keeps the dividend's sign, so a negative y has to be wrapped into [0, 2h).
        if (m < 0) m += 2f * h;
        // If h were 100, y - BALL_R = 250 gives m = 50 and y - BALL_R = 150 gives 200 - 150 = 50:
        // both are BALL_R + 50.
        return BALL_R + (m > h ? 2f * h - m : m);
    }

    /**
     * Keeps the whole paddle on the field by bounding its centre.
     */
    private float clampPaddle(float y) { return Math.max(PADDLE_H / 2f, Math.min(PongRules.FIELD_H - PADDLE_H / 2f, y)); }
    /**
     * Logical units to pixels within the field.
     */
    private float fx(float x) { return x / PongRules.FIELD_W * fw; }
    private float fy(float y) { return y / PongRules.FIELD_H * fh; }

    @Override protected void drawField(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int x0 = gx0, y0 = gy0;
        g.fill(x0, y0, x0 + fw, y0 + fh, 0xFF06040C);
        // Star positions depend only on i and the field size, so the 40 stars stay fixed from
        // frame to frame.
        for (int i = 0; i < 40; i++) {
            int sx = (int) ((i * 73L + 11) % fw);
            int sy = (int) ((i * 151L + 7) % fh);
            g.fill(x0 + sx, y0 + sy, x0 + sx + 1, y0 + sy + 1, 0x18E0E0A0);
        }
        // Net.
        for (int y = 0; y < fh; y += 8) g.fill(x0 + fw / 2, y0 + y, x0 + fw / 2 + 1, y0 + y + 4, 0x40B388FF);
        // Score.
        ArcadeFrame.scaledText(g, font, String.valueOf(playerPts), x0 + fw / 2f - 20, y0 + 6, 1.6f, ArcadeFrame.withAlpha(0xFF3EF0FF, 160), true);
        ArcadeFrame.scaledText(g, font, String.valueOf(aiPts), x0 + fw / 2f + 20, y0 + 6, 1.6f, ArcadeFrame.withAlpha(0xFFFF3EC8, 160), true);

        paddle(g, PLAYER_X, playerY, 0xFF3EF0FF);
        paddle(g, AI_X, aiY, 0xFFFF3EC8);

        // Eyes on the AI paddle.
        int ex = x0 + (int) fx(AI_X) + 6, ey = y0 + (int) fy(aiY) - 2;
        g.fill(ex, ey, ex + 3, ey + 1, 0xFFE070FF);
        g.fill(ex + 5, ey, ex + 8, ey + 1, 0xFFE070FF);

        // Outside play only a bobbing pearl is drawn; ball and trail are skipped.
        if (state != State.PLAYING) {
            float bob = (float) Math.sin(now / 250.0) * 6f;
            ArcadeFrame.itemIcon(g, pearl == null ? new ItemStack(Items.ENDER_PEARL) : pearl,
                    x0 + fw / 2f - 6f + bob, y0 + fh / 2f + 18f, 12f);
            return;
        }
        // Comet tail.
        for (int i = 0; i < trail.length; i++) {
            // The loop runs oldest to newest, so alpha rises from 0x10 to 0x7C and the radius from
            // 1 to 3.25 toward the ball.
            float[] t = trail[(trailHead + i) % trail.length];
            int a = 0x10 + i * 0x0C;
            ArcadeFrame.disc(g, x0 + fx(t[0]), y0 + fy(t[1]), 1f + i * 0.25f, ArcadeFrame.withAlpha(0x8A3CFF, a));
        }
        // The pearl is never drawn smaller than 8 px.
        float size = Math.max(8f, fx(BALL_R * 2f) * 1.4f);
        // During the serve delay the pearl blinks, shown in alternate 150 ms windows.
        if (now >= serveAtMs || (now / 150) % 2 == 0) {
            ArcadeFrame.itemIcon(g, pearl, x0 + fx(bx) - size / 2f, y0 + fy(by) - size / 2f, size);
        }
        if (now < serveAtMs) {
            String t = Component.translatable("minigamesarcade.pearl_pong.serve").getString();
            ArcadeFrame.scaledText(g, font, t, x0 + fw / 2f, y0 + fh - 16, 0.8f, 0xFF8A93A8, false);
        }
    }

    private void paddle(GuiGraphicsExtractor g, float x, float y, int color) {
        int px = gx0 + (int) fx(x);
        // The paddle is drawn centred on y, PADDLE_H tall.
        int top = gy0 + (int) fy(y - PADDLE_H / 2f);
        int bottom = gy0 + (int) fy(y + PADDLE_H / 2f);
        int w = Math.max(2, (int) fx(PADDLE_W));
        // A one-pixel glow at alpha 64 surrounds the solid body.
        g.fill(px - 1, top - 1, px + w + 1, bottom + 1, ArcadeFrame.withAlpha(color, 64));
        g.fill(px, top, px + w, bottom, color);
    }

    @Override protected String overDetail() {
        return Component.translatable("minigamesarcade.pearl_pong.detail", playerPts, aiPts, bestRally).getString();
    }
}
