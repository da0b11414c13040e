/*
 * A two-tall Block Stacker cabinet on top of TallMachineBlock. Its lower half alone holds a
 * StackerMachineBlockEntity. A click, resolved to the lower half as the master, opens the game
 * through StackerNetworking.openMachine.
 */
package com.example.block;

import com.example.block.entity.StackerMachineBlockEntity;
import com.example.network.StackerNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The two-tall Block Stacker machine. Its lower half holds the lamp grid's
 * state; a right-click opens the game.
 */
public class StackerMachineBlock extends TallMachineBlock implements EntityBlock {
	public static final MapCodec<StackerMachineBlock> CODEC = simpleCodec(StackerMachineBlock::new);

	public StackerMachineBlock(final BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<StackerMachineBlock> codec() {
		return CODEC;
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		// The upper half returns null. Because master resolves either half to the lower one, the
		// machine's entity is always found below.
		return isLower(state) ? new StackerMachineBlockEntity(pos, state) : null;
	}

	@Override
	protected void use(final ServerPlayer player, final BlockPos master, final BlockHitResult hit) {
		// master is the lower half, which is the position that holds the entity.
		StackerNetworking.openMachine(player, master);
	}
}
