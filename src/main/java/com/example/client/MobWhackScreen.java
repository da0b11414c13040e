/*
 * Whack-a-mob round built on the ArcadeGameScreen hooks: startGame clears the holes and schedules
 * the first spawn, tickGame ends the round at WhackRules.GAME_MS, retires finished pops and spawns
 * new mobs into random free holes, gameMouseClicked hit-tests the click against each raised mob
 * and hands a hit to whack for scoring and effects, and drawField with drawHole paints the field.
 * The holes array is the shared state: each tick rewrites it and each click and frame reads it.
 * height() turns a Pop's timestamps into a 0..1 rise fraction, and both the hit test and the
 * drawing use it, so a mob is clickable where it is drawn.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.arcade.WhackRules;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;

/**
 * Whack-a-mob. Mobs pop up out of nine holes and stay for a window of
 * time — whack them while they're up: zombies are worth 10, creepers 25,
 * golden zombies 50 but vanish fast, and villagers cost 30 points. The
 * spawn rate and stay time escalate over the 45-second round; consecutive
 * hits stack streak bonuses. The cursor is a drawn pixel hammer that
 * swings on click.
 *
 * Mob portraits are blitted from vanilla entity textures.
 */
public class MobWhackScreen extends ArcadeGameScreen {

    private static final Identifier ZOMBIE_TEX = Identifier.withDefaultNamespace("textures/entity/zombie/zombie.png");
    private static final Identifier CREEPER_TEX = Identifier.withDefaultNamespace("textures/entity/creeper/creeper.png");
    private static final Identifier VILLAGER_TEX = Identifier.withDefaultNamespace("textures/entity/villager/villager.png");

    /**
     * Used both as the rise time and as the sink time, so an unhit pop lives 2 * RISE_MS + stay in
     * all, which is the retirement test in tickGame.
     */
    private static final long RISE_MS = 130L;

    private enum Mob { ZOMBIE, CREEPER, GOLDEN, VILLAGER }

    /**
     * Per-hole slot that is reused for each spawn: start is the spawn time, stay is how long the
     * mob holds full height, and hitAt is the whack time, or -1 while unhit.
     */
    private static final class Pop {
        Mob mob = Mob.ZOMBIE;
        long start = -1, stay, hitAt = -1;
        boolean active;
    }

    /**
     * Slots are created once in the constructor and reused, so entries are never null; hole index
     * i also fixes the grid cell through holeCx and holeCy.
     */
    private final Pop[] holes = new Pop[WhackRules.HOLES];
    private long nextSpawnMs;
    private int streak, hits, misses, villagersBonked;
    /**
     * -1 means no swing has happened yet; drawField treats that as 999 ms elapsed, so no swing
     * animation plays.
     */
    private long swingMs = -1;
    private float swingX, swingY;
    /**
     * Stays 18 until layoutField picks 18 or 21 for the screen size.
     */
    private int holeR = 18;

    public MobWhackScreen(BlockPos pos) {
        super(pos, ArcadeGame.MOB_WHACK);
        for (int i = 0; i < holes.length; i++) holes[i] = new Pop();
    }

    @Override
    protected void layoutField(int screenW, int screenH) {
        boolean big = screenH >= 262 && screenW >= 400;
        fw = big ? 240 : 200;
        fh = big ? 176 : 150;
        holeR = big ? 21 : 18;
    }

    @Override
    protected String startHintKey() {
        return "minigamesarcade.mob_whack.start";
    }

    @Override
    protected String hudCenter(long now) {
        // Rounds up to whole seconds: 1 ms left shows 1, 1000 shows 1, 1001 shows 2, and 0 shows
        // 0.
        long left = Math.max(0, WhackRules.GAME_MS - (now - playStartMs));
        return Component.translatable("minigamesarcade.mob_whack.hud", (left + 999) / 1000).getString();
    }

    @Override
    protected void resetGame() {
        for (Pop p : holes) { p.active = false; p.start = -1; p.hitAt = -1; }
        streak = hits = misses = villagersBonked = 0;
    }

    @Override
    protected void startGame(long now) {
        resetGame();
        // The first mob can appear 600 ms after the round starts.
        nextSpawnMs = now + 600;
    }

    /** Hole centers: a 3×3 grid across the field. */
    private float holeCx(int i) {
        // Columns sit at 20%, 50% and 80% of the field width; with fw 200 they fall at x 40, 100
        // and 160.
        int col = i % 3;
        return fw * (0.2f + 0.3f * col);
    }

