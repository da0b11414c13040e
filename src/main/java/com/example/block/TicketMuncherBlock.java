/*
 * A machine block whose use opens the ticket muncher through ShopNetworking for the acting server
 * player, passing the master position it is given; the hit location goes unused.
 */
package com.example.block;

import com.example.network.ShopNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.BlockHitResult;

/** The ticket muncher: a right-click opens it, tickets into a voucher. */
public class TicketMuncherBlock extends MachineBlock {
	/**
	 * Built from the block properties alone, as the constructor takes nothing else.
	 */
	public static final MapCodec<TicketMuncherBlock> CODEC = simpleCodec(TicketMuncherBlock::new);

	public TicketMuncherBlock(final BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<TicketMuncherBlock> codec() {
		return CODEC;
	}

	@Override
	protected void use(final ServerPlayer player, final BlockPos master, final BlockHitResult hit) {
		ShopNetworking.openMuncher(player, master);
	}
}
