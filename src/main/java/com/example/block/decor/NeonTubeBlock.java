package com.example.block.decor;

import com.mojang.serialization.MapCodec;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A neon tube stuck to a block face, running along one axis. Neighbouring tubes
 * on the same face and axis join into a run; each end without a join gets a cap.
 */
public class NeonTubeBlock extends Block {
	public static final MapCodec<NeonTubeBlock> CODEC = simpleCodec(NeonTubeBlock::new);

	/** Which block face this tube is stuck to. */
	public static final EnumProperty<Direction> ATTACH =
			EnumProperty.create("attach", Direction.class);

	public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.AXIS;

	/** Flat cap at the negative end. True when nothing joins there. */
	public static final BooleanProperty CAP_NEG = BooleanProperty.create("cap_neg");
	/** Flat cap at the positive end. */
	public static final BooleanProperty CAP_POS = BooleanProperty.create("cap_pos");

	/**
	 * Filled once in the constructor and only read afterwards.
	 */
	private final Map<BlockState, VoxelShape> shapes = new HashMap<>();

	public NeonTubeBlock(final BlockBehaviour.Properties properties) {
		super(properties);
		this.registerDefaultState(this.stateDefinition.any()
				.setValue(ATTACH, Direction.DOWN).setValue(AXIS, Direction.Axis.Z)
				.setValue(CAP_NEG, true).setValue(CAP_POS, true));
		// Shapes are precomputed per state.
		for (final BlockState s : this.stateDefinition.getPossibleStates()) {
			// Caps do not affect geometry, so states differing only in caps get equal shapes.
			this.shapes.put(s, shapeFor(s.getValue(ATTACH), s.getValue(AXIS)));
		}
	}

	/**
	 * A bar 4px deep against the attached face, spanning the full block along
	 * the tube axis and 4px wide (6 to 10) on the remaining axis.
	 */
	private static VoxelShape shapeFor(final Direction attach, final Direction.Axis axis) {
		// Box bounds indexed by axis.ordinal(): 0=x, 1=y, 2=z.
		final double[] lo = new double[3];
		final double[] hi = new double[3];
		for (final Direction.Axis a : Direction.Axis.values()) {
			final int i = a.ordinal();
			// Worked example: attach UP and axis X gives y 12–16, x 0–16, z 6–10.
			if (a == attach.getAxis()) {
				final boolean pos = attach.getAxisDirection() == Direction.AxisDirection.POSITIVE;
				// A positive attach face puts the bar against the high side, e.g. EAST gives x
				// 12–16.
				lo[i] = pos ? 12.0 : 0.0;
				hi[i] = pos ? 16.0 : 4.0;
			} else if (a == axis) {
				lo[i] = 0.0;
				hi[i] = 16.0;
			} else {
				lo[i] = 6.0;
				hi[i] = 10.0;
			}
		}
		return Block.box(lo[0], lo[1], lo[2], hi[0], hi[1], hi[2]);
	}

