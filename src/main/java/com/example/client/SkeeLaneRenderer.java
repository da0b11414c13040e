/*
 * Renders a skee-ball lane block entity's rail lights, marquee board text and floating score
 * pop-ups. extractRenderState copies the block entity's fields into a State along with one
 * wall-clock sample, and also prunes expired pop-ups from the block entity's own list. submit then
 * pivots to the block's facing and calls lights, marquee and popups, each of which animates from
 * State.timeMs alone. Lights and marquee both pick their look with the end-of-game window first,
 * then active play, then idle.
 */
package com.example.client;

import com.example.block.SkeeBallBlock;
import com.example.block.entity.SkeeLaneBlockEntity;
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
 * Draws the skee-ball alley extras: the lane lights along both rails, a glowing marquee board
 * (player name / score / balls left, or the insert-coins idle screen) and floating score pop-ups.
 */
public class SkeeLaneRenderer implements BlockEntityRenderer<SkeeLaneBlockEntity, SkeeLaneRenderer.State> {
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("minigamesarcade", "textures/misc/skee_glow.png");
    /**
     * Lights per rail; the active sweep in lightColor cycles over LIGHTS + 4 positions, so the
     * extra four are dark pause steps.
     */
    private static final int LIGHTS = 12;
    /**
     * Pop-up lifetime: older pop-ups are removed during extraction and skipped when drawn.
     */
    private static final long POPUP_MS = 1600;
    private final Font font;

    /** Everything we need at render time, copied out of the block entity during extraction. */
    public static class State extends BlockEntityRenderState {
        float yRot;
        boolean active;
        String player = "";
        int score, balls, lastScore;
        /**
         * timeMs is sampled once per extraction so all three drawing routines animate against the
         * same instant; flashUntil and endUntil are wall-clock deadlines compared against it.
         */
        long timeMs, flashUntil, endUntil;
        int flashColor;
        int endTickets;
        /**
         * Reused across frames, so extraction clears it before refilling.
         */
        final List<SkeeLaneBlockEntity.Popup> popups = new ArrayList<>();
    }

