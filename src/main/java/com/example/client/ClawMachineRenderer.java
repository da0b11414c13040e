package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ClawRules;
import com.example.block.ClawMachineBlock;
import com.example.block.entity.ClawMachineBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Renders the prizes lying on the claw machine's tray, plus a flashing "SOLD OUT"
 * marquee when the machine is empty. Each prize is drawn with its item's 3D model,
 * fitted to a common size so it fits the cage whatever the model is. Positions come
 * from the machine's stocked entries.
 */
public class ClawMachineRenderer implements BlockEntityRenderer<ClawMachineBlockEntity, ClawMachineRenderer.State> {
    /**
     * At most this many prizes are drawn; stock entries past the eighth drawn prize are skipped.
     * Every per-prize array in State is this long.
     */
    private static final int MAX = 8;
    private static final float FLOOR = 17f;     // tray surface, in pixels
    /**
     * PIT_MIN and PIT_MAX bound the tray area prizes are spread over, in pixels, on both x and z.
     */
    private static final float PIT_MIN = 4.2f;
    private static final float PIT_MAX = 11.8f;
    private static final float PRIZE_SIZE = 0.25f; // blocks, fits the cage whatever the model
    private static final int DROP_TICKS = 24; // fresh prizes settle in for ~1.2s

    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        int light = 0xF000F0;
        int count;
        boolean soldOut;
        float time;
        /**
         * These render states are created once and reused every frame, and cleared before each
         * use.
         */
        final ItemStackRenderState[] items = new ItemStackRenderState[MAX];
        final float[] x = new float[MAX];
        final float[] z = new float[MAX];
        final float[] y = new float[MAX]; // tray top + the model's lift, scaled
        final float[] yaw = new float[MAX];
        final float[] tilt = new float[MAX];
        // each model is fitted to a common cap: ~0.25 blocks whatever the item is
        final float[] scale = new float[MAX];
        final float[] offX = new float[MAX]; // model centre, so the prize spins in place
        final float[] offZ = new float[MAX];
        final boolean[] flat = new boolean[MAX]; // sheet-like model (feather, page, map...)

