/*
 * A one-block machine whose right-click, on the server, opens the change machine shop for the
 * player. The position passed is the block's own, since MachineBlock.master returns the clicked
 * position unchanged.
 */
package com.example.block;

import com.example.network.ShopNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.BlockHitResult;

/** The change machine: a right-click opens its shop, emeralds for tokens. */
public class ChangeMachineBlock extends MachineBlock {
	public static final MapCodec<ChangeMachineBlock> CODEC = simpleCodec(ChangeMachineBlock::new);

	public ChangeMachineBlock(final BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<ChangeMachineBlock> codec() {
		return CODEC;
	}

	@Override
	protected void use(final ServerPlayer player, final BlockPos master, final BlockHitResult hit) {
		// The shop is keyed by this block's position, so each change machine opens its own shop.
		ShopNetworking.openChangeMachine(player, master);
	}
}
