/*
 * Runs the server side of a dance rhythm machine, from opening its song menu through starting a
 * paid or free run to judging the submitted result. register() must be called first: it hooks the
 * per-tick scan and player disconnects. A run follows open, then start, then any number of step
 * calls, then submit, abort, quit or a timeout, and each of those paths ends in end(). All state
 * lives in static maps keyed by player UUID or by machine location, and each entry point works on
 * them in turn. Rewards, score boards and effects are applied only after a submitted run passes
 * every check.
 */
package com.example.arcade;

import com.example.MiniGamesArcade;
import com.example.block.DanceMachineBlock;
import com.example.block.entity.DanceMachineBlockEntity;
import com.example.network.ArcadeNetworking;
import com.example.network.DanceNetworking;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Server side of the Dance Dash machine.
 *
 * <p>Sessions are tracked per player in {@link #SESSIONS} and per machine in {@link #MACHINES},
 * so one machine serves one player at a time.</p>
 *
 * <p>A session ends when its player leaves the machine, changes dimension or disconnects.</p>
 */
public final class DanceManager {

    /**
     * Per-run state: the fields fixed at start identify the player, machine, chart and token, and
     * the counters below them are changed by step() and by the tick loop.
     */
    private static final class Session {
        final UUID player;
        final ResourceKey<Level> dimension;
        final BlockPos pos;
        final DanceSongs.Entry entry;
        final DanceChart.Difficulty difficulty;
        /**
         * Nonzero random value sent to the client at start; live() only accepts packets that echo
         * it along with the same pad position.
         */
        final long token;
        /**
         * Wall-clock start time in ms, used for elapsed time in submit(), the overrun timeout in
         * tick() and the beat phase of the bounce.
         */
        final long startMs;
        /**
         * Set when the player has infinite materials: nothing is charged, nothing is added to the
         * jackpot and no jackpot can be claimed.
         */
        final boolean free;

        /** Steps received from the client during this session. */
        int steps;
        /** One-second window used to rate-limit incoming steps. */
        long windowStartMs;
        /**
         * Steps counted in the current window; step() drops any step beyond 30.
         */
        int windowSteps;

        /** Timestamp of the most recent step, for gating vertical bounce. */
        long lastStepMs;
        /**
         * Whether tick() last pressed the player's shift key down; end() releases it so the player
         * is not left crouching.
         */
        boolean bobbing;
        /** Alternates which hand swings on lane 1 steps so the arms dance too. */
        int swings;

        Session(UUID player, ResourceKey<Level> dimension, BlockPos pos, DanceSongs.Entry entry,
                DanceChart.Difficulty difficulty, long token, long startMs, boolean free) {
            this.player = player;
            this.dimension = dimension;
            this.pos = pos;
            this.entry = entry;
            this.difficulty = difficulty;
            this.token = token;
            this.startMs = startMs;
            this.free = free;
        }
    }

    /**
     * Source of session tokens.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * At most one session per player; every entry point checks this map first.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Machine key to owning player, so a second player is refused with the busy message or status
     * 4; end() removes it together with the SESSIONS entry.
     */
    private static final Map<String, UUID> MACHINES = new HashMap<>();
    /**
     * Server tick at which each player was last seen standing on a pad, so the menu opens when a
     * player arrives rather than on every scan.
     */
    private static final Map<UUID, Long> ON_PAD = new HashMap<>();
    /**
     * Wall-clock ms of each player's last successful start, for the 750 ms cooldown in start().
     */
    private static final Map<UUID, Long> LAST_START = new HashMap<>();
    /**
     * Count of END_SERVER_TICK calls, which gates the pad scan to every fourth tick.
     */
    private static long serverTicks;

    private DanceManager() {}

    /**
     * Joins the dimension key's text with the packed block position, so the same coordinates in
     * two dimensions give different keys.
     */
    private static String key(ResourceKey<Level> dim, BlockPos pos) {
        return dim + "@" + pos.asLong();
    }

    /**
     * On disconnect the player's pad and cooldown entries are dropped, and any session is ended
     * with a null player, so end() looks the player up itself.
     */
    public static void register() {
        DanceSongs.register();
        ServerTickEvents.END_SERVER_TICK.register(DanceManager::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            UUID id = handler.player.getUUID();
            ON_PAD.remove(id);
            LAST_START.remove(id);
            Session s = SESSIONS.get(id);
            if (s != null) end(server, s, null);
        });
    }

    // ---- machine helpers --------------------------------------------------------------

    public static boolean isPad(Level level, BlockPos pos) {
        // True only for the PAD part of a dance machine block; other parts and other blocks give
        // false.
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof DanceMachineBlock
                && state.getValue(DanceMachineBlock.PART) == DanceMachineBlock.Part.PAD;
    }

    /**
     * Falls back to NORTH when the block is not a dance machine, so callers always get a
     * direction.
     */
    private static Direction facing(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof DanceMachineBlock
                ? state.getValue(DanceMachineBlock.FACING)
                : Direction.NORTH;
    }

    /**
     * Runs the action only if the chunk is loaded and the block entity is a dance machine;
     * otherwise nothing happens and no error is raised.
     */
    private static void machine(ServerLevel level, BlockPos pos, Consumer<DanceMachineBlockEntity> action) {
        if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof DanceMachineBlockEntity be) {
            action.accept(be);
        }
    }

    /**
     * Screen is one block in front of the pad and one up: a pad at (0,64,0) facing north gives the
     * centre of (0,65,-1), which is (0.5,65.5,-0.5).
     */
    private static Vec3 screenPos(ServerLevel level, BlockPos pad) {
        Direction f = facing(level, pad);
        return Vec3.atCenterOf(pad.relative(f).above());
    }

    /**
     * Collects the first entry of this machine's board for every song and difficulty, songs outer
     * and difficulties inner, skipping empty boards.
     */
    private static List<DanceMachineBlockEntity.Best> bests(ServerLevel level, BlockPos pos) {
        ArcadeScoresSavedData data = ArcadeScoresSavedData.get(level);
        List<DanceMachineBlockEntity.Best> out = new ArrayList<>();
        for (DanceSongs.Entry e : DanceSongs.all()) {
            for (DanceChart.Difficulty d : DanceChart.Difficulty.values()) {
                List<ScoreEntry> top = data.top(pos, DanceSongs.boardKey(e.song().id(), d));
                if (!top.isEmpty()) {
                    out.add(new DanceMachineBlockEntity.Best(e.song().title(), d.ordinal(),
                            top.get(0).name(), top.get(0).score()));
                }
            }
        }
        return out;
    }

    // ---- opening the machine ----------------------------------------------------------

    /** Sends the song menu to a player at the pad. */
    public static void open(ServerPlayer player, BlockPos pos) {
        // Requests from players out of reach or not at a pad are ignored without any reply.
        ServerLevel level = player.level();
        if (!isPad(level, pos) || !ArcadeNetworking.inReach(player, pos)) return;
        // A player already in a session gets no new menu.
        if (SESSIONS.containsKey(player.getUUID())) return;

        UUID owner = MACHINES.get(key(level.dimension(), pos));
        if (owner != null) {
            player.sendOverlayMessage(
                    Component.translatable("minigamesarcade.dance.busy").withStyle(ChatFormatting.RED));
            return;
        }
        // No session owns this machine, so a still-active screen is stale; put it back to idle.
        machine(level, pos, be -> { if (be.active()) be.idle(bests(level, pos)); });

        // No menu is sent when there are no songs to offer.
        if (DanceSongs.all().isEmpty()) {
            player.sendOverlayMessage(
                    Component.translatable("minigamesarcade.dance.no_songs").withStyle(ChatFormatting.RED));
            return;
        }

        // Levels and step counts are indexed by difficulty ordinal, so a difficulty without a
        // chart stays 0; board tops are keyed as song id, slash, difficulty key.
        ArcadeScoresSavedData data = ArcadeScoresSavedData.get(level);
        List<DanceNetworking.SongInfo> songs = new ArrayList<>();
        Map<String, List<ScoreEntry>> tops = new HashMap<>();
        for (DanceSongs.Entry e : DanceSongs.all()) {
            DanceChart.Song s = e.song();
            int[] levels = new int[3];
            int[] steps = new int[3];
            for (DanceChart.Difficulty d : DanceChart.Difficulty.values()) {
                DanceChart.Chart c = s.chart(d);
                if (c == null) continue;
                levels[d.ordinal()] = c.level();
                steps[d.ordinal()] = c.size();
                List<ScoreEntry> top = data.top(pos, DanceSongs.boardKey(s.id(), d));
                if (!top.isEmpty()) tops.put(s.id() + "/" + d.key(), top);
            }
            // BPM and length are rounded to whole numbers: 127.5 BPM becomes 128 and 95400 ms
            // becomes 95 s.
            songs.add(new DanceNetworking.SongInfo(s.id(), s.title(), s.artist(),
                    (int) Math.round(s.bpm()), (int) Math.round(s.lengthMs() / 1000.0),
                    levels, steps));
        }
        // The sound plays only after every check has passed, just before the menu is sent.
        level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.5F, 1.8F);
        ServerPlayNetworking.send(player,
                new DanceNetworking.OpenPayload(pos.immutable(), songs, tops));
    }

    // ---- starting a song --------------------------------------------------------------

    private static void reply(ServerPlayer player, DanceNetworking.StartPayload p, int status) {
        // Failure reply: token 0 and empty chart data. Status 2 is failed payment, 3 is not
        // allowed or on cooldown, 4 is machine busy and 5 is bad song or difficulty; success sends
        // 0 for paid and 1 for free.
        ServerPlayNetworking.send(player,
                new DanceNetworking.StartedPayload(p.pos(), status, 0L, p.song(), p.difficulty(), ""));
    }

    public static void start(ServerPlayer player, DanceNetworking.StartPayload p) {
        ServerLevel level = player.level();
        BlockPos pos = p.pos();
        if (!level.isLoaded(pos) || !isPad(level, pos) || !ArcadeNetworking.inReach(player, pos)
                || SESSIONS.containsKey(player.getUUID())) {
            reply(player, p, 3);
            return;
        }
        // Another player's session already owns this machine.
        if (MACHINES.containsKey(key(level.dimension(), pos))) {
            reply(player, p, 4);
            return;
        }
        DanceSongs.Entry entry = DanceSongs.get(p.song());
        // The range check runs before byIndex, so byIndex only ever sees 0 to 2.
        if (entry == null || p.difficulty() < 0 || p.difficulty() > 2
                || entry.song().chart(DanceChart.Difficulty.byIndex(p.difficulty())) == null) {
            reply(player, p, 5);
            return;
        }
        long now = System.currentTimeMillis();
        Long last = LAST_START.get(player.getUUID());
        // Cooldown: a start at 1000 ms followed by one at 1600 ms is 600 ms apart, under 750, so
        // it is refused with status 3.
        if (last != null && now - last < 750) {
            reply(player, p, 3);
            return;
        }

        boolean free = player.hasInfiniteMaterials();
        // Payment comes after every validation and the cooldown, so a refused request never
        // charges the player.
        if (!free && !ArcadeNetworking.payPlay(player, 2)) {
            reply(player, p, 2);
            return;
        }

        long token;
        // Zero is excluded because failure replies carry token 0.
        do {
            token = RANDOM.nextLong();
        } while (token == 0L);

        DanceChart.Difficulty d = DanceChart.Difficulty.byIndex(p.difficulty());
        Session s = new Session(player.getUUID(), level.dimension(), pos.immutable(),
                entry, d, token, now, free);
        SESSIONS.put(player.getUUID(), s);
        MACHINES.put(key(level.dimension(), pos), player.getUUID());
        LAST_START.put(player.getUUID(), now);
        // Each paid start adds 4 to the jackpot.
        if (!free) ArcadeJackpotSavedData.get(level.getServer()).add(4);
        ArcadeProgress.onDanceStarted(player, free);

        // The player is moved onto the pad before the screen starts.
        putOnPad(player, level, pos);
        // The screen's start time is 60 game ticks ahead, which is 3 seconds at 20 ticks per
        // second and matches the 3000 ms offset used for the bounce in tick().
        machine(level, pos, be -> be.start(player.getPlainTextName(), entry.song().title(),
                d.ordinal(), level.getGameTime() + 60L,
                (long) entry.song().lengthMs()));
        level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.6F, 1.5F);

        // Success status is 1 for free and 0 for paid; the token and chart data are sent so later
        // packets can be matched and the client can play the chart.
        ServerPlayNetworking.send(player, new DanceNetworking.StartedPayload(
                pos, free ? 1 : 0, token, entry.song().id(), d.ordinal(), entry.json()));
    }

    private static void putOnPad(ServerPlayer player, ServerLevel level, BlockPos pos) {
        Direction f = facing(level, pos);
        // Target is the pad's horizontal centre, 0.1875 blocks above its base.
        Vec3 target = new Vec3(pos.getX() + 0.5, pos.getY() + 0.1875, pos.getZ() + 0.5);
        // Skips the move when the player is already within 0.05 blocks (0.0025 squared) and within
        // 1 degree of the pad's facing.
        if (player.position().distanceToSqr(target) < 0.0025 && Math.abs(player.getYRot() - f.toYRot()) < 1.0F) {
            return;
        }
        // Teleports only if the player's box would be free of collisions at the target; pitch is
        // clamped to between -10 and 30 degrees.
        if (level.noCollision(player, player.getBoundingBox().move(target.subtract(player.position())))) {
            player.connection.teleport(target.x, target.y, target.z, f.toYRot(),
                    Math.max(-10F, Math.min(30F, player.getXRot())));
        }
    }

    // ---- play-time relay --------------------------------------------------------------

    private static @Nullable Session live(ServerPlayer player, BlockPos pos, long token) {
        // Returns the session only when both token and pad match, so packets carrying an earlier
        // session's token are ignored.
        Session s = SESSIONS.get(player.getUUID());
        return s != null && s.token == token && s.pos.equals(pos) ? s : null;
    }

    public static void step(ServerPlayer player, DanceNetworking.StepPayload p) {
        Session s = live(player, p.pos(), p.token());
        // Lanes outside 0 to LANES-1 are ignored.
        if (s == null || p.lane() < 0 || p.lane() >= DanceChart.LANES) return;

        long now = System.currentTimeMillis();
        // Fixed one-second windows: steps from 0 to 999 ms after the window start share one count,
        // and a step at 1000 ms starts a new window.
        if (now - s.windowStartMs >= 1000) {
            s.windowStartMs = now;
            s.windowSteps = 0;
        }
        // Dropped steps count toward neither s.steps nor lastStepMs.
        if (++s.windowSteps > 30) return;
        s.steps++;
        s.lastStepMs = now;

        // Lane 0 always swings the off hand; lane 1 alternates on the parity of swings, starting
        // with the off hand; other lanes swing the main hand.
        boolean left = p.lane() == 0
                || (p.lane() == 1 && (s.swings++ & 1) == 0);
        player.swing(left ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, false);

        ServerLevel level = player.level();
        // Judge is clamped to -1 to 3, combo to at least 0, score to 0 to 1,000,000 and life to 0
        // to 1000 before relaying.
        int judge = Math.max(-1, Math.min(3, p.judge()));
        // Relay the step to nearby players for their effects.
        DanceNetworking.StepFxPayload fx = new DanceNetworking.StepFxPayload(
                s.pos, p.lane(), judge, Math.max(0, p.combo()),
                Math.max(0, Math.min(1_000_000, p.score())), Math.max(0, Math.min(1000, p.life())));
        var c = Vec3.atCenterOf(s.pos);
        for (ServerPlayer other : level.players()) {
            // Sent to every player within 48 blocks of the pad, the stepping player included, but
            // only if their client can receive the payload.
            if (other.distanceToSqr(c) < 48.0 * 48.0
                    && ServerPlayNetworking.canSend(other, DanceNetworking.StepFxPayload.TYPE)) {
                ServerPlayNetworking.send(other, fx);
            }
        }
    }

    /**
     * Ends the player's session, if any.
     *
     * @return true when a session was ended.
     */
    public static boolean quit(ServerPlayer player) {
        // Unlike abort(), no token or position has to match.
        Session s = SESSIONS.get(player.getUUID());
        if (s == null) return false;
        end(player.level().getServer(), s, player);
        return true;
    }

    /**
     * Requires the token and pad to match the live session; otherwise it is ignored.
     */
    public static void abort(ServerPlayer player, DanceNetworking.AbortPayload p) {
        Session s = live(player, p.pos(), p.token());
        if (s != null) end(player.level().getServer(), s, player);
    }

    public static void submit(ServerPlayer player, DanceNetworking.SubmitPayload p) {
        Session s = live(player, p.pos(), p.token());
        if (s == null) return;
        MinecraftServer server = player.level().getServer();
        // The session is ended before any checks, so it is removed even when the run is rejected,
        // and a repeated submit with the same token finds nothing.
        end(server, s, player);

        // May be null if the dimension is not loaded, which the first check below treats as
        // leaving the machine.
        ServerLevel level = server.getLevel(s.dimension);
        BlockPos pos = s.pos;
        DanceChart.Song song = s.entry.song();
        DanceChart.Chart chart = song.chart(s.difficulty);
        long elapsed = System.currentTimeMillis() - s.startMs;

        // --- validate the client's claimed run ---
        DanceRules.Verdict v = DanceRules.replay(chart, s.difficulty, p.results());
        int hits = DanceRules.hits(p.results());
        String reason = null;
        // Checks run in order and only the first failing one sets the reason; the position check
        // uses the same 12 block radius as tick().
        if (level == null || !player.level().dimension().equals(s.dimension)
                || !isPad(level, pos) || player.distanceToSqr(Vec3.atCenterOf(pos)) > 12.0 * 12.0) {
            reason = "left the machine";
        } else if (!v.valid()) reason = v.reason();
        else if (elapsed < DanceRules.minElapsedMs(chart, p.results().length)) {
            reason = "finished too quickly (" + elapsed + " ms)";
        } else if (elapsed > DanceRules.maxElapsedMs(song)) {
            reason = "took too long (" + elapsed + " ms)";
        } else if (s.steps < Math.floor(hits * 0.6)) {
            reason = "only " + s.steps + " live steps for " + hits + " hits";
        } else if (DanceRules.uniformTiming(p.results())) {
            reason = "identical timing on every step";
        }

        // Rejected runs are logged and answered with a failed result; no tickets, scores or
        // effects are given.
        if (reason != null) {
            MiniGamesArcade.LOGGER.warn("Rejected Dance Dash run from {} on {} [{}]: {}",
                    player.getPlainTextName(), song.id(), s.difficulty.key(), reason);
            ServerPlayNetworking.send(player, new DanceNetworking.ResultPayload(
                    pos, false, 0, -1, 0, 0, -1, false, List.of()));
            return;
        }

        DanceRules.Tally t = v.tally();
        int score = t.score();
        int grade = t.gradeIndex();
        boolean failed = t.failed;
        boolean fc = t.fullCombo();
        int d = s.difficulty.ordinal();

        // Tickets depend on difficulty, grade, full combo and whether the run failed.
        int tickets = ArcadeEconomy.ddrTickets(d, grade, fc, failed);
        if (tickets > 0) ArcadeNetworking.giveTickets(player, tickets);

        int jackpot = 0;
        // Only paid runs can claim the jackpot.
        if (!s.free && ArcadeEconomy.ddrJackpotTier(d, grade, failed)) {
            jackpot = ArcadeNetworking.claimJackpot(player, "dance_dash", "minigamesarcade.game.dance_dash");
        }
        // Grade 0 is treated as the top grade here and at the sound choice below.
        if (!failed && grade == 0) {
            GambaCompat.bonus(player, ArcadeEconomy.ddrJackpotTier(d, grade, failed)
                    ? GambaCompat.Occasion.JACKPOT : GambaCompat.Occasion.TOP_TIER, s.free,
                    Component.translatable("minigamesarcade.game.dance_dash"));
        }

        String name = player.getPlainTextName();
        String board = DanceSongs.boardKey(song.id(), s.difficulty);
        ArcadeScoresSavedData data = ArcadeScoresSavedData.get(level);
        // A zero score is not submitted and gets rank -1; rank 0 means first place on this
        // machine's board.
        int rank = score > 0 ? data.submit(pos, board, name, score) : -1;
        if (score > 0) ArcadeGlobalScoresSavedData.get(server).submit("dance_dash", name, score, level);
        // Cleared songs only: a failed attempt says nothing about the player's best grade.
        if (!failed && grade >= 0) {
            ArcadePlayerBestsSavedData.get(server)
                    .record(name, "dance_dash.grade." + d, 100 - grade);
        }

        // Read after the submit so the list includes this run.
        List<ScoreEntry> top = data.top(pos, board);
        machine(level, pos, be -> be.finish(name, song.title(), d, score, grade, bests(level, pos)));
        ArcadeProgress.onDanceFinished(player, t.cleared(), fc,
                t.allPerfect() && s.difficulty == DanceChart.Difficulty.HARD, tickets + jackpot);

        Vec3 at = screenPos(level, pos);
        if (failed) {
            level.playSound(null, at.x, at.y, at.z, SoundEvents.NOTE_BLOCK_BASS.value(),
                    SoundSource.BLOCKS, 0.9F, 0.6F);
        } else {
            level.playSound(null, at.x, at.y, at.z,
                    grade <= 1 ? SoundEvents.PLAYER_LEVELUP : SoundEvents.NOTE_BLOCK_CHIME.value(),
                    SoundSource.BLOCKS, 0.8F, 1.2F);
            // Full combos get 30 totem particles; other clears get 10 villager particles.
            level.sendParticles(fc ? ParticleTypes.TOTEM_OF_UNDYING : ParticleTypes.HAPPY_VILLAGER,
                    at.x, at.y + 0.6, at.z, fc ? 30 : 10, 0.4, 0.4, 0.4, 0.2);
        }

        String gradeText = DanceRules.grade(grade);
        player.sendSystemMessage(Component.translatable("minigamesarcade.dance.final",
                song.title(), Component.translatable("minigamesarcade.dance.diff." + s.difficulty.key()),
                gradeText, score, t.maxCombo, tickets)
                .withStyle(failed ? ChatFormatting.GRAY : ChatFormatting.GOLD));
        // Only a first-place score triggers the high score message.
        if (rank == 0) {
            player.sendSystemMessage(
                    Component.translatable("minigamesarcade.dance.high_score").withStyle(ChatFormatting.AQUA));
        }
        ServerPlayNetworking.send(player, new DanceNetworking.ResultPayload(
                pos, true, score, grade, tickets, jackpot, rank, fc, top));
    }

    // ---- lifecycle --------------------------------------------------------------------

    private static void end(MinecraftServer server, Session s, @Nullable ServerPlayer player) {
        // Both map entries are removed first, so the player and machine are free again even when
        // the level is gone.
        SESSIONS.remove(s.player);
        MACHINES.remove(key(s.dimension, s.pos));
        ServerPlayer p = player != null ? player : server.getPlayerList().getPlayer(s.player);
        // Releases the shift key only if the bounce left it pressed.
        if (p != null && s.bobbing) p.setShiftKeyDown(false);
        s.bobbing = false;
        ServerLevel level = server.getLevel(s.dimension);
        if (level != null) {
            // Returns the screen to idle with fresh bests whenever the level is loaded.
            machine(level, s.pos, be -> be.idle(bests(level, s.pos)));
        }
    }

    private static void tick(MinecraftServer server) {
        serverTicks++;

        // Auto-open the menu when a player steps onto a pad.
        if (serverTicks % 4 == 0) {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player.isSpectator()) continue;
                BlockPos at = player.blockPosition();
                ServerLevel level = player.level();
                if (!player.onGround() || !level.isLoaded(at) || !isPad(level, at)) continue;
                Long last = ON_PAD.put(player.getUUID(), serverTicks);
                // The previous scan was 4 ticks earlier, so a player who stays on the pad is
                // always within 8 ticks and is skipped; the menu opens again only after the player
                // is off the pad for more than two scans.
                if (last != null && serverTicks - last <= 8) continue; // still standing there
                // Sneaking players can stand on the pad without the menu opening.
                if (player.isShiftKeyDown() || SESSIONS.containsKey(player.getUUID())) continue;
                open(player, at);
            }
        }

        if (SESSIONS.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Iterates over a copy because end() removes entries from SESSIONS.
        for (Session s : SESSIONS.values().toArray(new Session[0])) {
            ServerPlayer player = server.getPlayerList().getPlayer(s.player);
            ServerLevel level = server.getLevel(s.dimension);
            boolean gone = player == null
                    || level == null || !isPad(level, s.pos)
                    || !player.level().dimension().equals(s.dimension)
                    || player.distanceToSqr(Vec3.atCenterOf(s.pos)) > 12.0 * 12.0;
            // End sessions whose player left the machine, or that ran too long.
            if (gone || now - s.startMs > DanceRules.maxElapsedMs(s.entry.song()) + 5_000) {
                end(server, s, player);
                continue;
            }
            // Vertical bounce on the beat while stepping.
            double songMs = now - s.startMs - 3000L;
            // The bounce only runs after the countdown, and only while a step arrived within the
            // last 1.5 seconds.
            boolean dancing = songMs >= 0 && now - s.lastStepMs < 1500;
            boolean down = false;
            if (dancing) {
                // Down for the first 35% of each beat: with beatMs 500 and songMs 1100, beats is
                // 2.2 and the fraction 0.2 is below 0.35, so the player crouches.
                double beats = songMs / s.entry.song().beatMs();
                down = beats - Math.floor(beats) < 0.35;
            }
            // The shift key is set only when the state changes, not on every tick.
            if (down != s.bobbing) {
                s.bobbing = down;
                player.setShiftKeyDown(down);
            }
        }
    }
}
