package com.example.arcade;

import com.example.ModItems;
import com.example.block.HoopShotBlock;
import com.example.block.entity.HoopMachineBlockEntity;
import com.example.entity.HoopBallEntity;
import com.example.network.ArcadeNetworking;
import com.example.network.HoopNetworking;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Sessões server-side para a {@code HoopShotBlock}: uma sessão por jogador e
 * um jogador por máquina.
 *
 * <p>O round dura 30 s; nos últimos 10 s o aro se move e cada cesta vale o
 * dobro. A bola recarrega enquanto o round corre (até {@value #MAX_BALLS}
 * bolas simultâneas no ar). No buzzer as bolas do jogador somem e as que
 * ainda estão no ar têm até 3 s para cair. Encerra quando a última bola morre
 * ou esse prazo acaba: paga tickets, jackpot e registra o placar.
 */
public final class HoopManager {

	private static final int MAX_BALLS = 3;
	private static final String BALL_TAG = "hoop_session";

	private record Task(long due, ResourceKey<Level> dimension, Consumer<ServerLevel> action) {
	}

	private static final class Session {
		final UUID player;
		final ResourceKey<Level> dimension;
		final BlockPos pos;
		final boolean free;
		final long id;
		final long endTime;      // gameTime de fim do round
		final long moveStart;    // gameTime em que o aro começa a se mover
		int score;
		int streak, baskets, swishes;
		int throwsMade;          // total de arremessos
		long lastThrowMs;        // anti-burst
		boolean movingAnnounced;
		boolean buzzer;
		long overtimeEnd;
		boolean onFireAwarded;
		final Set<UUID> balls = new HashSet<>();

		Session(UUID player, ResourceKey<Level> dimension, BlockPos pos, boolean free, long id, long endTime) {
			this.player = player;
			this.dimension = dimension;
			this.pos = pos;
			this.free = free;
			this.id = id;
			this.endTime = endTime;
			// The hoop moves during the last 200 ticks (10 s). With the 600-tick round this starts
			// 400 ticks in.
			this.moveStart = endTime - 200L;
		}
	}

	private static final SecureRandom IDS = new SecureRandom();
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	/** dimension|pos → dono da sessão (uma máquina, um jogador de cada vez). */
	private static final Map<String, UUID> MACHINES = new HashMap<>();
	private static final List<Task> TASKS = new ArrayList<>();
	private static long serverTicks;

	private HoopManager() {
	}

	private static String key(ResourceKey<Level> dim, BlockPos pos) {
		// The packed position plus the dimension, so the same coordinates in two dimensions are
		// different machines.
		return dim + "@" + pos.asLong();
	}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(HoopManager::tick);
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			Session s = SESSIONS.get(handler.getPlayer().getUUID());
			if (s != null) {
				// A disconnect ends the round without payout.
				finish(server, null, s, false);
			}
		});
	}

	/** Bloco de início do cluster da máquina. */
	public static boolean isStart(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		return state.getBlock() instanceof HoopShotBlock
			&& state.getValue(HoopShotBlock.PART) == HoopShotBlock.Part.START;
	}

	/**
	 * Falls back to NORTH when the block is no longer a HoopShotBlock.
	 */
	private static Direction facing(Level level, BlockPos pos) {
		BlockState state = level.getBlockState(pos);
		return state.getBlock() instanceof HoopShotBlock
			? state.getValue(HoopShotBlock.FACING)
			: Direction.NORTH;
	}

	/**
	 * Skipped when the position is not loaded or holds no HoopMachineBlockEntity.
	 */
	private static void machine(ServerLevel level, BlockPos pos, Consumer<HoopMachineBlockEntity> action) {
		if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof HoopMachineBlockEntity be) {
			action.accept(be);
		}
	}

	private static void schedule(ServerLevel level, int delayTicks, Consumer<ServerLevel> action) {
		// Due times count server ticks, not level game time. The task stores only the dimension
		// key, and it is skipped if that level is gone when it runs.
		TASKS.add(new Task(serverTicks + delayTicks, level.dimension(), action));
	}

	/** Centro do aro em coordenadas de mundo. */
	private static Vec3 hoopPos(ServerLevel level, BlockPos pos) {
		return HoopBallEntity.toWorld(pos, facing(level, pos), HoopSim.RIM_A, HoopSim.RIM_Y, 0);
	}

	private static void fx(ServerLevel level, BlockPos pos, int kind, int points, int extra) {
		HoopNetworking.FxPayload payload = new HoopNetworking.FxPayload(pos, kind, points, extra);
		Vec3 c = Vec3.atCenterOf(pos);
		for (ServerPlayer p : level.players()) {
			// Effects are sent only to players within 48 blocks who can receive the payload.
			if (p.distanceToSqr(c) < 48.0 * 48.0 && ServerPlayNetworking.canSend(p, HoopNetworking.FxPayload.TYPE)) {
				ServerPlayNetworking.send(p, payload);
			}
		}
	}

	private static void sendState(ServerPlayer player, Session s, boolean active, int tickets, int rank) {
		if (ServerPlayNetworking.canSend(player, HoopNetworking.StatePayload.TYPE)) {
			ServerPlayNetworking.send(player, new HoopNetworking.StatePayload(
				s.pos, active, s.score, s.baskets, s.throwsMade, tickets, rank));
		}
	}

	/** A bola segurada é desta sessão? (validação do arremesso). */
	public static boolean validBall(ServerPlayer player, ItemStack stack) {
		Session s = SESSIONS.get(player.getUUID());
		if (s == null) return false;
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		// A missing tag reads as 0L, which no session ever has.
		return data != null && data.copyTag().getLongOr(BALL_TAG, 0L) == s.id;
	}

	private static boolean hasBall(ServerPlayer player) {
		Inventory inv = player.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			if (inv.getItem(i).is(ModItems.ARCADE_BASKETBALL) && validBall(player, inv.getItem(i))) return true;
		}
		ItemStack carried = player.containerMenu.getCarried();
		return carried.is(ModItems.ARCADE_BASKETBALL) && validBall(player, carried);
	}

	private static void giveBall(ServerPlayer player, Session s) {
		ItemStack ball = new ItemStack(ModItems.ARCADE_BASKETBALL);
		CompoundTag tag = new CompoundTag();
		tag.putLong(BALL_TAG, s.id);
		ball.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		// The ball goes straight into an empty main hand. Otherwise it is handed to giveStack.
		if (player.getMainHandItem().isEmpty()) {
			player.setItemInHand(InteractionHand.MAIN_HAND, ball);
		} else {
			ArcadeNetworking.giveStack(player, ball);
		}
	}

	private static void removeBalls(ServerPlayer player) {
		Inventory inv = player.getInventory();
		for (int i = 0; i < inv.getContainerSize(); i++) {
			if (inv.getItem(i).is(ModItems.ARCADE_BASKETBALL)) {
				inv.setItem(i, ItemStack.EMPTY);
			}
		}
		if (player.containerMenu.getCarried().is(ModItems.ARCADE_BASKETBALL)) {
			player.containerMenu.setCarried(ItemStack.EMPTY);
		}
		// Ends any item use in progress, since the held ball was just taken away.
		player.stopUsingItem();
	}

	/**
	 * Ficha inserida na caixa:
	 * <ul>
	 *   <li>ninguém jogando → debita a ficha (2) e começa;</li>
	 *   <li>o jogador já tem round em outra máquina → aviso para terminar;</li>
	 *   <li>OUTRO jogador com round em curso → aviso "ocupada".</li>
	 * </ul>
	 */
	public static void insertToken(ServerPlayer player, BlockPos pos) {
		ServerLevel level = player.level();
		if (!isStart(level, pos) || !ArcadeNetworking.inReach(player, pos)) {
			return;
		}
		Session current = SESSIONS.get(player.getUUID());
		if (current != null) {
			// A second token on the player's own running machine is ignored silently.
			if (!current.pos.equals(pos)) {
				player.sendOverlayMessage(Component.translatable("minigamesarcade.hoop.finish_first").withStyle(ChatFormatting.YELLOW));
			}
			return;
		}
		UUID owner = MACHINES.get(key(level.dimension(), pos));
		if (owner != null) {
			// Alguém joga: a máquina é deles até o fim.
			player.sendOverlayMessage(Component.translatable("minigamesarcade.hoop.busy").withStyle(ChatFormatting.RED));
			return;
		}
		// Players with infinite materials play without paying.
		boolean free = player.hasInfiniteMaterials();
		if (!free && !ArcadeNetworking.payPlay(player, 2)) {
			player.sendOverlayMessage(Component.translatable("minigamesarcade.coin.need", 2).withStyle(ChatFormatting.RED));
			return;
		}
		start(player, pos, free);
	}

	/** Clique na caixa sem ficha: em modo criativo começa de graça, senão
	 *  mostra o preço; uma máquina parada com placar antigo é encerrada. */
	public static void clicked(ServerPlayer player, BlockPos pos) {
		ServerLevel level = player.level();
		if (!isStart(level, pos) || !ArcadeNetworking.inReach(player, pos)) {
			return;
		}
		Session own = SESSIONS.get(player.getUUID());
		boolean busy = MACHINES.containsKey(key(level.dimension(), pos));
		if (own != null) {
			if (!own.pos.equals(pos)) {
				player.sendOverlayMessage(Component.translatable("minigamesarcade.hoop.finish_first").withStyle(ChatFormatting.YELLOW));
			}
			return;
		}
		// An idle machine still showing a round is closed with its last score and 0 tickets.
		if (!busy) machine(level, pos, be -> {
			if (be.active()) {
				be.finish(be.score(), 0, be.top());
			}
		});
		if (busy) {
			player.sendOverlayMessage(Component.translatable("minigamesarcade.hoop.busy").withStyle(ChatFormatting.RED));
		} else if (player.hasInfiniteMaterials()) {
			start(player, pos, true);
		} else {
			player.sendOverlayMessage(Component.translatable("minigamesarcade.hoop.insert", 2, 30));
		}
	}

	private static void start(ServerPlayer player, BlockPos pos, boolean free) {
		ServerLevel level = player.level();
		long id;
		// Zero is never issued as a session id, because validBall reads a missing tag as 0L. A
		// stack without the tag can therefore never match a live session. Balls from an earlier
		// round keep their old id and are rejected.
		do {
			id = IDS.nextLong();
		} while (id == 0);

		// 600 ticks is 30 s at 20 ticks per second.
		long end = level.getGameTime() + 600L;
		Session s = new Session(player.getUUID(), level.dimension(), pos.immutable(), free, id, end);
		SESSIONS.put(player.getUUID(), s);
		MACHINES.put(key(level.dimension(), pos), player.getUUID());

		ArcadeProgress.onHoopStarted(player, free);

		List<ScoreEntry> top = ArcadeScoresSavedData.get(level).top(pos, "hoop_shot");
		machine(level, pos, be -> be.start(player.getPlainTextName(), s.endTime, s.moveStart, top));

		giveBall(player, s);

		// fanfarra de partida: orb + flauta em duas batidas.
		Vec3 hoop = hoopPos(level, pos);
		level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.7F, 1.4F);
		for (int i = 0; i < 2; i++) {
			schedule(level, 3 + i * 4, l -> l.playSound(null, hoop.x, hoop.y, hoop.z,
				SoundEvents.NOTE_BLOCK_FLUTE.value(), SoundSource.BLOCKS, 1.0F, 2.0F));
		}
		fx(level, pos, 3, 0, 0);
		sendState(player, s, true, 0, -1);
		player.sendOverlayMessage(Component.translatable("minigamesarcade.hoop.started", 30).withStyle(ChatFormatting.GREEN));
	}

	/** Arremesso: valida a posição do jogador e lança uma bola no frame local da caixa. */
	public static void throwBall(ServerPlayer player, int chargeTicks) {
		Session s = SESSIONS.get(player.getUUID());
		if (s == null) {
			player.sendOverlayMessage(Component.translatable("minigamesarcade.hoop.no_round").withStyle(ChatFormatting.GRAY));
			return;
		}
		ServerLevel level = player.level();
		if (!level.dimension().equals(s.dimension) || !isStart(level, s.pos) || s.buzzer || level.getGameTime() >= s.endTime) {
			return;
		}
		// Charges under 3 ticks are ignored without any message.
		if (chargeTicks < 3) return;
		// Anti-burst: no máximo um arremesso a cada meio segundo.
		long now = System.currentTimeMillis();
		// Uses wall-clock milliseconds, not game ticks. A rejected throw does not reset
		// lastThrowMs.
		if (now - s.lastThrowMs < 500L) return;
		// At most MAX_BALLS balls in flight and 90 throws per round.
		if (s.balls.size() >= MAX_BALLS || s.throwsMade >= 90) return;

		// O jogador tem de estar à frente da máquina, medido no frame da caixa.
		Direction f = facing(level, s.pos);
		Direction right = f.getClockWise();
		Vec3 origin = Vec3.atBottomCenterOf(s.pos);
		Vec3 rel = player.position().subtract(origin);
		// along projects the offset onto the box's facing and across onto its clockwise side.
		// Example: facing NORTH (stepZ = -1) and the player 2 blocks south gives along = -2, which
		// is accepted. The accepted range is -4.0 to 0.45 along, ±1.5 across and ±1.6 vertically.
		double along = rel.x * f.getStepX() + rel.z * f.getStepZ();
		double across = rel.x * right.getStepX() + rel.z * right.getStepZ();
		if (along > 0.45 || along < -4.0 || Math.abs(across) > 1.5 || Math.abs(rel.y) > 1.6) {
			player.sendOverlayMessage(Component.translatable("minigamesarcade.hoop.stand_front").withStyle(ChatFormatting.YELLOW));
			return;
		}

		// Carga cheia em 24 ticks (1,2 s).
		double charge = Math.min(1.0, chargeTicks / 24.0);
		// Speed is linear in charge, from 0.20 to 0.58. Example: 12 ticks gives charge 0.5 and
		// speed 0.39. Anything from 24 ticks up gives 0.58.
		double speed = 0.20 + (0.58 - 0.20) * charge;
		Vec3 look = player.getLookAngle();
		// The ball starts 0.35 ahead of the eye and 0.12 lower, relative to the bottom centre of
		// the box.
		Vec3 from = player.getEyePosition().add(look.scale(0.35)).add(0, -0.12, 0).subtract(origin);
		Vec3 v = look.scale(speed);
		// Posição e velocidade convertidas para o frame local da caixa.
		Vector3f localPos = new Vector3f(
			(float) (from.x * f.getStepX() + from.z * f.getStepZ()), (float) from.y,
			(float) (from.x * right.getStepX() + from.z * right.getStepZ()));
		Vector3f localVel = new Vector3f(
			(float) (v.x * f.getStepX() + v.z * f.getStepZ()), (float) v.y,
			(float) (v.x * right.getStepX() + v.z * right.getStepZ()));
		// Fase do movimento do aro no momento do arremesso.
		long phase = level.getGameTime() - s.moveStart;
		// Always positive here, because throws at or after endTime were rejected above.
		int ticksLeft = (int) (s.endTime - level.getGameTime());
		HoopBallEntity ball = new HoopBallEntity(level, player, s.pos, f, localPos, localVel, phase, s.streak >= 5);
		ball.sessionId = s.id;
		ball.thrownTicksLeft = ticksLeft;
		// Nos últimos 10 s (aro em movimento) a cesta vale o dobro.
		ball.multiplier = ticksLeft <= 200 ? 2 : 1;
		level.addFreshEntity(ball);
		s.balls.add(ball.getUUID());
		// rodadas pagas alimentam o jackpot no primeiro arremesso
		if (!s.free && s.throwsMade == 0) ArcadeJackpotSavedData.get(level.getServer()).add(4);
		s.throwsMade++;
		s.lastThrowMs = now;
		level.playSound(null, player.getX(), player.getEyeY(), player.getZ(),
			SoundEvents.SNOWBALL_THROW, SoundSource.PLAYERS, 0.5F, 0.6F + 0.4F * (float) charge);
	}

	private static @Nullable Session sessionOf(HoopBallEntity ball) {
		if (ball.getOwner() instanceof ServerPlayer p) {
			Session s = SESSIONS.get(p.getUUID());
			// Removing the UUID is what makes a ball count once. A second score or miss report for
			// the same ball finds nothing and returns null. A ball from another box is still
			// dropped from the set, but it scores nothing.
			if (s != null && s.id == ball.sessionId && s.balls.remove(ball.getUUID())) {
				// a bola tem que ser DESTA caixa
				return s.pos.equals(ball.machine()) ? s : null;
			}
		}
		return null;
	}

	public static void ballScored(HoopBallEntity ball, HoopSim sim) {
		Session s = sessionOf(ball);
		if (s == null || !(ball.getOwner() instanceof ServerPlayer player)) return;
		ServerLevel level = player.level();
		// Effects and the block entity use the session's dimension, which may not be the player's
		// current level.
		ServerLevel machineLevel = level.getServer().getLevel(s.dimension);
		if (machineLevel == null) return;

		boolean swish = !sim.touchedRim && !sim.touchedBoard;
		// A swish is 3 points, any other basket 2, times the multiplier (at least 1). Example: a
		// swish thrown in the last 10 s scores 6.
		int points = (swish ? 3 : 2) * Math.max(1, ball.multiplier);
		s.score += points;
		s.streak++;
		s.baskets++;
		if (swish) {
			s.swishes++;
			ArcadeProgress.onHoopSwish(player);
		}
		// 5 cestas seguidas: bola em chamas.
		boolean onFire = s.streak >= 5;
		if (onFire && !s.onFireAwarded) {
			s.onFireAwarded = true;
			ArcadeProgress.onHoopOnFire(player);
			fx(machineLevel, s.pos, 7, 0, s.streak);
		}
		// buzzer-beater: cesta arremessada com até 20 ticks restantes.
		if (ball.thrownTicksLeft > 0 && ball.thrownTicksLeft <= 20) {
			ArcadeProgress.onHoopBuzzerBeater(player);
			player.sendSystemMessage(Component.translatable("minigamesarcade.hoop.buzzer_beater").withStyle(ChatFormatting.GOLD));
		}

		Vec3 hoop = hoopPos(machineLevel, s.pos);
		// a bola passando pela rede
		machineLevel.playSound(null, hoop.x, hoop.y, hoop.z, SoundEvents.WOOL_BREAK, SoundSource.BLOCKS, 0.9F, 1.7F);
		machineLevel.playSound(null, hoop.x, hoop.y, hoop.z, SoundEvents.WOOL_HIT, SoundSource.BLOCKS, 0.7F, 0.8F);
		// swish = chime, cesta = sino.
		float pitch = swish ? 2.0F : 1.5F;
		schedule(machineLevel, 3, l -> l.playSound(null, hoop.x, hoop.y, hoop.z,
			(swish ? SoundEvents.NOTE_BLOCK_CHIME : SoundEvents.NOTE_BLOCK_BELL).value(),
			SoundSource.BLOCKS, 0.9F, pitch));
		machineLevel.sendParticles(swish ? ParticleTypes.FIREWORK : ParticleTypes.CRIT,
			hoop.x, hoop.y - 0.2, hoop.z, swish ? 12 : 8, 0.15, 0.1, 0.15, 0.04);
		if (onFire) machineLevel.sendParticles(ParticleTypes.FLAME,
			hoop.x, hoop.y, hoop.z, 10, 0.2, 0.05, 0.2, 0.02);

		machine(machineLevel, s.pos, be -> be.update(s.score, s.streak));
		fx(machineLevel, s.pos, swish ? 0 : 1, points, s.streak);
		sendState(player, s, true, 0, -1);
		Component what = Component.translatable(swish ? "minigamesarcade.hoop.swish" : "minigamesarcade.hoop.basket");
		player.sendOverlayMessage(Component.translatable("minigamesarcade.hoop.hud", what, points, s.score)
			.withStyle(swish ? ChatFormatting.GOLD : ChatFormatting.GREEN));
	}

	public static void ballMissed(HoopBallEntity ball) {
		Session s = sessionOf(ball);
		if (s == null || !(ball.getOwner() instanceof ServerPlayer player)) return;
		s.streak = 0;
		ServerLevel machineLevel = player.level().getServer().getLevel(s.dimension);
		if (machineLevel != null) {
			machine(machineLevel, s.pos, be -> be.update(s.score, 0));
			fx(machineLevel, s.pos, 2, 0, 0);
		}
	}

	/** Tick-mestre: tarefas agendadas + timer + buzzer/prorrogação + fim automático. */
	private static void tick(MinecraftServer server) {
		serverTicks++;
		if (!TASKS.isEmpty()) {
			// Due tasks are moved out of TASKS before any of them runs. An action may call
			// schedule, and adding to TASKS during the iterator loop would throw. Anything
			// scheduled by an action runs on a later tick.
			List<Task> due = new ArrayList<>();
			Iterator<Task> it = TASKS.iterator();
			while (it.hasNext()) {
				Task t = it.next();
				if (t.due() <= serverTicks) {
					due.add(t);
					it.remove();
				}
			}
			for (Task t : due) {
				ServerLevel level = server.getLevel(t.dimension());
				if (level != null) t.action().accept(level);
			}
		}
		if (SESSIONS.isEmpty()) return;

		// Iterates over a copy, because finish removes entries from SESSIONS inside this loop.
		for (Session s : SESSIONS.values().toArray(new Session[0])) {
			ServerPlayer player = server.getPlayerList().getPlayer(s.player);
			ServerLevel level = server.getLevel(s.dimension);
			// An offline player, an unloaded dimension or a missing start block ends the round
			// with no payout.
			boolean alive = player != null && level != null && isStart(level, s.pos);
			boolean stillNear = alive
				&& player.level().dimension().equals(s.dimension)
				&& !player.isSpectator()
				&& player.distanceToSqr(Vec3.atCenterOf(s.pos)) <= 64.0;
			if (!alive) {
				finish(server, player, s, false);
				continue;
			}
			if (!stillNear) {
				// sair de perto encerra na hora e paga o que foi feito.
				player.sendSystemMessage(Component.translatable("minigamesarcade.hoop.walked_away").withStyle(ChatFormatting.YELLOW));
				finish(server, player, s, true);
				continue;
			}
			long left = s.endTime - level.getGameTime();
			Vec3 hoop = hoopPos(level, s.pos);

			if (!s.buzzer) {
				if (!s.movingAnnounced && left <= 200) {
					s.movingAnnounced = true;
					fx(level, s.pos, 4, 0, 0);
					level.playSound(null, hoop.x, hoop.y, hoop.z, SoundEvents.NOTE_BLOCK_PLING.value(), SoundSource.BLOCKS, 1.0F, 1.5F);
					player.sendOverlayMessage(Component.translatable("minigamesarcade.hoop.moving", 2)
						.withStyle(ChatFormatting.LIGHT_PURPLE));
				}
				// tique nos 5 segundos finais
				if (left > 0 && left <= 100 && left % 20 == 0) {
					level.playSound(null, hoop.x, hoop.y, hoop.z, SoundEvents.NOTE_BLOCK_HAT.value(), SoundSource.BLOCKS, 0.8F, 1.6F);
				}
				// Repõe a bola a cada 10 ticks se o jogador não tiver nenhuma.
				if (left > 0 && serverTicks % 10 == 0 && !hasBall(player)) {
					giveBall(player, s);
				}
				if (left <= 0) {
					s.buzzer = true;
					// 60 ticks (3 s) of overtime for balls still in flight.
					s.overtimeEnd = level.getGameTime() + 60L;
					// Removes every arcade basketball the player holds, including one on the
					// cursor.
					removeBalls(player); // tira as bolas da mão do jogador
					level.playSound(null, hoop.x, hoop.y, hoop.z, SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.BLOCKS, 1.4F, 0.6F);
					schedule(level, 6, l -> l.playSound(null, hoop.x, hoop.y, hoop.z,
						SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.BLOCKS, 1.4F, 0.6F));
					fx(level, s.pos, 5, s.score, 0);
				}
			} else {
				// Prorrogação: morreu a última bola em jogo (ou estourou o prazo) → fim.
				s.balls.removeIf(id -> {
					Entity e = level.getEntity(id);
					return !(e instanceof HoopBallEntity b) || b.isRemoved();
				});
				// Ends with payout once every tracked ball is gone or overtime has run out.
				if (s.balls.isEmpty() || level.getGameTime() >= s.overtimeEnd) {
					finish(server, player, s, true);
				}
			}
		}
	}

	/**
	 * Encerra a sessão, remove as bolas e libera a máquina. Com {@code payOut}
	 * paga tickets e jackpot, registra o placar e avisa o jogador; sem ele só
	 * devolve a máquina ao estado parado.
	 */
	private static void finish(MinecraftServer server, @Nullable ServerPlayer player, Session s, boolean payOut) {
		// Both maps are cleared before anything else. After that, throwBall, validBall, sessionOf
		// and the disconnect handler no longer find this session, so it is settled only once.
		SESSIONS.remove(s.player);
		MACHINES.remove(key(s.dimension, s.pos));

		ServerLevel level = server.getLevel(s.dimension);
		if (level != null) {
			// bolas em jogo somem com o fim
			for (UUID id : s.balls) {
				Entity e = level.getEntity(id);
				if (e != null) e.discard();
			}
			// e as bolas largadas no chão por perto
			for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class,
					new AABB(s.pos).inflate(24.0),
					e -> e.getItem().is(ModItems.ARCADE_BASKETBALL))) {
				item.discard();
			}
		}
		s.balls.clear();
		// player is null when offline. In that case only the world-side cleanup runs.
		if (player != null) removeBalls(player);

		if (player != null && payOut && level != null) {
			String name = player.getPlainTextName();
			if (s.free) {
			}
			int tickets = ArcadeEconomy.hoopTickets(s.score);
			if (tickets > 0) {
				ArcadeNetworking.giveTickets(player, tickets);
			}
			int jackpot = 0;
			// The jackpot is claimed only on paid rounds with a positive score in the jackpot
			// tier.
			if (s.score > 0 && !s.free && ArcadeEconomy.hoopJackpotTier(s.score)) {
				jackpot = ArcadeNetworking.claimJackpot(player, "hoop_shot", "minigamesarcade.game.hoop_shot");
			}
			if (s.score > 0 && ArcadeEconomy.hoopJackpotTier(s.score)) {
				GambaCompat.bonus(player, GambaCompat.Occasion.JACKPOT, s.free,
					Component.translatable("minigamesarcade.game.hoop_shot"));
			}
			// The rank is -1 when nothing was scored. Rank 0 triggers the high-score message
			// below.
			int rank = s.score > 0 ? ArcadeScoresSavedData.get(level).submit(s.pos, "hoop_shot", name, s.score) : -1;
			if (s.score > 0) {
				ArcadeGlobalScoresSavedData.get(server).submit("hoop_shot", name, s.score, level);
			}
			// An effectively final copy, so the lambda can capture it.
			int paid = tickets;
			machine(level, s.pos, be -> be.finish(s.score, paid, ArcadeScoresSavedData.get(level).top(s.pos, "hoop_shot")));
			fx(level, s.pos, 6, s.score, tickets);
			// jingle de resultado
			jingle(level, hoopPos(level, s.pos), tickets);

			sendState(player, s, false, tickets, rank);
			player.sendSystemMessage(Component.translatable("minigamesarcade.hoop.final",
				s.score, s.baskets, s.throwsMade, s.swishes, tickets).withStyle(tickets > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
			if (rank == 0) {
				player.sendSystemMessage(Component.translatable("minigamesarcade.hoop.high_score").withStyle(ChatFormatting.AQUA));
			}
			ArcadeProgress.onHoopFinished(player, s.score, tickets + jackpot);
		} else {
			if (level != null) {
				machine(level, s.pos, be -> be.finish(s.score, 0, ArcadeScoresSavedData.get(level).top(s.pos, "hoop_shot")));
			}
			if (player != null) sendState(player, s, false, 0, -1);
		}
	}

	/** Saída manual do round: sem nenhum arremesso feito, a ficha paga é
	 *  reembolsada e nada é pago; com arremessos, encerra pagando. */
	public static boolean quit(ServerPlayer player) {
		Session s = SESSIONS.get(player.getUUID());
		if (s == null) return false;
		// With no throws the paid token is refunded and nothing is paid out. The jackpot
		// contribution only happens on the first throw, so a refund never follows it.
		boolean started = s.throwsMade > 0;
		if (!started && !s.free) {
			ArcadeSessions.refund(player, 2);
		}
		finish(player.level().getServer(), player, s, started);
		return true;
	}

	/** Jingle de resultado: arpejo subindo com tickets, descendo sem; fanfarra extra a partir de 18 tickets. */
	private static void jingle(ServerLevel level, Vec3 at, int tickets) {
		float[] win = {1.0F, 1.26F, 1.5F, 2.0F};
		float[] lose = {1.0F, 0.84F, 0.7F};
		float[] notes = tickets > 0 ? win : lose;
		for (int i = 0; i < notes.length; i++) {
			float p = notes[i];
			// Notes sound at 12, 15, 18 and 21 ticks after the call when winning, and at 12, 15
			// and 18 when losing.
			schedule(level, 12 + i * 3, l -> l.playSound(null, at.x, at.y, at.z,
				tickets > 0 ? SoundEvents.NOTE_BLOCK_BIT.value() : SoundEvents.NOTE_BLOCK_BASS.value(),
				SoundSource.BLOCKS, 0.8F, p));
		}
		if (tickets >= 18) {
			// With the 4-note win arpeggio, the level-up sound comes at tick 24.
			schedule(level, 12 + notes.length * 3, l -> l.playSound(null, at.x, at.y, at.z,
				SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.8F, 1.2F));
		}
	}
}
