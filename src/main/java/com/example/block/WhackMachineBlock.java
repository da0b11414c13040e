package com.example.block;

import com.example.arcade.WhackManager;
import com.example.block.entity.WhackMachineBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * The Silverfish Smash table, two blocks wide with its front toward the
 * player: LEFT, the master (it hosts the block entity), and RIGHT on the
 * player's right, {@code FACING}'s counter-clockwise side. Eight holes sit in
 * two rows of four.
 */
public class WhackMachineBlock extends MultiPartBlock<WhackMachineBlock.Part> implements EntityBlock {
	public static final MapCodec<WhackMachineBlock> CODEC = simpleCodec(WhackMachineBlock::new);

	public enum Part implements MultiPartBlock.Piece {
		LEFT(0), RIGHT(-1);

		private final Spot spot;

		Part(final int side) {
			this.spot = new Spot(0, 0, side, 11);
		}

		@Override
		public Spot spot() {
			return this.spot;
		}
	}

	public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

	public WhackMachineBlock(final BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<WhackMachineBlock> codec() {
		return CODEC;
	}

	@Override
	protected EnumProperty<Part> part() {
		return PART;
	}

	/** Hole {@code i} (0..7) across the table: blocks from LEFT's left edge toward RIGHT. */
	public static double holeA(final int i) {
		return 0.25 + 0.5 * (i % 4);
	}

	/** Hole {@code i} (0..7) into the table: blocks back from its front edge. */
	public static double holeD(final int i) {
		return i < 4 ? 0.3 : 0.62;
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		return state.getValue(PART) == Part.LEFT ? new WhackMachineBlockEntity(pos, state) : null;
	}

	@Override
	protected void use(final ServerPlayer player, final BlockPos master, final BlockHitResult hit) {
		WhackManager.use(player, master, hit.getLocation());
	}
}
