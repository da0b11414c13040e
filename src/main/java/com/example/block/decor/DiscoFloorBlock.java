/*
 * A redstone-driven floor tile keeps three state properties: LIT, the INVERTED mode and the ALT
 * checker phase. The single rule in litFor derives LIT from neighbour power and INVERTED.
 * Placement fixes ALT from the position's parity and sets LIT for the default mode.
 * neighborChanged keeps LIT in step with power on the server. Clicking flips INVERTED, recomputes
 * LIT at once, plays a click and shows an overlay naming the new mode.
 */
package com.example.block.decor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * Disco floor tile. By default it is lit unless powered; clicking it toggles
 * {@link #INVERTED}, which makes it lit only while powered.
 */
public class DiscoFloorBlock extends Block {
	/**
	 * simpleCodec rebuilds the block from its properties alone, which is enough because the class
	 * holds no other constructor data.
	 */
	public static final MapCodec<DiscoFloorBlock> CODEC = simpleCodec(DiscoFloorBlock::new);

	/** Whether the tile is currently lit. */
	public static final BooleanProperty LIT = BlockStateProperties.LIT;

	/** {@code false}: lit iff unpowered. {@code true}: lit iff powered. */
	public static final BooleanProperty INVERTED = BlockStateProperties.INVERTED;

	/** Checker phase. Baked at placement so alternating tiles alternate colour. */
	public static final BooleanProperty ALT = BooleanProperty.create("alt");

	public DiscoFloorBlock(final BlockBehaviour.Properties properties) {
		super(properties);
		// All three properties must be registered in createBlockStateDefinition, or these setValue
		// calls would fail.
		this.registerDefaultState(this.stateDefinition.any()
				.setValue(LIT, true).setValue(INVERTED, false).setValue(ALT, false));
	}

	@Override
	protected MapCodec<DiscoFloorBlock> codec() {
		return CODEC;
	}

	/** Lit iff unpowered, flipped by {@link #INVERTED}. */
	private static boolean litFor(final boolean powered, final boolean inverted) {
		// Equality covers all four cases: unpowered and normal gives true (lit), powered and
		// normal gives false, and in inverted mode powered gives true.
		return powered == inverted;
	}

	@Override
	public @Nullable BlockState getStateForPlacement(final BlockPlaceContext context) {
		final BlockPos pos = context.getClickedPos();
		final boolean powered = context.getLevel().hasNeighborSignal(pos);
		// Addition binds before the mask, so the sum's low bit is taken: for (1, 64, 2) the sum is
		// 67 and ALT is true. Any face-adjacent tile differs by one in one coordinate, which flips
		// the parity.
		return this.defaultBlockState()
				.setValue(ALT, (pos.getX() + pos.getY() + pos.getZ() & 1) == 1)
				.setValue(LIT, litFor(powered, false));
	}

	@Override
	protected void neighborChanged(final BlockState state, final Level level, final BlockPos pos,
			final Block block, final @Nullable Orientation orientation, final boolean movedByPiston) {
		if (level.isClientSide()) {
			return;
		}
		// Runs on every neighbour change, so power arriving or leaving is reflected without any
		// scheduled tick.
		final boolean lit = litFor(level.hasNeighborSignal(pos), state.getValue(INVERTED));
		if (lit != state.getValue(LIT)) {
			// Only writes when LIT actually differs, and UPDATE_CLIENTS syncs the change without
			// notifying neighbours.
			level.setBlock(pos, state.setValue(LIT, lit), Block.UPDATE_CLIENTS);
		}
	}

	@Override
	protected InteractionResult useWithoutItem(final BlockState state, final Level level, final BlockPos pos,
			final Player player, final BlockHitResult hit) {
		if (!level.isClientSide()) {
			final boolean inverted = !state.getValue(INVERTED);
			// Recompute the lit state immediately for the new mode.
			final boolean lit = litFor(level.hasNeighborSignal(pos), inverted);
			// UPDATE_ALL both syncs clients and notifies neighbours of the mode change.
			level.setBlock(pos, state.setValue(INVERTED, inverted).setValue(LIT, lit), Block.UPDATE_ALL);
			level.playSound(null, pos, SoundEvents.COMPARATOR_CLICK, SoundSource.BLOCKS,
					0.5f, inverted ? 0.6f : 0.5f);
			player.sendOverlayMessage(Component.translatable(inverted
					? "minigamesarcade.decor.disco_floor.redstone"
					: "minigamesarcade.decor.disco_floor.always"));
		}
		// Returned on both sides, so the client also treats the click as handled even though only
		// the server changes state.
		return InteractionResult.SUCCESS;
	}

	@Override
	protected void createBlockStateDefinition(final StateDefinition.Builder<Block, BlockState> builder) {
		builder.add(LIT, INVERTED, ALT);
	}
}
