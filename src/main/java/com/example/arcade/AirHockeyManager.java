/*
 * Runs air hockey matches, one per table, in a static map keyed by dimension and master position,
 * driven by the server-tick handler that register() installs. use() seats players and takes their
 * tokens, and kickoff() moves the match from waiting into a countdown. Each tick, tick() checks
 * that every seated player is online, in the table's dimension and within 6 blocks of its centre,
 * aims their mallet from their look ray, then calls step(). step() advances the phase machine and
 * the shared simulation and sends state to nearby players. finish() pays out and records wins;
 * leave() and close() end matches early, and close() is the only place a match leaves the map.
 */
package com.example.arcade;

import com.example.block.AirHockeyBlock;
import com.example.block.entity.AirHockeyBlockEntity;
import com.example.network.AirHockeyNetworking;
import com.example.network.ArcadeNetworking;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Air hockey matches on the server. The first player to use a table pays 2 tokens and takes
 * the end they stand at; a second player can take the other end while the table waits, after
 * which the CPU plays it at the table's difficulty (the waiting player cycles it by using the
 * table again). Each player's mallet follows where they look on the table. First to 7 wins;
 * a match still level after regulation time goes to sudden death.
 */
public final class AirHockeyManager {
    public static final String BOARD = "air_hockey";
    private static final int COST = 2, WIN_SCORE = 7;
    /**
     * Durations in server ticks at 20 a second: a 10 s wait for a second player, a 3 s kickoff
     * countdown, a 2 s goal pause and a 5 s result screen.
     */
    private static final int WAIT_TICKS = 200, KICKOFF_TICKS = 60, GOAL_TICKS = 40, OVER_TICKS = 100;
    /**
     * 3600 ticks, or three minutes, counted by playTicks, which only grows while the puck is live.
     */
    private static final int MATCH_TICKS = 3 * 60 * 20;
    /**
     * The human mallet's top speed given to sim.step; the CPU side uses its AiParams maxSpeed
     * instead.
     */
    private static final double PLAYER_SPEED = 0.09;
    /** Tickets for a win against the CPU on easy, normal, hard, and against a player; plus 1 a goal. */
    private static final int[] WIN_TICKETS = {6, 12, 20, 15};
    private static final AirHockeySim.Params PARAMS = new AirHockeySim.Params(0.994, 0.16, 0.85, 0.9, 0.04);
    /**
     * Indexed by difficulty. Its length bounds the cycling in use(), and WIN_TICKETS needs one
     * entry per level here plus a final one for player-versus-player matches.
     */
    private static final AirHockeySim.AiParams[] AI = {
            new AirHockeySim.AiParams(0.035, 10, 0.06, 0.10, 0.25, 0),
            new AirHockeySim.AiParams(0.055, 6, 0.035, 0.16, 0.22, 1),
            new AirHockeySim.AiParams(0.08, 3, 0.015, 0.22, 0.20, 2)};

    /**
     * Per-table state; the two-element arrays are indexed by side 0 or 1. cpu is the CPU's side or
     * -1, serveTo stays -1 until the first goal, and phaseEnd is the game time at which the
     * current phase ends.
     */
    private static final class Match {
        final ResourceKey<Level> dimension;
        final BlockPos master;
        final UUID[] players = new UUID[2];
        final String[] names = {"", ""};
        final boolean[] free = new boolean[2];
        final int[] score = new int[2];
        /**
         * Mallet targets in the table's frame, written by aim() for humans and by the AI for the
         * CPU, and read by sim.step every tick.
         */
        final double[] tx = new double[2], tz = new double[2];
        final AirHockeySim sim = new AirHockeySim(PARAMS);
        int cpu = -1, difficulty, phase = AirHockeyBlockEntity.WAITING, serveTo = -1, aiWait, playTicks;
        long phaseEnd;
        double noise, shot;
        boolean suddenDeath;

        Match(ResourceKey<Level> dimension, BlockPos master) {
            this.dimension = dimension;
            this.master = master;
            // Only z gets a starting target, taken from AirHockeySim.home for each side; x stays
            // 0.
            for (int i = 0; i < 2; i++) tz[i] = AirHockeySim.home(i);
        }

        int sideOf(UUID id) {
            // An empty seat never matches because equals on null is false, so the result is 0, 1
            // or -1.
            return id.equals(players[0]) ? 0 : id.equals(players[1]) ? 1 : -1;
        }
    }

    /**
     * Entries are removed only in close(), which is why tick() walks a copy of the values.
     */
    private static final Map<String, Match> MATCHES = new HashMap<>();
    private static final Random RANDOM = new Random();

