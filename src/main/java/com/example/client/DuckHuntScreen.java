/*
 * Runs a shooting gallery inside the arcade screen framework: startGame clears the counters and
 * calls beginWave, which spawns the round's targets rising from the ground line with a random
 * heading and kind. tickGame moves the targets. It sends survivors away once the round timer runs
 * out or the arrows are gone, and it settles the round when every target is finished. After a 900
 * ms pause it starts the next wave or ends the run. gameMouseClicked spends an arrow and tests the
 * click against target hit boxes, and drawField paints sky, targets, fading tracers, the aimed bow
 * and the HUD from the same shared fields, in field coordinates offset by gx0/gy0.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.DuckHuntRules;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Phantom &amp; bat target-shooter: 8 rounds, each with 3 arrows for 2 targets. Each round has
 *  its own escape timer: at the timer or out of arrows the survivors escape. A clean round pays
 *  its hits plus a bonus for the arrows left. */
public class DuckHuntScreen extends ArcadeGameScreen {
    /**
     * The kind chooses sprite, speed multiplier, spawn odds, hit box size, points, colours and
     * sounds everywhere below.
     */
    private enum Kind { PHANTOM, BAT }

    // pixel sprites: 'g' and 'o' are eyes, other set pixels take the body colour
    private static final PixelSprite PHANTOM_A = new PixelSprite(
            "..........##..........",
            "#.......######.......#",
            "##....##########....##",
            ".###############gg###.",
            "..####################",
            "....######..######....",
            ".......##......##.....");
    /**
     * Alternate wing frame; drawTarget switches between the A and B frame of each kind on a timer,
     * every 160 ms for phantoms and 90 ms for bats.
     */
    private static final PixelSprite PHANTOM_B = new PixelSprite(
            "..........##..........",
            "....################..",
            "..#############gg###..",
            ".##################...",
            "##....########....##..",
            "#......##..##......#..",
            "......................");
    private static final PixelSprite BAT_A = new PixelSprite(
            "#....##....#",
            "##..####..##",
            "###.#oo#.###",
            ".##########.",
            "..##.##.##..");
    private static final PixelSprite BAT_B = new PixelSprite(
            ".....##.....",
            "....####....",
            "..#.#oo#.#..",
            ".##########.",
            "##..####..##");

    /**
     * Positions are field pixels and velocities pixels per millisecond; hitMs of -1 means not hit,
     * escaped stops the wall and ceiling bounces, and done drops the target from updates, hit
     * tests and drawing.
     */
    private static final class Target {
        Kind kind; float x, y, vx, vy, phase; long spawnMs; long hitMs = -1;
        boolean escaped; boolean done;
    }

    /**
     * One shot line from the bow to the click point, kept for 160 ms; hit tints it yellow.
     */
    private record Tracer(float x0, float y0, float x1, float y1, long born, boolean hit) { }

    private final List<Target> targets = new ArrayList<>();
    private final List<Tracer> tracers = new ArrayList<>();

    private int wave;
    private int arrows;
    private int waveHits;
    private long waveStartMs;
    /**
     * Stays -1 while the round is in play; set once when the round settles, which blocks further
     * shots and starts the 900 ms pause before the next wave.
     */
    private long waveEndMs = -1;
    private int totalHits;
    private int shots;
    private String waveBanner = "";
    private long waveBannerMs = -1;
    private ItemStack bow, arrowStack, skull;
    /**
     * Time of the previous tick, used to get the frame delta for movement.
     */
    private long lastTickMs;

    public DuckHuntScreen(BlockPos cabinetPos) { super(cabinetPos, ArcadeGame.DUCK_HUNT); }

    @Override protected void layoutField(int screenW, int screenH) {
        // The larger field is used only when the screen is at least 400 by 262.
        boolean big = screenH >= 262 && screenW >= 400;
        fw = big ? 250 : 210; fh = big ? 176 : 150;
    }

    @Override protected String startHintKey() { return "minigamesarcade.duck_hunt.start"; }

    @Override protected String hudCenter(long now) {
        return Component.translatable("minigamesarcade.duck_hunt.hud",
                Math.min(wave + 1, DuckHuntRules.WAVES), DuckHuntRules.WAVES).getString();
    }

    @Override protected void resetGame() {
        targets.clear(); tracers.clear();
        wave = 0; arrows = DuckHuntRules.ARROWS_PER_WAVE; waveHits = 0; totalHits = 0; shots = 0;
        waveEndMs = -1;
    }