    public SkeeLaneRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.font();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(SkeeLaneBlockEntity be, State state, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumbling);
        // Falls back to NORTH when the block state has no FACING property.
        Direction facing = be.getBlockState().hasProperty(SkeeBallBlock.FACING) ? be.getBlockState().getValue(SkeeBallBlock.FACING) : Direction.NORTH;
        state.yRot = NeonSignRenderer.yRot(facing);
        state.active = be.active();
        state.player = be.player();
        state.score = be.score();
        state.balls = be.ballsLeft();
        state.lastScore = be.lastScore();
        // Wall-clock time rather than partialTick, so animation speed does not depend on the tick
        // rate.
        state.timeMs = System.currentTimeMillis();
        state.flashUntil = be.flashUntilMs;
        state.flashColor = be.flashColor;
        state.endUntil = be.endUntilMs;
        state.endTickets = be.endTickets;
        state.popups.clear();
        // This mutates the block entity's list, not just the State. A pop-up exactly 1600 ms old
        // survives and is drawn at age 1 with the minimum alpha.
        be.popups.removeIf(p -> state.timeMs - p.startMs() > POPUP_MS);
        state.popups.addAll(be.popups);
    }

    /**
     * The lights and board extend up to about 2.4 blocks beyond the block's own cell.
     */
    @Override public boolean shouldRenderOffScreen() { return true; }
    @Override public int getViewDistance() { return 48; }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        // Centring before the rotation makes the facing rotation pivot on the block's middle.
        poseStack.translate(0.5f, 0f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(-state.yRot));

        lights(state, poseStack, collector);
        marquee(state, poseStack, collector);
        popups(state, poseStack, collector);

        poseStack.popPose();
    }

    // ─── alley lights ───────────────────────────────────────────────────────

    /** Colour of lane light {@code i} (0 … LIGHTS-1) for side {@code side}. */
    private int lightColor(State state, int i, int side) {
        // Priority is end window, then hit flash, then active sweep, then idle twinkle.
        long t = state.timeMs;
        if (t < state.endUntil) {
            // Hue moves one degree every 15 ms and each light is offset 30°, so the 12 lights span
            // the full wheel. For example, i = 3 at t = 1500 gives 100 + 90 = 190°, a hue of about
            // 0.528.
            float hue = ((t / 15 + i * 30L) % 360) / 360f;
            return ArcadeFrame.hsv(hue, 0.75f, 1.0f);
        }
        if (t < state.flashUntil) {
            // All lights blink together, switching every 90 ms.
            boolean on = (t / 90) % 2 == 0;
            return on ? state.flashColor : 0xFF201828;
        }
        if (state.active) {
            // Each step takes 70 ms, so a full cycle of 16 steps lasts 1120 ms. At head = 12 only
            // light 11 still shows as the pink trail, and heads 13–15 light nothing.
            int head = (int) ((t / 70) % (LIGHTS + 4)); // sweep along the lane, then a short pause
            if (i == head || i == head - 1) return i == head ? 0xFFFFFFFF : 0xFFFF3EC8;
            return 0xFF1C8FA0;
        }
        // Lights every third position in a pattern that steps each 260 ms, with the second rail
        // shifted by one. The colour blends by i % 4 as 0, 1/3, 2/3 and 1 from pink to yellow.
        boolean on = (t / 260 + i + side) % 3 == 0;
        return on ? ArcadeFrame.lerpColor(0xFFFF3EC8, 0xFFFFD54F, i % 4 / 3f) : 0xFF2A2030;
    }

    private void lights(State state, PoseStack poseStack, SubmitNodeCollector collector) {
        // One packed light value is passed unchanged to every vertex.
        final int light = 15728880;
        collector.submitCustomGeometry(poseStack, RenderTypes.text(GLOW), (pose, vc) -> {
            for (int side = 0; side < 2; side++) {
                // ±7.5/16 from the centre puts one column over each rail.
                float x = side == 0 ? -0.46875f : 0.46875f;
                for (int i = 0; i < LIGHTS; i++) {
                    // The step is 1.7/11, so light 0 sits at -0.6 and light 11 at -0.6 - 11 ×
                    // 0.15454546 = -2.3.
                    float z = -0.6f - i * 0.15454546f; // -0.6 … ≈ -2.3
                    // snug atop the rails; lights past z = -1.5 sit higher
                    float y = (z > -1.5f ? 7f : 12f) / 16f + 0.004f;
                    int color = lightColor(state, i, side);
                    float r = 0.03f;
                    // Core dot is 0.06 square; the halo is 2.2 times wider, uses alpha 96 and sits
                    // 0.001 higher. Both sample only the u range 0.5–1 of GLOW.
                    topQuad(pose, vc, x - r, z - r, x + r, z + r, y, color, light, 0.5f, 1.0f);
                    topQuad(pose, vc, x - r * 2.2f, z - r * 2.2f, x + r * 2.2f, z + r * 2.2f, y + 0.001f,
                        ArcadeFrame.withAlpha(color & 0xFFFFFF, 96), light, 0.5f, 1.0f);
                }
            }
        });
    }

    /**
     * Emits one upward-facing horizontal quad whose z1 edge takes v = 1 and whose z0 edge takes v
     * = 0.
     */
    private static void topQuad(PoseStack.Pose pose, VertexConsumer vc, float x0, float z0, float x1, float z1,
                                float y, int color, int light, float u0, float u1) {
        vc.addVertex(pose, x0, y, z1).setColor(color).setUv(u0, 1f).setLight(light);
        vc.addVertex(pose, x1, y, z1).setColor(color).setUv(u1, 1f).setLight(light);
        vc.addVertex(pose, x1, y, z0).setColor(color).setUv(u1, 0f).setLight(light);
        vc.addVertex(pose, x0, y, z0).setColor(color).setUv(u0, 0f).setLight(light);
    }

    // ─── marquee board ──────────────────────────────────────────────────────

    private void marquee(State state, PoseStack poseStack, SubmitNodeCollector collector) {
        long t = state.timeMs;
        poseStack.pushPose();
        // Places the board 21/16 up, past the far lights at the end of the lane.
        poseStack.translate(0f, 21f / 16f, -2.365f);

        String line1, line2, line3;
        int color1 = 0xFFFF3EC8, color2 = 0xFFFFD54F;
        if (t < state.endUntil) {
            line1 = Component.translatable("minigamesarcade.skee.board_final").getString();
            line2 = String.valueOf(state.lastScore);
            line3 = Component.translatable("minigamesarcade.skee.board_tickets", state.endTickets).getString();
            color1 = ArcadeFrame.rainbow(t, 0f);
            color2 = ArcadeFrame.rainbow(t, 0.4f);
        } else if (state.active) {
            line1 = state.player.isEmpty() ? "SKEE-BALL" : state.player;
            // Zero-pads to three digits, so a score of 42 shows as "042".
            line2 = String.format("%03d", state.score);
            line3 = Component.translatable("minigamesarcade.skee.board_balls", state.balls).getString();
            color1 = 0xFF3EF0FF;
            // The score line alternates with the flash colour every 120 ms only while the flash
            // deadline is running.
            if (t < state.flashUntil && (t / 120) % 2 == 0) color2 = state.flashColor;
        } else {
            line1 = "SKEE-BALL";
            // Idle alternates every 2500 ms between the insert prompt and the last score; with no
            // positive last score it stays on the prompt.
            boolean insert = (t / 2500) % 2 == 0 || state.lastScore <= 0;
            line2 = insert ? Component.translatable("minigamesarcade.skee.board_insert").getString() : String.valueOf(state.lastScore);
            line3 = insert ? Component.translatable("minigamesarcade.skee.board_cost", 9, 1).getString()
                : Component.translatable("minigamesarcade.skee.board_last").getString();
            color1 = ArcadeFrame.rainbow(t, 0f);
            color2 = (t / 500) % 2 == 0 ? 0xFFFFD54F : 0xFFFFF3C0;
        }

        text(poseStack, collector, line1, 0.19f, 0.0085f, 0.9f, color1);
        // The score line uses the largest base scale, 0.022.
        text(poseStack, collector, line2, 0f, 0.022f, 0.9f, color2);
        text(poseStack, collector, line3, -0.2f, 0.0075f, 0.9f, 0xFFE0E0F0);
        poseStack.popPose();
    }

    /** Centered text line, shrunk to fit {@code maxW}: a pushed transform + submitText. */
    private void text(PoseStack poseStack, SubmitNodeCollector collector, String text, float y,
                      float scale, float maxW, int color) {
        // Empty lines draw nothing.
        if (text.isEmpty()) return;
        // Clamped to at least 1 so the fit division below cannot divide by zero.
        int width = Math.max(1, font.width(text));
        // The base scale applies until text passes maxW. With 0.0085 and 0.9, lines up to about
        // 106 font units keep full size, while a 150-unit name shrinks to 0.006.
        float sc = Math.min(scale, maxW / width);
        poseStack.pushPose();
        poseStack.translate(0f, y, 0f);
        // The negated y flips the font's downward y axis to world up.
        poseStack.scale(sc, -sc, sc);
        FormattedCharSequence seq = Component.literal(text).getVisualOrderText();
        // The -width/2 x offset centres the line on the current origin.
        collector.submitText(poseStack, -width / 2f, -4.0f, seq, false, Font.DisplayMode.POLYGON_OFFSET,
            15728880, color, 0, NeonSignRenderer.scaleRgb(color, 0.3f));
        poseStack.popPose();
    }

    /** Floating score pop-ups that drift up over the alley and fade out. */
    private void popups(State state, PoseStack poseStack, SubmitNodeCollector collector) {
        for (SkeeLaneBlockEntity.Popup p : state.popups) {
            float age = (state.timeMs - p.startMs()) / (float) POPUP_MS;
            // Skips pop-ups whose start lies after the sampled time or past their lifetime.
            if (age < 0 || age > 1) continue;
            float x = -0.5f + p.x() / 16f;
            float z = -2.5f + p.z() / 16f;
            // Rises 0.75 blocks over the lifetime.
            float y = 0.5875f + age * 0.75f;
            // Size grows from 0.6 to 1.2 over the first 12 % of life, then shrinks by at most 0.2.
            // For example, age 0.06 gives 0.9 and age 0.5 gives 1.0.
            float pop = age < 0.12f ? 0.6f + age / 0.12f * 0.6f : 1.2f - Math.min(0.2f, age - 0.12f);
            // Fully opaque until 70 % of life, then linear to zero; for example, age 0.85 gives
            // 127.
            int alpha = age > 0.7f ? (int) (255 * (1 - (age - 0.7f) / 0.3f)) : 255;
            // Alpha is kept at 8 or more and combined with the pop-up's RGB.
            int color = (Math.max(8, alpha) << 24) | (p.color() & 0xFFFFFF);
            poseStack.pushPose();
            poseStack.translate(x, y, z);
            text(poseStack, collector, p.text(), 0f, 0.02f * pop, 1.2f, color);
            poseStack.popPose();
        }
    }
}
