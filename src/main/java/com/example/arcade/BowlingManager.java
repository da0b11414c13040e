package com.example.arcade;

import com.example.ModItems;
import com.example.block.BowlingAlleyBlock;
import com.example.block.entity.BowlingLaneBlockEntity;
import com.example.network.ArcadeNetworking;
import com.example.network.BowlingNetworking;
import com.example.network.StatsBookNetworking;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Owns live bowling games on the server: sessions, throws, scoring,
 * re-racking and payout.
 */
public final class BowlingManager {
	private static final String BALL_TAG = "bowling_session";

	/**
	 * A game cycles READY → ROLLING → SETTLE → RACK → READY. A throw is accepted only in READY,
	 * and the tick moves the other phases on by elapsed game time.
	 */
	private enum Phase { READY, ROLLING, SETTLE, RACK }

	/** One in-flight bowling game. */
	private static final class Session {
		final UUID player;
		final ResourceKey<Level> dimension;
		final BlockPos pos;
		final boolean free;
		final long id;
		final BowlingScore score = new BowlingScore();

		/**
		 * Bitmask of pins still standing. Knocked counts are always masked with it, so pins
		 * already down never score twice.
		 */
		int rack = BowlingSim.FULL_RACK;
		Phase phase = Phase.READY;
		/** When the current phase started (game time). */
		long phaseTick;
		/** Last time the player threw (for the idle timeout). */
		long lastAction;
		/**
		 * The simulated result is held from the throw until the roll animation has had its time.
		 * applyResult consumes it and sets it back to null.
		 */
		BowlingSim.Result pending;
		/**
		 * Captured at throw time because scoring the roll changes freshRackNext(). Reading it
		 * afterwards would judge the wrong ball.
		 */
		boolean pendingFresh;
		boolean turkeyAwarded;
		boolean ballOut;
		/**
		 * -1 means the player holds a ball; otherwise it is the game time the ball was first found
		 * missing.
		 */
		long noBallSince = -1L;

		Session(UUID player, ResourceKey<Level> dimension, BlockPos pos,
				boolean free, long id, long now) {
			this.player = player;
			this.dimension = dimension;
			this.pos = pos;
			this.free = free;
			this.id = id;
			this.phaseTick = now;
			this.lastAction = now;
		}
	}

	/** One-shot delayed world effect, run on the server tick once due. */
	private record Task(long due, ResourceKey<Level> dimension, Consumer<ServerLevel> action) {}

	/**
	 * Source of session ids and of the simulation seeds.
	 */
	private static final SecureRandom IDS = new SecureRandom();
	/** Live games keyed by player id — at most one session per player. */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	/** Busy machines keyed dimension@pos → owner, so two players can't share one lane. */
	private static final Map<UUID, Float> CHARGE_YAW = new HashMap<>();
	/**
	 * Entries are added in start and removed in finish, in step with SESSIONS. The value is the
	 * owning player's id.
	 */
	private static final Map<String, UUID> MACHINES = new HashMap<>();
	private static final List<Task> TASKS = new ArrayList<>();
	/**
	 * Counts END_SERVER_TICK calls. Task due times use it rather than per-level game time.
	 */
	private static long serverTicks;

	private BowlingManager() {}

	/**
	 * A dimension plus the packed block position, so the same coordinates in two dimensions stay
	 * separate keys.
	 */
	private static String key(ResourceKey<Level> d, BlockPos p) { return d + "@" + p.asLong(); }

