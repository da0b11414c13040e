package com.example.block.decor;

import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A decor prop with a horizontal facing. The shape is authored facing north and
 * rotated for the other three directions.
 */
public class FacingDecorBlock extends HorizontalDirectionalBlock {
	private final Map<Direction, VoxelShape> shapes;
	private final MapCodec<FacingDecorBlock> codec;

	public FacingDecorBlock(final BlockBehaviour.Properties properties, final VoxelShape northShape) {
		super(properties);
		// One shape per horizontal facing, derived from the north shape. getShape relies on every
		// FACING value having an entry.
		this.shapes = Shapes.rotateHorizontal(northShape);
		// The codec rebuilds with the same north shape, so a decoded block keeps this instance's
		// geometry.
		this.codec = simpleCodec(p -> new FacingDecorBlock(p, northShape));
		this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
	}

	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return this.codec;
	}

	@Override
	protected VoxelShape getShape(final BlockState state, final BlockGetter level,
			final BlockPos pos, final CollisionContext context) {
		return this.shapes.get(state.getValue(FACING));
	}

	@Override
	public @Nullable BlockState getStateForPlacement(final BlockPlaceContext context) {
		// Face toward the placing player.
		return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
	}

	@Override
	protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(FACING);
	}

	/**
	 * Map a hit position into the block's local frame for a given facing, as if
	 * the block faced north. Returns {x, y, z} with x and z in block-local units
	 * and y measured from the bottom of the block.
	 */
	public static double[] localHit(final Direction facing, final BlockPos pos, final Vec3 hit) {
		// Offsets are taken from the block centre, so the turn below pivots about the centre.
		final double wx = hit.x - pos.getX() - 0.5;
		final double wz = hit.z - pos.getZ() - 0.5;
		final double mx, mz;
		switch (facing) {
			// Example for EAST: a hit on the east edge, wx=0.5 and wz=0, maps to local (0.5, y,
			// 0.0). That is the north edge, i.e. the front in the north-facing frame.
			case SOUTH -> { mx = -wx; mz = -wz; }
			case WEST -> { mx = -wz; mz = wx; }
			case EAST -> { mx = wz; mz = -wx; }
			// NORTH needs no turn. Vertical facings cannot occur for a horizontal FACING.
			default -> { mx = wx; mz = wz; }
		}
		// Height is not rotated, only offset from the block's bottom.
		return new double[] { mx + 0.5, hit.y - pos.getY(), mz + 0.5 };
	}
}
