package com.example.arcade;

import com.example.block.SkeeBallBlock;
import com.example.block.entity.SkeeLaneBlockEntity;
import com.example.entity.SkeeBallEntity;
import com.example.network.ArcadeNetworking;
import com.example.network.SkeeNetworking;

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
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Server-authoritative Skee Ball sessions: tokens fund a 9-throw run, every throw comes from one
 * lane (the one you started at), and scores settle as tickets spit out of that lane block.
 */
public final class SkeeBallManager {

    /**
     * One running game. It is indexed both by player in SESSIONS and by lane in LANES, and both
     * entries must be added and removed together.
     */
    private static final class Session {
        final UUID player;
        final ResourceKey<Level> dimension;
        final BlockPos lane;
        final boolean free;
        int thrown;
        int resolved;
        int score;
        long lastThrowMs;
        long lastActivityMs;
        @Nullable UUID inFlight; // single ball in flight; results arrive one at a time
        long inFlightSinceMs;
        /** Per-session seed; each ball's meter seed is derived from it and the throw count. */
        final long seed = SEED_SOURCE.nextLong();
        long readySinceMs; // when the previous shot settled (or the session started)

        Session(UUID player, ResourceKey<Level> dimension, BlockPos lane, boolean free) {
            this.player = player;
            this.dimension = dimension;
            this.lane = lane;
            this.free = free;
            this.lastActivityMs = System.currentTimeMillis();
            this.readySinceMs = lastActivityMs;
        }

        /**
         * The seed depends on the throw count, so each ball gets its own meter spec. sendState
         * sends the seed for the next ball to be thrown.
         */
        long ballSeed() {
            return SkeeMeter.ballSeed(this.seed, this.thrown);
        }
    }

    private record Task(long due, ResourceKey<Level> dimension, Consumer<ServerLevel> action) {
    }

    private static final SecureRandom SEED_SOURCE = new SecureRandom();
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final Map<String, UUID> LANES = new HashMap<>();
    private static final List<Task> TASKS = new ArrayList<>();
    private static long serverTicks;
    private static @Nullable MinecraftServer SERVER;

    /**
     * The dimension is part of the key so that equal coordinates in different dimensions are
     * separate lanes.
     */
    private static String laneKey(ResourceKey<Level> dim, BlockPos pos) {
        return dim + "@" + pos.asLong();
    }

