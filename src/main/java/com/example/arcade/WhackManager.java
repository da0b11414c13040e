/*
 * Runs Silverfish Smash rounds on the server, at most one per player, kept in a static map keyed
 * by player UUID. use checks reach, that no one else holds the machine and that the player paid,
 * then starts a round; later uses at the same machine go to strike, which maps the hit point to
 * the nearest of eight holes and scores it. The end-of-tick hook ends rounds whose player, level
 * or machine is gone, retires sunk or struck heads and spawns new ones. Every change is pushed to
 * the block entity through sync, and end always drops the round from the map before it pays
 * anything.
 */
package com.example.arcade;

import com.example.ModItems;
import com.example.block.WhackMachineBlock;
import com.example.block.entity.WhackMachineBlockEntity;
import com.example.network.ArcadeNetworking;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Silverfish Smash: the server round on a WhackMachineBlockEntity. Using the machine pays
 * 2 tokens and starts a round; during it, using the table with the padded mallet strikes the
 * hole nearest the hit. Silverfish and golden ones score (times the combo multiplier), the
 * endermite decoys cost points and break the combo, as does a missed swing or an escape.
 */
public final class WhackManager {
    public static final String BOARD = "silverfish_smash";
    private static final int COST = 2;
    private static final int READY_TICKS = 20, PLAY_TICKS = 600;
    private static final int POINTS = 10, GOLDEN_POINTS = 50, DECOY_PENALTY = 20;
    /**
     * Parallel to TIER_TICKETS: a final score earns the tickets of the highest threshold it
     * reaches, so 480 gives 6 and 99 gives none.
     */
    private static final int[] TIER_SCORES = {100, 250, 450, 700, 1000, 1400, 1900};
    private static final int[] TIER_TICKETS = {1, 3, 6, 10, 15, 22, 30};
    /** A strike farther than this from every hole centre (blocks) is a miss. */
    private static final double HIT_RADIUS = 0.22;

    /**
     * The per-hole arrays are indexed 0 to 7, one slot per hole; up, down and hit hold game times,
     * and NONE in kind marks an empty hole.
     */
    private static final class Round {
        final UUID player;
        final ResourceKey<Level> dimension;
        final BlockPos master;
        final boolean free;
        final long start, end;
        final int[] kind = new int[8], points = new int[8];
        final long[] up = new long[8], down = new long[8], hit = new long[8];
        int score, combo, smashed, golden, swings;
        long nextSpawn;

        Round(UUID player, ResourceKey<Level> dimension, BlockPos master, boolean free, long start) {
            this.player = player;
            this.dimension = dimension;
            this.master = master;
            this.free = free;
            this.start = start;
            // A round lasts 620 ticks: 20 ready ticks, in which strikes are ignored and nothing
            // spawns, then 600 of play.
            this.end = start + READY_TICKS + PLAY_TICKS;
            this.nextSpawn = start + READY_TICKS;
            // -1 marks a hole as not struck; live and tick test hit < 0, so a zero here would read
            // as struck at tick 0.
            java.util.Arrays.fill(hit, -1L);
        }

        /**
         * A head can be struck from the tick it starts rising until half its sink time after it
         * starts to go down, and only once.
         */
        boolean live(int i, long now) {
            return kind[i] != WhackMachineBlockEntity.NONE && hit[i] < 0 && now >= up[i]
                    && now < down[i] + WhackMachineBlockEntity.SINK_TICKS / 2;
        }
    }

    private static final Map<UUID, Round> ROUNDS = new HashMap<>();
    private static final Random RANDOM = new Random();