    @Override protected void startGame(long now) {
        resetGame();
        beginWave(now);
    }

    /**
     * Top of the grass, 22 px above the field bottom, e.g. 128 when fh is 150.
     */
    private float groundY() { return fh - 22; }

    private void beginWave(long now) {
        lastTickMs = now;
        targets.clear();
        arrows = DuckHuntRules.ARROWS_PER_WAVE;
        waveHits = 0;
        waveStartMs = now;
        waveEndMs = -1;
        // Speed grows per wave, e.g. 0.045 px/ms in wave 0 and 0.069 in wave 3; bats get 1.35
        // times that.
        float speed = 0.045f + wave * 0.008f;
        for (int i = 0; i < DuckHuntRules.TARGETS_PER_WAVE; i++) {
            Target t = new Target();
            // Bat odds rise 7 percentage points per wave, e.g. 25% in wave 0 and 46% in wave 3.
            boolean bat = random.nextInt(100) < 25 + wave * 7;
            t.kind = bat ? Kind.BAT : Kind.PHANTOM;
            // Spawns 20 px or more in from either side wall and 4 px below the ground line, so the
            // target climbs out of the grass.
            t.x = 20 + random.nextFloat() * (fw - 40);
            t.y = groundY() + 4;
            float s = speed * (bat ? 1.35f : 1.0f);
            // Heading between -40 and -139 degrees; with y growing downward this always points
            // upward, leaning left or right.
            double ang = Math.toRadians(-40 - random.nextInt(100));
            t.vx = (float) Math.cos(ang) * s; t.vy = (float) Math.sin(ang) * s;
            // Random phase offsets the bobbing and wing flap so targets do not move in step.
            t.phase = random.nextFloat() * 6.28f;
            // second target arrives slightly after the first
            t.spawnMs = now + i * 350L;
            targets.add(t);
        }
        waveBanner = Component.translatable("minigamesarcade.duck_hunt.wave", wave + 1).getString();
        waveBannerMs = now;
        playSound(SoundEvents.NOTE_BLOCK_FLUTE, 1.0f, 0.5f);
        queueSound(120, SoundEvents.NOTE_BLOCK_FLUTE, 1.5f, 0.5f);
    }

    @Override protected void tickGame(long now) {
        // Delta clamped to 0..50 ms so a stalled frame or a clock step backward cannot jump
        // targets across the field.
        float dt = Math.max(0, Math.min(50, now - lastTickMs));
        lastTickMs = now;
        long waveTime = DuckHuntRules.waveTimeMs(wave);
        boolean timeUp = now - waveStartMs > waveTime;
        boolean allDone = true;

        // First pass decides whether the round is over: unspawned and flying targets keep it open,
        // and hit targets stay for 900 ms of falling animation before being marked done.
        for (Target t : targets) {
            if (t.done) continue;
            if (now < t.spawnMs) { allDone = false; continue; }
            if (t.hitMs >= 0) { if (now - t.hitMs > 900) t.done = true; continue; }
            // round over (timer or out of arrows): survivors fly off the top
            if ((timeUp || arrows <= 0) && !t.escaped) { t.escaped = true; t.vy = -0.12f; t.vx *= 0.3f; }
            allDone = false;
        }

        // Second pass moves targets that are spawned and not hit; hit targets are animated only by
        // drawTarget.
        for (Target t : targets) {
            if (t.done || now < t.spawnMs || t.hitMs >= 0) continue;
            // On top of the straight motion, a sine bob adds up to 0.9 px (bats) or 0.4 px
            // (phantoms) per 16 ms of delta.
            t.x += t.vx * dt; t.y += t.vy * dt + (float) Math.sin(now / 180.0 + t.phase) * (t.kind == Kind.BAT ? 0.9f : 0.4f) * dt / 16f;
            if (!t.escaped) {
                // Side walls are 10 px in; the target is clamped back inside so it cannot stay
                // stuck past the wall flipping every tick.
                if (t.x < 10 || t.x > fw - 10) { t.vx = -t.vx; t.x = Math.max(10, Math.min(fw - 10, t.x)); }
                if (t.y < 14) t.vy = Math.abs(t.vy);
                // Near the ground the heading is forced upward, except during a target's first 700
                // ms after spawning.
                if (t.y > groundY() - 16 && now - t.spawnMs > 700) t.vy = -Math.abs(t.vy);
                // Random turnaround chance per tick is dt/640 for bats and dt/1440 for phantoms,
                // e.g. about 2.5% and 1.1% on a 16 ms frame.
                if (random.nextFloat() < dt / (t.kind == Kind.BAT ? 640f : 1440f)) t.vx = -t.vx;
            } else if (t.y < -20) {
                t.done = true;
                floatText(Math.max(20, Math.min(fw - 20, t.x)), 16, Component.translatable("minigamesarcade.duck_hunt.escaped").getString(), 0xFFFFB74D, 0.7f);
                playUi(SoundEvents.SKELETON_AMBIENT, 1.4f, 0.6f);
            }
        }

        // Runs once per round, since waveEndMs is then set.
        if (allDone && waveEndMs < 0) {
            waveEndMs = now;
            // a clean round pays its hits plus a bonus that grows with every arrow left
            if (waveHits == DuckHuntRules.TARGETS_PER_WAVE) {
                // The bonus counts the arrows still in the quiver, e.g. one arrow left gives
                // PERFECT_WAVE_POINTS + SPARE_ARROW_POINTS.
                int bonus = DuckHuntRules.PERFECT_WAVE_POINTS + arrows * DuckHuntRules.SPARE_ARROW_POINTS;
                addScore(bonus, fw / 2f, fh / 2f, 0xFFFFD54F);
                floatText(fw / 2f, fh / 2f + 12, Component.translatable("minigamesarcade.duck_hunt.clean").getString(), ArcadeFrame.rainbow(now, 0), 0.9f);
                playSound(SoundEvents.NOTE_BLOCK_CHIME, 2.0f, 0.6f);
            }
        }
        if (waveEndMs >= 0 && now - waveEndMs > 900) {
            wave++;
            // The run counts as perfect only if every target of every wave was hit.
            if (wave >= DuckHuntRules.WAVES) { perfect = totalHits == DuckHuntRules.WAVES * DuckHuntRules.TARGETS_PER_WAVE; finishRun(); }
            else beginWave(now);
        }
        tracers.removeIf(tr -> now - tr.born() > 160);
    }