	@Override
	protected BlockState rotate(final BlockState state, final Rotation rotation) {
		final Direction.Axis axis = state.getValue(AXIS);
		BlockState out = state.setValue(ATTACH, rotation.rotate(state.getValue(ATTACH)));
		// Horizontal rotation cannot change a vertical run, so only the attached face turns.
		if (axis == Direction.Axis.Y) {
			return out;
		}
		// The tube axis follows, and if it flips sign the caps swap ends.
		final Direction posEnd = rotation.rotate(Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE));
		out = out.setValue(AXIS, posEnd.getAxis());
		if (posEnd.getAxisDirection() == Direction.AxisDirection.NEGATIVE) {
			out = out.setValue(CAP_NEG, state.getValue(CAP_POS)).setValue(CAP_POS, state.getValue(CAP_NEG));
		}
		return out;
	}

	@Override
	protected BlockState mirror(final BlockState state, final Mirror mirror) {
		final Direction.Axis axis = state.getValue(AXIS);
		BlockState out = state.setValue(ATTACH, mirror.mirror(state.getValue(ATTACH)));
		// Mirroring never changes the axis. It only swaps caps when it sends the positive end of
		// the axis to the negative side.
		if (axis != Direction.Axis.Y
				&& mirror.mirror(Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE))
						.getAxisDirection() == Direction.AxisDirection.NEGATIVE) {
			out = out.setValue(CAP_NEG, state.getValue(CAP_POS)).setValue(CAP_POS, state.getValue(CAP_NEG));
		}
		return out;
	}

	@Override
	protected MapCodec<NeonTubeBlock> codec() {
		return CODEC;
	}

	@Override
	protected VoxelShape getShape(final BlockState state, final BlockGetter level,
			final BlockPos pos, final CollisionContext context) {
		final VoxelShape s = this.shapes.get(state);
		// Fallback computes the shape directly for any state missing from the cache.
		return s != null ? s : shapeFor(state.getValue(ATTACH), state.getValue(AXIS));
	}

	@Override
	public @Nullable BlockState getStateForPlacement(final BlockPlaceContext context) {
		// Clicking the top of a block gives ATTACH DOWN, so ATTACH names the side of this block
		// that touches its support.
		final Direction attach = context.getClickedFace().getOpposite();
		final Level level = context.getLevel();
		final BlockPos pos = context.getClickedPos();

		// Continue a run if a tube on the same face already points at this spot.
		Direction.Axis axis = null;
		// A tube cannot run along its attach axis, so neighbours in those two directions are
		// skipped.
		for (final Direction d : Direction.values()) {
			if (d.getAxis() == attach.getAxis()) {
				continue;
			}
			final BlockState n = level.getBlockState(pos.relative(d));
			// A neighbour only continues a run if it lies along its own axis toward this spot. The
			// first match in Direction.values() order wins.
			if (n.getBlock() instanceof NeonTubeBlock
					&& n.getValue(ATTACH) == attach && n.getValue(AXIS) == d.getAxis()) {
				axis = d.getAxis();
				break;
			}
		}
		if (axis == null) {
			if (attach.getAxis() == Direction.Axis.Y) {
				// Ceiling or floor: follow where the player is looking.
				axis = context.getHorizontalDirection().getAxis();
			} else {
				// On a wall: horizontal along the wall by default, vertical when sneaking.
				axis = context.isSecondaryUseActive() ? Direction.Axis.Y : attach.getClockWise().getAxis();
			}
		}
		// Both caps are set from the current neighbours before the state is placed.
		return connect(this.defaultBlockState().setValue(ATTACH, attach).setValue(AXIS, axis), level, pos);
	}

	/** Caps each end that no matching tube joins. */
	private BlockState connect(final BlockState state, final LevelReader level, final BlockPos pos) {
		final Direction.Axis axis = state.getValue(AXIS);
		final Direction neg = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.NEGATIVE);
		final Direction plus = Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE);
		return state
				.setValue(CAP_NEG, !joins(state, level.getBlockState(pos.relative(neg))))
				.setValue(CAP_POS, !joins(state, level.getBlockState(pos.relative(plus))));
	}

	/**
	 * Tubes on a different face, or running along a different axis, never join even when adjacent.
	 */
	private static boolean joins(final BlockState self, final BlockState other) {
		return other.getBlock() instanceof NeonTubeBlock
				&& other.getValue(ATTACH) == self.getValue(ATTACH)
				&& other.getValue(AXIS) == self.getValue(AXIS);
	}

	@Override
	protected BlockState updateShape(final BlockState state, final LevelReader level,
			final ScheduledTickAccess ticks, final BlockPos pos, final Direction dir,
			final BlockPos neighbourPos, final BlockState neighbourState, final RandomSource random) {
		// Along the tube: recompute whether that end caps. Otherwise defer to the default.
		if (dir.getAxis() == state.getValue(AXIS)) {
			// Only the end facing the changed neighbour is recomputed. The other end keeps its
			// cap.
			final boolean cap = !joins(state, neighbourState);
			return state.setValue(dir.getAxisDirection() == Direction.AxisDirection.POSITIVE ? CAP_POS : CAP_NEG, cap);
		}
		return super.updateShape(state, level, ticks, pos, dir, neighbourPos, neighbourState, random);
	}

	@Override
	protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(ATTACH, AXIS, CAP_NEG, CAP_POS);
	}
}
