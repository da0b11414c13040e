/*
 * Gives a block one VoxelShape that is returned for every state and position, plus a codec that
 * rebuilds a block with that same shape.
 */
package com.example.block.decor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A decor block with one fixed shape for every state.
 */
public class ShapedDecorBlock extends Block {
	private final VoxelShape shape;
	private final MapCodec<ShapedDecorBlock> codec;

	public ShapedDecorBlock(final BlockBehaviour.Properties properties, final VoxelShape shape) {
		super(properties);
		this.shape = shape;
		// simpleCodec supplies only properties, so the lambda captures the shape to reconstruct an
		// identical block.
		this.codec = simpleCodec(p -> new ShapedDecorBlock(p, shape));
	}

	@Override
	protected MapCodec<? extends Block> codec() {
		return this.codec;
	}

	@Override
	protected VoxelShape getShape(final BlockState state, final BlockGetter level,
			final BlockPos pos, final CollisionContext context) {
		return this.shape;
	}
}
