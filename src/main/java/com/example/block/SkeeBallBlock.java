/*
 * A three-block Skee-Ball lane built on LaneMachineBlock, with pieces laid out along the facing
 * and recorded in PART. START, at offset zero, hosts the SkeeLaneBlockEntity. Tokens and clicks
 * are routed to SkeeBallManager with the START position, which is where the lane's state lives.
 */
package com.example.block;

import com.example.arcade.SkeeBallManager;
import com.example.block.entity.SkeeLaneBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * A Skee-Ball lane, three blocks along {@code FACING}: the low START deck the
 * ball is rolled from (it hosts the lane's block entity), the ramp, and the
 * ring target two blocks ahead.
 */
public class SkeeBallBlock extends LaneMachineBlock<SkeeBallBlock.Part> implements EntityBlock {
	public static final MapCodec<SkeeBallBlock> CODEC = simpleCodec(SkeeBallBlock::new);

	public enum Part implements MultiPartBlock.Piece {
		/**
		 * The numbers are blocks along the facing and height in pixels. START and RAMP are low
		 * 7-pixel pieces, and TARGET, two blocks ahead, is full height.
		 */
		START(0, 7), RAMP(1, 7), TARGET(2, 16);

		private final Spot spot;

		Part(final int along, final int height) {
			this.spot = new Spot(along, 0, 0, height);
		}

		@Override
		public Spot spot() {
			return this.spot;
		}
	}

	public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

	public SkeeBallBlock(final BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<SkeeBallBlock> codec() {
		return CODEC;
	}

	@Override
	protected EnumProperty<Part> part() {
		return PART;
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		// Only START gets an entity, so RAMP and TARGET hold no state of their own.
		return state.getValue(PART) == Part.START ? new SkeeLaneBlockEntity(pos, state) : null;
	}

	@Override
	protected void insertToken(final ServerPlayer player, final BlockPos start, final ItemStack held) {
		// LaneMachineBlock passes the START position here along with the held stack, and
		// SkeeBallManager decides whether the token is accepted.
		SkeeBallManager.insertToken(player, start, held);
	}

	@Override
	protected void use(final ServerPlayer player, final BlockPos master, final BlockHitResult hit) {
		// A plain click, also resolved to the master, goes to SkeeBallManager.clicked rather than
		// opening a screen directly.
		SkeeBallManager.clicked(player, master);
	}
}
