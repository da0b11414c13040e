/*
 * Holds one bowling lane's game on the server and mirrors it to clients. Server code calls start,
 * then repeats roll, result, sweep and ready for each throw, and ends with finish. Each of these
 * sets its fields, stamps the given tick and calls sync, so clients receive the same fields
 * through the update tag. Clients do not receive animation frames: frames() replays the roll
 * locally from rollRack, the stored throw and the seed, and keeps the result until rollId changes.
 * The same keys are used for saving to disk and for the update sent to clients.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.BowlingScore;
import com.example.arcade.BowlingSim;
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
 * A bowling lane. Server-driven state machine, synced to clients:
 *
 * {@code READY → ROLL → RESULT → SWEEP → READY}.
 *
 * - READY: waiting for the next throw.
 * - ROLL: one ball's physics played back over {@link #rollTicks}, re-simulated on clients from the shared throw
 *   and seed.
 * - RESULT: the rolls and standing pins are updated and a callout is shown.
 * - SWEEP: standing is set to the next rack.
 *
 * The machine owns phase+tick.
 */
public class BowlingLaneBlockEntity extends BlockEntity {

	/**
	 * Phase codes are plain ints so they can be saved and sent with putInt; only phase holds them.
	 */
	public static final int READY = 0;
	public static final int ROLL = 1;
	public static final int RESULT = 2;
	public static final int SWEEP = 3;

	/** Callout codes. */
	public static final int CALL_NONE = 0;
	/**
	 * This class only stores the code passed to result() and resets it to CALL_NONE in start;
	 * choosing the code happens in the caller.
	 */
	public static final int CALL_GUTTER = 1;
	public static final int CALL_SPARE = 2;
	public static final int CALL_STRIKE = 3;
	public static final int CALL_DOUBLE = 4;
	public static final int CALL_TURKEY = 5;
	public static final int CALL_SPLIT = 6;
	public static final int CALL_MISS = 7;
	public static final int CALL_PINS = 8;

	/**
	 * True from start until finish; nothing else in this class clears it.
	 */
	private boolean active;
	private String player = "";
	/** Rolls bowled so far; the score is computed from these. */
	private int[] rolls = new int[0];
	/** Standing pins as a bit mask (1023 = all ten). */
	private int standing = BowlingSim.FULL_RACK;
	/** Rack at the start of the current/last roll (the sim replay uses this). */
	private int rollRack = BowlingSim.FULL_RACK;

	/**
	 * phaseTick is the tick passed to whichever mutator last set the phase; finish changes phase
	 * without updating it.
	 */
	private int phase = READY;
	private long phaseTick;
	/**
	 * Stored and synced for readers of rollTicks(); this class never uses it itself.
	 */
	private int rollTicks;
	/** Bumps on every roll() so the cached sim frames are rebuilt for a new throw. */
	private int rollId;
	/**
	 * The Throw record is split into doubles here so it can be saved and rebuilt by lastThrow().
	 */
	private double throwC, throwAngle, throwSpeed, throwSpin;

	/**
	 * Saved and synced so every side replays the roll with the same seed.
	 */
	private long seed;
	/** Callout shown in RESULT. */
	private int callout;
	private int calloutValue;
	private long calloutTick = -1000;

	/** Result of the last finished game. */
	private int lastScore;
	/**
	 * -1 is the value before any game has finished; start sets it back to -1 and finish overwrites
	 * it.
	 */
	private int lastTickets = -1;
	private long finishTick = -1000;
	/**
	 * Final so the list instance never changes; setTop refills it in place and top() hands out
	 * this same list.
	 */
	private final List<ScoreEntry> top = new ArrayList<>();

	/** Sim frames cache for rendering (rebuilt once per rollId by re-simulating). */
	private int cachedRollId = -1;
	private float[] frames;
	private int frameCount;