	// --- registration --------------------------------------------------------

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(BowlingManager::tick);
		// Disconnecting mid-game ends the session without a payout.
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			// A charge left half-done must not feed the aim of a later game.
			CHARGE_YAW.remove(handler.player.getUUID());
			Session s = SESSIONS.get(handler.player.getUUID());
			if (s != null) finish(server, null, s, false);
		});
		// Stats book row.
		StatsBookNetworking.EXTRA_ROWS.add(new StatsBookNetworking.Row("bowling",
				"minigamesarcade.game.bowling", 5, 0, -1, -1, -1, -1));
	}

	// --- lane geometry -------------------------------------------------------

	/** Whether {@code pos} is the START part of a bowling alley. */
	public static boolean isStart(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		return state.getBlock() instanceof BowlingAlleyBlock
				&& state.getValue(BowlingAlleyBlock.PART) == BowlingAlleyBlock.Part.START;
	}

	/** The direction the lane runs; north if the block is not an alley. */
	private static Direction facing(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		return state.getBlock() instanceof BowlingAlleyBlock
				? state.getValue(BowlingAlleyBlock.FACING) : Direction.NORTH;
	}

	/** Runs {@code action} against the lane block entity at {@code pos}, if loaded. */
	private static void machine(ServerLevel level, BlockPos pos, Consumer<BowlingLaneBlockEntity> action) {
		// Only loaded positions are touched, so a lane in an unloaded chunk is skipped, not
		// loaded.
		if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof BowlingLaneBlockEntity be) {
			action.accept(be);
		}
	}

	/**
	 * A delay of 0 still runs no earlier than the next tick, because tasks are drained at the
	 * start of tick.
	 */
	private static void schedule(ServerLevel level, int delayTicks, Consumer<ServerLevel> action) {
		TASKS.add(new Task(serverTicks + delayTicks, level.dimension(), action));
	}

	/**
	 * Maps lane space (forward = distance down the lane, up = height,
	 * side = crossways, positive to the lane's right) into world coordinates.
	 */
	public static Vec3 toWorld(BlockPos start, Direction dir, double forward,
			double up, double side) {
		Direction right = dir.getClockWise();
		Vec3 o = Vec3.atBottomCenterOf(start);
		// Forward 0.5 therefore lands on the start block's centre. For a lane facing north with
		// forward 3.0 and side 1.0, the point is 2.5 blocks north and 1 block east of that centre.
		double along = forward - 0.5; // forward is measured from the start block's back edge
		return new Vec3(o.x + dir.getStepX() * along + right.getStepX() * side,
				o.y + up,
				o.z + dir.getStepZ() * along + right.getStepZ() * side);
	}

	private static void sendState(ServerPlayer player, Session s,
			boolean active, int score, int tickets, int rank) {
		// Clients without the payload registered get nothing rather than an error.
		if (ServerPlayNetworking.canSend(player, BowlingNetworking.StatePayload.TYPE)) {
			ServerPlayNetworking.send(player, new BowlingNetworking.StatePayload(
					s.pos, active, score, s.score.strikes(), tickets, rank));
		}
	}

	// --- ball inventory ------------------------------------------------------

	/** A ball counts only if it carries the player's current session id. */
	public static boolean validBall(ServerPlayer player, ItemStack stack) {
		Session s = SESSIONS.get(player.getUUID());
		// With no live session every ball is stale.
		if (s == null) return false;
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		// A missing tag reads as 0. That is why start never issues a session id of 0.
		return data != null && data.copyTag().getLongOr(BALL_TAG, 0L) == s.id;
	}

	private static boolean hasBall(ServerPlayer player) {
		Inventory inv = player.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			if (inv.getItem(i).is(ModItems.BOWLING_BALL) && validBall(player, inv.getItem(i))) return true;
		}
		// A ball held on the cursor in an open screen still counts.
		ItemStack carried = player.containerMenu.getCarried();
		return carried.is(ModItems.BOWLING_BALL) && validBall(player, carried);
	}

	private static void giveBall(ServerPlayer player, Session s) {
		ItemStack ball = new ItemStack(ModItems.BOWLING_BALL);
		CompoundTag tag = new CompoundTag();
		tag.putLong(BALL_TAG, s.id);
		ball.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		// An empty main hand gets the ball directly, ready to throw.
		if (player.getMainHandItem().isEmpty()) {
			player.setItemInHand(InteractionHand.MAIN_HAND, ball);
		} else {
			ArcadeNetworking.giveStack(player, ball);
		}
		s.ballOut = true;
	}

	/**
	 * Every bowling ball is removed, whatever session id it carries.
	 */
	private static void removeBalls(ServerPlayer player) {
		Inventory inv = player.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			if (inv.getItem(i).is(ModItems.BOWLING_BALL)) inv.setItem(i, ItemStack.EMPTY);
		}
		if (player.containerMenu.getCarried().is(ModItems.BOWLING_BALL)) {
			player.containerMenu.setCarried(ItemStack.EMPTY);
		}
		// Cancels a charge that might still be in progress with the removed ball.
		player.stopUsingItem();
	}

	// --- throw lifecycle -----------------------------------------------------

	/** The client has started charging — snapshot the yaw for aim and spin. */
	public static void beginCharge(ServerPlayer player) {
		CHARGE_YAW.put(player.getUUID(), player.getYRot());
	}

	// --- interaction ---------------------------------------------------------

	/** Pays for and starts a game at the lane's start block. */
	public static void insertToken(ServerPlayer player, BlockPos pos) {
		ServerLevel level = player.level();
		if (!isStart(level, pos) || !ArcadeNetworking.inReach(player, pos)) return;
		Session current = SESSIONS.get(player.getUUID());
		if (current != null) {
			// Clicking your own lane again is a silent no-op.
			if (!current.pos.equals(pos)) {
				player.sendOverlayMessage(Component.translatable("minigamesarcade.bowling.finish_first")
						.withStyle(net.minecraft.ChatFormatting.YELLOW));
			}
			return;
		}
		if (MACHINES.containsKey(key(level.dimension(), pos))) {
			player.sendOverlayMessage(Component.translatable("minigamesarcade.bowling.busy")
					.withStyle(net.minecraft.ChatFormatting.RED));
			return;
		}
		// Creative-style players play free and never pay the 2-coin cost.
		boolean free = player.hasInfiniteMaterials();
		if (!free && !ArcadeNetworking.payPlay(player, 2)) {
			player.sendOverlayMessage(Component.translatable("minigamesarcade.coin.need", 2)
					.withStyle(net.minecraft.ChatFormatting.RED));
			return;
		}
		start(player, pos, free);
	}

	/** Click path (server): your own game's lane, or a free start / coin prompt. */
	public static void clicked(ServerPlayer player, BlockPos pos) {
		ServerLevel level = player.level();
		if (!isStart(level, pos) || !ArcadeNetworking.inReach(player, pos)) return;
		Session own = SESSIONS.get(player.getUUID());
		boolean busy = MACHINES.containsKey(key(level.dimension(), pos));
		if (own != null) {
			if (!own.pos.equals(pos)) {
				player.sendOverlayMessage(Component.translatable("minigamesarcade.bowling.finish_first")
						.withStyle(net.minecraft.ChatFormatting.YELLOW));
			} else if (own.phase == Phase.READY && !hasBall(player)) {
				giveBall(player, own); // replace a lost ball
			}
			return;
		}
		// Starts below happen only for players with infinite materials. Others get the insert
		// prompt.
		if (!busy)
			machine(level, pos, be -> { if (be.active()) be.finish(be.score().runningTotal(), 0,
					ArcadeScoresSavedData.get(level).top(pos, "bowling"),
					level.getGameTime()); }); // stale lane: settle it off, then start below
		if (busy) {
			player.sendOverlayMessage(Component.translatable("minigamesarcade.bowling.busy")
					.withStyle(net.minecraft.ChatFormatting.RED));
		} else if (player.hasInfiniteMaterials()) {
			start(player, pos, true);
		} else {
			player.sendOverlayMessage(Component.translatable("minigamesarcade.bowling.insert", 2));
		}
	}

	private static void start(ServerPlayer player, BlockPos pos, boolean free) {
		ServerLevel level = player.level();
		long id;
		// Redraw until the id is non-zero, so an untagged ball can never match the session.
		do id = IDS.nextLong(); while (id == 0L);
		long now = level.getGameTime();
		Session s = new Session(player.getUUID(), level.dimension(), pos.immutable(), free, id, now);
		SESSIONS.put(player.getUUID(), s);
		MACHINES.put(key(level.dimension(), pos), player.getUUID());
		ArcadeProgress.onBowlingStarted(player, free);
		// The machine takes this lane for you: name, high board, pins standing.
		List<ScoreEntry> top = ArcadeScoresSavedData.get(level).top(pos, "bowling");
		machine(level, pos, be -> be.start(player.getPlainTextName(), top, now));
		giveBall(player, s);
		level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.7F, 1.2F);
		Vec3 deck = toWorld(pos, facing(level, pos), 5.22, 0.5, 0.0);
		level.playSound(null, deck.x, deck.y, deck.z, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.6F, 1.3F);
		sendState(player, s, true, 0, 0, -1);
		player.sendOverlayMessage(Component.translatable("minigamesarcade.bowling.started")
				.withStyle(net.minecraft.ChatFormatting.GREEN));
	}

	/** The roll (server): chargeTicks sets the power, the yaw swing during the charge sets the spin. */
	public static boolean throwBall(ServerPlayer player, int chargeTicks) {
		// Taken out even if the throw is then refused, so each throw needs its own charge start.
		Float startYaw = CHARGE_YAW.remove(player.getUUID());
		Session s = SESSIONS.get(player.getUUID());
		if (s == null) {
			player.sendOverlayMessage(Component.translatable("minigamesarcade.bowling.no_game")
					.withStyle(net.minecraft.ChatFormatting.GRAY));
			return false;
		}
		ServerLevel level = player.level();
		if (!level.dimension().equals(s.dimension) || !isStart(level, s.pos)
				|| s.phase != Phase.READY || s.score.over()) {
			return false;
		}
		// Checked after the session lookup but before the footing check, so a short tap gives no
		// message.
		if (chargeTicks < 4) return false; // a tap isn't a throw
		Direction f = facing(level, s.pos);
		Direction right = f.getClockWise();
		// Authoritative footing check in lane coordinates: the player must be
		// on the approach.
		Vec3 origin = Vec3.atBottomCenterOf(s.pos);
		Vec3 rel = player.position().subtract(origin);
		// The +0.5 matches toWorld's forward, so the start block spans roughly 0 to 1 here. The
		// player may stand up to 2 blocks behind it and 0.05 past its front edge.
		double a = rel.x * f.getStepX() + rel.z * f.getStepZ() + 0.5; // along the lane
		double c = rel.x * right.getStepX() + rel.z * right.getStepZ();
		if (a > 1.05 || a < -2.0 || Math.abs(c) > 0.9 || Math.abs(rel.y) > 1.5) {
			player.sendOverlayMessage(Component.translatable("minigamesarcade.bowling.stand_approach")
					.withStyle(net.minecraft.ChatFormatting.YELLOW));
			return false;
		}
		// Aim: the yaw off the lane axis at charge start. Spin: how far the
		// head swung mid-charge.
		float laneYaw = f.toYRot();
		// With no snapshot the current yaw is used and the spin is zero.
		float aimYaw = startYaw != null ? startYaw : player.getYRot();
		// Wrapping first makes 350° against a 0° lane read as -10°, which is then clamped to -9°.
		double aimDeg = Mth.clamp(Mth.wrapDegrees(aimYaw - laneYaw), -9.0, 9.0);
		double swing = startYaw != null
				? Mth.wrapDegrees(player.getYRot() - startYaw) : 0.0;
		// A 15° swing gives spin 0.5. A swing of 30° or more saturates at ±1.
		double spin = Mth.clamp(swing / 30.0, -1.0, 1.0);
		// Full power takes 30 ticks. At 15 ticks the charge is 0.5 and the speed 4.0. At the
		// 4-tick minimum the speed is about 2.83.
		double charge = Math.min(1.0, chargeTicks / 30.0);
		double speed = 2.4 + (5.6 - 2.4) * charge;
		BowlingSim.Throw t = new BowlingSim.Throw(
				rel.x * right.getStepX() + rel.z * right.getStepZ(),
				Math.toRadians(aimDeg), speed, spin).clamp();
		long seed = IDS.nextLong();
		BowlingSim.Result res = BowlingSim.run(s.rack, t, seed);
		long now = level.getGameTime();
		// A paid game feeds the jackpot on its first roll.
		if (!s.free && s.score.rollCount() == 0) ArcadeJackpotSavedData.get(level.getServer()).add(4);
		s.pending = res;
		s.pendingFresh = s.rack == BowlingSim.FULL_RACK && s.score.freshRackNext();
		s.phase = Phase.ROLLING;
		s.phaseTick = now;
		s.lastAction = now;
		s.ballOut = false;
		// At least 10 ticks, so even an instant result gets a visible roll.
		int ticks = Math.max(10, res.ticks());
		// The lane gets the seed and throw rather than the result. Every viewer replays the same
		// deterministic roll.
		machine(level, s.pos, be -> be.roll(t, seed, ticks, now)); // everyone animates the same roll
		Vec3 foul = toWorld(s.pos, f, BowlingSim.FOUL_A, 0.2, t.startC());
		level.playSound(null, foul.x, foul.y, foul.z, SoundEvents.STONE_PLACE, SoundSource.BLOCKS, 0.9F, 0.55F);
		// Release swing, then pin impact sounds timed to the simulated hit.
		level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
				SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.4F, 0.6F);
		Vec3 deck = toWorld(s.pos, f, 5.47, 0.3, 0.0);
		if (res.hitTick() >= 0) {
			// Masked by the current rack so only standing pins set the loudness.
			int knocked = Integer.bitCount(res.knocked() & s.rack);
			schedule(level, res.hitTick(), l -> {
				l.playSound(null, deck.x, deck.y, deck.z, SoundEvents.BONE_BLOCK_BREAK,
						SoundSource.BLOCKS, 0.7F + knocked * 0.05F, 0.9F);
				l.playSound(null, deck.x, deck.y, deck.z, SoundEvents.WOOD_BREAK,
						SoundSource.BLOCKS, 0.4F + knocked * 0.06F, 1.1F);
			});
			if (knocked >= 5) schedule(level, res.hitTick() + 2, l ->
					l.playSound(null, deck.x, deck.y, deck.z, SoundEvents.BONE_BLOCK_HIT,
							SoundSource.BLOCKS, 0.8F, 0.7F));
		}
		if (res.gutter()) {
			Vec3 mid = toWorld(s.pos, f, 2.5,
					0.1, Math.signum(t.startC() == 0 ? 1.0 : t.startC()) * BowlingSim.GUTTER_C);
			schedule(level, 6, l -> l.playSound(null, mid.x, mid.y, mid.z,
					SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.7F, 0.5F));
		}
		return true;
	}

	// --- rolls ---------------------------------------------------------------

	private static void applyResult(ServerLevel level, ServerPlayer player, Session s) {
		BowlingSim.Result res = s.pending;
		s.pending = null;
		// Returns if nothing is pending, so a second call does not score anything twice.
		if (res == null) return;
		int knocked = Integer.bitCount(res.knocked() & s.rack);
		int standingAfter = res.standing() & s.rack;
		boolean fresh = s.pendingFresh;
		s.score.roll(knocked);

		// The machine's call: strike / spare / split / gutter / nohit.
		int call;
		int value = knocked;
		int run = s.score.currentStrikeRun();
		if (fresh && knocked == 10) {
			call = run >= 3 ? 5 : (run == 2 ? 4 : 3); // strike: single / double / turkey
			// For strikes the displayed value is the run length. For splits it is the standing-pin
			// mask. Otherwise it is the count.
			value = run;
			ArcadeProgress.onBowlingStrike(player, run);
		} else if (!fresh && standingAfter == 0 && knocked > 0) {
			call = 2; // spare
		} else if (knocked == 0) {
			call = res.gutter() ? 1 : 7; // gutter : nohit
		} else if (fresh && BowlingSim.isSplit(standingAfter)) {
			call = 6;
			value = standingAfter;
		} else {
			call = 8;
		}

		long now = level.getGameTime();
		// The rack keeps what still stands. Whether to reset it to full is decided once SETTLE
		// ends.
		s.rack = standingAfter;
		s.phase = Phase.SETTLE;
		s.phaseTick = now;
		int[] rolls = s.score.rolls();
		int finalCall = call;
		int finalValue = value;
		machine(level, s.pos, be -> be.result(rolls, standingAfter, finalCall, finalValue, now));

		// The room answers too: chimes for joy, tones for misses.
		Direction f = facing(level, s.pos);
		Vec3 deck = toWorld(s.pos, f, 5.47, 0.5, 0.0);
		switch (call) {
			case 1, 7 -> level.playSound(null, deck.x, deck.y, deck.z,
					SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.BLOCKS, 0.7F, 0.6F);
			case 2 -> {
				level.playSound(null, deck.x, deck.y, deck.z, SoundEvents.NOTE_BLOCK_CHIME.value(),
						SoundSource.BLOCKS, 0.9F, 1.6F);
				level.sendParticles(ParticleTypes.HAPPY_VILLAGER, deck.x, deck.y, deck.z,
						10, 0.3, 0.15, 0.3, 0.02);
			}
			case 3, 4, 5 -> {
				// The bell: a quick little peal, a turkey or better gets an extra note.
				float[] notes = run >= 3 ? new float[]{1.0F, 1.26F, 1.5F, 2.0F} : new float[]{1.0F, 1.5F, 2.0F};
				for (int i = 0; i < notes.length; i++) {
					float pitch = notes[i];
					schedule(level, i * 3, l -> l.playSound(null, deck.x, deck.y, deck.z,
							SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 0.9F, pitch));
				}
				level.sendParticles(ParticleTypes.FIREWORK, deck.x, deck.y, deck.z,
						run >= 3 ? 30 : 16, 0.3, 0.2, 0.3, 0.06);
			}
			case 6 -> level.playSound(null, deck.x, deck.y, deck.z,
					SoundEvents.NOTE_BLOCK_BASS.value(), SoundSource.BLOCKS, 0.8F, 0.7F);
			default -> { }
		}
		player.sendOverlayMessage(Component.translatable("minigamesarcade.bowling.hud",
				s.score.runningTotal()).withStyle(net.minecraft.ChatFormatting.AQUA));
		sendState(player, s, true, s.score.runningTotal(), 0, -1);
	}

	// --- the tick: settle, re-rack, timeouts ---------------------------------

	private static void tick(MinecraftServer server) {
		serverTicks++;
		if (!TASKS.isEmpty()) {
			List<Task> due = new ArrayList<>();
			Iterator<Task> it = TASKS.iterator();
			while (it.hasNext()) {
				Task t = it.next();
				if (t.due() <= serverTicks) { due.add(t); it.remove(); }
			}
			for (Task t : due) {
				ServerLevel level = server.getLevel(t.dimension());
				if (level != null) t.action().accept(level);
			}
		}
		if (SESSIONS.isEmpty()) return;

		// Iterates a copy, because finish removes entries from SESSIONS mid-loop.
		for (Session s : SESSIONS.values().toArray(new Session[0])) {
			ServerPlayer player = server.getPlayerList().getPlayer(s.player);
			ServerLevel level = server.getLevel(s.dimension);

			// Player gone, level gone or lane broken: end without a payout.
			if (player == null || level == null || !isStart(level, s.pos)) {
				finish(server, player, s, false);
				continue;
			}

			// Walked away from the lane: the game ends and pays out what was scored.
			boolean away = !player.level().dimension().equals(s.dimension) || player.isSpectator()
					|| player.distanceToSqr(toWorld(s.pos, facing(level, s.pos), 0.5, 0.9, 0.0)) > 64.0;
			if (away) {
				player.sendSystemMessage(Component.translatable("minigamesarcade.bowling.walked_away")
						.withStyle(net.minecraft.ChatFormatting.YELLOW));
				finish(server, player, s, true);
				continue;
			}

			long now = level.getGameTime();
			switch (s.phase) {
				case ROLLING -> {
					// Wait out the roll animation before scoring it.
					int ticks = level.getBlockEntity(s.pos) instanceof BowlingLaneBlockEntity be
							? be.rollTicks() : 40;
					if (now - s.phaseTick >= ticks) applyResult(level, player, s);
				}
				case SETTLE -> {
					if (now - s.phaseTick >= 26) { // let the topple play out, then sweep
						// A finished score ends here, after the last topple has shown.
						if (s.score.over()) {
							finish(server, player, s, true);
							break;
						}
						// Only a pending fresh rack restores all pins. A second ball faces what
						// stood.
						s.rack = s.score.freshRackNext() ? BowlingSim.FULL_RACK : s.rack;
						s.phase = Phase.RACK;
						s.phaseTick = now;
						int rack = s.rack;
						machine(level, s.pos, be -> be.sweep(rack, now));
						Vec3 deck = toWorld(s.pos, facing(level, s.pos), 5.52, 0.6, 0.0);
						level.playSound(null, deck.x, deck.y, deck.z, SoundEvents.PISTON_CONTRACT,
								SoundSource.BLOCKS, 0.5F, 1.2F);
					}
				}
				case RACK -> {
					if (now - s.phaseTick >= 18) { // the re-rack descends; the ball rolls back
						s.phase = Phase.READY;
						s.phaseTick = now;
						machine(level, s.pos, be -> be.ready(now));
						Vec3 ret = toWorld(s.pos, facing(level, s.pos), 0.5, 0.7, 1.0);
						level.playSound(null, ret.x, ret.y, ret.z, SoundEvents.STONE_HIT,
								SoundSource.BLOCKS, 0.6F, 0.7F);
						// Only if the player has no valid ball, so it never doubles one already
						// held.
						if (!hasBall(player)) giveBall(player, s);
					}
				}
				default -> {
					// READY: without a ball for 300 ticks the game ends (with a
					// countdown each second); idle for over 900 ticks ends it too.
					if (hasBall(player)) {
						s.noBallSince = -1L;
					} else {
						if (s.noBallSince < 0) {
							s.noBallSince = now;
						} else {
							long gone = now - s.noBallSince;
							if (gone >= 300L) {
								player.sendSystemMessage(Component.translatable("minigamesarcade.bowling.no_ball_quit")
										.withStyle(net.minecraft.ChatFormatting.YELLOW));
								finish(server, player, s, true);
								// Break leaves the switch, so the idle check below cannot finish
								// the same session again.
								break;
							} else if (gone % 20 == 0) {
								player.sendOverlayMessage(Component.translatable(
										"minigamesarcade.bowling.no_ball", (300L - gone) / 20)
										.withStyle(net.minecraft.ChatFormatting.YELLOW));
							}
						}
					}
					// lastAction moves only on start and on a throw, so clicks and re-racks do not
					// reset it.
					if (now - s.lastAction > 900L) {
						player.sendSystemMessage(Component.translatable("minigamesarcade.bowling.idle")
								.withStyle(net.minecraft.ChatFormatting.YELLOW));
						finish(server, player, s, true);
					}
				}
			}
		}
	}

	// --- finish: payout, saves, announcements --------------------------------

	private static void finish(MinecraftServer server, @Nullable ServerPlayer player, Session s, boolean payOut) {
		// The session and lane are freed before anything else, so the lane is open even without a
		// payout.
		SESSIONS.remove(s.player);
		MACHINES.remove(key(s.dimension, s.pos));
		ServerLevel level = server.getLevel(s.dimension);
		// Clear dropped balls around the lane.
		if (level != null) {
			// Every dropped bowling ball within 24 blocks is discarded, whatever session it came
			// from.
			for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
					new AABB(s.pos).inflate(24.0), e -> e.getItem().is(ModItems.BOWLING_BALL))) {
				item.discard();
			}
		}
		if (player != null) {
			removeBalls(player);
			CHARGE_YAW.remove(player.getUUID());
		}
		boolean complete = s.score.over();
		// An unfinished game scores its running total.
		int score = complete ? s.score.total() : s.score.runningTotal();
		if (player != null && payOut && level != null) {
			String name = player.getPlainTextName();
			int tickets = ArcadeEconomy.bowlTickets(score);
			if (tickets > 0) ArcadeNetworking.giveTickets(player, tickets);
			// Only a completed game can be perfect.
			boolean perfect = complete && score >= 300;
			int jackpot = 0;
			if (perfect && !s.free) // a perfect paid game claims the jackpot
				jackpot = ArcadeNetworking.claimJackpot(player, "bowling", "minigamesarcade.game.bowling");
			if (perfect) GambaCompat.bonus(player, GambaCompat.Occasion.JACKPOT, s.free,
					Component.translatable("minigamesarcade.game.bowling"));
			// Partial games still submit their score.
			int rank = score > 0 ? ArcadeScoresSavedData.get(level).submit(s.pos, "bowling", name, score) : -1;
			if (score > 0) ArcadeGlobalScoresSavedData.get(server).submit("bowling", name, score, level);
			int strikes = s.score.strikes();
			if (strikes > 0) ArcadePlayerBestsSavedData.get(server).record(name, "bowling.strikes", strikes);
			int paid = tickets;
			// The machine shows the final score, tickets and high board.
			machine(level, s.pos, be -> be.finish(score, paid,
					ArcadeScoresSavedData.get(level).top(s.pos, "bowling"), level.getGameTime()));
			Vec3 at = toWorld(s.pos, facing(level, s.pos), 2.0, 2.5, 0.0);
			jingle(level, at, tickets, perfect);
			sendState(player, s, false, score, tickets, rank);
			player.sendSystemMessage(Component.translatable(
					complete ? "minigamesarcade.bowling.final" : "minigamesarcade.bowling.final_partial",
					score, strikes, tickets).withStyle(tickets > 0 ? net.minecraft.ChatFormatting.GOLD : net.minecraft.ChatFormatting.GRAY));
			if (rank == 0) player.sendSystemMessage(Component.translatable("minigamesarcade.bowling.high_score")
					.withStyle(net.minecraft.ChatFormatting.AQUA));
			if (perfect) {
				server.getPlayerList().broadcastSystemMessage(Component.translatable(
						"minigamesarcade.bowling.perfect_broadcast", name)
						.withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE), false);
			}
			ArcadeProgress.onBowlingFinished(player, score, complete, perfect, tickets + jackpot);
		} else {
			// No payout: just close the machine and tell the client.
			if (level != null) machine(level, s.pos, be -> be.finish(score, 0,
					ArcadeScoresSavedData.get(level).top(s.pos, "bowling"), level.getGameTime()));
			if (player != null) sendState(player, s, false, score, 0, -1);
		}
	}

	/** The little chiming peal — sad bass notes when no tickets were won. */
	private static void jingle(ServerLevel level, Vec3 at, int tickets, boolean perfect) {
		float[] win = {1.0F, 1.26F, 1.5F, 2.0F};
		float[] lose = {1.0F, 0.84F, 0.7F};
		float[] notes = tickets > 0 ? win : lose;
		for (int i = 0; i < notes.length; i++) {
			float pitch = notes[i];
			// Notes fall at 6, 9, 12 (and 15) ticks. The fanfare follows at 18 after a win or 15
			// after a loss.
			schedule(level, 6 + i * 3, l -> l.playSound(null, at.x, at.y, at.z,
					tickets > 0 ? SoundEvents.NOTE_BLOCK_BIT.value() : SoundEvents.NOTE_BLOCK_BASS.value(),
					SoundSource.BLOCKS, 0.8F, pitch));
		}
		if (tickets >= 16 || perfect) {
			schedule(level, 6 + notes.length * 3, l -> l.playSound(null, at.x, at.y, at.z,
					perfect ? SoundEvents.UI_TOAST_CHALLENGE_COMPLETE : SoundEvents.PLAYER_LEVELUP,
					SoundSource.BLOCKS, 0.8F, 1.0F));
		}
	}

	// --- shared helpers ------------------------------------------------------

	/** Quits the player's game: pays out if started, refunds a paid game that never rolled. */
	public static boolean quit(ServerPlayer player) {
		Session s = SESSIONS.get(player.getUUID());
		if (s == null) return false;
		// Any roll, or any phase past READY, counts as started.
		boolean started = s.score.rollCount() > 0 || s.phase != Phase.READY;
		// Only a paid game that never rolled gets its 2 coins back, and it then gets no payout.
		if (!started && !s.free) ArcadeSessions.refund(player, 2);
		finish(player.level().getServer(), player, s, started);
		return true;
	}

	public static @Nullable BlockPos laneOf(ServerPlayer player) {
		Session s = SESSIONS.get(player.getUUID());
		return s == null ? null : s.pos;
	}
}
