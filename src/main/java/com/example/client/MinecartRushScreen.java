/*
 * Runs a three-lane endless runner by overriding the ArcadeGameScreen hooks for layout, reset,
 * start, keys, per-frame ticks and drawing. tickGame turns elapsed time into speed through
 * RushRules.speedAt, advances dist and eases laneX toward the chosen lane. It then lets spawn keep
 * rows generated up to 70 units ahead and tests every obstacle the cart swept past against the
 * current jump height and duck state. drawField projects the same dist, laneX and obstacle list
 * through scale, groundY and laneScreenX. Jumps and ducks are stored only as start timestamps,
 * with -1 meaning none.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.RushRules;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/**
 * Minecart Rush — 2.5D runner. The world is drawn with perspective
 * projection (scale falls off as focal/(depth+focal)), so the railroad
 * converges to a horizon, ties march toward you, and obstacles grow as they
 * close in. Gameplay runs on a continuous forward distance (units) with three
 * smoothed lanes, jump arcs and ducks.
 */
public class MinecartRushScreen extends ArcadeGameScreen {
    /**
     * Length of a jump's airborne window; the arc in jumpHeight spans exactly this time.
     */
    private static final long JUMP_MS = 620;
    /**
     * A duck stays active this long after the last duck key press.
     */
    private static final long DUCK_MS = 620;
    /**
     * Sets how fast things shrink with depth: scale is 1 at depth 0 and 0.5 at depth 5.
     */
    private static final float FOCAL = 5f;
    /**
     * The cart sits this far in front of the camera, so it is drawn at scale 5/6.6, about 0.76.
     */
    private static final float PLAYER_DEPTH = 1.6f;

    private enum Kind { TNT, FENCE, BEAM, EMERALD }

    /**
     * z is an absolute forward position in the same units as dist; done marks a cleared or
     * collected object so later ticks skip it.
     */
    private static final class Obstacle {
        final double z;
        final int lane;
        final Kind kind;
        boolean done;

        Obstacle(double z, int lane, Kind kind) {
            this.z = z;
            this.lane = lane;
            this.kind = kind;
        }
    }

    private final List<Obstacle> obstacles = new ArrayList<>();
    /**
     * Forward distance travelled this run; also the base of the score.
     */
    private double dist;
    private float speed;
    /**
     * Target lane chosen by input; laneX follows it smoothly.
     */
    private int lane = 1;
    private float laneX = 1;
    private long jumpMs = -1;
    private long duckMs = -1;
    private long lastMs;
    /**
     * Absolute z at which spawn places its next row.
     */
    private double nextRowZ;
    private int coins;
    private boolean crashed;
    private long lastClackMs;

    public MinecartRushScreen(BlockPos cabinetPos) {
        super(cabinetPos, ArcadeGame.MINECART_RUSH);
    }

    // ===== base hooks =====

    @Override
    protected void layoutField(int screenW, int screenH) {
        // The larger 240×176 field is used only when the screen is at least 400×262.
        boolean big = screenH >= 262 && screenW >= 400;
        fw = big ? 240 : 200;
        fh = big ? 176 : 150;
    }

    @Override
    protected String startHintKey() {
        return "minigamesarcade.minecart_rush.start";
    }

    @Override
    protected String hudCenter(long now) {
        // Speed is multiplied by 3.6 and rounded for display, so a speed of 10 shows as 36.
        return Component.translatable("minigamesarcade.minecart_rush.hud",
                (int) dist, Math.round(speed * 3.6f)).getString();
    }

    @Override
    protected void resetGame() {
        obstacles.clear();
        dist = 0;
        speed = RushRules.START_SPEED;
        lane = 1;
        laneX = 1;
        jumpMs = -1;
        duckMs = -1;
        coins = 0;
        crashed = false;
        // leave clear track before the first row
        nextRowZ = 25;
    }

    @Override
    protected void startGame(long now) {
        resetGame();
        // Setting lastMs here makes the first tick's dtMs 0 instead of the time since the screen
        // opened.
        lastMs = now;
        playSound(SoundEvents.NOTE_BLOCK_BELL, 1.2f, 0.5f);
    }

    // ===== input =====

    @Override
    protected boolean clickToStart() {
        return false;
    }

