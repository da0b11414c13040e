/*
 * A prize counter built on MachineBlock rather than the two-tall variant. Its only behaviour of
 * its own is the click, which hands the player and the master position to
 * ShopNetworking.openPrizeCounter.
 */
package com.example.block;

import com.example.network.ShopNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.BlockHitResult;

/** The prize counter: a right-click opens its shop, prizes for tickets. */
public class PrizeCounterBlock extends MachineBlock {
	/**
	 * The constructor needs nothing but properties, so simpleCodec can rebuild the block from
	 * them.
	 */
	public static final MapCodec<PrizeCounterBlock> CODEC = simpleCodec(PrizeCounterBlock::new);

	public PrizeCounterBlock(final BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<PrizeCounterBlock> codec() {
		return CODEC;
	}

	@Override
	protected void use(final ServerPlayer player, final BlockPos master, final BlockHitResult hit) {
		ShopNetworking.openPrizeCounter(player, master);
	}
}