    @Override protected boolean gameMouseClicked(double fx, double fy, int button) {
        // Only the left button shoots; other buttons return false so the base screen can handle
        // them.
        if (button != 0) return false;
        long now = ArcadeFrame.now();
        // Clicks with no arrows, after the round has settled, outside the field or at or below the
        // ground line are consumed without spending an arrow; an empty quiver still plays a dry
        // click.
        if (arrows <= 0 || waveEndMs >= 0 || fx < 0 || fy < 0 || fx >= fw || fy >= groundY()) {
            if (arrows <= 0) playSound(SoundEvents.NOTE_BLOCK_HAT, 0.5f, 0.3f);
            return true;
        }
        arrows--; shots++;
        playUi(SoundEvents.ARROW_SHOOT, 1.0f + random.nextFloat() * 0.2f, 0.6f);
        // Shots start from the same point where drawField puts the skull and bow.
        float bx = fw / 2f, by = fh - 12;
        Target best = null;
        // First target in list order whose box holds the click wins, so one arrow hits at most one
        // target; boxes reach 9 by 6 px from the centre for bats and 14 by 7 for phantoms.
        for (Target t : targets) {
            if (t.done || t.hitMs >= 0 || now < t.spawnMs) continue;
            float hw = t.kind == Kind.BAT ? 9 : 14, hh = t.kind == Kind.BAT ? 6 : 7;
            if (Math.abs(fx - t.x) <= hw && Math.abs(fy - t.y) <= hh) { best = t; break; }
        }
        tracers.add(new Tracer(bx, by, (float) fx, (float) fy, now, best != null));
        if (best != null) {
            // Setting hitMs starts the fall in drawTarget and the 900 ms linger in tickGame.
            best.hitMs = now; waveHits++; totalHits++;
            int pts = best.kind == Kind.BAT ? DuckHuntRules.BAT_POINTS : DuckHuntRules.PHANTOM_POINTS;
            addScore(pts, best.x, best.y - 8, best.kind == Kind.BAT ? 0xFFFFD54F : 0xFF3EF0FF);
            burst(best.x, best.y, 18, best.kind == Kind.BAT ? 0xFF6D4C41 : 0xFF4F6A8F, 0.07f, 500);
            burst(best.x, best.y, 8, 0xFFFFFFFF, 0.05f, 300);
            playUi(best.kind == Kind.BAT ? SoundEvents.BAT_HURT : SoundEvents.PHANTOM_HURT, 1.2f, 0.6f);
            playUi(SoundEvents.ARROW_HIT_PLAYER, 1.4f, 0.5f);
            shake(100, 1.5f);
        } else {
            burst((float) fx, (float) fy, 4, 0xFFBDBDBD, 0.03f, 250);
        }
        return true;
    }

