// Stand-in for Minecraft's BlockPlaceContext: a placement against a clicked face; the block goes next to the
// clicked block, or into it when that is air.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;

public class BlockPlaceContext extends UseOnContext {
	private final BlockPos placePos;

	public BlockPlaceContext(UseOnContext context) {
		super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
		this.placePos = placePos();
	}

	public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hit) {
		super(player.level(), player, hand, stack, hit);
		this.placePos = placePos();
	}

	private BlockPos placePos() {
		BlockPos clicked = super.getClickedPos();
		return getLevel().getBlockState(clicked).isAir() ? clicked : clicked.relative(getClickedFace());
	}

	/** Where the block goes, fixed when the context is made. */
	@Override
	public BlockPos getClickedPos() {
		return placePos;
	}
}
