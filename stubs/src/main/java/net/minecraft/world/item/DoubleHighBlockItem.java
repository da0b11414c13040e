// Stand-in for Minecraft's DoubleHighBlockItem: places a two-block-tall block; the spot above must be free (the
// block's own setPlacedBy puts the upper half there).
package net.minecraft.world.item;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class DoubleHighBlockItem extends BlockItem {
	public DoubleHighBlockItem(Block block, Properties properties) {
		super(block, properties);
	}

	@Override
	protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
		return context.getLevel().getBlockState(context.getClickedPos().above()).isAir() && super.placeBlock(context, state);
	}
}
