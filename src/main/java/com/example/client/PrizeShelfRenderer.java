/*
 * Draws the prizes standing on a prize shelf. extractRenderState copies the shelf's facing into a
 * reused State and resolves an item model for each spot. submit then places each non-empty model
 * at its spot centre, turned to match the shelf and scaled to SIZE. State carries the data between
 * the two.
 */
package com.example.client;

import com.example.block.decor.PrizeShelfBlock;
import com.example.block.entity.PrizeShelfBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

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
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The prizes standing on a prize shelf: each spot's item model, centred on its spot on top of its
 * board and turned to face out with the shelf.
 */
public class PrizeShelfRenderer implements BlockEntityRenderer<PrizeShelfBlockEntity, PrizeShelfRenderer.State> {
    /** Size of a prize in blocks; a board has 6 pixels of head room. */
    static final float SIZE = 0.3f;

    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        /**
         * One render state per shelf spot, created once so that extraction only updates them.
         */
        final ItemStackRenderState[] items = new ItemStackRenderState[PrizeShelfBlockEntity.SLOTS];

        State() {
            for (int i = 0; i < items.length; i++) items[i] = new ItemStackRenderState();
        }
    }

    private final ItemModelResolver itemModelResolver;

    public PrizeShelfRenderer(BlockEntityRendererProvider.Context context) {
        this.itemModelResolver = context.itemModelResolver();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(PrizeShelfBlockEntity be, State state, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumbling);
        // A block state without the facing property falls back to north, the same default the
        // State starts with.
        state.facing = be.getBlockState().hasProperty(PrizeShelfBlock.FACING)
                ? be.getBlockState().getValue(PrizeShelfBlock.FACING) : Direction.NORTH;
        // The block position packed into a long and cut to an int, plus the spot index, gives each
        // spot its own seed for the model lookup.
        int seed = (int) be.getBlockPos().asLong();
        for (int i = 0; i < PrizeShelfBlockEntity.SLOTS; i++) {
            itemModelResolver.updateForTopItem(state.items[i], be.item(i), ItemDisplayContext.FIXED,
                    be.getLevel(), null, seed + i);
        }
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        for (int i = 0; i < PrizeShelfBlockEntity.SLOTS; i++) {
            // Empty spots are skipped, so a partly filled shelf draws only its prizes.
            if (state.items[i].isEmpty()) continue;
            Vec3 spot = PrizeShelfBlock.slotCentre(state.facing, i);
            poseStack.pushPose();
            // The model is centred on its origin: lift it by half its size to stand on the board.
            poseStack.translate((float) spot.x, (float) spot.y + SIZE / 2f, (float) spot.z);
            // Turns the model by 180 degrees minus the shelf's yaw, so it faces out the same way
            // the shelf does.
            poseStack.mulPose(Axis.YP.rotationDegrees(180f - NeonSignRenderer.yRot(state.facing)));
            poseStack.scale(SIZE, SIZE, SIZE);
            // Uses the light the base extraction captured for the block, with no damage overlay.
            state.items[i].submit(poseStack, collector, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }
    }
}