    private WhackManager() {}

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(WhackManager::tick);
        // A leaving player's round ends with no payout and a null player, so no tickets or scores
        // are given.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            Round r = ROUNDS.get(handler.player.getUUID());
            if (r != null) end(server, null, r, false);
        });
    }

    /** Block use at the machine's master: starts a round, or strikes in your own live round. */
    public static void use(ServerPlayer player, BlockPos master, Vec3 hitLocation) {
        ServerLevel level = player.level();
        if (!(level.getBlockEntity(master) instanceof WhackMachineBlockEntity be)
                || !ArcadeNetworking.inReach(player, master)) return;
        Round own = ROUNDS.get(player.getUUID());
        if (own != null) {
            // A use only counts as a strike on the player's own machine, matched by both position
            // and dimension.
            if (own.master.equals(master) && own.dimension.equals(level.dimension())) {
                strike(player, level, be, own, hitLocation);
            } else {
                overlay(player, "finish_first", ChatFormatting.YELLOW);
            }
            return;
        }
        // Linear scan of all rounds, so a machine held by another player is refused.
        for (Round r : ROUNDS.values()) {
            if (r.master.equals(master) && r.dimension.equals(level.dimension())) {
                overlay(player, "busy", ChatFormatting.RED);
                return;
            }
        }
        // Players with infinite materials play free: they pay nothing, feed no jackpot and get no
        // refund on quit.
        boolean free = player.hasInfiniteMaterials();
        if (!free && !ArcadeNetworking.payPlay(player, COST)) {
            player.sendOverlayMessage(Component.translatable("minigamesarcade.coin.need", COST)
                    .withStyle(ChatFormatting.RED));
            return;
        }
        long now = level.getGameTime();
        Round r = new Round(player.getUUID(), level.dimension(), master.immutable(), free, now);
        ROUNDS.put(player.getUUID(), r);
        ArcadeProgress.onWhackSmashStarted(player, free);
        be.start(player.getPlainTextName(), r.start, r.end, ArcadeScoresSavedData.get(level).top(master, BOARD));
        level.playSound(null, master, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.7f, 1.2f);
        // The round starts even without the mallet; the player is only warned.
        if (!player.getMainHandItem().is(ModItems.PADDED_MALLET)) overlay(player, "need_mallet", ChatFormatting.YELLOW);
    }

    private static void overlay(ServerPlayer player, String key, ChatFormatting color) {
        player.sendOverlayMessage(Component.translatable("minigamesarcade.silverfish_smash." + key).withStyle(color));
    }

    private static void strike(ServerPlayer player, ServerLevel level, WhackMachineBlockEntity be, Round r, Vec3 at) {
        if (!player.getMainHandItem().is(ModItems.PADDED_MALLET)) {
            overlay(player, "need_mallet", ChatFormatting.YELLOW);
            return;
        }
        long now = level.getGameTime();
        // Strikes in the ready window return before the swing count, so they neither cost combo
        // nor feed the jackpot.
        if (now < r.start + READY_TICKS) return;
        // A paid round feeds the jackpot on its first swing.
        if (!r.free && r.swings == 0) ArcadeJackpotSavedData.get(level.getServer()).add(2 * COST);
        r.swings++;
        // The hit in table space: A along the table (to the player's right), D in from the front edge.
        BlockState state = level.getBlockState(r.master);
        Direction f = state.hasProperty(WhackMachineBlock.FACING) ? state.getValue(WhackMachineBlock.FACING) : Direction.NORTH;
        Direction along = f.getCounterClockWise();
        double rx = at.x - (r.master.getX() + 0.5), rz = at.z - (r.master.getZ() + 0.5);
        // Offsets from the master's centre projected onto the table axes; facing NORTH, along is
        // WEST, so a hit 0.5 west of centre gives a = 1.0, and one 0.5 north of centre gives d =
        // 0.
        double a = rx * along.getStepX() + rz * along.getStepZ() + 0.5;
        double d = 0.5 - (rx * f.getStepX() + rz * f.getStepZ());
        // Strict comparison keeps the lower index when two holes are equally near.
        int best = 0;
        double bestD2 = Double.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            double da = a - WhackMachineBlock.holeA(i), dd = d - WhackMachineBlock.holeD(i);
            if (da * da + dd * dd < bestD2) { bestD2 = da * da + dd * dd; best = i; }
        }
        // A swing too far from every hole, or on a hole with no live head, still counts as a swing
        // but resets the combo.
        if (bestD2 > HIT_RADIUS * HIT_RADIUS || !r.live(best, now)) {
            r.combo = 0;
            level.playSound(null, r.master, SoundEvents.WOOL_HIT, SoundSource.BLOCKS, 0.8f, 0.8f);
            sync(be, r);
            return;
        }
        // Multiplier grows by one every five combo hits and caps at 4: combo 0–4 gives 1, 5–9
        // gives 2, 15 or more gives 4; a golden at combo 7 scores 50 × 2 = 100.
        int mult = Math.min(4, 1 + r.combo / 5);
        int pts;
        // A decoy costs a flat 20 whatever the multiplier, resets the combo and is not counted as
        // smashed.
        if (r.kind[best] == WhackMachineBlockEntity.DECOY) {
            pts = -DECOY_PENALTY;
            r.combo = 0;
            level.playSound(null, r.master, SoundEvents.ENDERMITE_HURT, SoundSource.BLOCKS, 0.8f, 1.0f);
        } else {
            boolean golden = r.kind[best] == WhackMachineBlockEntity.GOLDEN;
            pts = (golden ? GOLDEN_POINTS : POINTS) * mult;
            r.combo++;
            r.smashed++;
            if (golden) r.golden++;
            level.playSound(null, r.master, SoundEvents.SILVERFISH_DEATH, SoundSource.BLOCKS, 0.8f, 1.0f + 0.1f * mult);
            if (golden) level.playSound(null, r.master, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 0.8f, 1.6f);
        }
        // Setting hit makes live false, so a second strike on the same head misses; the points
        // stay shown until HIT_SHOW_TICKS later.
        r.hit[best] = now;
        r.points[best] = pts;
        // The score never drops below zero: a decoy at 10 points leaves 0.
        r.score = Math.max(0, r.score + pts);
        sync(be, r);
    }

    private static void tick(MinecraftServer server) {
        if (ROUNDS.isEmpty()) return;
        // Iterates over a copy because end removes entries from ROUNDS inside the loop.
        for (Round r : ROUNDS.values().toArray(new Round[0])) {
            ServerPlayer player = server.getPlayerList().getPlayer(r.player);
            ServerLevel level = server.getLevel(r.dimension);
            // A vanished player, level or machine ends the round without payout.
            if (player == null || level == null || !level.isLoaded(r.master)
                    || !(level.getBlockEntity(r.master) instanceof WhackMachineBlockEntity be)) {
                end(server, player, r, false);
                continue;
            }
            long now = level.getGameTime();
            // Running out of time, changing dimension or standing more than 8 blocks (64 squared)
            // from the machine ends the round with payout.
            if (now >= r.end || !player.level().dimension().equals(r.dimension)
                    || player.distanceToSqr(Vec3.atCenterOf(r.master)) > 64.0) {
                end(server, player, r, true);
                continue;
            }
            boolean changed = false;
            int liveCount = 0;
            for (int i = 0; i < 8; i++) {
                if (r.kind[i] == WhackMachineBlockEntity.NONE) continue;
                // A struck head clears once its points have shown; an unstruck one once it has
                // fully sunk.
                if (r.hit[i] >= 0 ? now >= r.hit[i] + WhackMachineBlockEntity.HIT_SHOW_TICKS
                        : now >= r.down[i] + WhackMachineBlockEntity.SINK_TICKS) {
                    // An escaped silverfish breaks the combo.
                    if (r.hit[i] < 0 && r.kind[i] != WhackMachineBlockEntity.DECOY) r.combo = 0;
                    r.kind[i] = WhackMachineBlockEntity.NONE;
                    changed = true;
                } else if (r.hit[i] < 0) {
                    // Only unstruck heads still up count toward the limit of three.
                    liveCount++;
                }
            }
            // Heads come faster and stay up shorter as the round runs.
            double p = Math.max(0.0, (now - r.start - READY_TICKS) / (double) PLAY_TICKS);
            // No spawns in the last 15 ticks, and none while three unstruck heads are up.
            if (now >= r.nextSpawn && now < r.end - 15 && liveCount < 3) {
                int free = 0;
                for (int i = 0; i < 8; i++) if (r.kind[i] == WhackMachineBlockEntity.NONE) free++;
                if (free > 0) {
                    // Walks to the pick-th empty hole: filled holes are skipped without touching
                    // pick. With holes 1, 4 and 6 empty and pick 1, the walk stops at 4.
                    int pick = RANDOM.nextInt(free), i = 0;
                    while (r.kind[i] != WhackMachineBlockEntity.NONE || pick-- > 0) i++;
                    double roll = RANDOM.nextDouble();
                    // About 7% golden, 15% decoys, the rest silverfish.
                    r.kind[i] = roll < 0.07 ? WhackMachineBlockEntity.GOLDEN
                            : roll < 0.22 ? WhackMachineBlockEntity.DECOY : WhackMachineBlockEntity.SILVERFISH;
                    r.up[i] = now;
                    // After rising, a head stays up 28 ticks at the start of play and 14 at the
                    // end; a golden one 4 ticks less.
                    r.down[i] = now + WhackMachineBlockEntity.RISE_TICKS + Math.round(28 - 14 * p)
                            - (r.kind[i] == WhackMachineBlockEntity.GOLDEN ? 4 : 0);
                    r.hit[i] = -1L;
                    r.points[i] = 0;
                    changed = true;
                    level.playSound(null, r.master, SoundEvents.SILVERFISH_AMBIENT, SoundSource.BLOCKS, 0.4f, 1.3f);
                }
                // Set even when no hole was free, so spawning waits a full gap: 14–18 ticks early,
                // 6–10 at the end.
                r.nextSpawn = now + Math.round(14 - 8 * p) + RANDOM.nextInt(5);
            }
            // Strike syncs on its own; here the block entity is only updated when a head came or
            // went.
            if (changed) sync(be, r);
        }
    }

    private static void sync(WhackMachineBlockEntity be, Round r) {
        be.update(r.score, r.combo, r.smashed, r.kind, r.up, r.down, r.hit, r.points);
    }

    /** Tickets for a final score. */
    private static int tickets(int score) {
        int t = 0;
        // Thresholds rise, so the last one met wins.
        for (int i = 0; i < TIER_SCORES.length; i++) if (score >= TIER_SCORES[i]) t = TIER_TICKETS[i];
        return t;
    }

    private static void end(MinecraftServer server, @Nullable ServerPlayer player, Round r, boolean payOut) {
        // Removed first, so the round is gone even if the level can't be found below.
        ROUNDS.remove(r.player);
        ServerLevel level = server.getLevel(r.dimension);
        // Without the level nothing is paid and the machine is not reset.
        if (level == null) return;
        WhackMachineBlockEntity be = level.isLoaded(r.master)
                && level.getBlockEntity(r.master) instanceof WhackMachineBlockEntity w ? w : null;
        int tickets = 0;
        if (player != null && payOut) {
            String name = player.getPlainTextName();
            tickets = tickets(r.score);
            if (tickets > 0) ArcadeNetworking.giveTickets(player, tickets);
            // A zero score is not submitted and gets rank -1; rank 0 brings the high-score
            // message.
            int rank = r.score > 0 ? ArcadeScoresSavedData.get(level).submit(r.master, BOARD, name, r.score) : -1;
            if (r.score > 0) ArcadeGlobalScoresSavedData.get(server).submit(BOARD, name, r.score, level);
            ArcadeProgress.onWhackSmashFinished(player, r.smashed, r.golden, tickets);
            player.sendSystemMessage(Component.translatable("minigamesarcade.silverfish_smash.final",
                    r.score, r.smashed, tickets).withStyle(tickets > 0 ? ChatFormatting.GOLD : ChatFormatting.GRAY));
            if (rank == 0) player.sendSystemMessage(Component.translatable("minigamesarcade.silverfish_smash.high_score")
                    .withStyle(ChatFormatting.AQUA));
            level.playSound(null, r.master, tickets > 0 ? SoundEvents.PLAYER_LEVELUP : SoundEvents.NOTE_BLOCK_BASS.value(),
                    SoundSource.BLOCKS, 0.8f, 1.0f);
        }
        // The machine is reset even without payout, then showing 0 tickets.
        if (be != null) be.finish(r.score, tickets, level.getGameTime(), ArcadeScoresSavedData.get(level).top(r.master, BOARD));
    }

    /** Leaves the player's round: tokens back if no swing was made, otherwise it ends and pays. */
    public static boolean quit(ServerPlayer player) {
        Round r = ROUNDS.get(player.getUUID());
        if (r == null) return false;
        // With no swing the round ends unpaid and paid tokens come back; after a swing it ends and
        // pays as if time ran out.
        boolean played = r.swings > 0;
        if (!played && !r.free) ArcadeSessions.refund(player, COST);
        end(player.level().getServer(), player, r, played);
        return true;
    }
}
