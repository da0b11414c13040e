/*
 * Draws the prize wheel in the world from a State that extractRenderState fills each frame: the
 * wheel's facing, its turn interpolated with partialTick, and the time since the last peg. submit
 * moves to the block's front face and rotates the segments, hub and labels by the turn. It then
 * pops that rotation, so the rim and pointer stay still. Every shape is made of flat quads built
 * by wedge and quad on a text render type.
 */
package com.example.client;

import com.example.arcade.PrizeWheel;
import com.example.block.PrizeWheelBlock;
import com.example.block.entity.PrizeWheelBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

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
 * The prize wheel on the front of its 3x3 panel, centred on the CENTER block: the 16 segments
 * with their prizes turned to the spin's angle, then the fixed pointer at the top, which a
 * passing peg knocks aside. The disc is submitted first, the pointer last.
 */
public class PrizeWheelRenderer implements BlockEntityRenderer<PrizeWheelBlockEntity, PrizeWheelRenderer.State> {
    /**
     * Every vertex uses UV 0,0, so the quads sample one texel of this texture, coloured per
     * vertex.
     */
    private static final Identifier TEX = Identifier.fromNamespaceAndPath("minigamesarcade",
            "textures/misc/air_hockey_fx.png");
    /**
     * Wheel and hub radii in blocks; the disc reaches 1.3 blocks from the block centre, well past
     * the block itself.
     */
    private static final float R = 1.3f, HUB = 0.16f;
    /**
     * Light value given to the hub, labels and pointer in place of the block's own lightCoords.
     */
    private static final int FULL = 15728880;

    public static class State extends BlockEntityRenderState {
        float yRot;
        /** The wheel's turn in degrees, clockwise as the viewer sees it. */
        float angle;
        /**
         * Wall-clock time drives the jackpot colour cycle, and the milliseconds since the last peg
         * drive the pointer kick.
         */
        long timeMs, sincePeg;
    }

    private final Font font;

