package com.example.block.entity;

import com.example.ModBlockEntities;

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
 * A Skee-Ball lane. Holds the game state (player, score, balls left) and mirrors it to clients so the
 * renderer can show it.
 */
public class SkeeLaneBlockEntity extends BlockEntity {

	/**
	 * One floating pop-up rising from the block-local spot {@code x}/{@code z}, started at {@code startMs};
	 * {@code color} is {@code 0xRRGGBB}.
	 */
	public record Popup(String text, int color, float x, float z, long startMs) {}

	/** Whether someone is playing the lane. */
	private boolean active;
	/** Whose game this is. */
	private String player = "";
	/** Running score. */
	private int score;
	/** Balls left in the game. */
	private int ballsLeft;
	/** Final score of the last finished game. */
	private int lastScore;
	/** Floating pop-ups currently shown. */
	public final List<Popup> popups = new ArrayList<>();
	/** Time (ms) until which the lane flashes. */
	public long flashUntilMs;
	/** Color of the flash. */
	public int flashColor = -1;
	/** Time (ms) until which the end-of-game display is shown. */
	public long endUntilMs;
	/** Tickets shown on the end-of-game display. */
	public int endTickets;

	public SkeeLaneBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.SKEE_LANE, pos, state);
	}

	public boolean active() {
		return active;
	}

	public String player() {
		return player;
	}

	public int score() {
		return score;
	}

	public int ballsLeft() {
		return ballsLeft;
	}

	public int lastScore() {
		return lastScore;
	}

	/**
	 * Sets the game state and syncs it to clients. When the game becomes inactive, the score held so far
	 * is kept as {@link #lastScore}.
	 */
	public void setGame(boolean active, String player, int score, int ballsLeft) {
		// Must run before score is overwritten below, so lastScore keeps the finished game's total
		// rather than the score passed in. Any call with active false overwrites it, even when the
		// lane was already idle.
		if (!active) lastScore = this.score;
		this.active = active;
		this.player = player;
		this.score = score;
		this.ballsLeft = ballsLeft;
		setChanged();
		// setChanged only marks the block for saving. Only the server pushes the new state, so
		// clients never echo an update back.
		if (level != null && !level.isClientSide()) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}
	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// Missing keys load as an idle lane with no player and zero counts.
		active = input.getBooleanOr("active", false);
		player = input.getStringOr("player", "");
		score = input.getIntOr("score", 0);
		ballsLeft = input.getIntOr("balls", 0);
		lastScore = input.getIntOr("last", 0);
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putBoolean("active", active);
		output.putString("player", player);
		output.putInt("score", score);
		output.putInt("balls", ballsLeft);
		output.putInt("last", lastScore);
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Only the fields written by saveAdditional reach clients. Popups, flash and end-display
		// fields are never saved or sent, so each side keeps its own and they reset on reload.
		return saveCustomOnly(registries);
	}
}
