// Stand-in for Minecraft's StairBlock: stairs made from a base block, facing the placing player; no corner shapes.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;

/**
 * Only FACING exists here, unlike Minecraft's stairs with half, shape and waterlogged; the base
 * state is dropped and codec throws.
 */
public class StairBlock extends Block {
	public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;

	protected StairBlock(BlockState base, BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<? extends StairBlock> codec() {
		throw new UnsupportedOperationException("Stairs have no codec in the stand-in");
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING);
	}

	@Override
	public BlockState getStateForPlacement(BlockPlaceContext context) {
		return defaultBlockState().setValue(FACING, context.getHorizontalDirection());
	}
}