    public PrizeWheelRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.font();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(PrizeWheelBlockEntity be, State state, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumbling);
        Direction facing = be.getBlockState().hasProperty(PrizeWheelBlock.FACING)
                ? be.getBlockState().getValue(PrizeWheelBlock.FACING) : Direction.NORTH;
        state.yRot = NeonSignRenderer.yRot(facing);
        // Game time plus partialTick gives a smooth angle between ticks; with no level the wheel
        // rests at 0.
        state.angle = be.getLevel() == null ? 0f : be.angle(be.getLevel().getGameTime() + partialTick);
        state.timeMs = ArcadeFrame.now();
        state.sincePeg = state.timeMs - be.lastPegMs;
    }

    /**
     * The wheel reaches past its own block, so it keeps rendering while the block itself is off
     * screen.
     */
    @Override public boolean shouldRenderOffScreen() { return true; }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.translate(0.5f, 0.5f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(180f - state.yRot));
        // After the move to the block centre, 0.51 puts the wheel just in front of the face at
        // 0.5, so the block doesn't hide it.
        poseStack.translate(0f, 0f, 0.51f);

        poseStack.pushPose();
        // A negative rotation about Z turns the disc clockwise as seen from the front.
        poseStack.mulPose(Axis.ZP.rotationDegrees(-state.angle));
        collector.submitCustomGeometry(poseStack, RenderTypes.text(TEX), (pose, vc) -> {
            for (int i = 0; i < PrizeWheel.SEGMENTS; i++) {
                float a0 = i * PrizeWheel.SEG_DEG, a1 = a0 + PrizeWheel.SEG_DEG;
                wedge(pose, vc, a0, a1, HUB, R, 0f, PrizeWheelScreen.color(i, state.timeMs), state.lightCoords);
            }
            // The hub covers the inner ends of the segments and sits 0.002 in front of them.
            wedge(pose, vc, 0f, 360f, 0f, HUB, 0.002f, 0xFFFFD54F, FULL);
        });
        for (int i = 0; i < PrizeWheel.SEGMENTS; i++) {
            poseStack.pushPose();
            // Each label turns to its segment's middle, moves out to three quarters of the radius
            // and sits 0.004 above the disc.
            poseStack.mulPose(Axis.ZP.rotationDegrees(-(i + 0.5f) * PrizeWheel.SEG_DEG));
            poseStack.translate(0f, R * 0.75f, 0.004f);
            // The prize at the cheapest tier, as the wheel screen shows it.
            String text = PrizeWheelScreen.label(i, 0, false);
            // Caps the text at 0.22 blocks wide and at 0.012 per font pixel; the negative y scale
            // turns the font's downward y into world up.
            float sc = Math.min(0.012f, 0.22f / Math.max(1, font.width(text)));
            poseStack.scale(sc, -sc, sc);
            FormattedCharSequence seq = Component.literal(text).getVisualOrderText();
            collector.submitText(poseStack, -font.width(text) / 2f, -4f, seq, false, Font.DisplayMode.POLYGON_OFFSET,
                    FULL, 0xFFFFFFFF, 0, 0xFF000000);
            poseStack.popPose();
        }
        poseStack.popPose();

        // For 80 ms after a peg, the pointer shifts 0.04 blocks sideways; a negative sincePeg
        // gives no kick.
        float kick = state.sincePeg >= 0 && state.sincePeg < 80 ? 0.04f : 0f;
        collector.submitCustomGeometry(poseStack, RenderTypes.text(TEX), (pose, vc) -> {
            // A gold rim, then the pointer dipping into the top segment.
            wedge(pose, vc, 0f, 360f, R, R + 0.06f, 0f, 0xFFB8860B, state.lightCoords);
            // Vertices b and c coincide, so the quad is a triangle with its base above the rim and
            // its tip 0.1 inside it, 0.008 in front of everything else.
            quad(pose, vc, -0.09f + kick, R + 0.14f, 0.008f, kick, R - 0.1f, 0.008f,
                    kick, R - 0.1f, 0.008f, 0.09f + kick, R + 0.14f, 0.008f, 0xFFFF3E3E, FULL);
        });
        poseStack.popPose();
    }

    /** A ring slice from a0 to a1 degrees clockwise from the top, between radii r0 and r1, in 4 steps. */
    private static void wedge(PoseStack.Pose pose, VertexConsumer vc, float a0, float a1, float r0, float r1,
                              float z, int color, int light) {
        // Spans over 90 degrees, such as the full hub and rim rings, get 32 slices so they look
        // round; a narrower segment gets 4.
        int steps = a1 - a0 > 90f ? 32 : 4;
        for (int k = 0; k < steps; k++) {
            double b0 = Math.toRadians(a0 + (a1 - a0) * k / steps), b1 = Math.toRadians(a0 + (a1 - a0) * (k + 1) / steps);
            float s0 = (float) Math.sin(b0), c0 = (float) Math.cos(b0), s1 = (float) Math.sin(b1), c1 = (float) Math.cos(b1);
            // Each slice is one quad from the inner to the outer radius; x uses sine and y uses
            // cosine, so angle 0 points straight up.
            quad(pose, vc, r0 * s0, r0 * c0, z, r0 * s1, r0 * c1, z, r1 * s1, r1 * c1, z, r1 * s0, r1 * c0, z, color, light);
        }
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer vc, float ax, float ay, float az, float bx, float by,
                             float bz, float cx, float cy, float cz, float dx, float dy, float dz, int color, int light) {
        // All four corners share the colour, a zero UV and the light; the a, b, c, d order sets
        // the quad's winding.
        vc.addVertex(pose, ax, ay, az).setColor(color).setUv(0, 0).setLight(light);
        vc.addVertex(pose, bx, by, bz).setColor(color).setUv(0, 0).setLight(light);
        vc.addVertex(pose, cx, cy, cz).setColor(color).setUv(0, 0).setLight(light);
        vc.addVertex(pose, dx, dy, dz).setColor(color).setUv(0, 0).setLight(light);
    }
}