    @Override
    protected boolean gameKeyPressed(KeyEvent event) {
        // Every movement key returns true even when the move is refused, so the key counts as
        // handled.
        int key = event.key();
        long now = ArcadeFrame.now();
        if (key == GLFW.GLFW_KEY_A || key == GLFW.GLFW_KEY_LEFT) {
            // Only the target lane changes here, clamped to 0..LANES-1; laneX catches up in
            // tickGame.
            if (lane > 0) {
                lane--;
                playSound(SoundEvents.NOTE_BLOCK_HAT, 1.5f, 0.35f);
            }
            return true;
        }
        if (key == GLFW.GLFW_KEY_D || key == GLFW.GLFW_KEY_RIGHT) {
            if (lane < RushRules.LANES - 1) {
                lane++;
                playSound(SoundEvents.NOTE_BLOCK_HAT, 1.5f, 0.35f);
            }
            return true;
        }
        if (key == GLFW.GLFW_KEY_W || key == GLFW.GLFW_KEY_UP || key == GLFW.GLFW_KEY_SPACE) {
            // A new jump only starts when not already airborne, and it cancels any duck.
            if (!airborne(now)) {
                jumpMs = now;
                duckMs = -1;
                playSound(SoundEvents.NOTE_BLOCK_BIT, 1.4f, 0.5f);
            }
            return true;
        }
        if (key == GLFW.GLFW_KEY_S || key == GLFW.GLFW_KEY_DOWN) {
            // Ducking always restarts the duck timer.
            duckMs = now;
            if (airborne(now)) {
                // With JUMP_MS 620 this moves jumpMs back by 465 ms. That leaves 155 ms of descent
                // starting near height 0.78.
                jumpMs = now - JUMP_MS * 3 / 4; // slam down: skip to the last quarter of the jump
            }
            playSound(SoundEvents.NOTE_BLOCK_BIT, 0.8f, 0.5f);
            return true;
        }
        return false;
    }

    private boolean airborne(long now) {
        // jumpMs -1 means no jump has been made.
        return jumpMs >= 0 && now - jumpMs < JUMP_MS;
    }

    private float jumpHeight(long now) {
        if (!airborne(now)) return 0;
        // p runs from 0 to 1. The sine arc peaks at 1.1 after 310 ms and stays at or above the
        // fence threshold 0.35 from about 64 ms to 556 ms.
        float p = (now - jumpMs) / (float) JUMP_MS;
        return (float) Math.sin(p * Math.PI) * 1.1f; // world units above ground
    }

    private boolean ducking(long now) {
        return duckMs >= 0 && now - duckMs < DUCK_MS;
    }

    // ===== simulation =====