    private float holeCy(int i) {
        // With fh 150 and holeR 18, rows are (150 - 44) / 3 ≈ 35.3 px apart, and row 0 sits at 30
        // + 10.8 = 40.8.
        int row = i / 3;
        return 30 + row * ((fh - 44) / 3f) + holeR * 0.6f;
    }

    /** 0..1 game progress, drives spawn rate, stay time and the darkening wash. */
    private float progress(long now) {
        // Reaches 1 after 45000 ms of play and is clamped there.
        return clamp01((now - playStartMs) / 45_000f);
    }

    private float height(Pop p, long now) {
        if (!p.active) return 0f;
        long t = now - p.start;
        // Once hit, the pop drops linearly from full height to 0 over 220 ms, whatever phase it
        // was in.
        if (p.hitAt >= 0) return clamp01(1f - (now - p.hitAt) / 220f); // pop frame
        // Rising phase: at t = 65 ms the fraction fed to easeOutBack is 0.5. After the hold, the
        // last line sinks back to 0 over another RISE_MS.
        if (t < RISE_MS) return easeOutBack(t / (float) RISE_MS);
        if (t < RISE_MS + p.stay) return 1f;
        return clamp01(1f - (t - RISE_MS - p.stay) / (float) RISE_MS);
    }

    @Override
    protected void tickGame(long now) {
        if (now - playStartMs >= WhackRules.GAME_MS) {
            // A perfect run needs no villager bonked, no whiff and more than 20 hits.
            perfect = villagersBonked == 0 && misses == 0 && hits > 20;
            playSound(SoundEvents.NOTE_BLOCK_BELL, 1.0f, 0.8f);
            queueSound(150, SoundEvents.NOTE_BLOCK_BELL, 0.8f, 0.8f);
            finishRun();
            return;
        }
        int up = 0;
        for (Pop p : holes) {
            if (!p.active) continue;
            long t = now - p.start;
            // A hit pop lingers 240 ms, just past its 220 ms pop frame; an unhit pop stays through
            // rise, hold and sink.
            boolean done = p.hitAt >= 0 ? now - p.hitAt > 240 : t > RISE_MS * 2 + p.stay;
            if (done) {
                // An escaped villager leaves the streak intact; any other mob that escapes resets
                // it.
                if (p.hitAt < 0 && p.mob != Mob.VILLAGER) streak = 0; // let one go = streak broken
                p.active = false;
            } else up++;
        }
        float prog = progress(now);
        // up counts only the pops still active after this tick's retirements, so a slot freed
        // above can be refilled in the same tick.
        if (now >= nextSpawnMs && up < WhackRules.MAX_UP) {
            int free = 0;
            for (Pop p : holes) if (!p.active) free++;
            if (free > 0) {
                // Pick a free hole at random.
                int pick = random.nextInt(free);
                for (Pop p : holes) {
                    if (p.active) continue;
                    if (pick-- == 0) {
                        int roll = random.nextInt(100);
                        // A roll of 0..99 gives golden 6%, villager 20%, creeper 24% and zombie
                        // 50%.
                        p.mob = roll < 6 ? Mob.GOLDEN
                              : roll < 26 ? Mob.VILLAGER
                              : roll < 50 ? Mob.CREEPER
                              : Mob.ZOMBIE;
                        // Stay time shrinks with progress; each kind has its own rhythm.
                        long baseStay = (long) (1100 - 500 * prog);
                        p.stay = switch (p.mob) {
                            case GOLDEN -> baseStay / 2;
                            case CREEPER -> baseStay * 7 / 10;
                            case VILLAGER -> baseStay + 200;
                            default -> baseStay;
                        };
                        p.start = now;
                        p.hitAt = -1;
                        p.active = true;
                        playSound(SoundEvents.NOTE_BLOCK_HAT, 0.8f + random.nextFloat() * 0.4f, 0.2f);
                        break;
                    }
                }
            }
            // Eases linearly from START_SPAWN_MS to MIN_SPAWN_MS with progress and adds 0..119 ms
            // of jitter. It is rescheduled even when no hole was free, so the next try waits a
            // full interval.
            long interval = (long) (WhackRules.START_SPAWN_MS - (WhackRules.START_SPAWN_MS - WhackRules.MIN_SPAWN_MS) * prog);
            nextSpawnMs = now + interval + random.nextInt(120);
        }
    }

