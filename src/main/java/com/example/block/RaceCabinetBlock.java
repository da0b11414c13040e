/*
 * The Pig Rush cabinet, made of three MultiPartBlock pieces recorded in PART. LOWER sits at offset
 * zero and is the only piece that gets a RaceCabinetBlockEntity, UPPER stands above it, and SEAT
 * lies one block along the facing. A click resolved to the master is passed to RaceManager.use,
 * which runs the race.
 */
package com.example.block;

import com.example.arcade.RaceManager;
import com.example.block.entity.RaceCabinetBlockEntity;
import com.example.entity.SeatProvider;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The Pig Rush sit-down cabinet: LOWER (it hosts the block entity) and UPPER
 * facing the player, and in front of it the SEAT where the racer's seat entity
 * stays.
 */
public class RaceCabinetBlock extends MultiPartBlock<RaceCabinetBlock.Part> implements EntityBlock, SeatProvider {
	public static final MapCodec<RaceCabinetBlock> CODEC = simpleCodec(RaceCabinetBlock::new);

	public enum Part implements MultiPartBlock.Piece {
		/**
		 * The numbers are blocks along the facing, blocks up, and height in pixels. SEAT is one
		 * block forward and only 7 pixels tall, while the two cabinet halves are full height.
		 */
		LOWER(0, 0, 16), UPPER(0, 1, 16), SEAT(1, 0, 7);

		private final Spot spot;

		Part(final int along, final int up, final int height) {
			// All pieces sit in one column sideways, so the cabinet is a single block wide.
			this.spot = new Spot(along, up, 0, height);
		}

		@Override
		public Spot spot() {
			return this.spot;
		}
	}

	public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

	public RaceCabinetBlock(final BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<RaceCabinetBlock> codec() {
		return CODEC;
	}

	@Override
	protected EnumProperty<Part> part() {
		return PART;
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		// LEVER-free state lives only on LOWER; UPPER and SEAT return null, so anything that needs
		// the race's entity has to go through the master.
		return state.getValue(PART) == Part.LOWER ? new RaceCabinetBlockEntity(pos, state) : null;
	}

	@Override
	protected void use(final ServerPlayer player, final BlockPos master, final BlockHitResult hit) {
		// The race logic is left entirely to RaceManager, keyed by the master position.
		RaceManager.use(player, master);
	}
}
