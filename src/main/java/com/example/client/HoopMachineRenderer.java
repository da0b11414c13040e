/*
 * Draws a basketball arcade machine's moving hoop, net, text scoreboard and floating score pop-ups
 * for a block entity. Each frame, extractRenderState copies the block entity into a reusable
 * State. Round and rail timing come from game ticks plus partial tick, while flashes, swish, end
 * screen and pop-ups use wall-clock milliseconds. submit then pivots about the block centre, turns
 * to the block's facing and runs hoop, scoreboard and popups in that order inside one pushed pose.
 * The hoop and the pop-ups both follow the same rail offset, so the text stays in front of the
 * moving rim.
 */
package com.example.client;

import com.example.arcade.HoopSim;
import com.example.arcade.ScoreEntry;
import com.example.block.HoopShotBlock;
import com.example.block.entity.HoopMachineBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Extracted-state renderer for {@link HoopMachineBlockEntity}: the hoop with
 * its rim, mount arm and net (swaying along a rail, see {@link HoopSim}), a
 * multi-mode scoreboard and score pop-ups.
 */
public class HoopMachineRenderer implements BlockEntityRenderer<HoopMachineBlockEntity, HoopMachineRenderer.State> {
    /**
     * One texture serves every quad: rim, arm and frame sample its left half (u 0 to 0.5) and the
     * net samples its right half (u 0.5 to 1).
     */
    private static final Identifier TEX = Identifier.fromNamespaceAndPath("minigamesarcade",
            "textures/misc/hoop_fx.png");
    /** Segments around the rim. */
    private static final int RIM_SEGMENTS = 20;
    /** Segments of the net. */
    private static final int NET_SEGMENTS = 12;
    /**
     * Pop-up lifetime in wall-clock milliseconds, used both to prune expired pop-ups during
     * extraction and as the denominator of their animation progress.
     */
    private static final long POPUP_MS = 1400;

    /**
     * ARGB with full alpha; also the base of the pulsing orange-to-gold colour on the rim and the
     * on-fire scoreboard line.
     */
    private static final int RIM_COLOR = 0xFFFF6A1A;
    private final Font font;

    /**
     * Per-frame snapshot filled by extractRenderState; the renderer draws only from these fields,
     * never from the block entity.
     */
    public static class State extends BlockEntityRenderState {
        float yRot;
        boolean active;
        String player = ""; long timeMs;
        int score, streak, lastScore, lastTickets; double ticksLeft;
        /** Hoop X offset during the rail sway. */
        double offset; boolean moving;
        long flashUntil; int flashColor; String flashText = ""; long swishMs, endUntil;
        /**
         * Both lists are reused across frames and cleared before each refill, so entries never
         * carry over from the previous extraction.
         */
        final List<ScoreEntry> top = new ArrayList<>();
        final List<HoopMachineBlockEntity.Popup> popups = new ArrayList<>();
    }

