// Stand-in for Minecraft's BlockItem: an item that places its block where it is used on a block face.
package net.minecraft.world.item;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
	private final Block block;

	public BlockItem(Block block, Properties properties) {
		super(properties);
		this.block = block;
		BY_BLOCK.put(block, this);
	}

	public Block getBlock() {
		return block;
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		return place(new BlockPlaceContext(context));
	}

	/**
	 * Places the block in the state its getStateForPlacement gives (FAIL if none or the spot is taken), runs
	 * setPlacedBy and takes one item unless the player has infinite materials.
	 */
	public InteractionResult place(BlockPlaceContext context) {
		Level level = context.getLevel();
		if (!level.getBlockState(context.getClickedPos()).isAir()) {
			return InteractionResult.FAIL;
		}
		BlockState state = block.getStateForPlacement(context);
		if (state == null || !placeBlock(context, state)) {
			return InteractionResult.FAIL;
		}
		Player player = context.getPlayer();
		block.setPlacedBy(level, context.getClickedPos(), state, player, context.getItemInHand());
		if (player == null || !player.hasInfiniteMaterials()) {
			context.getItemInHand().shrink(1);
		}
		return InteractionResult.SUCCESS;
	}

	protected boolean placeBlock(BlockPlaceContext context, BlockState state) {
		return context.getLevel().setBlock(context.getClickedPos(), state, Block.UPDATE_ALL);
	}
}
