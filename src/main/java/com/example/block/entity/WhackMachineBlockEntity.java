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
 * A Whack-A-Mole cabinet. Holds the round's state — every hole's schedule, the score and the top
 * entries — and syncs it to clients.
 */
public class WhackMachineBlockEntity extends BlockEntity {

	public static final int NONE = 0, SILVERFISH = 1, GOLDEN = 2, DECOY = 3;

	/** Ticks the head takes to rise / sink (3 ticks = 150ms at 20 ticks/s). */
	public static final int RISE_TICKS = 3, SINK_TICKS = 4;

	/** Ticks a struck head is shown after the hit. */
	public static final int HIT_SHOW_TICKS = 9;

	/** Whether a round is live. */
	private boolean active;
	/** Whose round it is. */
	private String player = "";
	/** Game ticks when the round starts / ends; per-hole ticks are stored relative to {@link #startTick}. */
	private long startTick, endTick;
	private int score, combo, smashed;
	/** Per-hole schedule, mirrored down from the server. */
	private final int[] kind = new int[8];
	private final int[] up = new int[8];          // ticks from start when the head rises
	private final int[] down = new int[8];        // ticks from start when the head sinks
	private final int[] hit = new int[8];         // ticks from start when hit, -1 if not hit
	private final int[] points = new int[8];      // points scored per hole
	private int lastScore;                         // last finished round's total
	private int lastTickets = -1;                  // last finished round's tickets (-1 = no round yet)
	private long finishTick = -10000;              // game tick the last round ended
	private final List<ScoreEntry> top = new ArrayList<>();

	public WhackMachineBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.WHACK_MACHINE, pos, state);
		// A hit value of 0 would mean "hit at the round's start tick", so every hole must begin at
		// -1.
		java.util.Arrays.fill(hit, -1);
	}

	public boolean active() { return active; }
	public String player() { return player; }
	public long startTick() { return startTick; }
	public long endTick() { return endTick; }
	public int score() { return score; }
	public int combo() { return combo; }
	public int smashed() { return smashed; }
	public int kind(int i) { return kind[i]; }
	/**
	 * Hole ticks are stored relative to startTick and returned as absolute game ticks.
	 */
	public long up(int i) { return startTick + up[i]; }
	public long down(int i) { return startTick + down[i]; }
	/**
	 * A stored -1 stays -1 instead of becoming startTick - 1.
	 */
	public long hit(int i) { return hit[i] < 0 ? -1 : startTick + hit[i]; }
	public int points(int i) { return points[i]; }
	public int lastScore() { return lastScore; }
	public int lastTickets() { return lastTickets; }
	public long finishTick() { return finishTick; }
	public List<ScoreEntry> top() { return top; }

	/** A round starts — every hole is cleared. */
	public void start(String player, long startTick, long endTick, List<ScoreEntry> top) {
		this.active = true;
		this.player = player;
		this.startTick = startTick;
		this.endTick = endTick;
		score = 0;
		combo = 0;
		smashed = 0;
		clearHoles();
		setTop(top);
		sync();
	}

	/** Mirror of the server state; per-hole ticks are given as absolute game ticks. */
	public void update(int score, int combo, int smashed, int[] kinds, long[] upAbs,
					   long[] downAbs, long[] hitAbs, int[] pointsOut) {
		this.score = score;
		this.combo = combo;
		this.smashed = smashed;
		// Every array passed in needs at least 8 entries, or this throws. Ticks are converted
		// relative to the startTick set by start(). For example, start 1000 and upAbs 1060 store
		// 60. A gap beyond the int range wraps.
		for (int i = 0; i < 8; i++) {
			kind[i] = kinds[i];
			up[i] = (int) (upAbs[i] - startTick);
			down[i] = (int) (downAbs[i] - startTick);
			// Any negative absolute hit is treated as not hit.
			hit[i] = hitAbs[i] < 0 ? -1 : (int) (hitAbs[i] - startTick);
			points[i] = pointsOut[i];
		}
		sync();
	}

	/** The round ends — result stored, holes cleared, up to 5 top entries kept. */
	public void finish(int score, int tickets, long now, List<ScoreEntry> top) {
		active = false;
		lastScore = score;
		lastTickets = tickets;
		finishTick = now;
		clearHoles();
		setTop(top);
		sync();
	}

	private void clearHoles() {
		java.util.Arrays.fill(kind, NONE);
		java.util.Arrays.fill(up, 0);
		java.util.Arrays.fill(down, 0);
		java.util.Arrays.fill(hit, -1);
		java.util.Arrays.fill(points, 0);
	}

	private void setTop(List<ScoreEntry> entries) {
		top.clear();
		// Copies at most MAX_ENTRIES leading entries into this entity's own list. Later changes to
		// the caller's list do not reach it.
		top.addAll(entries.subList(0, Math.min(ArcadeScoresSavedData.MAX_ENTRIES, entries.size())));
	}

	private void sync() {
		setChanged();
		if (level != null && !level.isClientSide()) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	/**
	 * Zero-fills first, so a shorter saved array leaves the remaining holes at 0. Extra saved
	 * entries are dropped.
	 */
	private static void copy(int[] dst, int[] src) {
		java.util.Arrays.fill(dst, 0);
		System.arraycopy(src, 0, dst, 0, Math.min(dst.length, src.length));
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		active = input.getBooleanOr("active", false);
		player = input.getStringOr("player", "");
		startTick = input.getLongOr("start", 0);
		endTick = input.getLongOr("end", 0);
		score = input.getIntOr("score", 0);
		combo = input.getIntOr("combo", 0);
		smashed = input.getIntOr("smashed", 0);
		copy(kind, input.getIntArray("kind").orElse(new int[0]));
		copy(up, input.getIntArray("up").orElse(new int[0]));
		copy(down, input.getIntArray("down").orElse(new int[0]));
		// Hit is not loaded with copy(), because holes missing from the saved array must read as
		// not hit (-1), not as hit at tick 0.
		java.util.Arrays.fill(hit, -1);
		int[] h = input.getIntArray("hit").orElse(new int[0]);
		System.arraycopy(h, 0, hit, 0, Math.min(hit.length, h.length));
		copy(points, input.getIntArray("points").orElse(new int[0]));
		lastScore = input.getIntOr("last_score", 0);
		// Defaults match the field initialisers, so a save without these keys looks like a cabinet
		// that has never finished a round.
		lastTickets = input.getIntOr("last_tickets", -1);
		finishTick = input.getLongOr("finish", -10000);
		// When "top" is absent, the list loads empty.
		setTop(input.read("top", ScoreEntry.CODEC.listOf()).orElse(List.of()));
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putBoolean("active", active);
		output.putString("player", player);
		output.putLong("start", startTick);
		output.putLong("end", endTick);
		output.putInt("score", score);
		output.putInt("combo", combo);
		output.putInt("smashed", smashed);
		// Each array is cloned, so the output holds its own copy and later changes to the fields
		// do not alter what was written.
		output.putIntArray("kind", kind.clone());
		output.putIntArray("up", up.clone());
		output.putIntArray("down", down.clone());
		output.putIntArray("hit", hit.clone());
		output.putIntArray("points", points.clone());
		output.putInt("last_score", lastScore);
		output.putInt("last_tickets", lastTickets);
		output.putLong("finish", finishTick);
		// Written as a snapshot of the current list.
		output.store("top", ScoreEntry.CODEC.listOf(), List.copyOf(top));
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		return saveCustomOnly(registries);
	}
}