    public HoopMachineRenderer(BlockEntityRendererProvider.Context ctx) { this.font = ctx.font(); }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(HoopMachineBlockEntity be, State s, float pt, Vec3 cam,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay ovr) {
        BlockEntityRenderer.super.extractRenderState(be, s, pt, cam, ovr);
        // Falls back to NORTH when the state lacks the facing property, so the rotation is always
        // defined.
        Direction f = be.getBlockState().hasProperty(HoopShotBlock.FACING)
                ? be.getBlockState().getValue(HoopShotBlock.FACING) : Direction.NORTH;
        s.yRot = NeonSignRenderer.yRot(f);
        // Fractional game time keeps rail motion smooth between ticks; without a level every time
        // comparison is made against zero.
        double now = be.getLevel() == null ? 0 : be.getLevel().getGameTime() + pt;
        // Stays active for 400 ticks past the end time.
        s.active = be.active() && now < be.endTime() + 8.0 * 50;
        s.player = be.player(); s.score = be.score(); s.streak = be.streak();
        s.lastScore = be.lastScore(); s.lastTickets = be.lastTickets();
        // Goes negative once the round time runs out, which the scoreboard shows as the buzzer
        // line and a 0:00 clock.
        s.ticksLeft = be.endTime() - now;
        // The hoop sways along the rail once the move phase has started.
        s.moving = s.active && now >= be.moveStart();
        // HoopSim receives ticks elapsed since the move phase began; before that the hoop sits at
        // x = 0.
        s.offset = s.moving ? HoopSim.hoopOffset(now - be.moveStart()) : 0.0;
        // Every millisecond timestamp copied below is compared against this value, so the block
        // entity must record flash, swish, end and pop-up times in the same clock.
        s.timeMs = System.currentTimeMillis();
        s.flashUntil = be.flashUntilMs; s.flashColor = be.flashColor; s.flashText = be.flashText;
        s.swishMs = be.swishMs; s.endUntil = be.endUntilMs;
        s.top.clear(); s.top.addAll(be.top());
        s.popups.clear();
        // Prunes the block entity's own pop-up list, so expired entries are dropped at the source
        // rather than only skipped in the snapshot.
        be.popups.removeIf(p -> s.timeMs - p.startMs() > POPUP_MS);
        s.popups.addAll(be.popups);
    }

