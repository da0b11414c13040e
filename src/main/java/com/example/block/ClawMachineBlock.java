/*
 * A two-block claw machine built on TallMachineBlock. Only the half for which isLower holds gets a
 * ClawMachineBlockEntity, and the server ticks it through ClawMachineBlockEntity.serverTick. A
 * right-click on either half opens the claw controls at the master position that
 * MachineBlock.useWithoutItem resolves.
 */
package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.entity.ClawMachineBlockEntity;
import com.example.network.ClawNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The two-tall claw machine. Its lower half holds the prize stock, restocked
 * by the server ticker; a right-click opens the claw controls.
 */
public class ClawMachineBlock extends TallMachineBlock implements EntityBlock {
	public static final MapCodec<ClawMachineBlock> CODEC = simpleCodec(ClawMachineBlock::new);

	public ClawMachineBlock(final BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<ClawMachineBlock> codec() {
		return CODEC;
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		// One half hosts the block entity, so the other half returns null and keeps no stock of
		// its own.
		return isLower(state) ? new ClawMachineBlockEntity(pos, state) : null;
	}

	@Override
	public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(final Level level,
			final BlockState state, final BlockEntityType<T> type) {
		// The client gets no ticker. On the server, ticker hands back serverTick only when the
		// asked type is CLAW_MACHINE, and any other type gets null.
		return level.isClientSide() ? null
				: ticker(type, ModBlockEntities.CLAW_MACHINE, ClawMachineBlockEntity::serverTick);
	}

	@Override
	protected void use(final ServerPlayer player, final BlockPos master, final BlockHitResult hit) {
		// master comes from the base class, so both halves open the same machine's controls.
		ClawNetworking.open(player, master);
	}
}