    @Override
    protected boolean gameMouseClicked(double fx, double fy, int button) {
        // Other buttons are left unconsumed for the base screen.
        if (button != 0) return false;
        long now = ArcadeFrame.now();
        swingMs = now;
        swingX = (float) fx;
        swingY = (float) fy;
        // Hit test: generous hit box over the mob's current visible head.
        for (int i = 0; i < holes.length; i++) {
            Pop p = holes[i];
            float h = height(p, now);
            // Mobs already hit or below 35% height cannot be hit.
            if (!p.active || p.hitAt >= 0 || h < 0.35f) continue;
            float cx = holeCx(i);
            float headSize = holeR * 1.25f;
            // top is the head's upper edge; the box reaches 2 px beyond the head on each side and
            // runs from top - 2 down to 4 px below the hole center. With holeR 18 and h 1,
            // headSize is 22.5 and top is cy - 24.5.
            float top = holeCy(i) - headSize * h - 2;
            if (fx >= cx - headSize / 2 - 2 && fx <= cx + headSize / 2 + 2
                    && fy >= top - 2 && fy <= holeCy(i) + 4) {
                // The first matching hole in array order takes the hit, so one click whacks at
                // most one mob.
                whack(p, cx, top + headSize / 2, now);
                return true;
            }
        }
        // Whiff — a thud and a dirt puff at the click.
        misses++;
        playSound(SoundEvents.NOTE_BLOCK_BASEDRUM, 0.7f, 0.35f);
        burst((float) fx, (float) fy, 5, 0xFF8D6E63, 0.04f, 300);
        return true;
    }

    private void whack(Pop p, float x, float y, long now) {
        // Setting hitAt starts the pop frame in height() and the squash in drawHole, and blocks a
        // second hit on the same pop.
        p.hitAt = now;
        if (p.mob == Mob.VILLAGER) {
            villagersBonked++;
            // A villager bonk resets the streak and costs points without counting toward hits.
            streak = 0;
            addScore(-WhackRules.VILLAGER_PENALTY, x, y - 6, 0xFFFF5252);
            playUi(SoundEvents.VILLAGER_NO, 1.0f, 0.8f);
            flash(0xFF3030, 200, 80);
            shake(220, 3f);
            floatText(x, y + 8, Component.translatable("minigamesarcade.mob_whack.villager").getString(), 0xFFFF8A80, 0.7f);
            return;
        }
        hits++;
        int base = switch (p.mob) {
            case GOLDEN -> WhackRules.GOLDEN_POINTS;
            case CREEPER -> WhackRules.CREEPER_POINTS;
            default -> WhackRules.ZOMBIE_POINTS;
        };
        // The bonus uses the streak before the increment, so the first hit of a streak earns none
        // and the third earns 2 * STREAK_BONUS, capped at MAX_STREAK_BONUS.
        int bonus = Math.min(WhackRules.MAX_STREAK_BONUS, streak * WhackRules.STREAK_BONUS);
        streak++;
        int col = switch (p.mob) {
            case GOLDEN -> 0xFFFFD54F;
            case CREEPER -> 0xFF39FF6A;
            default -> 0xFF9CCC65;
        };
        addScore(base + bonus, x, y - 6, col);
        burst(x, y, p.mob == Mob.GOLDEN ? 26 : 12, col, 0.08f, 420);
        burst(x, y, 6, 0xFFFFF59D, 0.05f, 300);
        shake(90, 1.5f);
        switch (p.mob) {
            case CREEPER -> playUi(SoundEvents.CREEPER_HURT, 1.2f, 0.6f);
            case GOLDEN -> {
                playSound(SoundEvents.NOTE_BLOCK_PLING, 2.0f, 0.7f);
                queueSound(70, SoundEvents.NOTE_BLOCK_PLING, 2.0f, 0.5f);
                playUi(SoundEvents.ZOMBIE_HURT, 1.4f, 0.5f);
            }
            default -> playUi(SoundEvents.ZOMBIE_HURT, 1.0f + random.nextFloat() * 0.3f, 0.6f);
        }
        playSound(SoundEvents.NOTE_BLOCK_BASEDRUM, 1.4f, 0.5f);
        if (streak >= 3) {
            floatText(x, y + 10, "STREAK x" + streak, ArcadeFrame.rainbow(now, 0f), 0.7f);
        }
    }

