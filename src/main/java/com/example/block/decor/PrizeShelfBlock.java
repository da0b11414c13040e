package com.example.block.decor;

import com.example.block.entity.PrizeShelfBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * A two-board shelf for showing off prizes: three spots on each board. Using an item
 * on an empty spot puts one of it there; an empty-hand click takes it back.
 */
public class PrizeShelfBlock extends FacingDecorBlock implements EntityBlock {
	public static final MapCodec<PrizeShelfBlock> CODEC = simpleCodec(PrizeShelfBlock::new);

	/** Spots per board, left to right in the north-facing frame of {@link #localHit}. */
	public static final int COLS = 3;
	/** Boards, bottom first. */
	public static final int ROWS = 2;
	/** Height of each board's top in pixels, bottom first. */
	private static final double[] BOARD_TOP = { 2.0, 9.0 };

	public PrizeShelfBlock(final BlockBehaviour.Properties properties) {
		super(properties, Shapes.or(
				// Back.
				Block.box(0.0, 0.0, 14.0, 16.0, 16.0, 16.0),
				// Boards.
				Block.box(0.0, 0.0, 6.0, 16.0, 2.0, 16.0),
				Block.box(0.0, 8.0, 6.0, 16.0, 9.0, 16.0),
				Block.box(0.0, 15.0, 6.0, 16.0, 16.0, 16.0)));
	}

	@Override
	protected MapCodec<PrizeShelfBlock> codec() {
		return CODEC;
	}

	@Override
	public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		return new PrizeShelfBlockEntity(pos, state);
	}

	/** The spot a hit points at. */
	public static int slotAt(final Direction facing, final BlockPos pos, final Vec3 hit) {
		final double[] local = localHit(facing, pos, hit);
		final int col = Math.max(0, Math.min(COLS - 1, (int) (local[0] * COLS)));
		final int row = local[1] < 0.5 ? 0 : 1;
		return row * COLS + col;
	}

	/**
	 * Where an item on a spot stands, relative to the block's corner: centred on the
	 * spot, on top of its board.
	 */
	public static Vec3 slotCentre(final Direction facing, final int slot) {
		final double mx = (slot % COLS + 0.5) / COLS - 0.5;
		final double mz = 11.0 / 16.0 - 0.5;
		final double y = BOARD_TOP[slot / COLS] / 16.0;
		// Inverse of localHit's turn.
		return switch (facing) {
			case SOUTH -> new Vec3(0.5 - mx, y, 0.5 - mz);
			case WEST -> new Vec3(0.5 + mz, y, 0.5 - mx);
			case EAST -> new Vec3(0.5 - mz, y, 0.5 + mx);
			default -> new Vec3(0.5 + mx, y, 0.5 + mz);
		};
	}

	@Override
	protected InteractionResult useItemOn(final ItemStack stack, final BlockState state,
			final Level level, final BlockPos pos, final Player player,
			final InteractionHand hand, final BlockHitResult hit) {
		if (stack.isEmpty() || !(level.getBlockEntity(pos) instanceof PrizeShelfBlockEntity shelf)) {
			return InteractionResult.TRY_WITH_EMPTY_HAND;
		}
		final int slot = slotAt(state.getValue(FACING), pos, hit.getLocation());
		if (!shelf.item(slot).isEmpty()) {
			return InteractionResult.TRY_WITH_EMPTY_HAND;
		}
		if (!level.isClientSide()) {
			shelf.setItem(slot, stack.copyWithCount(1));
			if (!player.hasInfiniteMaterials()) {
				stack.shrink(1);
			}
			level.playSound(null, pos, SoundEvents.ITEM_FRAME_ADD_ITEM, SoundSource.BLOCKS, 0.8f, 1.0f);
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
			final Player player, final BlockHitResult hit) {
		if (!(level.getBlockEntity(pos) instanceof PrizeShelfBlockEntity shelf)) {
			return InteractionResult.PASS;
		}
		final int slot = slotAt(state.getValue(FACING), pos, hit.getLocation());
		if (shelf.item(slot).isEmpty()) {
			return InteractionResult.PASS;
		}
		if (!level.isClientSide()) {
			final ItemStack taken = shelf.removeItem(slot);
			if (!player.getInventory().add(taken)) {
				player.drop(taken, false);
			}
			level.playSound(null, pos, SoundEvents.ITEM_FRAME_REMOVE_ITEM, SoundSource.BLOCKS, 0.8f, 1.0f);
		}
		return InteractionResult.SUCCESS;
	}
}
