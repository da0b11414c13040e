/*
 * Runs the server side of a seated racing cabinet. Right-clicking seats the player and opens the
 * menu. A start request is charged and stored as a per-player session with a random token, seed
 * and ghost. A later submit is matched to that session, replayed through RaceSim and, if accepted,
 * paid in tickets and jackpot, entered on the leaderboards and possibly saved as the cabinet
 * record. Sessions and last start times live in two static maps keyed by player UUID; disconnects
 * clear both, and the server tick prunes old sessions. Submit removes the session before checking
 * anything, so each token can be submitted at most once.
 */
package com.example.arcade;

import com.example.MiniGamesArcade;
import com.example.block.RaceCabinetBlock;
import com.example.block.entity.RaceCabinetBlockEntity;
import com.example.entity.SeatEntity;
import com.example.network.ArcadeNetworking;
import com.example.network.RaceNetworking;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Server authority for Pig Rush: chair seating, payment, session
 * management, and the anti-cheat gate. The replay is the fairness
 * boundary — {@link #submit} only pays out and only claims a record when
 * its input trace actually reproduces a finish ({@link RaceSim#replay}),
 * consumes every input, finishes in a possible amount of real time, and
 * matches the server-stamped seed inside the cabinet's reach.
 */
public final class RaceManager {
    private RaceManager() {}

    /** One live charged session. The seed and ghost are server-chosen —
     *  the client never picks what it races against. */
    private static final class Session {
        final UUID player;
        final ResourceKey<Level> dimension;
        final BlockPos pos;       // master position
        final int track;
        final long seed;
        /**
         * Record inputs from the cabinet for this track, or an empty array when there is no record
         * or no block entity.
         */
        final byte[] ghost;
        /**
         * Random nonzero value sent to the client; submit and abort must echo it with the same
         * position for live() to find this session.
         */
        final long token;
        /**
         * Wall-clock milliseconds at start, used both by the too-quick check in submit and by the
         * timeout in tick.
         */
        final long startMs;
        /**
         * Set for players with infinite materials: no payment was taken, the jackpot pool is
         * neither fed nor claimed, and GambaCompat.bonus is told the run was free.
         */
        final boolean free;

        Session(UUID player, ResourceKey<Level> dimension, BlockPos pos, int track, long seed, byte[] ghost,
                long token, long startMs, boolean free) {
            this.player = player;
            this.dimension = dimension;
            this.pos = pos;
            this.track = track;
            this.seed = seed;
            this.ghost = ghost;
            this.token = token;
            this.startMs = startMs;
            this.free = free;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Holds at most one session per player; a new start overwrites the previous one, and that
     * earlier charge is not returned.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /** Rebuy gate: last accepted start time per player. */
    private static final Map<UUID, Long> LAST_START = new HashMap<>();
    /**
     * Counts END_SERVER_TICK calls so that tick() scans sessions only on every 100th one.
     */
    private static long serverTicks;

    /**
     * A start 500 ms after the player's last accepted start is refused with status 3; only
     * accepted starts reset this clock.
     */
    private static final int REBUY_COOLDOWN_MS = 750;
    /** Session housekeeping: sessions older than this are dropped. */
    private static final long SESSION_TIMEOUT_MS = 303_000L;

    /**
     * Each call adds another tick and disconnect listener, so it should run once at startup.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(RaceManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            SESSIONS.remove(handler.player.getUUID());
            LAST_START.remove(handler.player.getUUID());
        });
    }

    // ----- tracks and geometry -----

    /** Leaderboard board id for a track. */
    public static String boardId(int track) {
        // Any track other than 1, including out-of-range values, maps to the plain board.
        return track == 1 ? "pig_rush_lava" : "pig_rush";
    }

    /**
     * Only the LOWER part counts as the master, so callers must pass that part's position; other
     * parts of the cabinet return false.
     */
    private static boolean isMaster(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof RaceCabinetBlock
                && state.getValue(RaceCabinetBlock.PART) == RaceCabinetBlock.Part.LOWER;
    }

    /**
     * Falls back to NORTH when the block is not a cabinet, so seat position lookups still produce
     * a value.
     */
    private static Direction facing(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof RaceCabinetBlock
                ? state.getValue(RaceCabinetBlock.FACING) : Direction.NORTH;
    }

    /**
     * Returns null when the chunk is not loaded or the block entity is another type; callers then
     * treat the cabinet as having no record and no ghost.
     */
    private static @Nullable RaceCabinetBlockEntity machine(ServerLevel level, BlockPos pos) {
        return level.isLoaded(pos) && level.getBlockEntity(pos) instanceof RaceCabinetBlockEntity be ? be : null;
    }

    private static BlockPos seatPos(Level level, BlockPos master) {
        return RaceCabinetBlock.partPos(master, facing(level, master), RaceCabinetBlock.Part.SEAT);
    }

    /** {@code player} is sitting in this cabinet's invisible chair. */
    public static boolean seated(ServerPlayer player, BlockPos master) {
        // Matching is by where the seat entity stands, within 0.1 of the seat block's box, not by
        // entity identity, so any SeatEntity at that spot counts.
        return player.getVehicle() instanceof SeatEntity seat
                && new AABB(seatPos(player.level(), master)).inflate(0.1).contains(seat.position());
    }

    /**
     * A seat entity with no passengers does not count as taken, so empty leftovers are ignored
     * here and discarded in trySit.
     */
    private static boolean seatTaken(ServerLevel level, BlockPos master) {
        for (SeatEntity seat : level.getEntitiesOfClass(SeatEntity.class, new AABB(seatPos(level, master)))) {
            if (!seat.getPassengers().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Puts {@code player} in the cabinet's chair. Leftover seat entities
     * at the spot are cleared first.
     */
    private static boolean trySit(ServerPlayer player, BlockPos master) {
        // An already seated player returns early, so the seat is not respawned on each click.
        if (seated(player, master)) {
            return true;
        }
        ServerLevel level = player.level();
        BlockPos seatPos = seatPos(level, master);
        if (seatTaken(level, master)) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.pig_rush.busy")
                    .withStyle(net.minecraft.ChatFormatting.RED));
            return false;
        }
        // Runs after seatTaken, so only passengerless seats can remain here to be discarded.
        for (SeatEntity stale : level.getEntitiesOfClass(SeatEntity.class, new AABB(seatPos))) {
            stale.discard();
        }
        // Dismounts from any current vehicle before mounting the new seat.
        if (player.isPassenger()) {
            player.stopRiding();
        }
        double y = seatPos.getY() + 0.4375;
        SeatEntity seat = SeatEntity.create(level, seatPos.getX() + 0.5, y, seatPos.getZ() + 0.5);
        // The seat is turned to the opposite of the cabinet's FACING value.
        seat.setYRot(facing(level, master).getOpposite().toYRot());
        level.addFreshEntity(seat);
        // If mounting fails, the fresh seat is discarded so no empty seat is left at the spot.
        if (!player.startRiding(seat, true, true)) {
            seat.discard();
            MiniGamesArcade.LOGGER.warn("Pig Rush: {} could not sit in the cabinet seat at {}",
                    player.getPlainTextName(), seatPos);
            return false;
        }
        level.playSound(null, seatPos, SoundEvents.PIG_SADDLE.value(), SoundSource.BLOCKS, 0.6f, 1.0f);
        return true;
    }

    // ----- interaction -----

    /** Right-click on a cabinet: take the seat, then open the menu. */
    public static void use(ServerPlayer player, BlockPos master) {
        ServerLevel level = player.level();
        if (!isMaster(level, master) || !ArcadeNetworking.inReach(player, master)) {
            return;
        }
        // If trySit fails for another reason while the seat is still free, the menu still opens.
        if (!trySit(player, master) && seatTaken(level, master)) {
            // someone else holds the seat
            return;
        }
        open(player, master);
    }

    /** Open (or refresh) the menu for this player at this cabinet. */
    public static void open(ServerPlayer player, BlockPos master) {
        ServerLevel level = player.level();
        ArcadeScoresSavedData data = ArcadeScoresSavedData.get(level);
        // One entry per track, in RaceSim.TRACKS order; without a block entity the record name is
        // "" and the time 0.
        List<List<ScoreEntry>> laps = new ArrayList<>();
        List<String> names = new ArrayList<>();
        int[] cs = new int[RaceSim.TRACKS.length];
        var be = machine(level, master);
        for (int t = 0; t < RaceSim.TRACKS.length; t++) {
            laps.add(data.top(master, boardId(t)));
            names.add(be != null ? be.recordName(t) : "");
            cs[t] = be != null ? be.recordCs(t) : 0;
        }
        level.playSound(null, master, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.5f, 1.6f);
        ServerPlayNetworking.send(player, new RaceNetworking.OpenPayload(master.immutable(),
                2, laps, names, cs));
    }

    // ----- race lifecycle -----

    private static void reply(ServerPlayer player, RaceNetworking.StartPayload p, int status) {
        // Rejection reply: token and seed are 0 and the ghost and name are empty, so the client
        // gets nothing it can submit against.
        ServerPlayNetworking.send(player, new RaceNetworking.StartedPayload(p.pos(), status, 0L, p.track(), 0L,
                new byte[0], ""));
    }

    /** Validates and starts a race, opening a charged session. */
    public static void start(ServerPlayer player, RaceNetworking.StartPayload p) {
        ServerLevel level = player.level();
        BlockPos pos = p.pos();
        // Status 3 covers an unloaded position, a non-master block or a track index outside
        // RaceSim.TRACKS.
        if (!level.isLoaded(pos) || !isMaster(level, pos) || p.track() < 0 || p.track() >= RaceSim.TRACKS.length) {
            reply(player, p, 3);
            return;
        }
        // A player already in this chair skips the reach check; anyone else must be in reach and
        // able to sit, otherwise status 4.
        if (!seated(player, pos) && (!ArcadeNetworking.inReach(player, pos) || !trySit(player, pos))) {
            reply(player, p, 4);
            return;
        }
        long now = System.currentTimeMillis();
        Long last = LAST_START.get(player.getUUID());
        // The cooldown is checked before payment, so a refused rebuy costs nothing.
        if (last != null && now - last < REBUY_COOLDOWN_MS) {
            reply(player, p, 3); // rebuy cooldown
            return;
        }
        boolean free = player.hasInfiniteMaterials(); // creative: free laps
        // Payment failure replies with status 2 before any session exists.
        if (!free && !ArcadeNetworking.payPlay(player, 2)) {
            reply(player, p, 2);
            return;
        }

        long token;
        // Zero is excluded because rejection replies carry token 0, so no live session can match
        // that value.
        do {
            token = RANDOM.nextLong();
        } while (token == 0L);
        long seed = RANDOM.nextLong();
        var be = machine(level, pos);
        byte[] ghost = be != null ? be.ghost(p.track()) : new byte[0];
        // The ghost replays the cabinet record; name its holder.
        String ghostName = ghost.length > 0 && be != null ? be.recordName(p.track()) : "";

        Session s = new Session(player.getUUID(), level.dimension(), pos.immutable(), p.track(), seed, ghost,
                token, now, free);
        // Replaces any existing session for this player.
        SESSIONS.put(player.getUUID(), s);
        LAST_START.put(player.getUUID(), now);
        if (!free) {
            // paid starts feed the jackpot pool
            ArcadeJackpotSavedData.get(level.getServer()).add(4);
        }
        ArcadeProgress.onRaceStarted(player, free);

        level.playSound(null, pos, p.track() == 1 ? SoundEvents.STRIDER_HAPPY : SoundEvents.PIG_AMBIENT_BABY.value(),
                SoundSource.BLOCKS, 0.8f, 1.2f);
        // Status 1 marks a free start and 0 a paid one; the client needs the token and seed to
        // race and submit.
        ServerPlayNetworking.send(player, new RaceNetworking.StartedPayload(pos, free ? 1 : 0, token, p.track(),
                seed, ghost, ghostName));
    }

    private static @Nullable Session live(ServerPlayer player, BlockPos pos, long token) {
        Session s = SESSIONS.get(player.getUUID());
        // Needs the same player, token and master position; any mismatch yields null.
        return s != null && s.token == token && s.pos.equals(pos) ? s : null;
    }

    /** Ends a live session without a result; the paid start is not
     *  refunded. */
    public static boolean quit(ServerPlayer player) {
        // Unlike abort, this needs no token or position.
        return SESSIONS.remove(player.getUUID()) != null;
    }

    public static void abort(ServerPlayer player, RaceNetworking.AbortPayload p) {
        // Checking the token first keeps a stale abort from cancelling a newer session.
        if (live(player, p.pos(), p.token()) != null) {
            SESSIONS.remove(player.getUUID());
        }
    }

    /**
     * The submit boundary: replay the inputs and only pay out what the
     * server can reproduce. Every rejection is logged with its reason —
     * a rejected submit is either a cheater or a client bug, and both
     * deserve a trace.
     */
    public static void submit(ServerPlayer player, RaceNetworking.SubmitPayload p) {
        Session s = live(player, p.pos(), p.token());
        if (s == null) {
            return; // unknown/stale session — ignore silently
        }
        // Removed before validation, so a rejected submit also ends the session and cannot be
        // retried.
        SESSIONS.remove(player.getUUID());
        MinecraftServer server = player.level().getServer();
        ServerLevel level = server.getLevel(s.dimension);
        BlockPos pos = s.pos;
        // For example, a 600-tick replay needs at least (600 × 50 + 3000) × 0.8 = 26400 ms of wall
        // time, or it is refused as too quick.
        long elapsed = System.currentTimeMillis() - s.startMs;

        // The replay uses the server-stored seed and ghost, so only the inputs come from the
        // client.
        RaceSim.Result r = RaceSim.replay(s.track, s.seed, s.ghost, p.inputs());
        String reason = null;
        // 144.0 is the squared distance, so the player must be within 12 blocks of the cabinet
        // centre.
        if (level == null || !player.level().dimension().equals(s.dimension)
                || !isMaster(level, pos) || player.distanceToSqr(Vec3.atCenterOf(pos)) > 144.0) {
            reason = "left the cabinet";
        } else if (!r.finished()) {
            reason = "race not finished in the replay (" + p.inputs().length + " inputs)";
        } else if (r.ticks() != p.inputs().length) {
            reason = "inputs run past the finish (" + p.inputs().length + " for " + r.ticks() + " ticks)";
        } else if (elapsed < (r.ticks() * 50L + 3000L) * 0.8) {
            // 50 ms per tick plus 3 s; 80% leaves lag headroom
            reason = "finished too quickly (" + elapsed + " ms for " + r.ticks() + " ticks)";
        }
        if (reason != null) {
            MiniGamesArcade.LOGGER.warn("Rejected Pig Rush race from {}: {}", player.getPlainTextName(), reason);
            // A rejected result reports place 0 and lap rank -1.
            ServerPlayNetworking.send(player, new RaceNetworking.ResultPayload(
                    pos, 0, 0, 0, 0, 0, -1, false, false));
            return;
        }

        boolean won = r.place() == 1;
        // Only a first place at or under the track's par counts as under par.
        boolean underPar = won && r.timeCs() <= ArcadeEconomy.raceParCs(s.track);
        if (s.free) {
        }
        // Tickets are paid for free sessions as well.
        int tickets = ArcadeEconomy.raceTickets(r.place(), underPar);
        if (tickets > 0) {
            ArcadeNetworking.giveTickets(player, tickets);
        }
        int jackpot = 0;
        if (underPar && !s.free) { // free laps never touch the pool
            jackpot = ArcadeNetworking.claimJackpot(player, "pig_rush", "minigamesarcade.game.pig_rush");
        }
        // Free sessions reach this bonus too; the free flag is passed along.
        if (underPar) {
            // Beating par is announced; as a jackpot when the pool paid out.
            GambaCompat.bonus(player, jackpot > 0 ? GambaCompat.Occasion.JACKPOT : GambaCompat.Occasion.TOP_TIER,
                    s.free, Component.translatable("minigamesarcade.game.pig_rush"));
        }

        // The leaderboards rank the best lap.
        String name = player.getPlainTextName();
        String board = boardId(s.track);
        // The leaderboards rank the best lap score, while the cabinet record below compares total
        // race time.
        int lapScore = ArcadeEconomy.raceLapScore(r.bestLapCs());
        // The per-cabinet rank is what the result payload reports; the global board result is not
        // used.
        int lapRank = ArcadeScoresSavedData.get(level).submitBest(pos, board, name, lapScore);
        ArcadeGlobalScoresSavedData.get(server).submit(board, name, lapScore, level);

        // the fastest finish becomes the cabinet record
        boolean newRecord = false;
        var be = machine(level, pos);
        // A record of zero or less means none is set yet; the winning inputs are stored and become
        // the next ghost for that track.
        if (be != null && (be.recordCs(s.track) <= 0 || r.timeCs() < be.recordCs(s.track))) {
            be.setRecord(s.track, name, r.timeCs(), p.inputs());
            newRecord = true;
        }

        // cabinet feedback: a jingle on a win, a note otherwise
        Vec3 at = Vec3.atCenterOf(pos.above());
        if (won) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_LEVELUP, SoundSource.BLOCKS, 0.8f, 1.2f);
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, at.x, at.y + 0.4, at.z, 12, 0.4, 0.3, 0.4, 0.1);
        } else {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.7f,
                    r.place() == 4 ? 0.6f : 1.0f);
        }

        player.sendSystemMessage(Component.translatable("minigamesarcade.pig_rush.final",
                Component.translatable("minigamesarcade.pig_rush.place." + r.place()),
                ArcadeEconomy.formatRaceTime(r.timeCs()),
                ArcadeEconomy.formatRaceTime(r.bestLapCs()),
                tickets).withStyle(won ? net.minecraft.ChatFormatting.GOLD : net.minecraft.ChatFormatting.GRAY));
        if (newRecord) {
            player.sendSystemMessage(Component.translatable("minigamesarcade.pig_rush.new_record")
                    .withStyle(net.minecraft.ChatFormatting.AQUA));
        }
        // Progress gets tickets and jackpot together as one total.
        ArcadeProgress.onRaceFinished(player, s.track, r.place(), r.timeCs(), tickets + jackpot);

        ServerPlayNetworking.send(player, new RaceNetworking.ResultPayload(pos, r.place(), r.timeCs(),
                r.bestLapCs(), tickets, jackpot, lapRank, newRecord, underPar));
    }

    // ----- housekeeping -----

    private static void tick(MinecraftServer server) {
        serverTicks++;
        // Skipping 99 of every 100 ticks keeps the scan cheap; an empty map is skipped entirely.
        if (serverTicks % 100L != 0L || SESSIONS.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Removal is by age alone, so a submit arriving after pruning finds no session and is
        // ignored silently.
        SESSIONS.values().removeIf(s -> now - s.startMs > SESSION_TIMEOUT_MS);
    }
}
