/*
 * A thin facing panel in which every block has its own LeaderboardBlockEntity, ticked only on the
 * server. Placing a panel records a player placer as owner, then rebuilds the wall from that
 * panel. Removing one rebuilds the walls from its four neighbours in the panel's plane. A
 * right-click asks LeaderboardNetworking.openConfig, on the server, for the clicked panel's
 * position.
 */
package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.decor.FacingDecorBlock;
import com.example.block.entity.LeaderboardBlockEntity;
import com.example.network.LeaderboardNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * A leaderboard panel. Panels side by side and stacked, facing the same way, join into
 * one wall that the bottom-left panel draws across. Right-click opens the wall's config
 * for players allowed to change it.
 */
public class LeaderboardBlock extends FacingDecorBlock implements EntityBlock {
	public static final MapCodec<LeaderboardBlock> CODEC = simpleCodec(LeaderboardBlock::new);

	public LeaderboardBlock(final BlockBehaviour.Properties properties) {
		// The box spans z 14 to 16 in sixteenths, a full-face panel two sixteenths thick, and is
		// handed to FacingDecorBlock.
		super(properties, Block.box(0.0, 0.0, 14.0, 16.0, 16.0, 16.0));
	}

	@Override
	protected MapCodec<LeaderboardBlock> codec() {
		return CODEC;
	}

	@Override
	public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		// Unlike the multi-part machines, each panel gets its own entity, whatever its place in
		// the wall.
		return new LeaderboardBlockEntity(pos, state);
	}

	@Override
	public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
			final BlockEntityType<T> type) {
		// MachineBlock.ticker limits ticking to the LEADERBOARD type, and null on the client means
		// no client ticking.
		return level.isClientSide() ? null
				: MachineBlock.ticker(type, ModBlockEntities.LEADERBOARD, LeaderboardBlockEntity::serverTick);
	}

	@Override
	public void setPlacedBy(final Level level, final BlockPos pos, final BlockState state,
			final @Nullable LivingEntity placer, final ItemStack stack) {
		// Setting the owner and rebuilding the wall happen only on the server.
		if (level.isClientSide()) {
			return;
		}
		// A non-player placer or a missing entity skips setOwner, but the wall is still rebuilt.
		if (placer instanceof Player player && level.getBlockEntity(pos) instanceof LeaderboardBlockEntity board) {
			board.setOwner(player.getUUID());
		}
		LeaderboardBlockEntity.rebuildWall(level, pos);
	}

	@Override
	protected void affectNeighborsAfterRemoval(final BlockState state, final ServerLevel level, final BlockPos pos,
			final boolean movedByPiston) {
		// The walls beside the removed panel split or shrink.
		final Direction right = state.getValue(FACING).getCounterClockWise();
		// For a panel facing NORTH, right is WEST, so the loop rebuilds from the blocks above,
		// below, west and east, never those in front or behind.
		for (final Direction d : new Direction[] { Direction.UP, Direction.DOWN, right, right.getOpposite() }) {
			LeaderboardBlockEntity.rebuildWall(level, pos.relative(d));
		}
	}

	@Override
	protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
			final Player player, final BlockHitResult hit) {
		// Only the server opens the config, but SUCCESS is returned on both sides so the click is
		// consumed.
		if (player instanceof ServerPlayer sp) {
			LeaderboardNetworking.openConfig(sp, pos);
		}
		return InteractionResult.SUCCESS;
	}
}