    @Override protected void drawField(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        // The item stacks are created on the first draw and reused afterwards.
        if (bow == null) { bow = new ItemStack(Items.BOW); arrowStack = new ItemStack(Items.ARROW); skull = new ItemStack(Items.SKELETON_SKULL); }
        int x0 = gx0, y0 = gy0;
        int gy = (int) groundY();

        // midnight sky with stars and a moon
        g.fillGradient(x0, y0, x0 + fw, y0 + gy, 0xFF0B0A2A, 0xFF2A1B4A);
        for (int i = 0; i < 28; i++) {
            // Star positions come from fixed multipliers, so they stay put from frame to frame;
            // each star brightens one 400 ms step in five.
            int sx = x0 + (i * 73) % fw, sy = y0 + (i * 37) % Math.max(1, gy - 20);
            boolean tw = ((now / 400 + i) % 5L) == 0;
            g.fill(sx, sy, sx + 1, sy + 1, tw ? 0xFFFFFFFF : 0x90FFFFFF);
        }
        // Moon drawn as a faint halo, the face, then a small crater.
        ArcadeFrame.disc(g, x0 + fw - 30, y0 + 22, 11, 0x30FFF8E1);
        ArcadeFrame.disc(g, x0 + fw - 30, y0 + 22, 8, 0xFFFFF8E1);
        ArcadeFrame.disc(g, x0 + fw - 27, y0 + 20, 2, 0xFFE0D8C0);

        // bushes, ground + grass blades
        for (int i = 0; i < fw; i += 6) {
            // Bush heights run from 6 to 16 px along a sine of the column.
            int h = 6 + (int) (Math.abs(Math.sin(i * 0.37)) * 10);
            g.fill(x0 + i, y0 + gy - h, x0 + i + 6, y0 + gy, 0xFF102018);
        }
        g.fill(x0, y0 + gy, x0 + fw, y0 + fh, 0xFF2E5E1E);
        for (int i = 0; i < fw; i += 3) { int h = 2 + (i * 7 % 4); g.fill(x0 + i, y0 + gy - h, x0 + i + 1, y0 + gy, 0xFF3F7F2A); }

        // targets
        for (Target t : targets) { if (!t.done && now >= t.spawnMs) drawTarget(g, t, now); }
        // The bright grass edge is drawn after the targets so it hides their lower part while they
        // rise from the ground.
        g.fill(x0, y0 + gy, x0 + fw, y0 + gy + 3, 0xFF4CAF50);

        // arrow tracers
        for (Tracer tr : tracers) {
            // Tracer alpha fades linearly from 0xE0 to 0 over its 160 ms life.
            float p = (now - tr.born()) / 160f;
            int a = (int) (0xE0 * (1 - p));
            line(g, x0 + tr.x0(), y0 + tr.y0(), x0 + tr.x1(), y0 + tr.y1(),
                    ArcadeFrame.withAlpha(tr.hit() ? 0xFFF59D : 0xFFFFFF, a));
        }

        // the skull at the foot of the field, holding the bow aimed at the cursor
        float bx = x0 + fw / 2f, by = y0 + fh - 12;
        ArcadeFrame.itemIcon(g, skull, bx - 8, by - 4, 16);
        // Aim angle from the bow to the mouse in screen coordinates; the bow is drawn rotated by
        // it plus a quarter of π.
        float ang = (float) Math.atan2(mouseY - by, mouseX - bx);
        g.pose().pushMatrix();
        g.pose().translate(bx, by - 6);
        g.pose().rotate(ang + 0.7853982f);
        g.pose().translate(-6, -6);
        g.pose().scale(0.75f, 0.75f);
        g.item(bow, 0, 0);
        g.pose().popMatrix();

        // arrow quiver + round pips
        if (this.state == ArcadeGameScreen.State.PLAYING) {
            for (int i = 0; i < DuckHuntRules.ARROWS_PER_WAVE; i++) {
                float ax = x0 + 4 + i * 11;
                // Spent arrows show as a dim grey dash in place of the icon.
                int alpha = i < arrows ? 0xFF : 0x40;
                if (i < arrows) ArcadeFrame.itemIcon(g, arrowStack, ax, y0 + fh - 13, 11);
                else g.fill((int) ax + 2, y0 + fh - 8, (int) ax + 9, y0 + fh - 7, ArcadeFrame.withAlpha(0x808080, alpha));
            }
            for (int i = 0; i < DuckHuntRules.TARGETS_PER_WAVE; i++) {
                // Hit pips fill from the right edge leftward.
                boolean hit = i < waveHits;
                int mx = x0 + fw - 8 - i * 9, my = y0 + fh - 10;
                g.fill(mx - 3, my - 3, mx + 4, my + 4, hit ? 0xFF39FF6A : 0x60FFFFFF);
            }
            if (waveBannerMs >= 0 && now - waveBannerMs < 1100) {
                float p = (now - waveBannerMs) / 1100f;
                // The banner stays fully opaque for the first two thirds of its 1100 ms, then
                // fades over the last third.
                int a = (int) (0xFF * Math.min(1f, (1 - p) * 3));
                ArcadeFrame.scaledText(g, this.font, waveBanner, x0 + fw / 2f, y0 + fh / 2f - 20, 1.4f,
                        ArcadeFrame.withAlpha(game.accent(), a), true);
            }
        }

        // crosshair
        if (this.state == ArcadeGameScreen.State.PLAYING && mouseX >= x0 && mouseX < x0 + fw && mouseY >= y0 && mouseY < y0 + fh) {
            // The crosshair is red while arrows remain and faint white when the quiver is empty.
            int col = arrows > 0 ? 0xFFFF5252 : 0x80FFFFFF;
            g.fill(mouseX - 6, mouseY, mouseX - 2, mouseY + 1, col); g.fill(mouseX + 3, mouseY, mouseX + 7, mouseY + 1, col);
            g.fill(mouseX, mouseY - 6, mouseX + 1, mouseY - 2, col); g.fill(mouseX, mouseY + 3, mouseX + 1, mouseY + 7, col);
            g.outline(mouseX - 4, mouseY - 4, 9, 9, ArcadeFrame.withAlpha(col, 0x80));
        }
    }