    /**
     * The hoop and board reach about 2.4 blocks beyond the block's origin, so culling by the
     * block's own bounds would hide them too early.
     */
    public boolean shouldRenderOffScreen() { return true; }
    public int getViewDistance() { return 48; }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector col, CameraRenderState cam) {
        pose.pushPose();
        // Moves to the block centre first so the facing rotation pivots there rather than about a
        // corner.
        pose.translate(0.5f, 0f, 0.5f);
        pose.mulPose(Axis.YP.rotationDegrees(-s.yRot));
        hoop(s, pose, col);
        scoreboard(s, pose, col);
        popups(s, pose, col);
        pose.popPose();
    }

    // ----- hoop -----

    /**
     * Rim, mount arm, net and the flashing backboard frame, all in one
     * {@code submitCustomGeometry} call.
     */
    private void hoop(State s, PoseStack pose, SubmitNodeCollector col) {
        int light = s.lightCoords;
        float cx = (float) s.offset;
        // Rim centre z, rim height, rim radius and rim half-thickness, all in block units after
        // the facing rotation.
        float cz = -2.055f, ry = 1.90f, r = 0.26f, t = 0.020f;
        // Net swish: a decaying wobble for 700 ms after a swish.
        float swish = 0f;
        long k = s.timeMs - s.swishMs;
        // The wobble is sin(3πu)·(1−u): at k = 350 ms, u = 0.5 gives −0.5, making depth 0.36 and
        // bottom radius 0.26·0.68 ≈ 0.177.
        if (s.swishMs > 0 && k >= 0 && k < 700) {
            float u = k / 700f;
            swish = (float) Math.sin(u * Math.PI * 3.0) * (1.0f - u);
        }
        float depth = 0.32f * (1f + 0.25f * Math.abs(swish));
        float rb = r * (0.62f - 0.12f * swish);
        // Toggles every 90 ms while the flash window lasts, and the backboard frame below uses the
        // same toggle.
        boolean flash = s.timeMs < s.flashUntil && (s.timeMs / 90) % 2 == 0;
        // Priority: flash colour during a flash-on phase, else a sine pulse between orange and
        // gold on a streak of five or more during an active round, else the plain rim colour.
        int rimCol = flash ? s.flashColor : s.streak >= 5 && s.active
                ? ArcadeFrame.lerpColor(RIM_COLOR, 0xFFFFD040,
                        0.5f + 0.5f * (float) Math.sin(s.timeMs / 80.0)) : RIM_COLOR;

        col.submitCustomGeometry(pose, RenderTypes.text(TEX), (last, vc) -> {
            // ---- rim: flat full-thickness radial slabs ----
            for (int i = 0; i < RIM_SEGMENTS; i++) {
                // Each slab spans one twentieth of the circle; the last segment's a1 equals 2π,
                // which closes the ring.
                double a0 = Math.PI * 2.0 * i / RIM_SEGMENTS;
                double a1 = Math.PI * 2.0 * (i + 1) / RIM_SEGMENTS;
                float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
                float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
                // The rim band runs from radius 0.24 to 0.28, and height runs from ry − t to ry +
                // t for the walls.
                float ro = r + t, ri = r - t;
                // Top face.
                quad(last, vc, cx + c0 * ri, ry + t, cz + s0 * ri,
                        cx + c1 * ri, ry + t, cz + s1 * ri,
                        cx + c1 * ro, ry + t, cz + s1 * ro,
                        cx + c0 * ro, ry + t, cz + s0 * ro,
                        rimCol, light, 0f, 0.5f);
                // Outer wall.
                quad(last, vc, cx + c0 * ro, ry - t, cz + s0 * ro,
                        cx + c1 * ro, ry - t, cz + s1 * ro,
                        cx + c1 * ro, ry + t, cz + s1 * ro,
                        cx + c0 * ro, ry + t, cz + s0 * ro,
                        ArcadeFrame.lerpColor(rimCol, 0xFF000000, 0.15f), light, 0f, 0.5f);
                // Inner wall.
                quad(last, vc, cx + c0 * ri, ry - t, cz + s0 * ri,
                        cx + c1 * ri, ry - t, cz + s1 * ri,
                        cx + c1 * ri, ry + t, cz + s1 * ri,
                        cx + c0 * ri, ry + t, cz + s0 * ri,
                        ArcadeFrame.lerpColor(rimCol, 0xFF000000, 0.30f), light, 0f, 0.5f);
            }
            // ---- mount arm from the backboard to the back of the rim ----
            float wx0 = -0.04f, wx1 = 0.04f;
            float wz0 = -2.375f;
            // The arm ends at the rim's far edge (cz − r), so it moves with cx and stays attached
            // while the hoop sways.
            float wz1 = cz - r;
            int bracket = 0xFFB0B0B8;
            quad(last, vc, cx + wx0, ry + t, wz0, cx + wx1, ry + t, wz0,
                    cx + wx1, ry + t, wz1, cx + wx0, ry + t, wz1, bracket, light, 0f, 0.5f);
            // A sloped underside running from 0.06 below the rim height at the backboard up to the
            // rim top, drawn in a darker grey.
            quad(last, vc, cx + wx0, ry - 0.06f, wz0, cx + wx1, ry - 0.06f, wz0,
                    cx + wx1, ry + t, wz1, cx + wx0, ry + t, wz1, 0xFF808088, light, 0f, 0.5f);
            // ---- net: ribbons from the rim down to a narrower bottom ring ----
            for (int i = 0; i < NET_SEGMENTS; i++) {
                double a0 = Math.PI * 2.0 * i / NET_SEGMENTS;
                double a1 = Math.PI * 2.0 * (i + 1) / NET_SEGMENTS;
                float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
                float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
                // Bottom ring height; it drops further while the swish makes depth larger.
                float yb = ry - depth;
                quadUv(last, vc, cx + c0 * r, ry, cz + s0 * r, 0.5f, 0f,
                        cx + c1 * r, ry, cz + s1 * r, 1f, 0f,
                        cx + c1 * rb, yb, cz + s1 * rb, 1f, 1f,
                        cx + c0 * rb, yb, cz + s0 * rb, 0.5f, 1f,
                        0xFFF4F4F4, light);
            }

            // ---- flashing frame around the backboard ----
            if (flash) {
                // Sits just in front of the arm's backboard end (z −2.375) and behind the
                // scoreboard text plane (z −2.363).
                float z = -2.369f, x0 = -0.47f, x1 = 0.47f;
                float y0 = 1.44f, y1 = 2.44f, w = 0.035f;
                int bc = s.flashColor;
                // Four strips of width w form the top, bottom, left and right edges; full packed
                // light keeps them glowing regardless of the world light.
                front(last, vc, x0, y1 - w, x1, y1, z, bc, 0xF000F0);
                front(last, vc, x0, y0, x1, y0 + w, z, bc, 0xF000F0);
                front(last, vc, x0, y0, x0 + w, y1, z, bc, 0xF000F0);
                front(last, vc, x1 - w, y0, x1, y1, z, bc, 0xF000F0);
            }
        });
    }

    /**
     * Convenience form of quadUv whose u runs from u0 to u1 across the edge a to b, and whose v
     * runs 0 at a, b to 1 at c, d.
     */
    private static void quad(PoseStack.Pose p, VertexConsumer vc, float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz, int c, int l, float u0, float u1) {
        quadUv(p, vc, ax, ay, az, u0, 0f, bx, by, bz, u1, 0f, cx, cy, cz, u1, 1f, dx, dy, dz, u0, 1f, c, l);
    }

    private static void quadUv(PoseStack.Pose p, VertexConsumer vc, float ax, float ay, float az, float au, float av,
                               float bx, float by, float bz, float bu, float bv, float cx, float cy, float cz, float cu, float cv,
                               float dx, float dy, float dz, float du, float dv, int c, int l) {
        // The four corners go out in order and then again in reverse, which gives both windings so
        // the quad shows from either side under back-face culling.
        vc.addVertex(p, ax, ay, az).setColor(c).setUv(au, av).setLight(l);
        vc.addVertex(p, bx, by, bz).setColor(c).setUv(bu, bv).setLight(l);
        vc.addVertex(p, cx, cy, cz).setColor(c).setUv(cu, cv).setLight(l);
        vc.addVertex(p, dx, dy, dz).setColor(c).setUv(du, dv).setLight(l);
        vc.addVertex(p, dx, dy, dz).setColor(c).setUv(du, dv).setLight(l);
        vc.addVertex(p, cx, cy, cz).setColor(c).setUv(cu, cv).setLight(l);
        vc.addVertex(p, bx, by, bz).setColor(c).setUv(bu, bv).setLight(l);
        vc.addVertex(p, ax, ay, az).setColor(c).setUv(au, av).setLight(l);
    }

    /** A single-sided flat quad at depth {@code z}. */
    private static void front(PoseStack.Pose p, VertexConsumer vc, float x0, float y0, float x1, float y1, float z, int c, int l) {
        // Only one winding is emitted, so the strip is visible only from the side the winding
        // faces.
        vc.addVertex(p, x0, y0, z).setColor(c).setUv(0f, 1f).setLight(l);
        vc.addVertex(p, x1, y0, z).setColor(c).setUv(0.5f, 1f).setLight(l);
        vc.addVertex(p, x1, y1, z).setColor(c).setUv(0.5f, 0f).setLight(l);
        vc.addVertex(p, x0, y1, z).setColor(c).setUv(0f, 0f).setLight(l);
    }

    // ----- scoreboard -----

    private static String clock(double ticks) {
        // Rounds partial seconds up and clamps negatives: 1201 ticks gives 60.05 s, then 61, shown
        // as "1:01"; any negative value shows "0:00".
        int s = (int) Math.ceil(Math.max(0, ticks) / 20.0);
        return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
    }

    private void scoreboard(State s, PoseStack pose, SubmitNodeCollector col) {
        long now = s.timeMs;
        pose.pushPose();
        pose.translate(0f, 0f, -2.363f);
        // The first leaderboard entry's score serves as the high score; with an empty board it is
        // zero.
        int hi = s.top.isEmpty() ? 0 : s.top.get(0).score();
        // The post-round screen takes precedence over the active one, since this check runs first.
        if (now < s.endUntil) {
            // Final score and tickets after the round: title → score → ticket line.
            text(pose, col, Component.translatable("minigamesarcade.hoop.board_final").getString(), 2.91f, 0.0075f, 0.90f, ArcadeFrame.rainbow(now, 0f));
            text(pose, col, String.valueOf(s.lastScore), 2.73f, 0.021f, 0.90f, ArcadeFrame.rainbow(now, 0.4f));
            text(pose, col, Component.translatable("minigamesarcade.hoop.board_tickets", s.lastTickets).getString(), 2.53f, 0.0072f, 0.90f, 0xFFE0E0F0);
        } else if (s.active) {
            boolean flash = now < s.flashUntil;
            String lineA; int colA = 0xFF3EF0FF;
            // Line A priority: flash text (alternating every 120 ms with white), then the buzzer
            // once time is up, then on-fire at a streak of five or more, then the moving phase,
            // then the player name or the title.
            if (flash && !s.flashText.isEmpty()) { lineA = s.flashText; colA = (now / 120) % 2 == 0 ? s.flashColor : 0xFFFFFFFF; }
            else if (s.ticksLeft <= 0) { lineA = Component.translatable("minigamesarcade.hoop.board_buzzer").getString(); colA = 0xFFFF5252; }
            else if (s.streak >= 5) { lineA = Component.translatable("minigamesarcade.hoop.board_on_fire").getString(); colA = ArcadeFrame.lerpColor(RIM_COLOR, 0xFFFFD040, 0.5f + 0.5f * (float) Math.sin(now / 90.0)); }
            else if (s.moving) { lineA = Component.translatable("minigamesarcade.hoop.board_moving", 2).getString(); colA = ArcadeFrame.rainbow(now, 0f); }
            else lineA = s.player.isEmpty() ? "HOOP SHOT" : s.player;
            text(pose, col, lineA, 2.91f, 0.0075f, 0.90f, colA);
            // The score blinks the flash colour in step with line A's blink, using the same 120 ms
            // period.
            int scC = flash && (now / 120) % 2 == 0 ? s.flashColor : 0xFFFFD54F;
            text(pose, col, String.format("%02d", s.score), 2.73f, 0.022f, 0.90f, scC);
            // Blink the clock red in the final five seconds.
            boolean warn = s.ticksLeft > 0 && s.ticksLeft <= 100;
            int wc = warn ? ((now / 250) % 2 == 0 ? 0xFFFF5252 : 0xFFFFFFFF) : 0xFFE0E0F0;
            // HI shows the larger of the board's best and the live score, so it rises as soon as
            // the player beats the record.
            text(pose, col, clock(s.ticksLeft) + "   HI " + Math.max(hi, s.score), 2.53f, 0.0072f, 0.90f, wc);
        } else {
            // Idle attract: insert/cost ↔ leaderboard ↔ last game.
            int page = (int) ((now / 3000) % 3);
            if (page == 1 && !s.top.isEmpty()) {
                text(pose, col, Component.translatable("minigamesarcade.hoop.board_top").getString(), 2.93f, 0.0062f, 0.90f, ArcadeFrame.rainbow(now, 0f));
                for (int i = 0; i < s.top.size(); i++) {
                    ScoreEntry e = s.top.get(i);
                    // Names are cut to ten characters so rows stay within the width before any
                    // shrinking applies.
                    String nm = e.name().length() > 10 ? e.name().substring(0, 10) : e.name();
                    // Rows step down by 0.085 blocks, and the first place is tinted gold.
                    text(pose, col, (i + 1) + ". " + nm + "  " + e.score(), 2.84f - i * 0.085f, 0.0056f, 0.90f, i == 0 ? 0xFFFFD54F : 0xFFE0E0F0);
                }
            } else if (page == 2 && s.lastScore > 0) {
                text(pose, col, Component.translatable("minigamesarcade.hoop.board_last").getString(), 2.91f, 0.0075f, 0.90f, 0xFFFF3EC8);
                text(pose, col, String.valueOf(s.lastScore), 2.73f, 0.021f, 0.90f, 0xFFFFD54F);
                text(pose, col, "HI " + hi, 2.53f, 0.0072f, 0.90f, 0xFFE0E0F0);
            } else {
                text(pose, col, "HOOP SHOT", 2.91f, 0.0085f, 0.90f, ArcadeFrame.rainbow(now, 0f));
                boolean blink = (now / 500) % 2 == 0;
                text(pose, col, Component.translatable("minigamesarcade.hoop.board_insert").getString(), 2.74f, 0.0095f, 0.90f, blink ? 0xFFFFD54F : 0xFFFFF3C0);
                text(pose, col, Component.translatable("minigamesarcade.hoop.board_cost", 2, 30).getString(), 2.55f, 0.0068f, 0.90f, 0xFFE0E0F0);
            }
        }
        pose.popPose();
    }

    /** Centred text; {@code maxWidth} shrinks long strings to fit. */
    private void text(PoseStack pose, SubmitNodeCollector col, String s, float y, float scale, float maxWidth, int color) {
        if (s.isEmpty()) return;
        // The width is clamped to at least one pixel so the maxWidth / w division below never
        // divides by zero.
        int w = Math.max(1, font.width(s));
        // Long strings shrink to fit: a 150-pixel string at scale 0.0075 with maxWidth 0.90 gets
        // 0.90/150 = 0.006 instead.
        float sc = Math.min(scale, maxWidth / w);
        pose.pushPose();
        pose.translate(0f, y, 0f);
        // The y axis is negated because font coordinates grow downward while world y grows upward.
        pose.scale(sc, -sc, sc);
        FormattedCharSequence seq = Component.literal(s).getVisualOrderText();
        // x = −w/2 centres the string horizontally on the translated point.
        col.submitText(pose, -w / 2f, -4f, seq, false, Font.DisplayMode.POLYGON_OFFSET, 0xF000F0, color, 0, NeonSignRenderer.scaleRgb(color, 0.30f));
        pose.popPose();
    }

    /**
     * Score pop-ups in front of the hoop: a quick scale punch, then they rise
     * and fade out over the last 30% of their life.
     */
    private void popups(State s, PoseStack pose, SubmitNodeCollector col) {
        for (HoopMachineBlockEntity.Popup p : s.popups) {
            float u = (s.timeMs - p.startMs()) / (float) POPUP_MS;
            if (u < 0 || u > 1) continue;
            // Scale rises from 0.6 at u = 0 to 1.2 at u = 0.12, then drops by u − 0.12 until it
            // settles at 1.0 from u = 0.32 onward.
            float pop = u < 0.12f ? 0.6f + u / 0.12f * 0.6f : 1.2f - Math.min(0.2f, u - 0.12f);
            // Over the last 30% alpha falls linearly: at u = 0.85 it is 255·0.5 ≈ 127, reaching 0
            // at u = 1.
            int a = u > 0.7f ? (int) (255 * (1f - (u - 0.7f) / 0.3f)) : 255;
            // Alpha is kept at eight or more and replaces the pop-up colour's own alpha byte.
            int c = (Math.max(8, a) << 24) | (p.color() & 0xFFFFFF);
            pose.pushPose();
            // The pop-up follows the hoop's rail offset and sits 0.3 blocks nearer the front than
            // the rim centre.
            pose.translate((float) s.offset, 0f, -1.7550001f);
            // The text climbs 0.6 blocks over its life starting near the rim height, and its wider
            // 1.40 limit suits the larger pop-up font.
            text(pose, col, p.text(), 2.15f + u * 0.60f, 0.016f * pop, 1.40f, c);
            pose.popPose();
        }
    }
}