    @Override
    protected void tickGame(long now) {
        // After a crash the simulation freezes, but drawing continues.
        if (crashed) return;
        // dt is clamped to 0..50 ms, so a stall or clock jump moves the cart at most 50 ms worth
        // of distance.
        long dtMs = Math.min(50L, Math.max(0, now - lastMs));
        lastMs = now;
        double seconds = (now - playStartMs) / 1000.0;
        speed = RushRules.speedAt(seconds);
        // prevDist bounds the swept collision window below.
        double prevDist = dist;
        dist += speed * dtMs / 1000.0;

        float target = lane;
        // laneX moves at most dtMs/90 lanes per tick, so one lane change takes about 90 ms. A 50
        // ms tick moves about 0.56 lanes.
        float step = dtMs / 90f;
        laneX += Math.max(-step, Math.min(step, target - laneX));

        // rail clack: quicker as speed rises
        if (now - lastClackMs > (long) (2000f / speed) + 60) {
            lastClackMs = now;
            playSound(SoundEvents.NOTE_BLOCK_HAT, 0.6f, 0.12f);
        }

        // Spawning before the collision pass keeps rows generated up to 70 units ahead of the new
        // dist.
        spawn(seconds);

        float h = jumpHeight(now);
        boolean duck = ducking(now);
        // While switching lanes, the cart collides in whichever lane laneX rounds to; at 1.5 that
        // is lane 2.
        int curLane = Math.round(laneX);
        Iterator<Obstacle> it = obstacles.iterator();
        while (it.hasNext()) {
            Obstacle o = it.next();
            double rel = o.z - dist;
            // Obstacles more than 3 units behind the cart are dropped.
            if (rel < -3) {
                it.remove();
                continue;
            }
            // The window [prevDist-0.5, dist+0.5] catches obstacles even when a long tick jumps
            // past them. With prevDist 100 and dist 101, any z from 99.5 to 101.5 is tested, so
            // one obstacle can fall in two consecutive ticks' windows.
            if (o.done || o.z > dist + 0.5 || o.z < prevDist - 0.5) continue; // only what the cart reached this tick
            if (o.lane != curLane) continue;
            switch (o.kind) {
                case TNT -> crash(now, o);
                case FENCE -> {
                    // Passing requires a jump height of at least 0.35 units when the fence is
                    // reached.
                    if (h < 0.35f) {
                        crash(now, o);
                    } else {
                        o.done = true; // cleared it
                    }
                }
                case BEAM -> {
                    if (!duck) {
                        crash(now, o);
                    } else {
                        o.done = true;
                    }
                }
                case EMERALD -> {
                    o.done = true;
                    coins++;
                    floatText(laneScreenX(o.lane, PLAYER_DEPTH), groundY(PLAYER_DEPTH) - 24,
                            "+10", 0xFF2EE87A, 0.8f);
                    playSound(SoundEvents.NOTE_BLOCK_CHIME, 1.8f + random.nextFloat() * 0.2f, 0.4f);
                }
            }
            // Stops at the first crash, since crash already recorded the final score.
            if (crashed) return;
        }
        // Score is whole distance plus COIN_POINTS for each collected emerald.
        score = (int) dist + coins * RushRules.COIN_POINTS;
    }

    private void spawn(double seconds) {
        // Rows are generated up to 70 units ahead, matching the draw cutoff.
        while (nextRowZ < dist + 70) {
            double z = nextRowZ;
            // The gap factor falls from 1.15 at 0 s to its 0.6 floor at 99 s. A speed of 12 at
            // start gives a gap of 13.8, and gaps never go below 8.
            float gap = speed * (float) Math.max(0.6, 1.15 - seconds / 180.0);
            gap = Math.max(8f, gap);
            // decide blocked lanes: after 12 seconds, sometimes two
            int blocked = (seconds > 12 && random.nextInt(3) == 0) ? 2 : 1;
            boolean[] used = new boolean[RushRules.LANES];
            int tntCount = 0;
            for (int b = 0; b < blocked; b++) {
                int l;
                // Rejection sampling picks a lane not yet used in this row. It finishes because at
                // most two lanes get blocked and at least one stays free.
                do l = random.nextInt(RushRules.LANES); while (used[l]);
                used[l] = true;
                // During the first 6 seconds only TNT and fences appear; beams come later.
                Kind k = switch (random.nextInt(seconds < 6 ? 2 : 3)) {
                    case 0 -> Kind.TNT;
                    case 1 -> Kind.FENCE;
                    default -> Kind.BEAM;
                };
                // Limits a double row to one TNT by turning a second TNT into a fence.
                if (k == Kind.TNT && ++tntCount >= 2 && blocked >= 2) k = Kind.FENCE; // keep one double solvable
                obstacles.add(new Obstacle(z, l, k));
            }
            // emerald stream in a free lane
            if (random.nextInt(3) != 0) {
                int free;
                do free = random.nextInt(RushRules.LANES); while (used[free]);
                // The stream length follows the gap: (13.8-2)/3 gives 3 emeralds. It is at least 1
                // and capped at 4, starting 1.5 units past the row.
                int count = Math.max(1, (int) ((gap - 2f) / 3f));
                for (int c = 0; c < Math.min(4, count); c++) {
                    obstacles.add(new Obstacle(z + 1.5 + c * RushRules.COIN_SPACING_M, free, Kind.EMERALD));
                }
            }
            nextRowZ += gap;
        }
    }

