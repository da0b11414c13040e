/*
 * Defines the five-piece Hoop Shot lane, whose Part enum fixes each piece's offset from START;
 * LaneMachineBlock uses that layout to place, remove and route clicks. A token used on any piece
 * goes to HoopManager.insertToken with the START position, and an empty-hand click goes to
 * HoopManager.clicked. Holding the arcade basketball passes the use through to the item.
 */
package com.example.block;

import com.example.ModItems;
import com.example.arcade.HoopManager;
import com.example.block.entity.HoopMachineBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jspecify.annotations.Nullable;

/**
 * A Hoop Shot machine along {@code FACING}: the START counter the player
 * stands behind (it hosts the machine's block entity), the ramp, and two
 * blocks ahead the back with the hoop above it and the scoreboard on TOP.
 */
public class HoopShotBlock extends LaneMachineBlock<HoopShotBlock.Part> implements EntityBlock {
	public static final MapCodec<HoopShotBlock> CODEC = simpleCodec(HoopShotBlock::new);

	public enum Part implements MultiPartBlock.Piece {
		/**
		 * Each piece gives along, up and height in sixteenths. For example, RIM (2, 1, 16) sits
		 * two blocks ahead of START and one up. START comes first, so placedPiece makes it the
		 * placed block and the master.
		 */
		START(0, 0, 12), RAMP(1, 0, 16), BACK(2, 0, 16), RIM(2, 1, 16), TOP(2, 2, 16);

		private final Spot spot;

		Part(final int along, final int up, final int height) {
			// side is always 0, so every piece lies on the line running from START along FACING.
			this.spot = new Spot(along, up, 0, height);
		}

		@Override
		public Spot spot() {
			return this.spot;
		}
	}

	public static final EnumProperty<Part> PART = EnumProperty.create("part", Part.class);

	public HoopShotBlock(final BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<HoopShotBlock> codec() {
		return CODEC;
	}

	@Override
	protected EnumProperty<Part> part() {
		return PART;
	}

	@Override
	public @Nullable BlockEntity newBlockEntity(final BlockPos pos, final BlockState state) {
		// Only START hosts a block entity, and masterPos maps every other piece back to it.
		return state.getValue(PART) == Part.START ? new HoopMachineBlockEntity(pos, state) : null;
	}

	@Override
	protected boolean isBall(final ItemStack stack) {
		// Returning true makes useItemOn answer PASS for this ball, so the item's own use runs.
		return stack.is(ModItems.ARCADE_BASKETBALL);
	}

	@Override
	protected void insertToken(final ServerPlayer player, final BlockPos start, final ItemStack held) {
		HoopManager.insertToken(player, start);
	}

	@Override
	protected void use(final ServerPlayer player, final BlockPos master, final BlockHitResult hit) {
		HoopManager.clicked(player, master);
	}
}