        State() {
            for (int i = 0; i < MAX; i++) items[i] = new ItemStackRenderState();
        }
    }

    private final ItemModelResolver itemModelResolver;
    private final Font font;
    /**
     * Prize icons cached by prize index, built only on first use. The cache is rebuilt whenever
     * the prize list changes size.
     */
    private ItemStack @Nullable [] icons;

    public ClawMachineRenderer(BlockEntityRendererProvider.Context context) {
        this.itemModelResolver = context.itemModelResolver();
        this.font = context.font();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    public int getViewDistance() {
        return 32;
    }

    /** Stable per-prize scatter in [0,1], so every prize keeps its resting spot and angle. */
    private static float hash(int x, int z, int salt) {
        // The result depends only on the three inputs, so a prize gets the same scatter every
        // frame. The low 16 bits give 0..65535, mapped onto [0,1] inclusive.
        int h = x * 73856093 ^ z * 19349663 ^ salt * 83492791;
        h ^= h >>> 13;
        h *= 0x5bd1e995;
        h ^= h >>> 15;
        return (h & 0xFFFF) / 65535f;
    }

    @Override
    public void extractRenderState(ClawMachineBlockEntity blockEntity, State state, float partialTicks, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTicks, cameraPos, breakProgress);
        state.facing = blockEntity.getBlockState().hasProperty(ClawMachineBlock.FACING)
                ? blockEntity.getBlockState().getValue(ClawMachineBlock.FACING)
                : Direction.NORTH;
        // Reset before the early return, so a block entity without a level draws no prizes but can
        // still show the sold-out sign.
        state.count = 0;
        state.soldOut = blockEntity.soldOut();
        if (blockEntity.getLevel() == null) return;

        // Light is sampled from the block the machine faces.
        int worldLight = LightCoordsUtil.getLightCoords(blockEntity.getLevel(), blockEntity.getBlockPos().relative(state.facing));
        // Never darker than pack(13, 0), so the prizes stay readable in a dark room.
        state.light = LightCoordsUtil.max(worldLight, LightCoordsUtil.pack(13, 0));
        long now = blockEntity.getLevel().getGameTime();
        // Wrapped to 24000 ticks so the float keeps sub-tick precision. 24000 is a multiple of the
        // 20-tick flash period, so the wrap does not break the pattern.
        state.time = now % 24000L + partialTicks;
        // Ticks since the last restock, including the partial tick, which drives the drop-in
        // animation.
        float age = now - blockEntity.lastRestock() + partialTicks;

        List<ClawMachineBlockEntity.Entry> stock = blockEntity.stock();
        List<ArcadeEconomy.ClawPrize> prizes = ArcadeEconomy.clawPrizes();
        int seed = (int) blockEntity.getBlockPos().asLong();
        for (int i = 0; i < stock.size() && state.count < MAX; i++) {
            ClawMachineBlockEntity.Entry entry = stock.get(i);
            int idx = entry.prizeIndex();
            if (idx < 0) continue; // no prize in this entry
            // This relies on every prizeIndex being below prizes.size().
            if (icons == null || icons.length != prizes.size()) icons = new ItemStack[prizes.size()];
            ItemStack icon = icons[idx];
            if (icon == null) icons[idx] = icon = prizes.get(idx).icon();

            ItemStackRenderState item = state.items[state.count];
            item.clear();
            itemModelResolver.updateForTopItem(item, icon, ItemDisplayContext.FIXED, blockEntity.getLevel(), null, seed + i);
            // An empty model does not use up a slot; the same render state is reused for the next
            // entry.
            if (item.isEmpty()) continue;

            // x left→right across the map (0..100 → 11.8..4.2), z front→back (0..60 → 4.2..11.8)
            // Scatter per prize from its stable map position, so every prize keeps the same
            // resting angle for as long as it's in the cage.
            int bx = Math.round(entry.x() * 10), bz = Math.round(entry.z() * 10);
            // Clamped to [0,1]. The x axis is mirrored: entry.x = PIT_W/2 gives fx = 0.5 and x =
            // 11.8 - 0.5 * 7.6 = 8.0 px, the centre.
            float fx = Math.max(0f, Math.min(1f, entry.x() / ClawRules.PIT_W));
            float fz = Math.max(0f, Math.min(1f, entry.z() / ClawRules.PIT_D));
            state.x[state.count] = PIT_MAX - fx * (PIT_MAX - PIT_MIN);
            state.z[state.count] = PIT_MIN + fz * (PIT_MAX - PIT_MIN);
            // The yaw comes from the position rounded to 0.1 plus the prize index, so it stays the
            // same while the prize stays put.
            state.yaw[state.count] = hash(bx, bz, idx) * 360f;

            // fit each model to the same size whatever it is: measure it, then scale it
            // uniformly, capped so tiny models don't blow up
            AABB box = item.getModelBoundingBox();
            double sx = box.getXsize(), sy = box.getYsize(), sz = box.getZsize();
            double big = Math.max(sx, Math.max(sy, sz));
            // This guards against zero-size, NaN or infinite boxes. Those fall back to PRIZE_SIZE
            // with no centring offset.
            boolean ok = big > 0.001 && Double.isFinite(big);
            // A 1-block model gets 0.25. A 0.2-block model would get 1.25, but is capped at 0.6,
            // so it is drawn about 0.12 blocks big.
            float scale = ok ? (float) Math.min(0.6, PRIZE_SIZE / big) : PRIZE_SIZE;
            // sheet-like models lie flat on the tray
            boolean flat = ok && sz < 0.2 * Math.max(sx, sy);
            state.flat[state.count] = flat;
            state.scale[state.count] = scale;
            // move the model's centre to the local origin so the prize spins on its own axis
            state.offX[state.count] = ok ? (float) -(box.minX + sx / 2) : 0f;
            state.offZ[state.count] = ok ? (float) -(box.minZ + sz / 2) : 0f;
            if (flat) {
                // lying flat, lifted so the tilted sheet stays above the tray, with a small
                // per-slot height step so stacked sheets don't z-fight
                state.tilt[state.count] = (hash(bz, bx, 7) - 0.5f) * 30f;
                // This is how far a tilted edge swings down: a side of 1 at 15° gives 0.5 * sin
                // 15° ≈ 0.13 model units before scaling.
                double rise = Math.max(sx, sy) / 2
                        * Math.sin(Math.toRadians(Math.abs(state.tilt[state.count])));
                // 0.004 of clearance, plus steps of 0, 0.006 and 0.012 cycling over the slots.
                state.y[state.count] = FLOOR / 16f + (float) ((sz / 2 + rise) * scale) + 0.004f
                        + state.count % 3 * 0.006f;
                // flat models are centred on their height, which becomes depth once rotated
                state.offZ[state.count] = ok ? (float) -(box.minY + sy / 2) : 0f;
            } else {
                // The tilt is ±6°.
                state.tilt[state.count] = (hash(bz, bx, 3) - 0.5f) * 12f; // barely off square
                // Lifting by -minY * scale puts the model's bottom on the tray surface.
                state.y[state.count] = FLOOR / 16f + (ok ? (float) (-box.minY * scale) : PRIZE_SIZE / 2);
            }
            // freshly restocked prizes fall in from above and settle over DROP_TICKS
            float drop = (age - state.count * 2f) / DROP_TICKS;
            // At 1 or more the prize has settled (no offset). At 0 or less it has not started
            // (full 5/16-block height). In between the offset eases out as (1-d)². For example,
            // slot 0 at age 12 has d = 0.5, which gives 0.25 * 0.3125 ≈ 0.078 blocks.
            if (drop >= 1f) drop = 0f;
            else if (drop <= 0f) drop = 1f;
            else drop = (1f - drop) * (1f - drop);
            state.y[state.count] += drop * 0.3125f;
            state.count++;
        }
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState cameraState) {
        // Vertical facings fall back to north.
        float facingYaw = switch (state.facing) {
            case NORTH -> 0f;
            case SOUTH -> 180f;
            case WEST -> 90f;
            case EAST -> 270f;
            default -> 0f;
        };

        poseStack.pushPose();
        // Rotate around the block centre so the tray stays in the block.
        poseStack.translate(0.5f, 0f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(facingYaw));
        poseStack.translate(-0.5f, 0f, -0.5f);
        for (int i = 0; i < state.count; i++) {
            poseStack.pushPose();
            // x and z are in pixels; y is already in blocks.
            poseStack.translate(state.x[i] / 16f, state.y[i], state.z[i] / 16f);
            poseStack.mulPose(Axis.YP.rotationDegrees(state.yaw[i]));
            // Order matters. Yaw and tilt apply to the scaled, centred model. The -90° X turn lays
            // a flat model down, so its height axis becomes depth, which is why offZ holds its Y
            // centre.
            if (state.flat[i]) poseStack.mulPose(Axis.XP.rotationDegrees(-90f + state.tilt[i]));
            else poseStack.mulPose(Axis.XP.rotationDegrees(state.tilt[i]));
            poseStack.scale(state.scale[i], state.scale[i], state.scale[i]);
            // flat models are centred in their own x and y; upright ones in x and z
            if (state.flat[i]) poseStack.translate(state.offX[i], state.offZ[i], 0f);
            else poseStack.translate(state.offX[i], 0f, state.offZ[i]);
            state.items[i].submit(poseStack, submitNodeCollector, state.light, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }

        if (state.soldOut) {
            // a flashing marquee so an empty machine is visible at a glance
            boolean bright = (int) (state.time / 10f) % 2 == 0;
            text(poseStack, submitNodeCollector,
                    Component.translatable("minigamesarcade.claw.sold_out_sign").getString(),
                    0.5f, 1.40625f, 1.7f / 16f, bright ? 0xFFFF3B3B : 0xFFFFB300);
        }
        poseStack.popPose();
    }

    /** One backlit line of marquee text, centred on the given local position. */
    private void text(PoseStack poseStack, SubmitNodeCollector collector, String s, float x, float y, float z, int color) {
        // At least 1, so an empty string cannot divide by zero below.
        int width = Math.max(1, font.width(s));
        // fit the line within 11/16 of a block, at most 0.012 per font unit
        float sc = Math.min(0.012f, 11f / 16f / width);
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        // Turned to face out of the front, and y is flipped because font y runs downward.
        poseStack.mulPose(Axis.YP.rotationDegrees(180f));
        poseStack.scale(sc, -sc, sc);
        FormattedCharSequence seq = Component.literal(s).getVisualOrderText();
        // Drawn at full brightness whatever the world light is. -width/2 centres the line
        // horizontally.
        collector.submitText(poseStack, -width / 2f, -4f, seq, false, Font.DisplayMode.POLYGON_OFFSET,
                0xF000F0, color, 0x00000000, NeonSignRenderer.scaleRgb(color, 0.30f));
        poseStack.popPose();
    }

}