	public BowlingLaneBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.BOWLING_LANE, pos, state);
	}

	// --- Reads ---
	public boolean active() { return active; }
	public String player() { return player; }
	/**
	 * Builds a new BowlingScore from rolls on every call instead of keeping a running total.
	 */
	public BowlingScore score() { return new BowlingScore(rolls); }
	public int standing() { return standing; }
	public int rollRack() { return rollRack; }
	public int phase() { return phase; }
	public long phaseTick() { return phaseTick; }
	public int rollTicks() { return rollTicks; }
	public int callout() { return callout; }
	public int calloutValue() { return calloutValue; }
	public long calloutTick() { return calloutTick; }
	public int lastScore() { return lastScore; }
	public int lastTickets() { return lastTickets; }
	public long finishTick() { return finishTick; }
	public List<ScoreEntry> top() { return top; }
	/**
	 * Rebuilt on each call from the stored fields; after a load with no throw saved, speed is 4.0
	 * and the other parts are 0.
	 */
	public BowlingSim.Throw lastThrow() { return new BowlingSim.Throw(throwC, throwAngle, throwSpeed, throwSpin); }

	// --- Mutations (server) ---
	public void start(String player, List<ScoreEntry> top, long now) {
		this.active = true;
		this.player = player;
		// rollId is not reset here, so frames cached for the previous game's last throw stay valid
		// until the next roll.
		this.rolls = new int[0];
		this.standing = BowlingSim.FULL_RACK;
		this.rollRack = BowlingSim.FULL_RACK;
		this.phase = READY;
		this.phaseTick = now;
		this.callout = CALL_NONE;
		this.lastTickets = -1;
		setTop(top);
		sync();
	}

	public void roll(BowlingSim.Throw t, long seed, int ticks, long now) {
		// Records the rack before this throw, because result() replaces standing afterwards while
		// the replay must still start from the rack the ball met.
		this.rollRack = standing;
		this.throwC = t.startC();
		this.throwAngle = t.angle();
		this.throwSpeed = t.speed();
		this.throwSpin = t.spin();
		this.seed = seed;
		this.rollTicks = ticks;
		// A new rollId is what makes frames() replay the sim again on both server and client.
		this.rollId++;
		this.phase = ROLL;
		this.phaseTick = now;
		sync();
	}

	public void result(int[] rolls, int standingAfter, int callout, int calloutValue, long now) {
		// Cloned so that later changes to the caller's array cannot change the stored rolls.
		this.rolls = rolls.clone();
		this.standing = standingAfter;
		this.phase = RESULT;
		this.phaseTick = now;
		this.callout = callout;
		this.calloutValue = calloutValue;
		this.calloutTick = now;
		sync();
	}

	public void sweep(int nextRack, long now) {
		this.phase = SWEEP;
		this.phaseTick = now;
		// Only standing changes here; rollRack keeps the last throw's rack so its replay stays the
		// same during SWEEP.
		this.standing = nextRack;
		sync();
	}

	public void ready(long now) {
		this.phase = READY;
		this.phaseTick = now;
		sync();
	}

	public void finish(int score, int tickets, List<ScoreEntry> top, long now) {
		// rolls are left as they are, so score() still reports the finished game until the next
		// start.
		this.active = false;
		this.lastScore = score;
		this.lastTickets = tickets;
		this.finishTick = now;
		this.phase = READY;
		this.standing = BowlingSim.FULL_RACK;
		setTop(top);
		sync();
	}

	private void setTop(List<ScoreEntry> top) {
		this.top.clear();
		// Copies the first MAX_ENTRIES entries in order; a shorter or empty list is copied whole.
		for (int i = 0; i < Math.min(ArcadeScoresSavedData.MAX_ENTRIES, top.size()); i++) this.top.add(top.get(i));
	}

	private void sync() {
		setChanged();
		// A client-side call only marks the entity changed; just the server sends the block
		// update.
		if (level != null && !level.isClientSide()) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	/** The current roll re-simmed from (rollRack, throw, seed), cached per rollId. */
	public float[] frames() {
		// Before any roll, rollId is 0 and cachedRollId is -1, so the first call still runs a
		// replay with the stored defaults.
		if (cachedRollId != rollId || frames == null) {
			cachedRollId = rollId;
			BowlingSim sim = new BowlingSim(rollRack, lastThrow(), seed, true);
			while (!sim.done()) sim.step();
			frames = sim.frames;
			frameCount = sim.frameCount;
		}
		return frames;
	}
	/**
	 * Calls frames() first so frameCount matches the current rollId.
	 */
	public int frameCount() { frames(); return frameCount; }
	/**
	 * rollId is saved and loaded, so this stays true after a reload once any throw has happened.
	 */
	public boolean hasRolled() { return rollId > 0; }

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		this.active = input.getBooleanOr("active", false);
		this.player = input.getStringOr("player", "");
		// A missing key falls back to the same defaults the fields start with, except the throw
		// speed below.
		this.rolls = input.getIntArray("rolls").orElse(new int[0]);
		this.standing = input.getIntOr("standing", BowlingSim.FULL_RACK);
		this.rollRack = input.getIntOr("rack", BowlingSim.FULL_RACK);
		this.phase = input.getIntOr("phase", READY);
		this.phaseTick = input.getLongOr("phase_tick", 0L);
		this.rollTicks = input.getIntOr("roll_ticks", 0);
		// A client that receives a new roll_id here replays the sim on its next frames() call.
		this.rollId = input.getIntOr("roll_id", 0);
		this.throwC = input.getDoubleOr("tc", 0.0);
		this.throwAngle = input.getDoubleOr("ta", 0.0);
		this.throwSpeed = input.getDoubleOr("ts", 4.0);
		this.throwSpin = input.getDoubleOr("tsp", 0.0);
		this.seed = input.getLongOr("seed", 0L);
		this.callout = input.getIntOr("call", CALL_NONE);
		this.calloutValue = input.getIntOr("call_v", 0);
		this.calloutTick = input.getLongOr("call_t", -1000L);
		this.lastScore = input.getIntOr("last", 0);
		this.lastTickets = input.getIntOr("last_tickets", -1);
		this.finishTick = input.getLongOr("finish", -1000L);
		setTop(input.read("top", ScoreEntry.CODEC.listOf()).orElse(List.of()));
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putBoolean("active", active);
		output.putString("player", player);
		output.putIntArray("rolls", rolls);
		output.putInt("standing", standing);
		output.putInt("rack", rollRack);
		output.putInt("phase", phase);
		output.putLong("phase_tick", phaseTick);
		output.putInt("roll_ticks", rollTicks);
		output.putInt("roll_id", rollId);
		output.putDouble("tc", throwC);
		output.putDouble("ta", throwAngle);
		output.putDouble("ts", throwSpeed);
		output.putDouble("tsp", throwSpin);
		output.putLong("seed", seed);
		output.putInt("call", callout);
		output.putInt("call_v", calloutValue);
		output.putLong("call_t", calloutTick);
		output.putInt("last", lastScore);
		output.putInt("last_tickets", lastTickets);
		output.putLong("finish", finishTick);
		output.store("top", ScoreEntry.CODEC.listOf(), List.copyOf(top));
	}

	@Override
	public Packet<ClientGamePacketListener> getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// Clients get exactly the fields written by saveAdditional.
		return saveCustomOnly(registries);
	}
}
