/*
 * A facing decor block dispenses a random gumball when an arcade token is used on it. Any other
 * held item falls through to the empty-hand path, which only shows an insert prompt. Consuming the
 * token, picking the ball, giving it and playing effects all happen on the server; both sides
 * return SUCCESS.
 */
package com.example.block.decor;

import com.example.ModDecor;
import com.example.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A glass dome on a base. Using an arcade token on it costs one token (none in
 * creative) and hands out a random gumball from {@link ModDecor#GUMBALLS}.
 */
public class GumballMachineBlock extends FacingDecorBlock {
	public GumballMachineBlock(final BlockBehaviour.Properties properties) {
		// Boxes are given for the north-facing pose; FacingDecorBlock rotates them for the other
		// facings.
		super(properties, Shapes.or(
				// Base.
				Block.box(4.0, 0.0, 4.0, 12.0, 7.0, 12.0),
				// Glass dome.
				Block.box(3.5, 7.0, 3.5, 12.5, 15.0, 12.5),
				// Top cap.
				Block.box(6.0, 15.0, 6.0, 10.0, 16.0, 10.0)));
	}

	@Override
	protected InteractionResult useItemOn(final ItemStack stack, final BlockState state,
			final Level level, final BlockPos pos, final Player player,
			final InteractionHand hand, final BlockHitResult hit) {
		if (!stack.is(ModItems.ARCADE_TOKEN)) {
			// Lets the game continue to useWithoutItem, so the player sees the insert prompt.
			return InteractionResult.TRY_WITH_EMPTY_HAND;
		}
		if (stack.getCount() < 1 && !player.getAbilities().instabuild) {
			return InteractionResult.TRY_WITH_EMPTY_HAND;
		}
		if (level instanceof ServerLevel server) {
			if (!player.getAbilities().instabuild) {
				// Creative players keep their token.
				stack.shrink(1);
			}
			final ItemStack ball = new ItemStack(
					ModDecor.GUMBALLS[server.getRandom().nextInt(ModDecor.GUMBALLS.length)]);
			if (!player.getInventory().add(ball)) {
				// If the inventory cannot take the ball, it is dropped into the world instead of
				// being lost.
				player.drop(ball, false);
			}
			final Direction f = state.getValue(FACING);
			// Puts the particles 0.3 toward the facing side: facing north has a Z step of -1, so z
			// is the block's Z plus 0.2.
			final double x = pos.getX() + 0.5 + f.getStepX() * 0.3;
			final double z = pos.getZ() + 0.5 + f.getStepZ() * 0.3;
			server.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.6f, 1.4f);
			server.playSound(null, pos, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.5f, 1.6f);
			server.sendParticles(ParticleTypes.HAPPY_VILLAGER, x, pos.getY() + 0.35, z, 3, 0.1, 0.05, 0.1, 0.0);
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
			final Player player, final BlockHitResult hit) {
		if (!level.isClientSide()) {
			// The argument 1 fills the translation's placeholder, the token cost.
			player.sendOverlayMessage(Component.translatable(
					"minigamesarcade.decor.gumball.insert", 1));
		}
		return InteractionResult.SUCCESS;
	}
}