    /**
     * Sets crashed, which freezes tickGame, records the final score, plays effects by obstacle
     * kind, then ends the run.
     */
    private void crash(long now, Obstacle o) {
        crashed = true;
        score = (int) dist + coins * RushRules.COIN_POINTS;
        float sx = laneScreenX(o.lane, PLAYER_DEPTH);
        float sy = groundY(PLAYER_DEPTH) - 10;
        burst(sx, sy, 40, o.kind == Kind.TNT ? 0xFFFF4040 : 0xFF9A6B3A, 0.13f, 650);
        burst(sx, sy, 20, 0xFFE0E0E0, 0.1f, 500);
        shake(500, 6f);
        flash(0xFFFFFF, 240, 150);
        playUi(o.kind == Kind.TNT ? SoundEvents.GENERIC_EXPLODE.value() : SoundEvents.ANVIL_LAND, 1.0f, 0.5f);
        finishRun();
    }

    // ===== projection =====

    private float horizonY() {
        return 40f;
    }

    private float scale(float depth) {
        // Falls toward 0 as depth grows, so distant points approach the horizon and the field
        // centre.
        return FOCAL / (depth + FOCAL);
    }

    private float groundY(float depth) {
        float h = horizonY();
        // Depth 0 maps to the field bottom and large depths to the horizon at 40. With fh 150 the
        // cart's ground line sits near 40+110×0.76, about 123.
        return h + (fh - h) * scale(depth);
    }

    private float laneScreenX(float lane, float depth) {
        float spacing = fw * 0.30f;
        // Lane 1 is centred, and neighbours are 30% of fw apart at depth 0. With fw 200, lane 0 at
        // the cart depth is about 100-45.5 = 54.5.
        return fw / 2f + (lane - 1f) * spacing * scale(depth);
    }

    private float ppm(float depth) {
        // Pixels per world unit at the given depth, used to size every object.
        return fw * 0.30f * scale(depth);
    }

    // ===== draw =====

