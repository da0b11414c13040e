package com.example.block.entity;

import com.example.ModBlockEntities;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A Stack-It cabinet. Carries the state of the climb: the current row, each landed piece (left edge and
 * width), the width of the swinging row, and how the run ended, synced to clients.
 */
public class StackerMachineBlockEntity extends BlockEntity {

	public static final int OUTCOME_NONE = 0, OUTCOME_LOST = 1, OUTCOME_MINOR = 2, OUTCOME_MAJOR = 3;

	private boolean playing;
	private String player = "";
	/** The run's seed. */
	private long seed;
	/** The current row. */
	private int row;
	/** Width of the swinging row (0 when none is swinging). */
	private int width;
	/** Game tick the current row's swing starts. */
	private long rowStartTick;
	/** Landed rows, bottom up: {@code left * 8 + width}. */
	private final int[] tower = new int[15];
	private int outcome;
	private long outcomeTick;

	public StackerMachineBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.STACKER_MACHINE, pos, state);
	}

	public boolean playing() { return playing; }
	public String player() { return player; }
	public long seed() { return seed; }
	public int row() { return row; }
	public int width() { return width; }
	public long rowStartTick() { return rowStartTick; }
	/**
	 * Decoding holds only while width stays 0..7. For example, left 3 and width 2 is stored as 26,
	 * which reads back as 26 / 8 = 3 and 26 % 8 = 2.
	 */
	public int towerLeft(int r) { return tower[r] / 8; }
	public int towerWidth(int r) { return tower[r] % 8; }
	public int outcome() { return outcome; }
	public long outcomeTick() { return outcomeTick; }

	/** Server → clients: a fresh run just started for {@code player}. */
	public void begin(String player, long seed) {
		playing = true;
		this.player = player;
		this.seed = seed;
		row = 0;
		width = 0;
		// A far-future start means the row has not begun until row() sets a real tick. A quarter
		// of the maximum leaves room to add tick counts without overflowing long.
		rowStartTick = Long.MAX_VALUE / 4;
		Arrays.fill(tower, 0);
		outcome = OUTCOME_NONE;
		sync();
	}

	/** Server → clients: row {@code row} is swinging with {@code width} cells, from tick {@code startTick}. */
	public void row(int row, int width, long startTick) {
		this.row = row;
		this.width = width;
		this.rowStartTick = startTick;
		sync();
	}

	/** Server → clients: row {@code row} just landed {@code width} wide starting at {@code left}. */
	public void place(int row, int left, int width) {
		// Rows outside the 15-slot tower are not stored, but the swing is still cleared and
		// synced.
		if (row >= 0 && row < tower.length) tower[row] = left * 8 + width;
		this.width = 0;
		sync();
	}

	/** Server → clients: the run is over — {@link #OUTCOME_LOST} / {@link #OUTCOME_MINOR} / {@link #OUTCOME_MAJOR}. */
	public void finish(int outcome) {
		playing = false;
		width = 0;
		this.outcome = outcome;
		// With no level attached, the outcome tick falls back to 0.
		this.outcomeTick = level != null ? level.getGameTime() : 0;
		sync();
	}

	/**
	 * Called after every state change. Only the server sends the block update; on the client this
	 * just marks the block changed.
	 */
	private void sync() {
		setChanged();
		if (level != null && !level.isClientSide()) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		playing = input.getBooleanOr("playing", false);
		player = input.getStringOr("player", "");
		seed = input.getLongOr("seed", 0L);
		row = input.getIntOr("row", 0);
		width = input.getIntOr("width", 0);
		rowStartTick = input.getLongOr("row_start", 0L);
		String t = input.getStringOr("tower", "");
		// Each char minus '0' gives the packed row, clamped at 0. Rows past the saved string load
		// as empty. For example, 'J' loads as 26.
		for (int i = 0; i < tower.length; i++) tower[i] = i < t.length() ? Math.max(0, t.charAt(i) - '0') : 0;
		outcome = input.getIntOr("outcome", 0);
		outcomeTick = input.getLongOr("outcome_tick", 0L);
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putBoolean("playing", playing);
		output.putString("player", player);
		output.putLong("seed", seed);
		output.putInt("row", row);
		output.putInt("width", width);
		output.putLong("row_start", rowStartTick);
		// One character per row, offset from '0'
		StringBuilder sb = new StringBuilder();
		// Each packed row is offset from '0', so 26 is stored as 'J'. An empty row is stored as
		// '0'.
		for (int v : tower) sb.append((char) ('0' + v));
		output.putString("tower", sb.toString());
		output.putInt("outcome", outcome);
		output.putLong("outcome_tick", outcomeTick);
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// The whole saved state is sent to clients, including the seed.
		return saveCustomOnly(registries);
	}
}
