/*
 * A two-tall pinball cabinet whose only behaviour of its own is the click. use gets the master
 * position, the lower half for a TallMachineBlock, and passes it with the player to
 * PinballNetworking.open.
 */
package com.example.block;

import com.example.network.PinballNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.BlockHitResult;

/** The two-tall pinball machine: a right-click opens its table. */
public class PinballMachineBlock extends TallMachineBlock {
	/**
	 * The constructor takes only properties, so simpleCodec can recreate the block from them.
	 */
	public static final MapCodec<PinballMachineBlock> CODEC = simpleCodec(PinballMachineBlock::new);

	public PinballMachineBlock(final BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<PinballMachineBlock> codec() {
		return CODEC;
	}

	@Override
	protected void use(final ServerPlayer player, final BlockPos master, final BlockHitResult hit) {
		PinballNetworking.open(player, master);
	}
}
