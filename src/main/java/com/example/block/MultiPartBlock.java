package com.example.block;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A machine of several blocks, each a {@link Piece} of the block's {@code PART}
 * enum. The first piece is the master: it hosts the block entity and answers
 * for the machine. Every piece sits at a fixed spot from the master, turned
 * with {@code FACING}.
 */
public abstract class MultiPartBlock<P extends Enum<P> & MultiPartBlock.Piece> extends MachineBlock {
	/**
	 * Where a piece sits from the master: blocks along {@code FACING}, up, and to
	 * {@code FACING}'s clockwise side; and its shape, a slab of the given height
	 * in sixteenths.
	 */
	public record Spot(int along, int up, int side, VoxelShape shape) {
		public Spot(final int along, final int up, final int side, final int height) {
			this(along, up, side, Block.box(0.0, 0.0, 0.0, 16.0, height, 16.0));
		}
	}

	/** A part of a machine; its state name is its constant's name in lower case. */
	public interface Piece extends StringRepresentable {
		String name();

		Spot spot();

		@Override
		default String getSerializedName() {
			return this.name().toLowerCase(Locale.ROOT);
		}
	}

	protected MultiPartBlock(final BlockBehaviour.Properties properties) {
		super(properties);
	}

	/** The block's {@code PART} property. */
	protected abstract EnumProperty<P> part();

	/** The piece the player places; the master unless a block says otherwise. */
	protected P placedPiece() {
		return this.part().getPossibleValues().get(0);
	}

	/** Where {@code piece} of the machine whose master is at {@code master} sits. */
	public static BlockPos partPos(final BlockPos master, final Direction facing, final Piece piece) {
		final Spot s = piece.spot();
		return master.relative(facing, s.along()).above(s.up()).relative(facing.getClockWise(), s.side());
	}

	/** The master of the machine that the part {@code state} at {@code pos} belongs to. */
	public static BlockPos masterPos(final BlockState state, final BlockPos pos) {
		final Spot s = state.getValue(((MultiPartBlock<?>) state.getBlock()).part()).spot();
		final Direction facing = state.getValue(FACING);
		return pos.relative(facing, -s.along()).below(s.up()).relative(facing.getClockWise(), -s.side());
	}

	@Override
	protected BlockPos master(final BlockState state, final BlockPos pos) {
		return masterPos(state, pos);
	}

	@Override
	protected Map<BlockPos, BlockState> parts(final BlockState state, final BlockPos pos) {
		final BlockPos master = masterPos(state, pos);
		final Direction facing = state.getValue(FACING);
		final Map<BlockPos, BlockState> parts = new HashMap<>();
		for (final P piece : this.part().getPossibleValues()) {
			parts.put(partPos(master, facing, piece), state.setValue(this.part(), piece));
		}
		return parts;
	}

	@Override
	protected BlockState placedState(final BlockPlaceContext context) {
		return super.placedState(context).setValue(this.part(), this.placedPiece());
	}

	@Override
	protected VoxelShape getShape(final BlockState state, final BlockGetter level,
			final BlockPos pos, final CollisionContext context) {
		return state.getValue(this.part()).spot().shape();
	}

	@Override
	protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(this.part());
	}
}