    @Override
    protected void drawField(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int x0 = gx0;
        int y0 = gy0;
        int hy = (int) horizonY();

        // sky → ground
        g.fillGradient(x0, y0, x0 + fw, y0 + hy, 0xFF12052A, 0xFF3A1460);
        g.fill(x0, y0 + hy - 1, x0 + fw, y0 + hy, ArcadeFrame.withAlpha(game.accent(), 144)); // distant torch glow
        g.fillGradient(x0, y0 + hy, x0 + fw, y0 + fh, 0xFF1A1420, 0xFF2E2630);

        // Outside PLAYING and OVER the track scrolls from the clock at 5 units per second, so the
        // ready screen still moves.
        double d = (state == ArcadeGameScreen.State.PLAYING || state == ArcadeGameScreen.State.OVER) ? dist : now / 200.0;
        // ties + rails, far → near
        double first = Math.ceil(d / 1.5) * 1.5;
        for (double z = first + 42; z >= first; z -= 1.5) {
            float depth = (float) (z - d) + PLAYER_DEPTH;
            // Ties almost at the camera would project far too large and are skipped.
            if (depth < 0.2f) continue;
            int y = y0 + (int) groundY(depth);
            float s = scale(depth);
            for (int l = 0; l < RushRules.LANES; l++) {
                float cx = x0 + laneScreenX(l, depth);
                float half = ppm(depth) * 0.42f;
                int th = Math.max(1, (int) (3f * s * 2f));
                g.fill((int) (cx - half), y, (int) (cx + half), y + th,
                        ArcadeFrame.withAlpha(0x6B4A2A, 96 + (int) (159 * s)));
            }
        }
        for (int l = 0; l < RushRules.LANES; l++) {
            for (int side = -1; side <= 1; side += 2) {
                float prevX = -1, prevY = -1;
                // Sample depths grow by ×1.25 from 0.32, about 25 points below 70, giving the
                // rails their near segments.
                for (float depth = 0.32000002f; depth < 70; depth *= 1.25f) {
                    float x = x0 + laneScreenX(l, depth) + side * ppm(depth) * 0.30f;
                    float y = y0 + groundY(depth);
                    if (prevX >= 0) line(g, prevX, prevY, x, y, 0xFFB0B8C8);
                    prevX = x;
                    prevY = y;
                }
            }
        }

        // obstacles far → near (painter's algorithm)
        List<Obstacle> sorted = new ArrayList<>(obstacles);
        // Sorting by z descending draws far objects first, so nearer ones cover them.
        sorted.sort((a, b) -> Double.compare(b.z, a.z));
        for (Obstacle o : sorted) {
            float depth = (float) (o.z - d) + PLAYER_DEPTH;
            if (depth < 0.3f || depth > 70) continue;
            // Collected emeralds are hidden; cleared fences and beams stay visible.
            if (o.done && o.kind == Kind.EMERALD) continue;
            drawObject(g, o, depth, now);
        }

        // player
        float h = state == ArcadeGameScreen.State.PLAYING ? jumpHeight(now) : 0f;
        boolean duck = state == ArcadeGameScreen.State.PLAYING && ducking(now);
        // On the ready screen the cart is shown in the middle lane.
        float cx = x0 + laneScreenX(state == ArcadeGameScreen.State.READY ? 1 : laneX, PLAYER_DEPTH);
        float gy = y0 + groundY(PLAYER_DEPTH);
        float ppm = ppm(PLAYER_DEPTH);
        // Converts jump height in world units to pixels at the cart depth.
        float lift = h * ppm;
        int cw = (int) (ppm * 0.75f);
        int ch = (int) (ppm * 0.42f);
        int cy = (int) (gy - lift);
        // shadow
        g.fill((int) cx - cw / 2 - 1, (int) gy - 2, (int) cx + cw / 2 + 1, (int) gy, 0x60000000);
        // cart body
        g.fill((int) cx - cw / 2, cy - ch, (int) cx + cw / 2, cy - 2, 0xFF6E7380);
        g.fill((int) cx - cw / 2, cy - ch, (int) cx + cw / 2, cy - ch + 2, 0xFFB0B8C8);
        g.outline((int) cx - cw / 2, cy - ch, cw, ch - 2, 0xFF3A3E48);
        g.fill((int) cx - cw / 2 + 2, cy - 3, (int) cx - cw / 2 + 6, cy, 0xFF202020);
        g.fill((int) cx + cw / 2 - 6, cy - 3, (int) cx + cw / 2 - 2, cy, 0xFF202020);
        // rider head + body; ducking lowers the head and hides the body
        int headS = (int) (ppm * 0.22f);
        // Ducking puts the head just above the cart rim instead of two head-heights up.
        int bodyTop = cy - ch - (duck ? headS / 2 : headS * 2);
        if (!duck) {
            g.fill((int) cx - headS / 2, bodyTop + headS, (int) cx + headS / 2, cy - ch, 0xFF2EA8C8);
        }
        g.fill((int) cx - headS / 2, bodyTop, (int) cx + headS / 2, bodyTop + headS, 0xFFC8946A);
        g.fill((int) cx - headS / 2, bodyTop, (int) cx + headS / 2, bodyTop + Math.max(1, headS / 4), 0xFF4A2E1A);

        // accent strip along the cart's base
        g.fill((int) cx - cw / 2, cy - 2, (int) cx + cw / 2, cy - 1,
                ArcadeFrame.withAlpha(game.accent(), 192));

        // speed streaks
        if (state == ArcadeGameScreen.State.PLAYING && speed > 16) {
            // One streak per 2 units of speed above 16, placed in random 20-pixel edge bands each
            // frame.
            int n = (int) ((speed - 16) / 2);
            for (int i = 0; i < n; i++) {
                int sy = y0 + hy + random.nextInt(fh - hy);
                int sx = random.nextBoolean() ? x0 + random.nextInt(20) : x0 + fw - 20 + random.nextInt(20);
                g.fill(sx, sy, sx + 6, sy + 1, 0x40FFFFFF);
            }
        }

        // The emerald counter is drawn at 75% size in the top-left corner.
        g.pose().pushMatrix();
        g.pose().translate(x0 + 4, y0 + 4);
        g.pose().scale(0.75f, 0.75f);
        g.text(font, Component.translatable("minigamesarcade.minecart_rush.emeralds", coins).getString(),
                0, 0, 0xFF2EE87A, true);
        g.pose().popMatrix();
    }