    @Override
    protected void drawField(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        // gx0 and gy0 are the field's top-left corner in screen coordinates; the holes' own
        // coordinates are offsets from it.
        int x0 = gx0, y0 = gy0;
        // Grass background; a dark wash deepens as the round progresses.
        g.fillGradient(x0, y0, x0 + fw, y0 + fh, 0xFF2E5E1E, 0xFF1C3D12);
        // Grass bands.
        for (int i = 0; i < fw; i += 16) {
            // Faint 8 px stripes every 16 px.
            g.fill(x0 + i, y0, x0 + i + 8, y0 + fh, 0x0AFFFFFF);
        }
        if (state == State.PLAYING) {
            float p = progress(now);
            // The wash alpha rises from 0 to 80 as progress goes from 0 to 1.
            g.fill(x0, y0, x0 + fw, y0 + fh, ArcadeFrame.withAlpha(0x0A0A30, (int) (80 * p)));
        }
        // Holes first (dirt lips + shadows), then the mobs pop over them.
        for (int i = 0; i < holes.length; i++) drawHole(g, i, now);
        // Level timer bar + streak readout at the top of the field.
        if (state == State.PLAYING) {
            float left = 1f - progress(now);
            int bw = (int) ((fw - 8) * left);
            // In the last 20% of the bar it blinks red, switching every 150 ms.
            int col = left < 0.2f && (now / 150) % 2 == 0 ? 0xFFFF5252 : 0xFFFFB74D;
            g.fill(x0 + 4, y0 + 3, x0 + 4 + bw, y0 + 5, col);
            if (streak >= 2) {
                ArcadeFrame.scaledText(g, font, "STREAK x" + streak, x0 + fw / 2f, y0 + 8,
                        0.8f, ArcadeFrame.rainbow(now, 0.2f), true);
            }
        }
        if (mouseX >= x0 && mouseX < x0 + fw && mouseY >= y0 && mouseY < y0 + fh) {
            // The cursor: a blocky pixel hammer. Rotates back on the handle
            // when swinging.
            long sw = swingMs >= 0 ? now - swingMs : 999;
            // A click snaps the hammer back by 0.9 rad, and it returns to rest over 120 ms on top
            // of the fixed 0.45 rad tilt.
            float ang = sw < 120 ? -0.9f * (1f - sw / 120f) : 0f;
            var pose = g.pose();
            pose.pushMatrix();
            pose.translate(mouseX, mouseY);
            pose.rotate(ang + 0.45f);
            // handle
            g.fill(-1, -2, 2, 18, 0xFF8D5A2B);
            g.fill(-1, -2, 0, 18, 0xFFB07840);
            // head
            g.fill(-9, -9, 10, -1, 0xFF6D6D78);
            g.fill(-9, -9, 10, -7, 0xFF9E9EAA);
            g.fill(-10, -8, -8, -2, 0xFF4A4A54);
            g.fill(9, -8, 11, -2, 0xFF4A4A54);
            pose.popMatrix();
            if (sw < 160) {
                // The impact ring grows from radius 4 to 14 over 160 ms while its alpha fades from
                // 0xB0 / 3.
                int a = (int) (0xB0 * (1f - sw / 160f));
                ArcadeFrame.disc(g, mouseX, mouseY - 4, 4f + sw / 16f, ArcadeFrame.withAlpha(0xFFFFFF, a / 3));
            }
        }
    }

