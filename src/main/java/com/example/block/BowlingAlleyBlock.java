package com.example.block;

import com.example.ModItems;
import com.example.arcade.BowlingManager;
import com.example.block.entity.BowlingLaneBlockEntity;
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
 * A bowling alley, seven blocks along {@code FACING}: the START approach (it
 * hosts the lane's block entity, its front edge is the foul line), four lane
 * blocks, the pin DECK five blocks ahead and the HOOD over the pit; the ball
 * RETURN sits beside START on the lane's right.
 */
public class BowlingAlleyBlock extends LaneMachineBlock<BowlingAlleyBlock.Part> implements EntityBlock {
	public static final MapCodec<BowlingAlleyBlock> CODEC = simpleCodec(BowlingAlleyBlock::new);

	public enum Part implements MultiPartBlock.Piece {
		START(0, 0, 2), HEADS(1, 0, 2), ARROWS(2, 0, 2), MIDLANE(3, 0, 2), BACKEND(4, 0, 2),
		DECK(5, 0, 2), HOOD(6, 0, 16), RETURN(0, 1, 12);

		private final Spot spot;

		Part(final int along, final int side, final int height) {
			this.spot = new Spot(along, 0, side, height);
		}

		@Override
		public Spot spot() {
			return this.spot;
		}
	}

	public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

	public BowlingAlleyBlock(final BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<BowlingAlleyBlock> codec() {
		return CODEC;
	}

	@Override
	protected EnumProperty<Part> part() {
		return PART;
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		return state.getValue(PART) == Part.START ? new BowlingLaneBlockEntity(pos, state) : null;
	}

	@Override
	protected boolean isBall(final ItemStack stack) {
		return stack.is(ModItems.BOWLING_BALL);
	}

	@Override
	protected void insertToken(final ServerPlayer player, final BlockPos start, final ItemStack held) {
		BowlingManager.insertToken(player, start);
	}

	@Override
	protected void use(final ServerPlayer player, final BlockPos master, final BlockHitResult hit) {
		BowlingManager.clicked(player, master);
	}
}
