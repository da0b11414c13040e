/*
 * A two-block cabinet with no block entity. A right-click on either block opens the Garden Defense
 * level screen on the server, keyed by the master position.
 */
package com.example.block;

import com.example.arcade.GardenManager;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.BlockHitResult;

/** The two-tall Garden Defense cabinet: a right-click opens its level screen. */
public class GardenDefenseBlock extends TallMachineBlock {
	public static final MapCodec<GardenDefenseBlock> CODEC = simpleCodec(GardenDefenseBlock::new);

	public GardenDefenseBlock(final BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<GardenDefenseBlock> codec() {
		return CODEC;
	}

	@Override
	protected void use(final ServerPlayer player, final BlockPos master, final BlockHitResult hit) {
		// master is resolved by the base class before this call, so both halves open the same
		// cabinet.
		GardenManager.open(player, master);
	}
}
