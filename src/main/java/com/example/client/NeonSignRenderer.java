/*
 * Draws a sign's two text lines in the world in two phases. extractRenderState copies the facing
 * rotation, lines, color index, wall time and jukebox hype into State. submit uses only that State
 * to place the text plane on the face and submit each line. line picks a palette color or a
 * time-cycling HSB rainbow, applies flicker or hype brightness, and scales the text down to fit.
 */
package com.example.client;

import com.example.block.NeonPalette;
import com.example.block.NeonSignBlock;
import com.example.block.entity.NeonSignBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.awt.Color;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Two-line neon text on the sign faces, drawn in-world.
 */
public class NeonSignRenderer implements BlockEntityRenderer<NeonSignBlockEntity, NeonSignRenderer.State> {

    public static class State extends BlockEntityRenderState {
        float yRot;
        String line1 = "";
        String line2 = "";
        int color;
        /**
         * Wall-clock milliseconds taken at extraction; they drive both the rainbow hue and the
         * flicker.
         */
        long timeMs;
        /** Jukebox hype level for this position; negative when none. */
        float hype = -1f;
    }

    private final Font font;

    public NeonSignRenderer(BlockEntityRendererProvider.Context ctx) {
        this.font = ctx.font();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(NeonSignBlockEntity blockEntity, State state, float partialTicks,
            Vec3 cameraPosition, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTicks, cameraPosition, crumbling);
        // Falls back to north when the block state has no FACING property.
        Direction facing = blockEntity.getBlockState().hasProperty(NeonSignBlock.FACING)
                ? blockEntity.getBlockState().getValue(NeonSignBlock.FACING) : Direction.NORTH;
        state.yRot = yRot(facing);
        state.line1 = blockEntity.line(0);
        state.line2 = blockEntity.line(1);
        state.color = blockEntity.color();
        state.timeMs = System.currentTimeMillis();
        state.hype = ClientJukebox.hype(blockEntity.getBlockPos());
    }

    /**
     * East, south and west map to 90, 180 and 270 degrees; north and any vertical direction map to
     * 0.
     */
    static float yRot(Direction facing) {
        return switch (facing) {
            case EAST -> 90.0F;
            case SOUTH -> 180.0F;
            case WEST -> 270.0F;
            default -> 0.0F;
        };
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.translate(0.5F, 0.0F, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees(-state.yRot + 180.0F));
        // Raises the origin half a block and moves it 0.39425 along the rotated -Z axis, onto the
        // face.
        poseStack.translate(0.0F, 0.5F, -0.39425F);
        // The two lines sit 0.13 block above and below the center.
        line(state, poseStack, collector, state.line1, 0.13F, 0);
        line(state, poseStack, collector, state.line2, -0.13F, 1);
        poseStack.popPose();
    }

    private void line(State state, PoseStack poseStack, SubmitNodeCollector collector,
            String text, float y, int lineIndex) {
        if (text.isEmpty()) {
            return;
        }
        // The floor of 1 avoids dividing by zero in the scale.
        int width = Math.max(1, font.width(text));
        // Fit the line to the face regardless of length (block-space width of
        // the text is width * scale).
        float scale = Math.min(0.0145F, 0.88F / width);
        int color;
        if (state.color >= NeonPalette.RAINBOW) {
            // Hue advances one degree per 20 ms, a full cycle every 7.2 s; the second line is
            // offset by 0.15, and % 1 wraps it.
            float hue = (state.timeMs / 20L) % 360 / 360F + lineIndex * 0.15F;
            color = 0xFF000000 | Color.HSBtoRGB(hue % 1F, 0.7F, 1F);
        } else {
            color = NeonPalette.COLORS[state.color];
        }
        // Neon flicker: a brief dip every few seconds (staggered lines), or a
        // hype-driven brightness while the jukebox reports music.
        float flicker = ((state.timeMs / 90L) + lineIndex * 7L) % 53L == 0 ? 0.6F : 1.0F;
        if (state.hype >= 0f) {
            // Example: hype 0.5 gives 0.95 brightness; scaleRgb caps channels at 255, so factors
            // above 1 saturate.
            flicker = 0.65F + 0.6F * state.hype;
        }
        int lit = scaleRgb(color, flicker);
        int glow = scaleRgb(color, 0.35F);

        poseStack.pushPose();
        poseStack.translate(0.0F, y, 0.0F);
        // Y is negated because text coordinates grow downward.
        poseStack.scale(scale, -scale, scale);
        // Full-bright text with a dimmer outline as glow.
        FormattedCharSequence seq = Component.literal(text).getVisualOrderText();
        // An x of -width/2 centers the line; a y of -4 centers the 8-px glyph height.
        collector.submitText(poseStack, -width / 2.0F, -4.0F, seq,
                false, Font.DisplayMode.POLYGON_OFFSET, 0xF000F0, lit, 0, glow);
        poseStack.popPose();
    }

    /**
     * Multiplies each RGB channel, caps it at 255 and forces full alpha, dropping the input alpha.
     * Example: 0x80 × 0.35 = 44.8, which becomes 0x2C.
     */
    static int scaleRgb(int argb, float factor) {
        int r = Math.min(255, (int) (((argb >> 16) & 0xFF) * factor));
        int g = Math.min(255, (int) (((argb >> 8) & 0xFF) * factor));
        int b = Math.min(255, (int) ((argb & 0xFF) * factor));
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }
}
