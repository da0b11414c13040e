package com.example.block;

import com.example.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A lane game: the player stands at the START part and plays down the lane,
 * which runs along {@code FACING}, away from the player who placed it. A token
 * used on any part is inserted at START; the lane's own ball passes through to
 * the item, so it can be thrown while looking at the lane.
 */
public abstract class LaneMachineBlock<P extends Enum<P> & MultiPartBlock.Piece> extends MultiPartBlock<P> {
	protected LaneMachineBlock(final BlockBehaviour.Properties properties) {
		super(properties);
	}

	/** The START part of the lane that {@code state} at {@code pos} belongs to. */
	public static BlockPos startPos(final BlockState state, final BlockPos pos) {
		return masterPos(state, pos);
	}

	/** A token used on the lane (server side). */
	protected abstract void insertToken(ServerPlayer player, BlockPos start, ItemStack held);

	/** The lane's own ball, thrown by holding use. */
	protected boolean isBall(final ItemStack stack) {
		return false;
	}

	@Override
	protected Direction facing(final BlockPlaceContext context) {
		return context.getHorizontalDirection();
	}

	@Override
	protected InteractionResult useItemOn(final ItemStack stack, final BlockState state,
			final Level level, final BlockPos pos, final Player player,
			final InteractionHand hand, final BlockHitResult hit) {
		if (stack.is(ModItems.ARCADE_TOKEN)) {
			if (player instanceof ServerPlayer serverPlayer) {
				this.insertToken(serverPlayer, startPos(state, pos), stack);
			}
			return InteractionResult.SUCCESS;
		}
		return this.isBall(stack) ? InteractionResult.PASS : InteractionResult.TRY_WITH_EMPTY_HAND;
	}
}
