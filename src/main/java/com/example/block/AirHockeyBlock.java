package com.example.block;

import com.example.arcade.AirHockeyManager;
import com.example.block.entity.AirHockeyBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * An air hockey table, two blocks wide and three long along {@code FACING},
 * away from the player who placed it. The master is the near left block (it
 * hosts the block entity); the table's right is {@code FACING}'s clockwise side.
 */
public class AirHockeyBlock extends MultiPartBlock<AirHockeyBlock.Part> implements EntityBlock {
	public static final MapCodec<AirHockeyBlock> CODEC = simpleCodec(AirHockeyBlock::new);

	public enum Part implements MultiPartBlock.Piece {
		NEAR_LEFT(0, 0), NEAR_RIGHT(0, 1), MID_LEFT(1, 0), MID_RIGHT(1, 1), FAR_LEFT(2, 0), FAR_RIGHT(2, 1);

		private final Spot spot;

		Part(final int along, final int side) {
			this.spot = new Spot(along, 0, side, 12);
		}

		@Override
		public Spot spot() {
			return this.spot;
		}
	}

	public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

	public AirHockeyBlock(final BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<AirHockeyBlock> codec() {
		return CODEC;
	}

	@Override
	protected EnumProperty<Part> part() {
		return PART;
	}

	/** The middle of the table at floor level, for the table whose master is at {@code master}. */
	public static Vec3 centre(final BlockPos master, final Direction facing) {
		final Direction right = facing.getClockWise();
		return Vec3.atBottomCenterOf(master).add(
				facing.getStepX() + right.getStepX() * 0.5, 0.0, facing.getStepZ() + right.getStepZ() * 0.5);
	}

	@Override
	protected Direction facing(final BlockPlaceContext context) {
		return context.getHorizontalDirection();
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		return state.getValue(PART) == Part.NEAR_LEFT ? new AirHockeyBlockEntity(pos, state) : null;
	}

	@Override
	protected void use(final ServerPlayer player, final BlockPos master, final BlockHitResult hit) {
		AirHockeyManager.use(player, master);
	}
}
