package com.example.block.entity;

import com.example.ModBlockEntities;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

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
 * A dance machine cabinet: a live session (player/song/difficulty + the beat-zero clock), the last finished run,
 * and up to 32 best scores persisted here. All mutation happens server-side via the lifecycle methods.
 */
public class DanceMachineBlockEntity extends BlockEntity {

	/** Best score on one chart: song, difficulty, player name and score. */
	public record Best(String song, int difficulty, String name, int score) {
		public static final Codec<Best> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("song").forGetter(Best::song),
				Codec.INT.fieldOf("difficulty").forGetter(Best::difficulty),
				Codec.STRING.fieldOf("name").forGetter(Best::name),
				Codec.INT.fieldOf("score").forGetter(Best::score)
		).apply(i, Best::new));
	}

	// --- Current session (replicated to clients) ---
	private boolean active;
	private String player = "";
	private String song = "";
	private int difficulty;
	/** Tick beat 0 lands on. */
	private long beatZeroTick;
	/** Chart length in ms. */
	private long lengthMs;

	// --- Last completed session ---
	private String lastPlayer = "";
	private String lastSong = "";
	private int lastDifficulty;
	private int lastScore;
	/**
	 * Defaults to -2 here and on load; only finish() sets it.
	 */
	private int lastGrade = -2;

	// --- Persisted best scores ---
	private final List<Best> bests = new ArrayList<>();

	/** Live display state (never saved): per-panel timestamps, score, combo, life and the last judgement. */
	public final long[] panelMs = new long[4];
	public int liveScore;
	public int liveCombo;
	public int liveLife = 500;
	public int liveJudge = -1;   // -1 none yet this session
	public long liveJudgeMs;

	public DanceMachineBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.DANCE_MACHINE, pos, state);
	}

	// --- Accessors ---
	public boolean active() { return active; }
	public String player() { return player; }
	public String song() { return song; }
	public int difficulty() { return difficulty; }
	public long beatZeroTick() { return beatZeroTick; }
	public long lengthMs() { return lengthMs; }
	public String lastPlayer() { return lastPlayer; }
	public String lastSong() { return lastSong; }
	public int lastDifficulty() { return lastDifficulty; }
	public int lastScore() { return lastScore; }
	public int lastGrade() { return lastGrade; }
	public List<Best> bests() { return bests; }

	// --- Lifecycle (server) ---

	/** A session started. */
	public void start(String player, String song, int difficulty, long beatZeroTick, long lengthMs) {
		// Live counters are not reset here; the client resets them in loadAdditional when it sees
		// active switch on.
		this.active = true;
		this.player = player;
		this.song = song;
		this.difficulty = difficulty;
		this.beatZeroTick = beatZeroTick;
		this.lengthMs = lengthMs;
		sync();
	}

	/** Session ended without a recorded result: back to idle. */
	public void idle(List<Best> bests) {
		this.active = false;
		// Only active and bests change; the session and last-result fields keep their values.
		setBests(bests);
		sync();
	}

	/** A finished run: stored as the last result, with the updated best scores. */
	public void finish(String player, String song, int difficulty, int score, int grade, List<Best> bests) {
		this.active = false;
		this.lastPlayer = player;
		this.lastSong = song;
		this.lastDifficulty = difficulty;
		this.lastScore = score;
		this.lastGrade = grade;
		setBests(bests);
		sync();
	}

	private void setBests(List<Best> bests) {
		this.bests.clear();
		// Keeps the first 32 entries in the order given, on both set and load.
		this.bests.addAll(bests.subList(0, Math.min(bests.size(), 32)));
	}

	private void sync() {
		setChanged();
		if (level != null && !level.isClientSide()) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	// --- Serialization ---

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		// Read before the overwrite. Update packets reach the client through loadAdditional, so
		// this old value shows whether a new session just began.
		boolean wasActive = this.active;
		this.active = input.getBooleanOr("active", false);
		this.player = input.getStringOr("player", "");
		this.song = input.getStringOr("song", "");
		this.difficulty = input.getIntOr("difficulty", 0);
		this.beatZeroTick = input.getLongOr("beat_zero", 0);
		this.lengthMs = input.getLongOr("length", 0);
		this.lastPlayer = input.getStringOr("last_player", "");
		this.lastSong = input.getStringOr("last_song", "");
		this.lastDifficulty = input.getIntOr("last_difficulty", 0);
		this.lastScore = input.getIntOr("last_score", 0);
		this.lastGrade = input.getIntOr("last_grade", -2);
		setBests(input.read("bests", Best.CODEC.listOf()).orElse(List.of()));
		// Reset the live display state only on the inactive→active edge.
		if (this.active && !wasActive) {
			this.liveScore = 0;
			this.liveCombo = 0;
			this.liveLife = 500;
			this.liveJudge = -1;
		}
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putBoolean("active", active);
		output.putString("player", player);
		output.putString("song", song);
		output.putInt("difficulty", difficulty);
		output.putLong("beat_zero", beatZeroTick);
		output.putLong("length", lengthMs);
		output.putString("last_player", lastPlayer);
		output.putString("last_song", lastSong);
		output.putInt("last_difficulty", lastDifficulty);
		output.putInt("last_score", lastScore);
		output.putInt("last_grade", lastGrade);
		output.store("bests", Best.CODEC.listOf(), List.copyOf(bests));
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
