package com.example.block;

import com.example.arcade.DanceManager;
import com.example.block.entity.DanceMachineBlockEntity;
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

import org.jspecify.annotations.Nullable;

/**
 * The Dance Dash machine: the PAD the dancer stands on (it hosts the block
 * entity), and one block ahead along {@code FACING} the cabinet, MID with the
 * screen on TOP above it. The dancer faces {@code FACING}.
 */
public class DanceMachineBlock extends MultiPartBlock<DanceMachineBlock.Part> implements EntityBlock {
	public static final MapCodec<DanceMachineBlock> CODEC = simpleCodec(DanceMachineBlock::new);

	public enum Part implements MultiPartBlock.Piece {
		PAD(0, 0, 3), MID(1, 0, 16), TOP(1, 1, 16);

		private final Spot spot;

		Part(final int along, final int up, final int height) {
			this.spot = new Spot(along, up, 0, height);
		}

		@Override
		public Spot spot() {
			return this.spot;
		}
	}

	public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

	public DanceMachineBlock(final BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<DanceMachineBlock> codec() {
		return CODEC;
	}

	@Override
	protected EnumProperty<Part> part() {
		return PART;
	}

	/** The PAD of the machine that {@code state} at {@code pos} belongs to. */
	public static BlockPos padPos(final BlockState state, final BlockPos pos) {
		return masterPos(state, pos);
	}

	@Override
	protected Direction facing(final BlockPlaceContext context) {
		return context.getHorizontalDirection();
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		return state.getValue(PART) == Part.PAD ? new DanceMachineBlockEntity(pos, state) : null;
	}

	@Override
	protected void use(final ServerPlayer player, final BlockPos master, final BlockHitResult hit) {
		DanceManager.open(player, master);
	}
}
