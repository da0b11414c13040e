/*
 * A stool decor block that seats a player. It does so by spawning a SeatEntity on the server at
 * seat height and making the player ride it. The stool refuses the click when the player is
 * already riding, is sneaking, or the stool already holds a seat.
 */
package com.example.block.decor;

import com.example.entity.SeatEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;

/**
 * A round bar stool. Right-click sits the player on it through an invisible
 * {@link SeatEntity}, which goes away when the player stands up.
 */
public class ArcadeStoolBlock extends ShapedDecorBlock {
	public static final MapCodec<ArcadeStoolBlock> CODEC = simpleCodec(ArcadeStoolBlock::new);

	public ArcadeStoolBlock(final BlockBehaviour.Properties properties) {
		// The shape has three boxes: the seat from 9 to 12 pixels up, a 2x2 pole beneath it, and a
		// 2-pixel foot at the floor.
		super(properties, Shapes.or(
				// Seat.
				Block.box(3.0, 9.0, 3.0, 13.0, 12.0, 13.0),
				// Pole.
				Block.box(7.0, 2.0, 7.0, 9.0, 9.0, 9.0),
				// Foot.
				Block.box(4.0, 0.0, 4.0, 12.0, 2.0, 12.0)));
	}

	@Override
	protected MapCodec<ArcadeStoolBlock> codec() {
		return CODEC;
	}

	@Override
	protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
			final Player player, final BlockHitResult hit) {
		// PASS lets the click fall through to other handling, such as placing a block while
		// sneaking.
		if (player.isPassenger() || player.isSecondaryUseActive()) {
			return InteractionResult.PASS;
		}
		// Seats are only spawned on the server; the client just returns SUCCESS. Any SeatEntity
		// inside the block's own cube counts as occupied.
		if (level instanceof ServerLevel server) {
			// One sitter per stool.
			if (!server.getEntitiesOfClass(SeatEntity.class, new AABB(pos)).isEmpty()) {
				return InteractionResult.PASS;
			}
			// The seat is spawned at the block's centre, 0.5625 = 9/16 of a block up, which is the
			// bottom of the seat box.
			final SeatEntity seat = SeatEntity.create(server, pos.getX() + 0.5, pos.getY() + 0.5625, pos.getZ() + 0.5);
			// The seat takes the player's yaw so that sitting down doesn't turn the player.
			seat.setYRot(player.getYRot());
			server.addFreshEntity(seat);
			// If riding fails, the new seat is discarded so that no empty seat is left blocking
			// the stool.
			if (!player.startRiding(seat, true, true)) {
				seat.discard();
			}
		}
		return InteractionResult.SUCCESS;
	}
}
