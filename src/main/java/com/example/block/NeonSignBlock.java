/*
 * A wall sign block whose text and colour live in a NeonSignBlockEntity that every placed sign
 * gets. A right-click on the server passes the player and the sign's position to
 * DecorNetworking.openSign, which opens the editor.
 */
package com.example.block;

import com.example.block.decor.FacingDecorBlock;
import com.example.block.entity.NeonSignBlockEntity;
import com.example.network.DecorNetworking;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A glowing two-line sign on a thin panel against the wall behind it. Right-click
 * opens the editor for its text and colour.
 */
public class NeonSignBlock extends FacingDecorBlock implements EntityBlock {
	public static final MapCodec<NeonSignBlock> CODEC = simpleCodec(NeonSignBlock::new);

	public NeonSignBlock(final BlockBehaviour.Properties properties) {
		// The shape spans the full width, runs from 3 to 13 pixels up, and takes only the last 1.5
		// pixels in z (14.5 to 16), so in its base frame the panel sits flat against the high-z
		// face.
		super(properties, Block.box(0.0, 3.0, 14.5, 16.0, 13.0, 16.0));
	}

	@Override
	protected MapCodec<NeonSignBlock> codec() {
		return CODEC;
	}

	@Override
	public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		// Every sign block gets its own entity; there are no extra pieces that go without one.
		return new NeonSignBlockEntity(pos, state);
	}

	@Override
	protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
			final Player player, final BlockHitResult hit) {
		// Only a ServerPlayer is sent the editor. On the client the check fails, yet the method
		// still returns SUCCESS, so both sides treat the click as handled.
		if (player instanceof ServerPlayer sp) {
			DecorNetworking.openSign(sp, pos);
		}
		return InteractionResult.SUCCESS;
	}
}