    private SkeeBallManager() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(SkeeBallManager::tick);
        // A disconnect drops the run without paying tickets and resets the lane display to idle
        // with the last score.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            Session s = SESSIONS.remove(handler.player.getUUID());
            if (s != null) {
                LANES.remove(laneKey(s.dimension, s.lane));
                ServerLevel level = server.getLevel(s.dimension);
                if (level != null) {
                    laneBe(level, s.lane, be -> be.setGame(false, "", s.score, 0));
                }
            }
        });
    }

    public static boolean isStart(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof SkeeBallBlock
                && state.getValue(SkeeBallBlock.PART) == SkeeBallBlock.Part.START;
    }

    /** Is `player` midgame at `lane`? */
    public static boolean playing(ServerPlayer player, BlockPos lane) {
        Session s = SESSIONS.get(player.getUUID());
        // This also requires the player to currently be in the session's dimension.
        return s != null && s.lane.equals(lane) && s.dimension.equals(player.level().dimension());
    }

    private static void laneBe(ServerLevel level, BlockPos lane, java.util.function.Consumer<SkeeLaneBlockEntity> action) {
        if (level.getBlockEntity(lane) instanceof SkeeLaneBlockEntity be) {
            action.accept(be);
        }
    }

    /**
     * The due time is counted in server ticks. The action runs against the dimension's level
     * looked up when it is due, and it is skipped if that level is gone.
     */
    private static void schedule(ServerLevel level, int delayTicks, java.util.function.Consumer<ServerLevel> action) {
        TASKS.add(new Task(serverTicks + delayTicks, level.dimension(), action));
    }

    private static void sendState(ServerPlayer player, Session s, boolean active) {
        ServerPlayNetworking.send(player, new SkeeNetworking.StatePayload(
                s.lane, active, s.thrown, s.resolved, s.score, s.inFlight != null, s.ballSeed()));
    }

    /** Broadcast a hole FX to players within 64 blocks of the lane. */
    private static void sendFx(ServerLevel level, BlockPos lane, int points, String ring, double x, double z, int tickets) {
        SkeeNetworking.FxPayload fx = new SkeeNetworking.FxPayload(lane, points, ring, (float) x, (float) z, tickets);
        Vec3 c = Vec3.atCenterOf(lane);
        for (ServerPlayer p : level.players()) {
            // The distance is squared, so 64 * 64 means a 64-block radius.
            if (p.distanceToSqr(c) < 64 * 64) {
                ServerPlayNetworking.send(p, fx);
            }
        }
    }

    // ---- TOKEN ----

    /**
     * Token insertion at the lane's START block: takes one play item (free in creative) and
     * starts a session.
     */
    public static void insertToken(ServerPlayer player, BlockPos lane, net.minecraft.world.item.ItemStack held) {
        ServerLevel level = player.level();
        if (!isStart(level, lane) || !ArcadeNetworking.inReach(player, lane)) {
            return;
        }

        // A running game already: hint instead of a second round.
        Session current = SESSIONS.get(player.getUUID());
        // Another token at the player's own running lane is ignored silently, and no item is
        // taken.
        if (current != null) {
            if (!current.lane.equals(lane)) {
                player.sendOverlayMessage(Component.translatable("minigamesarcade.skee.finish_first")
                        .withStyle(ChatFormatting.YELLOW));
            }
            return;
        }
        UUID owner = LANES.get(laneKey(level.dimension(), lane));
        if (owner != null && !owner.equals(player.getUUID())) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.skee.lane_busy").withStyle(ChatFormatting.RED));
            return;
        }

        boolean free = player.hasInfiniteMaterials();
        // Creative players skip payment. If the item cannot be taken, nothing is started.
        if (!free && !ArcadeNetworking.takeItems(player, ArcadeEconomy.playItem(), 1)) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.coin.need", 1).withStyle(ChatFormatting.RED));
            return;
        }
        start(player, lane, free);
    }

    /**
     * Right-click at a lane: starts a free session in creative, otherwise explains what's needed.
     * Right-clicks at the player's own running lane are ignored here.
     */
    public static void clicked(ServerPlayer player, BlockPos lane) {
        ServerLevel level = player.level();
        if (!isStart(level, lane) || playing(player, lane)) {
            return;
        }
        if (SESSIONS.containsKey(player.getUUID())) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.skee.wrong_lane").withStyle(ChatFormatting.RED));
            return;
        }
        // A creative start is allowed only on a free lane. Otherwise this falls through to the
        // busy message.
        if (player.hasInfiniteMaterials() && !LANES.containsKey(laneKey(level.dimension(), lane))) { // creative: free start
            start(player, lane, true);
            return;
        }
        if (LANES.containsKey(laneKey(level.dimension(), lane))) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.skee.lane_busy").withStyle(ChatFormatting.RED));
            return;
        }
        player.sendOverlayMessage(Component.translatable("minigamesarcade.skee.insert",
                1, 9));
    }

    private static void start(ServerPlayer player, BlockPos lane, boolean free) {
        ServerLevel level = player.level();
        // The position is made immutable because the session keeps it.
        Session s = new Session(player.getUUID(), level.dimension(), lane.immutable(), free);
        SESSIONS.put(player.getUUID(), s);
        LANES.put(laneKey(level.dimension(), lane), player.getUUID());
        ArcadeProgress.onSkeeBallStarted(player, free);
        // Coin-clink followed by a short rising wooden bounce.
        level.playSound(null, lane, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.7F, 1.4F);
        // Four bounces at ticks 2, 5, 8 and 11, with pitch rising 0.7, 0.8, 0.9, 1.0.
        for (int i = 0; i < 4; i++) {
            final int n = i;
            schedule(level, 2 + i * 3, l -> l.playSound(null, lane, SoundEvents.WOOD_HIT, SoundSource.BLOCKS, 0.4F, 0.7F + n * 0.1F));
        }
        laneBe(level, lane, be -> be.setGame(true, player.getPlainTextName(), 0, 9));
        sendState(player, s, true);
        player.sendOverlayMessage(Component.translatable("minigamesarcade.skee.started", 9)
                .withStyle(ChatFormatting.GREEN));
    }

    // ---- THROW: client meter report -> server validation -> server physics spawn ----

    /**
     * One throw, reported when the meter stops. Hold time and aim come from the client and are
     * turned into launch power and aim through the ball's meter spec; turn order, throw spacing,
     * look direction and the foul line (from the thrower's server position) are re-checked here.
     */
    public static void throwBall(ServerPlayer player, BlockPos lane, int holdMs, float aim) {
        ServerLevel level = player.level();
        if (!isStart(level, lane) || !Float.isFinite(aim)) {
            return;
        }
        Session s = SESSIONS.get(player.getUUID());
        if (s == null || !s.lane.equals(lane) || !s.dimension.equals(level.dimension())) {
            return;
        }
        long now = System.currentTimeMillis();
        // Only one ball at a time, at least 600 ms between throws, and never more than 9 throws
        // per run.
        if (s.inFlight != null || now - s.lastThrowMs < 600L || s.thrown >= 9) {
            return;
        }
        // Loose sanity gates on the reported values.
        if (holdMs < 60 || holdMs > 20000 || Math.abs(aim) > SkeeBallSim.maxAim() * 1.01) {
            return;
        }
        // The reported hold can't be longer than the time since the previous shot settled
        // (plus some slack).
        if (holdMs > now - s.readySinceMs + 1500L) {
            return;
        }

        Direction f = level.getBlockState(lane).getValue(SkeeBallBlock.FACING);
        // Aim sanity: when facing down the lane, the reported aim must roughly match the look direction.
        float lookDeg = Mth.wrapDegrees(player.getYRot() - f.toYRot());
        // This is only enforced while the player looks within 90 degrees of the lane's facing. aim
        // is in radians and is compared in degrees.
        if (Math.abs(lookDeg - (float) Math.toDegrees(aim)) > 30.0F && Math.abs(lookDeg) < 90.0F) {
            return;
        }

        // Foul line: past the deck toward the pins, too far back, or off the lane corridor.
        Vec3 c = Vec3.atBottomCenterOf(lane);
        Vec3 rel = player.position().subtract(c);
        // along is the offset in the facing direction and across is the offset to its clockwise
        // side. The allowed stance is -2.5..0.55 blocks along and within 1.2 blocks across.
        double along = rel.x * f.getStepX() + rel.z * f.getStepZ();
        double across = rel.x * f.getClockWise().getStepX() + rel.z * f.getClockWise().getStepZ();
        if (along > 0.55 || along < -2.5 || Math.abs(across) > 1.2) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.skee.behind_line")
                    .withStyle(ChatFormatting.YELLOW));
            return;
        }

        // Launch with this ball's meter spec (same seed as sent to the client in the state payload).
        SkeeMeter.Spec spec = SkeeMeter.spec(s.ballSeed());
        float power = SkeeMeter.launchPower(spec, holdMs);
        float launchAim = SkeeMeter.launchAim(spec, aim);
        SkeeBallEntity ball = new SkeeBallEntity(level, player, lane, f, power, launchAim);
        level.addFreshEntity(ball);
        // thrown goes up here and resolved goes up on landing. Since only one ball may be in
        // flight, thrown is never more than one ahead of resolved.
        s.thrown++;
        s.inFlight = ball.getUUID();
        s.inFlightSinceMs = now;
        s.lastThrowMs = now;
        s.lastActivityMs = now;
        // Release thud, pitched by power.
        level.playSound(null, lane, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 0.6F, 0.6F + power * 0.6F);
        // Throw pose for nearby players.
        SkeeNetworking.broadcastAnim(player, 2);
        sendState(player, s, true); // inFlight set -> HUD mutes input while the ball rolls
    }

    // ---- BALL ARRIVAL -> RESOLUTION ----

    /** The thrown ball has landed; scores it if it is the session's current ball. */
    public static void ballLanded(SkeeBallEntity ball, SkeeBallSim sim) {
        if (!(ball.getOwner() instanceof ServerPlayer player)) {
            return;
        }
        Session s = SESSIONS.get(player.getUUID());
        // Ignores balls from an ended session, from a different ball than the one in flight, or
        // from another lane.
        if (s == null || s.inFlight == null || !s.inFlight.equals(ball.getUUID())
                || !s.lane.equals(ball.lane())) {
            return;
        }
        // This is cleared before resolve so the state sent afterwards reports no ball in flight.
        s.inFlight = null;
        // Clamp the reported points to the valid range.
        resolve(player, s, Math.max(0, Math.min(100, sim.points)), sim.ring, sim.holeX, sim.holeZ);
    }

    private static void resolve(ServerPlayer player, Session s, int points, String ring, double hx, double hz) {
        s.resolved++;
        s.score += points;
        s.lastActivityMs = System.currentTimeMillis();
        // A new readySinceMs bounds the hold time that the next throw may report.
        s.readySinceMs = s.lastActivityMs;

        ServerLevel level = player.level();
        BlockState laneState = level.getBlockState(s.lane);
        // Falls back to NORTH if the lane block is no longer there.
        Direction f = laneState.getBlock() instanceof SkeeBallBlock
                ? laneState.getValue(SkeeBallBlock.FACING) : Direction.NORTH;
        BlockPos target = s.lane.relative(f, 2);
        if (points > 0) {
            level.playSound(null, target, SoundEvents.WOOD_BREAK, SoundSource.BLOCKS, 0.6F, 0.8F);
            int dings = points / 10;
            for (int i = 0; i < dings; i++) { // one bell per 10 points, climbing in pitch
                // Bells run from 0.9 up to under 2.0 in pitch. For example, 50 points gives 5
                // dings at 0.9, 1.12, 1.34, 1.56 and 1.78. Scores under 10 give no bells at all.
                float pitch = 0.9F + i * (1.1F / Math.max(1, dings));
                schedule(level, 4 + i * 2, l -> l.playSound(null, target, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 0.7F, pitch));
            }
            if (points >= 50) { // payoff after the climb
                // The chime lands two ticks after the last bell. A 100-point hole gets 24
                // particles instead of 10.
                schedule(level, 4 + dings * 2, l -> {
                    l.playSound(null, target, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 1.0F, 2.0F);
                    Vec3 c = Vec3.atCenterOf(target);
                    l.sendParticles(ParticleTypes.FIREWORK, c.x, c.y + 0.4, c.z, points >= 100 ? 24 : 10, 0.25, 0.2, 0.25, 0.05);
                });
            }
        } else {
            level.playSound(null, target, SoundEvents.SLIME_SQUISH, SoundSource.BLOCKS, 0.6F, 0.7F);
        }
        // Hole FX for nearby players; no ticket count yet (-1).
        sendFx(level, s.lane, points, ring, hx, hz, -1);
        if ("pocket".equals(ring)) {
            ArcadeProgress.onSkeePocket(player);
        }
        // The lane display shows throws left as 9 minus the throws resolved so far.
        laneBe(level, s.lane, be -> be.setGame(true, player.getPlainTextName(), s.score, 9 - s.resolved));

        Component ringText = Component.translatable("minigamesarcade.skee.ring." + ring);
        player.sendOverlayMessage(Component.translatable("minigamesarcade.skee.hud",
                        s.resolved, 9, ringText, points, s.score)
                .withStyle(points >= 50 ? ChatFormatting.GOLD : points > 0 ? ChatFormatting.GREEN : ChatFormatting.GRAY));

        // The ninth resolved throw ends the run. Earlier throws unlock the next one instead.
        if (s.resolved >= 9) {
            finish(player, s);
        } else {
            sendState(player, s, true); // inFlight cleared -> next throw unlocks client-side
        }
    }

    private static void finish(@Nullable ServerPlayer player, Session s) {
        // Both maps are cleared first, so any later landing report for this session is ignored.
        SESSIONS.remove(s.player);
        LANES.remove(laneKey(s.dimension, s.lane));
        // Without a player there is no payout or score submission. Only the lane display is reset.
        if (player == null) {
            ServerLevel l = SERVER == null ? null : SERVER.getLevel(s.dimension);
            if (l != null) {
                laneBe(l, s.lane, be -> be.setGame(false, "", s.score, 0));
            }
            return;
        }

        ServerLevel level = player.level();
        ServerLevel laneLevel = level.getServer().getLevel(s.dimension);
        if (laneLevel != null) {
            laneBe(laneLevel, s.lane, be -> be.setGame(false, player.getPlainTextName(), s.score, 0));
        }
        sendState(player, s, false);

        // Reaching the top ticket tier earns a bonus.
        int tickets = ArcadeEconomy.skeeTickets(s.score);
        // The last entry of SKEE_TIERS is treated as the top tier.
        if (s.score >= ArcadeEconomy.SKEE_TIERS.get(ArcadeEconomy.SKEE_TIERS.size() - 1).minScore()) {
            GambaCompat.bonus(player, GambaCompat.Occasion.TOP_TIER,
                    s.free, Component.translatable("minigamesarcade.gamba.source.skee_ball"));
        }

        // Players near the lane get tickets spat out of it; others get them straight into the inventory.
        boolean here = laneLevel == level && player.distanceToSqr(Vec3.atCenterOf(s.lane)) < 64.0;
        if (tickets > 0) {
            if (here) {
                // The hype bonus is added only on the spat-out path.
                spitTickets(level, player, s.lane, tickets + ArcadeNetworking.hypeBonus(player, tickets));
            } else {
                com.example.network.ArcadeNetworking.giveTickets(player, tickets);
            }
        }
        if (here) {
            sendFx(level, s.lane, s.score, "end", 8, 8, tickets);
            jingle(level, s.lane, tickets);
        }
        player.sendSystemMessage(Component.translatable("minigamesarcade.skee.final", s.score, tickets)
                .withStyle(tickets > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        com.example.arcade.ArcadeGlobalScoresSavedData.get(level.getServer())
                .submit("skee_ball", player.getPlainTextName(), s.score, level);
        ArcadeProgress.onSkeeBallFinished(player, s.score, tickets, s.free);
    }

    /**
     * Abort the in-progress game. Before the first throw the token is refunded (unless the run
     * was free); later quits settle the score exactly like finishing out the run would.
     */
    public static boolean quit(ServerPlayer player) {
        Session s = SESSIONS.get(player.getUUID());
        if (s == null) {
            return false;
        }
        // A refund is possible only before the first throw. After that, quitting pays out whatever
        // score has been reached.
        if (s.thrown == 0) {
            SESSIONS.remove(s.player);
            LANES.remove(laneKey(s.dimension, s.lane));
            ServerLevel l = player.level().getServer().getLevel(s.dimension);
            if (l != null) {
                laneBe(l, s.lane, be -> be.setGame(false, "", 0, 0));
            }
            sendState(player, s, false);
            if (!s.free) {
                ArcadeSessions.refund(player, 1);
            }
            return true;
        }
        // The in-flight ball is discarded before finishing so it cannot land into a new session on
        // this lane.
        if (s.inFlight != null && player.level().getEntity(s.inFlight) instanceof SkeeBallEntity ball) {
            ball.discard(); // abandoned roll: no landing report will ever come
        }
        s.inFlight = null;
        finish(player, s);
        return true;
    }

    // ---- PAYOUT SHOW: tickets fly out of the lane block at the player ----

    /** Finish jingle: rising arpeggio for wins, a falling triad otherwise, a fanfare at the top. */
    private static void jingle(ServerLevel level, BlockPos lane, int tickets) {
        float[] win = {1.0F, 1.26F, 1.5F, 2.0F, 1.5F, 2.0F};
        float[] lose = {1.0F, 0.84F, 0.7F};
        float[] notes = tickets > 0 ? win : lose;
        for (int i = 0; i < notes.length; i++) {
            final float p = notes[i];
            schedule(level, 6 + i * 3, l -> l.playSound(null, lane,
                    tickets > 0 ? SoundEvents.NOTE_BLOCK_BIT.value() : SoundEvents.NOTE_BLOCK_BASS.value(),
                    SoundSource.BLOCKS, 0.8F, p));
        }
        // The fanfare lands at tick 24, after the last of the six win notes at tick 21.
        if (tickets >= 18) { // top honors: a fanfare after the arpeggio
            schedule(level, 6 + notes.length * 3,
                    l -> l.playSound(null, lane, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.8F, 1.2F));
        }
    }

    private static final int MAX_POPS = 12;

    /**
     * The visible payout: the lane ejects the winnings in up to MAX_POPS small waves with pop
     * sounds, each pile flying toward the player. A player who has left the level or walked more
     * than 10 blocks away gets the wave straight into the inventory.
     */
    private static void spitTickets(ServerLevel level, ServerPlayer player, BlockPos lane, int tickets) {
        // Splits the payout into at most MAX_POPS waves. For example, 30 tickets gives 12 waves
        // with per 2 and extra 6: six waves of 3 and six of 2, which totals 30. The caller only
        // calls this with a positive ticket count.
        int pops = Math.min(MAX_POPS, tickets);
        int per = tickets / pops;
        int extra = tickets % pops;
        UUID who = player.getUUID();
        // Tickets pop out just above the lane block, slightly toward its back.
        BlockState state = level.getBlockState(lane);
        Direction f = state.getBlock() instanceof SkeeBallBlock ? state.getValue(SkeeBallBlock.FACING) : Direction.NORTH;
        Vec3 slot = Vec3.atBottomCenterOf(lane).add(-f.getStepX() * 0.4, 0.7, -f.getStepZ() * 0.4);
        for (int i = 0; i < pops; i++) {
            // The first extra waves carry one more ticket each. Waves fire at ticks 10, 13, 16 and
            // so on.
            final int count = per + (i < extra ? 1 : 0);
            schedule(level, 10 + i * 3, l -> {
                // The player is looked up again when each wave is due. If they are offline by
                // then, that wave is not handed out.
                ServerPlayer p = l.getServer().getPlayerList().getPlayer(who);
                ItemStack stack = new ItemStack(ArcadeEconomy.prizeItem(), count);
                if (p == null) {
                    return;
                }
                // The distance is squared, so 10 * 10 means 10 blocks from the slot.
                if (p.level() != l || p.distanceToSqr(slot) > 10 * 10) {
                    com.example.network.ArcadeNetworking.giveStack(p, stack); // walked away: straight in
                    return;
                }
                Vec3 to = p.position().add(0, 1.0, 0).subtract(slot);
                Vec3 v = to.normalize().scale(0.18).add((l.getRandom().nextDouble() - 0.5) * 0.08, 0.22,
                        (l.getRandom().nextDouble() - 0.5) * 0.08);
                ItemEntity item = new ItemEntity(l, slot.x, slot.y, slot.z, stack, v.x, v.y, v.z);
                // The items are bound to the winner and cannot be picked up for 8 ticks after
                // spawning.
                item.setTarget(who);
                item.setPickUpDelay(8);
                l.addFreshEntity(item);
                // Pop sound and a small particle burst at the slot.
                l.playSound(null, slot.x, slot.y, slot.z, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.5F,
                        1.6F + l.getRandom().nextFloat() * 0.3F);
                l.sendParticles(ParticleTypes.HAPPY_VILLAGER, slot.x, slot.y, slot.z, 2, 0.1, 0.05, 0.1, 0.0);
            });
        }
    }

    // ---- TICK: drain scheduled FX, end abandoned sessions, staleness backstop ----

    private static void tick(MinecraftServer server) {
        // serverTicks is the clock used by schedule. SERVER is kept for finish calls that have no
        // player.
        serverTicks++;
        SERVER = server;
        if (!TASKS.isEmpty()) {
            // Due tasks are collected first and run afterwards. An action that schedules another
            // task then adds to TASKS outside the iterator, and that task runs on a later tick at
            // the earliest.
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
                if (level != null) {
                    t.action().accept(level);
                }
            }
        }
        if (SESSIONS.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // This iterates over a copy because finish and resolve remove sessions from SESSIONS
        // during the loop.
        for (Session s : SESSIONS.values().toArray(new Session[0])) {
            ServerPlayer player = server.getPlayerList().getPlayer(s.player);
            // An offline player's run ends without a payout.
            if (player == null) {
                finish(null, s);
                continue;
            }
            ServerLevel level = server.getLevel(s.dimension);
            boolean laneGone = level == null || !isStart(level, s.lane);

            // A walkaway, lane break or a minute of inactivity settles the run.
            boolean away = !player.level().dimension().equals(s.dimension)
                    || player.isSpectator()
                    || player.distanceToSqr(Vec3.atCenterOf(s.lane)) > 64.0;
            // Any throw or landing refreshes lastActivityMs, so the 60-second limit counts idle
            // time only.
            if (laneGone || away || now - s.lastActivityMs > 60_000L) {
                finish(player, s);
                continue;
            }
            // A vanished landing report can never stall the run: synth a miss and move on.
            if (s.inFlight != null && now - s.inFlightSinceMs > 9000L) {
                s.inFlight = null;
                resolve(player, s, 0, "miss", 8, 8);
            }
        }
    }
}