    private void drawHole(GuiGraphicsExtractor g, int i, long now) {
        float cx = gx0 + holeCx(i);
        float cy = gy0 + holeCy(i);
        float r = holeR;
        // Hole: dark disc + dirt lip, plus a shadow under it.
        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(cx, cy);
        // Squashing the y axis to 0.38 turns the round discs into flat ellipses, which read as
        // holes seen at an angle.
        pose.scale(1f, 0.38f);
        ArcadeFrame.disc(g, 0, 2, r + 4, 0xFF5D4037);  // shadow/lip
        ArcadeFrame.disc(g, 0, 0, r + 1, 0xFF3E2723);  // dirt ring
        ArcadeFrame.disc(g, 0, 0, r - 1, 0xFF120A08);  // hole
        pose.popMatrix();

        Pop p = holes[i];
        float h = height(p, now);
        if (h <= 0.01f) return;
        int size = Math.round(r * 1.25f);
        // Villager faces are 25% taller than the others.
        int faceH = p.mob == Mob.VILLAGER ? Math.round(size * 1.25f) : size;
        // Squash on the whack frame.
        float squash = p.hitAt >= 0 ? 1f - 0.3f * clamp01(1f - (now - p.hitAt) / 220f) : 1f;
        int drawH = Math.round(faceH * squash);
        int x = Math.round(cx - size / 2f);
        // The face's bottom edge sits at cy - faceH * h + faceH, so at h 1 it rests on the hole
        // center, and squash shrinks the face from the top.
        int top = Math.round(cy - faceH * h + (faceH - drawH));
        // Clip so the mob only shows above the dirt.
        int clipBottom = Math.round(cy + 1);
        // The clip ends 1 px below the hole center, so a partly risen mob is cut off at the hole
        // and only shows above it.
        g.enableScissor(gx0, gy0, gx0 + fw, Math.min(gy0 + fh, clipBottom));
        int bodyCol = switch (p.mob) {
            case GOLDEN -> 0xFFC9A227;
            case CREEPER -> 0xFF4CAF50;
            case VILLAGER -> 0xFF6D4C41;
            default -> 0xFF26A69A;
        };
        g.fill(x + 2, top + drawH, x + size - 2, top + drawH + size, bodyCol); // little body
        switch (p.mob) {
            // Each blit reads the 8×8 region at u 8, v 8 of the entity texture and scales it to
            // the face; the villager reads 8×10, and the golden zombie is the zombie region tinted
            // gold.
            case CREEPER -> g.blit(RenderPipelines.GUI_TEXTURED, CREEPER_TEX,
                    x, top, 8f, 8f, size, drawH, 8, 8, 64, 32);
            case GOLDEN -> g.blit(RenderPipelines.GUI_TEXTURED, ZOMBIE_TEX,
                    x, top, 8f, 8f, size, drawH, 8, 8, 64, 64, 0xFFFFD54F);
            case VILLAGER -> {
                g.blit(RenderPipelines.GUI_TEXTURED, VILLAGER_TEX,
                        x, top, 8f, 8f, size, drawH, 8, 10, 64, 64);
                // Villager nose.
                int nose = Math.max(2, size / 4);
                g.fill(x + size / 2 - nose / 2, top + drawH * 6 / 10,
                        x + size / 2 + (nose + 1) / 2, top + drawH * 9 / 10, 0xFFA97B5C);
            }
            default -> g.blit(RenderPipelines.GUI_TEXTURED, ZOMBIE_TEX,
                    x, top, 8f, 8f, size, drawH, 8, 8, 64, 64);
        }
        // A glint shows in one of every three 90 ms slots at a random spot each frame; Math.max
        // keeps nextInt from receiving 0.
        if (p.mob == Mob.GOLDEN && now / 90 % 3 == 0) {
            // Glint.
            int sx = x + random.nextInt(Math.max(1, size));
            int sy = top + random.nextInt(Math.max(1, drawH));
            g.fill(sx, sy - 1, sx + 1, sy + 2, 0xFFFFFFFF);
            g.fill(sx - 1, sy, sx + 2, sy + 1, 0xFFFFFFFF);
        }
        if (p.hitAt >= 0) {
            // Flash + stars orbiting the fresh bonk.
            g.fill(x, top, x + size, top + drawH, ArcadeFrame.withAlpha(p.mob == Mob.VILLAGER
                    ? 0xFF0000 : 0xFFFFFF, 0x70));
            float a = (now - p.hitAt) / 60f;
            for (int k = 0; k < 3; k++) {
                // 2.094 rad is a third of a turn, so the three stars stay evenly spaced while the
                // ring turns one radian every 60 ms.
                float ang = a + k * 2.094f;
                int sx = Math.round(cx + (float) Math.cos(ang) * size * 0.5f);
                int sy = Math.round(top - 3 + (float) Math.sin(ang) * 2);
                g.fill(sx - 1, sy - 1, sx + 2, sy + 2, 0xFFFFEB3B);
            }
        }
        // The scissor is cleared first so the rim drawn next is not clipped.
        g.disableScissor();
        // Re-draw the dirt rim over the mob's feet so it emerges, not floats.
        pose.pushMatrix();
        pose.translate(cx, cy + 1);
        // The rim is flatter than the hole at 0.2 and drawn 1 px lower, so it covers the bottom of
        // the face.
        pose.scale(1f, 0.2f);
        ArcadeFrame.disc(g, 0, 0, r + 1, 0xFF4E342E);
        pose.popMatrix();
    }

    @Override
    protected String overDetail() {
        return Component.translatable("minigamesarcade.mob_whack.detail", hits, misses, villagersBonked).getString();
    }
}