    private void drawObject(GuiGraphicsExtractor g, Obstacle o, float depth, long now) {
        int x0 = gx0;
        int y0 = gy0;
        float cx = x0 + laneScreenX(o.lane, depth);
        float gy = y0 + groundY(depth);
        float ppm = ppm(depth);
        // fade distant objects a touch
        int fog = (int) (255 * Math.min(1f, 1.6f - depth / 70f * 1.4f));
        fog = Math.max(48, Math.min(255, fog));
        switch (o.kind) {
            case TNT -> {
                int s = Math.max(2, (int) (ppm * 0.7f));
                int px = (int) cx - s / 2;
                int py = (int) gy - s;
                g.fill(px, py, px + s, py + s, ArcadeFrame.withAlpha(0xD83A2A, fog));
                g.fill(px, py + s / 3, px + s, py + s * 2 / 3, ArcadeFrame.withAlpha(0xF0F0F0, fog));
                // The label is drawn only once the block is at least 10 pixels tall.
                if (s >= 10) ArcadeFrame.scaledText(g, font, "TNT", cx, py + s / 3f + 1, s / 30f,
                        ArcadeFrame.withAlpha(0x202020, fog), false);
            }
            case FENCE -> {
                int w = Math.max(2, (int) (ppm * 0.8f));
                int hgt = Math.max(1, (int) (ppm * 0.32f));
                int px = (int) cx - w / 2;
                int py = (int) gy - hgt;
                g.fill(px, py, px + w, py + Math.max(1, hgt / 3), ArcadeFrame.withAlpha(0x9A6B3A, fog));
                g.fill(px, py + hgt / 2, px + w, py + hgt / 2 + Math.max(1, hgt / 4), ArcadeFrame.withAlpha(0x9A6B3A, fog));
                g.fill(px, py, px + Math.max(1, w / 8), (int) gy, ArcadeFrame.withAlpha(0x6B4A2A, fog));
                g.fill(px + w - Math.max(1, w / 8), py, px + w, (int) gy, ArcadeFrame.withAlpha(0x6B4A2A, fog));
            }
            case BEAM -> {
                int w = Math.max(2, (int) (ppm * 0.9f));
                int top = (int) (gy - ppm * 1.25f);
                int bh = Math.max(1, (int) (ppm * 0.22f));
                int px = (int) cx - w / 2;
                g.fill(px, top, px + w, top + bh, ArcadeFrame.withAlpha(0x5A3A20, fog));
                g.fill(px, top + bh, px + Math.max(1, w / 10), (int) gy, ArcadeFrame.withAlpha(0x4A3020, fog));
                g.fill(px + w - Math.max(1, w / 10), top + bh, px + w, (int) gy, ArcadeFrame.withAlpha(0x4A3020, fog));
                // hazard stripes
                for (int i = 0; i < w; i += Math.max(2, w / 6)) {
                    g.fill(px + i, top, px + i + Math.max(1, w / 12), top + bh,
                            ArcadeFrame.withAlpha(0xFFD54F, fog));
                }
            }
            case EMERALD -> {
                float r = Math.max(1f, ppm * 0.14f);
                // The phase is offset by z so emeralds in a stream do not bob in step.
                float bob = (float) Math.sin(now / 150.0 + o.z) * r * 0.4f;
                float y = gy - ppm * 0.45f + bob;
                ArcadeFrame.disc(g, cx, y, r * 1.6f, ArcadeFrame.withAlpha(0x2EE87A, Math.min(80, fog / 3)));
                g.fill((int) (cx - r * 0.6f), (int) (y - r), (int) (cx + r * 0.6f), (int) (y + r),
                        ArcadeFrame.withAlpha(0x2EE87A, fog));
                g.fill((int) (cx - r), (int) (y - r * 0.5f), (int) (cx + r), (int) (y + r * 0.5f),
                        ArcadeFrame.withAlpha(0x17A050, fog));
            }
        }
    }

    private void line(GuiGraphicsExtractor g, float xa, float ya, float xb, float yb, int color) {
        // Plots one pixel per step along the longer axis, capped at 200 steps and at least 1, so a
        // zero-length line still draws one pixel.
        int steps = (int) Math.max(Math.abs(xb - xa), Math.abs(yb - ya));
        steps = Math.max(1, Math.min(steps, 200));
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            int x = Math.round(xa + (xb - xa) * t);
            int y = Math.round(ya + (yb - ya) * t);
            g.fill(x, y, x + 1, y + 1, color);
        }
    }

    @Override
    protected String overDetail() {
        // The game-over detail shows whole distance and emeralds collected.
        return Component.translatable("minigamesarcade.minecart_rush.detail",
                (int) dist, coins).getString();
    }
}
