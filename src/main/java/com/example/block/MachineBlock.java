package com.example.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * An arcade machine with a horizontal facing, made of one or more blocks. The
 * other parts are placed with the one the player places, if there is room,
 * and removed with it when any part goes. A right-click on any part calls
 * {@link #use} on the server with the part that answers for the machine.
 */
public abstract class MachineBlock extends HorizontalDirectionalBlock {
	protected MachineBlock(final BlockBehaviour.Properties properties) {
		super(properties);
		this.registerDefaultState(this.defaultBlockState().setValue(FACING, Direction.NORTH));
	}

	/**
	 * Every block of the machine that {@code state} at {@code pos} belongs to,
	 * with the state each one holds. A one-block machine is just itself.
	 */
	protected Map<BlockPos, BlockState> parts(final BlockState state, final BlockPos pos) {
		return Map.of(pos, state);
	}

	/** The part that answers for the machine (and hosts its block entity). */
	protected BlockPos master(final BlockState state, final BlockPos pos) {
		return pos;
	}

	/** The facing a machine placed by this player gets: its front toward the player. */
	protected Direction facing(final BlockPlaceContext context) {
		return context.getHorizontalDirection().getOpposite();
	}

	/** The state of the block the player places. */
	protected BlockState placedState(final BlockPlaceContext context) {
		return this.defaultBlockState().setValue(FACING, this.facing(context));
	}

	/** Right-click on any part, server side; {@code master} is from {@link #master}. */
	protected abstract void use(ServerPlayer player, BlockPos master, BlockHitResult hit);

	@Override
	public @Nullable BlockState getStateForPlacement(final BlockPlaceContext context) {
		final BlockState state = this.placedState(context);
		final BlockPos pos = context.getClickedPos();
		final Level level = context.getLevel();
		for (final BlockPos p : this.parts(state, pos).keySet()) {
			// No room for the rest of the machine: nothing is placed.
			if (!p.equals(pos) && (p.getY() > level.getMaxY() || !level.getBlockState(p).canBeReplaced(context))) {
				return null;
			}
		}
		return state;
	}

	@Override
	public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state,
			final @Nullable LivingEntity placer, final ItemStack stack) {
		this.parts(state, pos).forEach((p, s) -> {
			if (!p.equals(pos)) {
				level.setBlock(p, s, Block.UPDATE_ALL);
			}
		});
	}

	@Override
	protected void affectNeighborsAfterRemoval(final BlockState state, final ServerLevel level,
			final BlockPos pos, final boolean movedByPiston) {
		// The other parts go without drops: the broken part drops the machine.
		this.parts(state, pos).forEach((p, s) -> {
			if (!p.equals(pos) && level.getBlockState(p).is(this)) {
				level.destroyBlock(p, false);
			}
		});
	}

	@Override
	protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
			final Player player, final BlockHitResult hit) {
		if (player instanceof ServerPlayer serverPlayer) {
			this.use(serverPlayer, this.master(state, pos), hit);
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING);
	}

	/** {@code ticker} when the asked type is this machine's own block-entity type, else none. */
	@SuppressWarnings("unchecked")
	protected static <A extends BlockEntity, E extends BlockEntity> @Nullable BlockEntityTicker<A> ticker(
			final BlockEntityType<A> asked, final BlockEntityType<E> own, final BlockEntityTicker<? super E> ticker) {
		return asked == own ? (BlockEntityTicker<A>) ticker : null;
	}
}
