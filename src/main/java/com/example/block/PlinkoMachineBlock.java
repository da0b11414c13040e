/*
 * A two-tall Plinko cabinet that only adds the click to TallMachineBlock. use receives the master
 * position, which a tall machine resolves to its lower half, and passes it with the player to
 * PlinkoNetworking.open.
 */
package com.example.block;

import com.example.network.PlinkoNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.BlockHitResult;

/** The two-tall Plinko machine: a right-click opens its board. */
public class PlinkoMachineBlock extends TallMachineBlock {
	/**
	 * Built from properties alone, which is all simpleCodec needs to recreate it.
	 */
	public static final MapCodec<PlinkoMachineBlock> CODEC = simpleCodec(PlinkoMachineBlock::new);

	public PlinkoMachineBlock(final BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<PlinkoMachineBlock> codec() {
		return CODEC;
	}

	@Override
	protected void use(final ServerPlayer player, final BlockPos master, final BlockHitResult hit) {
		PlinkoNetworking.open(player, master);
	}
}
