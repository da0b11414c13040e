/*
 * A one-block jukebox whose block state carries PLAYING, HAS_RECORD and POWERED, while the
 * MiniJukeboxBlockEntity holds the disc and music logic. useItemOn takes a disc only into an empty
 * slot and only from a stack carrying a jukebox song. useWithoutItem ejects, stops or advances.
 * neighborChanged turns the stored POWERED flag into rising and falling edges, and comparators
 * read the entity's comparatorOutput.
 */
package com.example.block;

import com.example.ModBlockEntities;
import com.example.block.entity.MiniJukeboxBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The mini jukebox. A music disc goes in with a right-click and comes out with an
 * empty-hand click; without a disc an empty-hand click plays the chip tune or skips
 * to the next track, and a sneak-click stops it. A redstone signal switches it on,
 * and losing the signal switches off what the signal started.
 */
public class MiniJukeboxBlock extends Block implements EntityBlock {
	public static final MapCodec<MiniJukeboxBlock> CODEC = simpleCodec(MiniJukeboxBlock::new);

	/** Music is playing (the block glows). */
	public static final BooleanProperty PLAYING = BooleanProperty.create("playing");
	/** A disc sits in the slot. */
	public static final BooleanProperty HAS_RECORD = BlockStateProperties.HAS_RECORD;
	/** Last seen redstone signal, so only its edges switch the music. */
	public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

	/**
	 * A box 12 wide, 13 tall and 12 deep, centred on the footprint and used for every state.
	 */
	private static final VoxelShape SHAPE = Block.box(2.0, 0.0, 2.0, 14.0, 13.0, 14.0);

	public MiniJukeboxBlock(final BlockBehaviour.Properties properties) {
		super(properties);
		// All three flags start false, and getStateForPlacement then seeds POWERED from the
		// neighbour signal.
		this.registerDefaultState(this.stateDefinition.any()
				.setValue(PLAYING, false).setValue(HAS_RECORD, false).setValue(POWERED, false));
	}

	@Override
	protected MapCodec<MiniJukeboxBlock> codec() {
		return CODEC;
	}

	@Override
	protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(PLAYING, HAS_RECORD, POWERED);
	}

	@Override
	protected VoxelShape getShape(final BlockState state, final BlockGetter level,
			final BlockPos pos, final CollisionContext context) {
		return SHAPE;
	}

	@Override
	public @Nullable BlockState getStateForPlacement(final BlockPlaceContext context) {
		// Seeding POWERED here means a jukebox placed beside an already powered source sees no
		// rising edge on its first neighbour update, so it does not start playing by itself.
		return this.defaultBlockState().setValue(POWERED, context.getLevel().hasNeighborSignal(context.getClickedPos()));
	}

	@Override
	public BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		return new MiniJukeboxBlockEntity(pos, state);
	}

	@Override
	public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(final Level level, final BlockState state,
			final BlockEntityType<T> type) {
		// Both sides tick, the client with clientTick and the server with serverTick, and each
		// only for the MINI_JUKEBOX type.
		return MachineBlock.ticker(type, ModBlockEntities.MINI_JUKEBOX, level.isClientSide()
				? MiniJukeboxBlockEntity::clientTick : MiniJukeboxBlockEntity::serverTick);
	}

	@Override
	protected InteractionResult useItemOn(final ItemStack stack, final BlockState state,
			final Level level, final BlockPos pos, final Player player,
			final InteractionHand hand, final BlockHitResult hit) {
		// An occupied slot or a stack without a jukebox song falls through to useWithoutItem, so a
		// held non-disc item acts like an empty hand.
		if (state.getValue(HAS_RECORD) || JukeboxSong.fromStack(stack).isEmpty()) {
			return InteractionResult.TRY_WITH_EMPTY_HAND;
		}
		if (!level.isClientSide() && level.getBlockEntity(pos) instanceof MiniJukeboxBlockEntity jukebox) {
			// One disc is copied off before shrink, so the inserted disc survives even when the
			// held stack drops to zero. Players with infinite materials keep their stack.
			final ItemStack disc = stack.copyWithCount(1);
			if (!player.hasInfiniteMaterials()) {
				stack.shrink(1);
			}
			jukebox.insertDisc(disc);
		}
		// SUCCESS is returned on the client too, while only the server moves the disc.
		return InteractionResult.SUCCESS;
	}

	@Override
	protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
			final Player player, final BlockHitResult hit) {
		if (!level.isClientSide() && level.getBlockEntity(pos) instanceof MiniJukeboxBlockEntity jukebox) {
			// A disc is always ejected first, so sneaking with a disc inside ejects it rather than
			// stopping. Without a disc, sneaking stops and a plain click advances the track.
			if (jukebox.hasDisc()) {
				jukebox.ejectDisc();
			} else if (player.isSecondaryUseActive()) {
				jukebox.turnOff();
			} else {
				jukebox.nextTrack();
			}
		}
		return InteractionResult.SUCCESS;
	}

	@Override
	protected void neighborChanged(final BlockState state, final Level level, final BlockPos pos,
			final Block block, final @Nullable Orientation orientation, final boolean movedByPiston) {
		if (level.isClientSide()) {
			return;
		}
		final boolean powered = level.hasNeighborSignal(pos);
		// An unchanged signal returns early, so steady power never retriggers the music and only
		// edges pass.
		if (powered == state.getValue(POWERED)) {
			return;
		}
		// The new level is stored before the entity is told. UPDATE_CLIENTS syncs the state to
		// clients without the neighbour-notify flag.
		level.setBlock(pos, state.setValue(POWERED, powered), Block.UPDATE_CLIENTS);
		if (level.getBlockEntity(pos) instanceof MiniJukeboxBlockEntity jukebox) {
			// A rising edge calls powerOn and a falling edge calls powerOff.
			if (powered) {
				jukebox.powerOn();
			} else {
				jukebox.powerOff();
			}
		}
	}

	@Override
	protected boolean hasAnalogOutputSignal(final BlockState state) {
		return true;
	}

	@Override
	protected int getAnalogOutputSignal(final BlockState state, final Level level, final BlockPos pos,
			final Direction direction) {
		// A missing or foreign block entity reads as 0.
		return level.getBlockEntity(pos) instanceof MiniJukeboxBlockEntity jukebox ? jukebox.comparatorOutput() : 0;
	}
}