    private void drawTarget(GuiGraphicsExtractor g, Target t, long now) {
        // Flap frame flips every 90 ms for bats and 160 ms for phantoms, shifted by the target's
        // phase.
        boolean flap = ((now + (long) (t.phase * 100)) / (t.kind == Kind.BAT ? 90 : 160)) % 2 == 0;
        PixelSprite sprite = t.kind == Kind.BAT ? (flap ? BAT_A : BAT_B) : (flap ? PHANTOM_A : PHANTOM_B);
        float px = t.kind == Kind.BAT ? 1.5f : 1.3f;
        boolean hit = t.hitMs >= 0;
        int body = hit ? 0xFF9E9E9E : (t.kind == Kind.BAT ? 0xFF4E342E : 0xFF3F5677);
        int eye = t.kind == Kind.BAT ? 0xFFFFEB3B : 0xFF7CFF5A;
        g.pose().pushMatrix();
        g.pose().translate(gx0 + t.x, gy0 + t.y);
        if (hit) {
            float fall = (now - t.hitMs) / 1000f;
            // A hit target falls with the square of time and spins, e.g. after 0.5 s it has
            // dropped 35 px and turned 4.5 radians.
            g.pose().translate(0, fall * fall * 140);
            g.pose().rotate(fall * 9f);
        }
        g.pose().scale(px, px);
        // Centres the scaled sprite on the target point; it is drawn mirrored while flying left.
        g.pose().translate(-sprite.width() / 2f, -sprite.height() / 2f);
        sprite.draw(g, t.vx < 0, ch -> (ch == 'g' || ch == 'o') ? eye : body);
        g.pose().popMatrix();
    }

    /**
     * Draws a 1 px line as a rotated rectangle; lines shorter than half a pixel are skipped.
     */
    private void line(GuiGraphicsExtractor g, float ax, float ay, float bx, float by, int color) {
        float dx = bx - ax, dy = by - ay;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.5f) return;
        g.pose().pushMatrix();
        g.pose().translate(ax, ay);
        g.pose().rotate((float) Math.atan2(dy, dx));
        g.fill(0, 0, Math.round(len), 1, color);
        g.pose().popMatrix();
    }

    @Override protected String overDetail() {
        // Accuracy is a rounded percentage, e.g. 14 hits from 20 shots gives 70; no shots gives 0
        // rather than dividing by zero.
        int acc = shots == 0 ? 0 : Math.round(100f * totalHits / shots);
        return Component.translatable("minigamesarcade.duck_hunt.detail", totalHits,
                DuckHuntRules.WAVES * DuckHuntRules.TARGETS_PER_WAVE, acc).getString();
    }
}
