/*
 * A two-tall photo booth that adds only the click on top of TallMachineBlock. use receives the
 * master position, which is the lower half for a tall machine, and hands it with the player to
 * PhotoNetworking.open.
 */
package com.example.block;

import com.example.network.PhotoNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.BlockHitResult;

/** The two-tall photo booth: a right-click opens the camera. */
public class PhotoBoothBlock extends TallMachineBlock {
	/**
	 * The block takes no constructor arguments beyond its properties, so simpleCodec can rebuild
	 * it from those alone.
	 */
	public static final MapCodec<PhotoBoothBlock> CODEC = simpleCodec(PhotoBoothBlock::new);

	public PhotoBoothBlock(final BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<PhotoBoothBlock> codec() {
		return CODEC;
	}

	@Override
	protected void use(final ServerPlayer player, final BlockPos master, final BlockHitResult hit) {
		PhotoNetworking.open(player, master);
	}
}
