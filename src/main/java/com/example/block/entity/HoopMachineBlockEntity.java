/*
 * Stores a hoop game's synced session state, the last run's result and a capped top-score list for
 * one machine. Server code calls start, then update as the score changes, then finish; each call
 * writes its fields and runs sync, which marks the entity dirty and, on the server, sends a block
 * update. The public popup, flash, swish and end fields are never saved or sent, so a load leaves
 * them as they are.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.ScoreEntry;

import java.util.ArrayList;
import java.util.List;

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
 * A basketball hoop machine. Holds the synced session state (player, score, timing, streak), the last run's
 * result and the top scores. The public popup/flash fields are client-side display state and are never saved.
 */
public class HoopMachineBlockEntity extends BlockEntity {

	/** A client-side score popup. */
	public record Popup(String text, int color, long startMs) {}

	private boolean active;
	private String player = "";
	private int score;
	/**
	 * endTime and moveStart are only stored, saved and synced; this class does not read them.
	 */
	private long endTime;
	private long moveStart;
	private int streak;
	private int lastScore;
	/**
	 * Stays at the last finished run's values across start, which resets only score and streak.
	 */
	private int lastTickets;
	private final List<ScoreEntry> top = new ArrayList<>();

	/** Client-side only: live score popups (never saved). */
	public final List<Popup> popups = new ArrayList<>();
	/** Client-side only: flash end time, color and caption. */
	public long flashUntilMs;
	/**
	 * The flash colour starts as 0xFFFFFFFF before any flash is set.
	 */
	public int flashColor = 0xFFFFFFFF;
	public String flashText = "";
	/** Client-side only. */
	public long swishMs;
	/** Client-side only: when the session-end flash clears. */
	public long endUntilMs;

	public HoopMachineBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.HOOP_MACHINE, pos, state);
	}

	// --- Reads ---
	public boolean active() { return active; }
	public String player() { return player; }
	public int score() { return score; }
	public long endTime() { return endTime; }
	public long moveStart() { return moveStart; }
	public int streak() { return streak; }
	public int lastScore() { return lastScore; }
	public int lastTickets() { return lastTickets; }
	public List<ScoreEntry> top() { return top; }

	/** Top score on the board, or 0 when it is empty. */
	public int highScore() { return top.isEmpty() ? 0 : top.get(0).score(); }

	// --- Mutations (server) ---
	public void start(String player, long endTime, long moveStart, List<ScoreEntry> top) {
		this.active = true;
		this.player = player;
		this.score = 0;
		this.streak = 0;
		this.endTime = endTime;
		this.moveStart = moveStart;
		setTop(top);
		sync();
	}

	/**
	 * Each call sends a full block update, so every score or streak change reaches clients at
	 * once.
	 */
	public void update(int score, int streak) {
		this.score = score;
		this.streak = streak;
		sync();
	}

	public void finish(int score, int tickets, List<ScoreEntry> top) {
		this.active = false;
		// Both score and lastScore take the final value, so the board still shows it after the
		// session ends.
		this.score = score;
		this.lastScore = score;
		this.lastTickets = tickets;
		this.streak = 0;
		setTop(top);
		sync();
	}

	private void setTop(List<ScoreEntry> top) {
		this.top.clear();
		// Keeps at most MAX_ENTRIES entries in the given order; an empty list clears the board.
		for (int i = 0; i < Math.min(ArcadeScoresSavedData.MAX_ENTRIES, top.size()); i++) this.top.add(top.get(i));
	}

	private void sync() {
		setChanged();
		// On the client this only marks the entity changed.
		if (level != null && !level.isClientSide()) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	// --- Serialization ---

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		this.active = input.getBooleanOr("active", false);
		this.player = input.getStringOr("player", "");
		this.score = input.getIntOr("score", 0);
		this.endTime = input.getLongOr("end", 0L);
		this.moveStart = input.getLongOr("move", 0L);
		this.streak = input.getIntOr("streak", 0);
		this.lastScore = input.getIntOr("last", 0);
		// A missing key gives 0 here, unlike the bowling lane, which uses -1.
		this.lastTickets = input.getIntOr("last_tickets", 0);
		setTop(input.read("top", ScoreEntry.CODEC.listOf()).orElse(List.of()));
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putBoolean("active", active);
		output.putString("player", player);
		output.putInt("score", score);
		output.putLong("end", endTime);
		output.putLong("move", moveStart);
		output.putInt("streak", streak);
		output.putInt("last", lastScore);
		output.putInt("last_tickets", lastTickets);
		output.store("top", ScoreEntry.CODEC.listOf(), List.copyOf(top));
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Clients receive the same fields that saveAdditional writes, without the client-only
		// display fields.
		return saveCustomOnly(registries);
	}
}