    private AirHockeyManager() {}

    private static String key(ResourceKey<Level> dim, BlockPos pos) {
        // Includes the dimension, so tables at the same coordinates in different dimensions stay
        // apart.
        return dim + "@" + pos.asLong();
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(AirHockeyManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            Match m = matchOf(handler.player.getUUID());
            // Passes no player, so leave() sends no seat packet and does no refund for the
            // departing player.
            if (m != null) leave(server, m, m.sideOf(handler.player.getUUID()), null);
        });
    }

    private static @Nullable Match matchOf(UUID id) {
        // A linear scan. A player sits in at most one match, because use() returns early for
        // anyone matchOf already finds.
        for (Match m : MATCHES.values()) if (m.sideOf(id) >= 0) return m;
        return null;
    }

    private static Direction facing(ServerLevel level, BlockPos master) {
        BlockState state = level.getBlockState(master);
        // Falls back to NORTH when the block at master has no FACING property.
        return state.hasProperty(AirHockeyBlock.FACING) ? state.getValue(AirHockeyBlock.FACING) : Direction.NORTH;
    }

    /** Block use at the table's master: join a side, or cycle the CPU difficulty while waiting. */
    public static void use(ServerPlayer player, BlockPos master) {
        ServerLevel level = player.level();
        if (!(level.getBlockEntity(master) instanceof AirHockeyBlockEntity be)
                || !ArcadeNetworking.inReach(player, master)) return;
        Match own = matchOf(player.getUUID());
        Match m = MATCHES.get(key(level.dimension(), master));
        // A seated player's use never joins a table. On their own waiting table it cycles
        // difficulty, e.g. 2 becomes (2+1)%3 = 0; anywhere else it does nothing.
        if (own != null) {
            if (own == m && m.phase == AirHockeyBlockEntity.WAITING) {
                be.setDifficulty((be.difficulty() + 1) % AI.length);
                level.playSound(null, master, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS, 0.6f, 1.2f);
            }
            return;
        }
        // Refused once the match has left WAITING or both seats are filled.
        if (m != null && (m.phase != AirHockeyBlockEntity.WAITING || (m.players[0] != null && m.players[1] != null))) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.air_hockey.busy").withStyle(ChatFormatting.RED));
            return;
        }
        // Players with infinite materials play free; free seats later skip the jackpot
        // contribution and the waiting refund.
        boolean free = player.hasInfiniteMaterials();
        if (!free && !ArcadeNetworking.payPlay(player, COST)) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.coin.need", COST).withStyle(ChatFormatting.RED));
            return;
        }
        ArcadeProgress.onAirHockeyJoined(player, free);
        long now = level.getGameTime();
        int side;
        if (m == null) {
            m = new Match(level.dimension(), master.immutable());
            MATCHES.put(key(level.dimension(), master), m);
            // The end the player stands at: side 1 guards the goal towards FACING.
            Direction f = facing(level, master);
            Vec3 c = AirHockeyBlock.centre(master, f);
            // Signed distance of the player from the centre along FACING. For example, facing EAST
            // (step x 1, z 0) with the player 1.5 past the centre gives 1.5 > 0, so side 1; 1.5
            // before it, or exactly at the centre, gives side 0.
            side = (player.getX() - c.x) * f.getStepX() + (player.getZ() - c.z) * f.getStepZ() > 0 ? 1 : 0;
            seat(m, side, player, free);
            m.phaseEnd = now + WAIT_TICKS;
            // cpu is sent as -1 because no CPU is chosen until the wait runs out.
            be.setMatch(AirHockeyBlockEntity.WAITING, m.names[0], uuid(m, 0), m.names[1], uuid(m, 1), -1, m.phaseEnd);
        } else {
            // The second player takes whichever seat is empty, and the match starts at once.
            side = m.players[0] == null ? 0 : 1;
            seat(m, side, player, free);
            kickoff(level, be, m, now);
        }
        level.playSound(null, master, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.7f, 1.2f);
    }

    private static void seat(Match m, int side, ServerPlayer player, boolean free) {
        m.players[side] = player.getUUID();
        m.names[side] = player.getPlainTextName();
        m.free[side] = free;
        ServerPlayNetworking.send(player, new AirHockeyNetworking.SeatPayload(m.master, side));
    }

    private static String uuid(Match m, int side) {
        return m.players[side] == null ? "" : m.players[side].toString();
    }

    /** Both sides are taken: the match starts with a kickoff countdown. */
    private static void kickoff(ServerLevel level, AirHockeyBlockEntity be, Match m, long now) {
        // The table's difficulty is read here; step() and finish() use m.difficulty from then on.
        m.difficulty = be.difficulty();
        m.phase = AirHockeyBlockEntity.COUNTDOWN;
        m.phaseEnd = now + KICKOFF_TICKS;
        // Each paid human seat adds 2 × COST = 4 to the jackpot. The CPU's seat holds no UUID and
        // adds nothing, so a paid solo match adds 4 and a paid two-player match adds 8.
        for (int side = 0; side < 2; side++) // paid seats feed the jackpot once the match is on
            if (m.players[side] != null && !m.free[side]) ArcadeJackpotSavedData.get(level.getServer()).add(2 * COST);
        m.sim.resetMallets();
        m.sim.px = m.sim.pz = m.sim.vx = m.sim.vz = 0;
        be.setMatch(m.phase, m.names[0], uuid(m, 0), m.names[1], uuid(m, 1), m.cpu, m.phaseEnd);
    }

    private static void tick(MinecraftServer server) {
        if (MATCHES.isEmpty()) return;
        // Iterates a snapshot because close() and leave() can remove matches during the loop.
        for (Match m : MATCHES.values().toArray(new Match[0])) {
            ServerLevel level = server.getLevel(m.dimension);
            // An unloaded world or chunk, or a missing table, ends the match with no result.
            if (level == null || !level.isLoaded(m.master)
                    || !(level.getBlockEntity(m.master) instanceof AirHockeyBlockEntity be)) {
                close(server, m, null);
                continue;
            }
            Direction f = facing(level, m.master);
            Vec3 c = AirHockeyBlock.centre(m.master, f);
            // Stops checking seats once a leave has closed the match.
            for (int side = 0; side < 2 && MATCHES.containsValue(m); side++) {
                if (m.players[side] == null) continue;
                ServerPlayer p = server.getPlayerList().getPlayer(m.players[side]);
                // 36.0 is a squared distance, so a player more than 6 blocks from the centre is
                // unseated.
                if (p == null || !p.level().dimension().equals(m.dimension) || p.distanceToSqr(c) > 36.0) {
                    leave(server, m, side, p);
                } else {
                    aim(p, m, side, c, f);
                }
            }
            // A match ended by finish() stays in the map in OVER, so it still steps until its
            // timer closes it.
            if (!MATCHES.containsValue(m)) continue;
            step(level, be, m, c);
        }
    }

    /** The player's mallet target: their look ray onto the table surface, in the table's frame. */
    private static void aim(ServerPlayer player, Match m, int side, Vec3 c, Direction f) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle();
        // A look that is level or upward leaves the previous target in place.
        if (look.y > -0.02) return;
        // Ray parameter to the plane just above the surface. For example, with the eye 1.6 above
        // it and look.y = -0.5, t = 3.2.
        double t = (m.master.getY() + AirHockeySim.SURFACE_Y + 0.02 - eye.y) / look.y;
        if (t < 0 || t > 12.0) return;
        double hx = eye.x + look.x * t - c.x, hz = eye.z + look.z * t - c.z;
        Direction right = f.getClockWise();
        // Projects the hit offset onto the table's right axis (clockwise of FACING) for x and onto
        // FACING for z, clamping each through AirHockeySim; the z clamp also takes the side.
        m.tx[side] = AirHockeySim.clampX(hx * right.getStepX() + hz * right.getStepZ());
        m.tz[side] = AirHockeySim.clampZ(side, hx * f.getStepX() + hz * f.getStepZ());
    }

    private static void step(ServerLevel level, AirHockeyBlockEntity be, Match m, Vec3 c) {
        long now = level.getGameTime();
        AirHockeySim sim = m.sim;
        // WAITING and OVER return before simulating. COUNTDOWN and GOAL fall through, so the
        // mallets keep moving while the puck is not live.
        switch (m.phase) {
            case AirHockeyBlockEntity.WAITING -> {
                if (now < m.phaseEnd) return;
                // The CPU takes whichever seat is still empty, since a second human would already
                // have started the match.
                m.cpu = m.players[0] == null ? 0 : 1;
                m.names[m.cpu] = "CPU";
                kickoff(level, be, m, now);
            }
            case AirHockeyBlockEntity.COUNTDOWN -> {
                if (now >= m.phaseEnd) {
                    m.phase = AirHockeyBlockEntity.PLAY;
                    // The random face-off only happens before the first goal; later restarts are
                    // served in the GOAL branch.
                    if (m.serveTo < 0) sim.faceOff(RANDOM);
                    // The shown end time leaves out play already spent. For example, after 1000
                    // live ticks it is now + 2600.
                    be.setPhase(m.phase, now + MATCH_TICKS - m.playTicks);
                }
            }
            case AirHockeyBlockEntity.GOAL -> {
                if (now < m.phaseEnd) break;
                // A tie would pick side 1, but finish() is reached here only with a clear leader:
                // the first side to 7 ends it, and sudden death begins level.
                int leader = m.score[0] > m.score[1] ? 0 : 1;
                if (m.score[leader] >= WIN_SCORE || m.suddenDeath) {
                    finish(level, be, m, leader);
                    return;
                }
                m.phase = AirHockeyBlockEntity.COUNTDOWN;
                m.phaseEnd = now + KICKOFF_TICKS;
                sim.serve(m.serveTo);
                be.setPhase(m.phase, m.phaseEnd);
            }
            case AirHockeyBlockEntity.OVER -> {
                if (now >= m.phaseEnd) close(level.getServer(), m, be);
                return;
            }
            default -> { }
        }
        // The CPU retargets every reactionTicks ticks, re-rolling its aim error each time and its
        // shot on one retarget in eight.
        if (m.cpu >= 0 && --m.aiWait <= 0) {
            AirHockeySim.AiParams ai = AI[m.difficulty];
            m.aiWait = ai.reactionTicks();
            m.noise = (RANDOM.nextDouble() * 2 - 1) * ai.aimError();
            if (RANDOM.nextInt(8) == 0) m.shot = RANDOM.nextDouble();
            double[] t = AirHockeySim.aiTarget(m.cpu, ai, sim.px, sim.pz, sim.vx, sim.vz,
                    sim.mx[m.cpu], sim.mz[m.cpu], m.noise, m.shot);
            m.tx[m.cpu] = t[0];
            m.tz[m.cpu] = t[1];
        }
        double[] speed = new double[2];
        for (int i = 0; i < 2; i++) speed[i] = i == m.cpu ? AI[m.difficulty].maxSpeed() : PLAYER_SPEED;
        boolean live = m.phase == AirHockeyBlockEntity.PLAY;
        // With live false, the sim's scoring result is ignored below, because only the live branch
        // reads it.
        int scored = sim.step(m.tx, m.tz, speed, live);
        // A mallet hit sound outranks a wall sound. Its volume is 0.3 + 6 × hitStrength, capped at
        // 1, e.g. strength 0.05 gives 0.6.
        if (sim.malletHits > 0) sound(level, c, SoundEvents.NOTE_BLOCK_BASEDRUM.value(),
                (float) Math.min(1.0, 0.3 + sim.hitStrength * 6), 1.4f);
        else if (sim.wallHits > 0) sound(level, c, SoundEvents.NOTE_BLOCK_HAT.value(), 0.5f, 1.2f);
        if (live) {
            m.playTicks++;
            if (scored >= 0) {
                m.score[scored]++;
                m.serveTo = 1 - scored; // the side that conceded serves
                m.phase = AirHockeyBlockEntity.GOAL;
                m.phaseEnd = now + GOAL_TICKS;
                be.goal(scored, m.score[0], m.score[1], now, m.phaseEnd);
                sound(level, c, SoundEvents.NOTE_BLOCK_PLING.value(), 1.0f, 1.5f);
            } else if (m.playTicks >= MATCH_TICKS && !m.suddenDeath) {
                if (m.score[0] != m.score[1]) {
                    finish(level, be, m, m.score[0] > m.score[1] ? 0 : 1);
                    return;
                }
                m.suddenDeath = true;
                be.setSuddenDeath(true);
            }
        }
        AirHockeyNetworking.StatePayload state = new AirHockeyNetworking.StatePayload(m.master,
                m.phase != AirHockeyBlockEntity.GOAL,
                new float[] {(float) sim.px, (float) sim.pz, (float) sim.vx, (float) sim.vz},
                new float[] {(float) sim.mx[0], (float) sim.mz[0], (float) sim.mx[1], (float) sim.mz[1]});
        // Every player within 32 blocks of the centre gets the state, seated or not.
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(c) < 32 * 32) ServerPlayNetworking.send(p, state);
        }
    }

    private static void sound(ServerLevel level, Vec3 c, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, c.x, c.y, c.z, sound, SoundSource.BLOCKS, volume, pitch);
    }

    /** Pays both players (a goal each plus the win), records the winner's win total on the boards. */
    private static void finish(ServerLevel level, AirHockeyBlockEntity be, Match m, int winner) {
        long now = level.getGameTime();
        m.phase = AirHockeyBlockEntity.OVER;
        m.phaseEnd = now + OVER_TICKS;
        for (int side = 0; side < 2; side++) {
            // A seat that is empty or offline gets nothing; the CPU's seat is always empty.
            ServerPlayer p = m.players[side] == null ? null : level.getServer().getPlayerList().getPlayer(m.players[side]);
            if (p == null) continue;
            boolean won = side == winner;
            // Goals plus the win bonus. For example, beating a normal CPU 7-3 pays 7 + 12 = 19 and
            // the loser 3; beating a player 7-3 pays 7 + 15 = 22.
            int tickets = m.score[side] + (won ? WIN_TICKETS[m.cpu >= 0 ? m.difficulty : 3] : 0);
            if (tickets > 0) ArcadeNetworking.giveTickets(p, tickets);
            if (won) {
                // The third flag is set only for a shutout against the hard CPU. The returned win
                // total is what both boards record.
                boolean shutout = m.score[1 - side] == 0;
                int wins = ArcadeProgress.onAirHockeyWon(p, shutout, shutout && m.cpu >= 0 && m.difficulty == 2);
                ArcadeScoresSavedData.get(level).submitBest(m.master, BOARD, m.names[side], wins);
                ArcadeGlobalScoresSavedData.get(level.getServer()).submit(BOARD, m.names[side], wins, level);
            }
            ArcadeProgress.onAirHockeyFinished(p, tickets);
            p.sendSystemMessage(Component.translatable(won ? "minigamesarcade.air_hockey.won" : "minigamesarcade.air_hockey.lost",
                    m.score[side], m.score[1 - side], tickets).withStyle(won ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        }
        be.finish(winner, m.phaseEnd, ArcadeScoresSavedData.get(level).top(m.master, BOARD));
        sound(level, AirHockeyBlock.centre(m.master, facing(level, m.master)), SoundEvents.PLAYER_LEVELUP, 0.8f, 1.0f);
    }

    /** A player leaves: while waiting their tokens come back; mid-match a player opponent wins. */
    private static void leave(MinecraftServer server, Match m, int side, @Nullable ServerPlayer player) {
        // The id is kept before the seat is cleared so an already-empty side can be told apart
        // below.
        UUID id = m.players[side];
        m.players[side] = null;
        if (player != null) {
            ServerPlayNetworking.send(player, new AirHockeyNetworking.SeatPayload(m.master, -1));
            if (m.phase == AirHockeyBlockEntity.WAITING && !m.free[side]) ArcadeSessions.refund(player, COST);
        }
        ServerLevel level = server.getLevel(m.dimension);
        AirHockeyBlockEntity be = level != null && level.getBlockEntity(m.master) instanceof AirHockeyBlockEntity b ? b : null;
        // A match in OVER has already been paid, so it is left for its timer to close.
        if (m.phase == AirHockeyBlockEntity.OVER || id == null) return;
        // A seated human opponent wins a started match. The CPU's seat holds no UUID, so leaving a
        // CPU match, or leaving while waiting, closes it without a result.
        if (be != null && m.players[1 - side] != null && m.phase != AirHockeyBlockEntity.WAITING) {
            finish(level, be, m, 1 - side);
        } else {
            close(server, m, be);
        }
    }

    /** Ends the table's match without a result and frees the seats. */
    private static void close(MinecraftServer server, Match m, @Nullable AirHockeyBlockEntity be) {
        // Removed first so tick() and the containsValue checks skip it at once, then any remaining
        // seated players are told they are unseated.
        MATCHES.remove(key(m.dimension, m.master));
        for (int side = 0; side < 2; side++) {
            ServerPlayer p = m.players[side] == null ? null : server.getPlayerList().getPlayer(m.players[side]);
            if (p != null) ServerPlayNetworking.send(p, new AirHockeyNetworking.SeatPayload(m.master, -1));
        }
        ServerLevel level = server.getLevel(m.dimension);
        if (be != null && level != null) be.idle(ArcadeScoresSavedData.get(level).top(m.master, BOARD));
    }

    /** Leaves the player's match; returns whether they were in one. */
    public static boolean quit(ServerPlayer player) {
        // No match means nothing to leave; otherwise sideOf is 0 or 1 here, because matchOf found
        // the player.
        Match m = matchOf(player.getUUID());
        if (m == null) return false;
        leave(player.level().getServer(), m, m.sideOf(player.getUUID()), player);
        return true;
    }
}
