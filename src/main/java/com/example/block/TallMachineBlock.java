/*
 * A base class for two-tall machines that adds the HALF property to MachineBlock's state and maps
 * either half to the lower one. master returns the lower position, and parts lists both halves
 * with matching states, so the base class can work on the pair from whichever half was clicked.
 */
package com.example.block;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * A two-tall machine facing the player. The lower half is the machine: it
 * hosts the block entity and is what a right-click on either half opens.
 */
public abstract class TallMachineBlock extends MachineBlock {
	public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

	protected TallMachineBlock(final BlockBehaviour.Properties properties) {
		super(properties);
		// Sets LOWER as the default after super builds the state, so a freshly placed block starts
		// out as the lower half.
		this.registerDefaultState(this.defaultBlockState().setValue(HALF, DoubleBlockHalf.LOWER));
	}

	protected static boolean isLower(final BlockState state) {
		return state.getValue(HALF) == DoubleBlockHalf.LOWER;
	}

	@Override
	protected BlockPos master(final BlockState state, final BlockPos pos) {
		// The upper half always sits directly above the lower, so one step down finds the master.
		return isLower(state) ? pos : pos.below();
	}

	@Override
	protected Map<BlockPos, BlockState> parts(final BlockState state, final BlockPos pos) {
		final BlockPos lower = this.master(state, pos);
		// Both states are copied from the one given and differ only in HALF, so the facing and any
		// other properties match across the pair.
		return Map.of(lower, state.setValue(HALF, DoubleBlockHalf.LOWER),
				lower.above(), state.setValue(HALF, DoubleBlockHalf.UPPER));
	}

	@Override
	protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		// super adds MachineBlock's properties first; without HALF here, the setValue calls above
		// would fail.
		builder.add(HALF);
	}
}
