/*
 * A nine-piece upright wheel built on MultiPartBlock, where each placed block records which piece
 * it is in PART. The player places the BOTTOM piece, and CENTER acts as the master. Only CENTER
 * gets a PrizeWheelBlockEntity, and it is ticked on both sides. A click resolved to the master
 * opens the wheel through WheelNetworking.
 */
package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.entity.PrizeWheelBlockEntity;
import com.example.network.WheelNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The prize wheel: a 3x3 upright panel facing the player, placed from its
 * BOTTOM middle. The CENTER block carries the spinning wheel's block entity;
 * LEFT and RIGHT are as the player sees it.
 */
public class PrizeWheelBlock extends MultiPartBlock<PrizeWheelBlock.Part> implements EntityBlock {
	public static final MapCodec<PrizeWheelBlock> CODEC = simpleCodec(PrizeWheelBlock::new);

	public enum Part implements MultiPartBlock.Piece {
		/**
		 * Offsets are counted from CENTER, which sits at zero. The first number counts blocks up
		 * and the second counts blocks sideways, positive toward LEFT, so TOP_RIGHT is one up and
		 * one to the right.
		 */
		CENTER(0, 0), LEFT(0, 1), RIGHT(0, -1),
		BOTTOM(-1, 0), BOTTOM_LEFT(-1, 1), BOTTOM_RIGHT(-1, -1),
		TOP(1, 0), TOP_LEFT(1, 1), TOP_RIGHT(1, -1);

		private final Spot spot;

		Part(final int up, final int side) {
			// Every piece sits in the wheel's own plane (0 along the facing) and is a full 16
			// pixels tall, so the panel is flat.
			this.spot = new Spot(0, up, side, 16);
		}

		@Override
		public Spot spot() {
			return this.spot;
		}
	}

	public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

	public PrizeWheelBlock(final BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<PrizeWheelBlock> codec() {
		return CODEC;
	}

	@Override
	protected EnumProperty<Part> part() {
		return PART;
	}

	@Override
	protected Part placedPiece() {
		// The placed block becomes BOTTOM, one below CENTER, so the wheel covers the placed level
		// and the two levels above it.
		return Part.BOTTOM;
	}

	/** The CENTER of the wheel that {@code state} at {@code pos} belongs to. */
	public static BlockPos center(final BlockState state, final BlockPos pos) {
		// Public so that other code can reach the wheel's block entity from any of its nine
		// pieces. It delegates to masterPos.
		return masterPos(state, pos);
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		// Only CENTER returns an entity; the other eight pieces return null, so the wheel's state
		// exists in one place.
		return state.getValue(PART) == Part.CENTER ? new PrizeWheelBlockEntity(pos, state) : null;
	}

	@Override
	public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(final Level level,
			final BlockState state, final BlockEntityType<T> type) {
		// The tick method is chosen by side: clientTick on the client and serverTick on the
		// server, both tied to the PRIZE_WHEEL entity type through ticker.
		return ticker(type, ModBlockEntities.PRIZE_WHEEL, level.isClientSide()
				? PrizeWheelBlockEntity::clientTick : PrizeWheelBlockEntity::serverTick);
	}

	@Override
	protected void use(final ServerPlayer player, final BlockPos master, final BlockHitResult hit) {
		WheelNetworking.open(player, master);
	}
}
