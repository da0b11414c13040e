/*
 * Runs the server side of the pinball machine, whose game plays on the client. A start request is
 * checked and paid for and answered with a nonzero run token. The later submit must carry that
 * token and is taken at most once. RUNS holds one open run per player and LAST_START the start
 * cooldown, both touched only from tasks posted to the server thread. An accepted result passes
 * the plausibility check, pays tickets from the tier ladder, may claim the shared jackpot, and
 * goes to the machine board and the global board before the verdict is sent back.
 */
package com.example.network;

import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadePlayerBestsSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.PinballRules;
import com.example.arcade.ScoreEntry;
import com.example.block.PinballMachineBlock;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/**
 * Creeper Pinball. The table runs on the client (PinballTable); the server takes
 * the token, hands out a one-use run token, checks the result with
 * {@link PinballRules#plausible}, pays tickets and writes the boards "pinball".
 */
public final class PinballNetworking {
    /**
     * Start answers use all six codes; FREE marks a start the player didn't pay for, and result
     * answers use only OK and INVALID.
     */
    public static final int OK = 0, FREE = 1, NO_FUNDS = 2, BUSY = 3, INVALID = 4, COOLDOWN = 5;
    /**
     * Board key shared by the machine board, the global board and personal bests.
     */
    public static final String BOARD = "pinball";
    /** Ticket ladder: reaching TIER_SCORES[i] pays TIER_TICKETS[i]. */
    public static final int[] TIER_SCORES = {50_000, 150_000, 300_000, 600_000, 1_000_000, 2_000_000, 4_000_000};
    /**
     * Must stay the same length as TIER_SCORES, whose ascending order makes the last tier reached
     * the highest.
     */
    public static final int[] TIER_TICKETS = {1, 3, 6, 10, 16, 25, 40};
    /** Flag bit of a cleared super jackpot: claims the shared jackpot on a paid run. */
    private static final int FLAG_SUPER = 2;

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * At most one open run per player; a new start replaces the entry, so the old token stops
     * matching.
     */
    private static final Map<UUID, Run> RUNS = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_START = new ConcurrentHashMap<>();
    /**
     * Score lists on the wire hold at most 20 entries.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, List<ScoreEntry>> TOP =
            ScoreEntry.STREAM_CODEC.apply(ByteBufCodecs.list(20)).cast();

    /**
     * startMs bounds both the claimed play time and how long the run keeps others off the machine.
     */
    private record Run(long token, ResourceKey<Level> dimension, BlockPos pos, boolean free, long startMs) {}

    private PinballNetworking() {}

    /**
     * No tick handler exists here: an unsubmitted run stays in RUNS until the player submits,
     * starts again or disconnects.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StartedPayload.TYPE, StartedPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ResultPayload.TYPE, ResultPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SubmitPayload.TYPE, SubmitPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(StartPayload.TYPE,
                (p, ctx) -> { final ServerPlayer pl = ctx.player(); ctx.server().execute(() -> handleStart(pl, p)); });
        ServerPlayNetworking.registerGlobalReceiver(SubmitPayload.TYPE,
                (p, ctx) -> { final ServerPlayer pl = ctx.player(); ctx.server().execute(() -> handleSubmit(pl, p)); });
        ServerPlayConnectionEvents.DISCONNECT.register((h, s) -> {
            RUNS.remove(h.player.getUUID());
            LAST_START.remove(h.player.getUUID());
        });
    }

    /** Block use on the machine's lower half: opens PinballScreen. */
    public static void open(ServerPlayer player, BlockPos lowerPos) {
        ServerLevel level = player.level();
        level.playSound(null, lowerPos, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.6f, 1.2f);
        // One payload carries the player's best, this machine's top scores and the current pot.
        ServerPlayNetworking.send(player, new OpenPayload(lowerPos.immutable(),
                ArcadePlayerBestsSavedData.get(level.getServer()).best(player.getPlainTextName(), BOARD),
                ArcadeScoresSavedData.get(level).top(lowerPos, BOARD), ArcadeNetworking.currentPot(player)));
    }

    /** Tickets for a final score. */
    public static int tickets(long score) {
        int t = 0;
        // t is overwritten, not summed, so the payout is the highest tier reached: 320,000 reaches
        // the 300,000 tier and pays 6, and anything under 50,000 pays 0.
        for (int i = 0; i < TIER_SCORES.length; i++) if (score >= TIER_SCORES[i]) t = TIER_TICKETS[i];
        return t;
    }

    private static void handleStart(ServerPlayer player, StartPayload p) {
        ServerLevel level = player.level();
        BlockPos pos = p.pos().immutable();
        int status = check(player, level, pos);
        long token = 0L;
        if (status == OK) {
            boolean free = player.hasInfiniteMaterials();
            if (!free && !ArcadeNetworking.payPlay(player, 1)) {
                status = NO_FUNDS;
            } else {
                // Each paid start adds 2 to the shared jackpot; free starts add nothing.
                if (!free) ArcadeJackpotSavedData.get(level.getServer()).add(2);
                // Zero marks a failed start in StartedPayload, so a drawn 0 is redrawn.
                do { token = RANDOM.nextLong(); } while (token == 0L);
                long now = System.currentTimeMillis();
                RUNS.put(player.getUUID(), new Run(token, level.dimension(), pos, free, now));
                LAST_START.put(player.getUUID(), now);
                ArcadeProgress.onPinballStarted(player, free);
                level.playSound(null, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.5f, 1.5f);
                // Any other status leaves token at 0.
                status = free ? FREE : OK;
            }
        }
        ServerPlayNetworking.send(player, new StartedPayload(status, token, ArcadeNetworking.currentPot(player)));
    }

    /**
     * Returns the first failure in this order: position, block or reach gives INVALID, then the
     * 750 ms cooldown, then another player's recent run on this machine.
     */
    private static int check(ServerPlayer player, ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof PinballMachineBlock)
                || !ArcadeNetworking.inReach(player, pos)) return INVALID;
        long now = System.currentTimeMillis();
        Long last = LAST_START.get(player.getUUID());
        // The cooldown counts from the last successful start only; a start 500 ms after it gets
        // COOLDOWN.
        if (last != null && now - last < 750L) return COOLDOWN;
        for (var e : RUNS.entrySet()) {
            Run r = e.getValue();
            // A run left unsubmitted stops blocking the machine after 20 minutes.
            if (!e.getKey().equals(player.getUUID()) && r.pos.equals(pos)
                    && r.dimension.equals(level.dimension()) && now - r.startMs < 20 * 60_000L) return BUSY;
        }
        return OK;
    }

    private static void handleSubmit(ServerPlayer player, SubmitPayload p) {
        Run run = RUNS.get(player.getUUID());
        // Unknown or stale tokens are dropped with no answer at all.
        if (run == null || run.token != p.token()) return;
        // Removed before any check, so the token is spent even when the result is rejected, and a
        // second submit can't pay again.
        RUNS.remove(player.getUUID());
        // Scores go to the level the run started in, not wherever the player now stands.
        ServerLevel level = player.level().getServer().getLevel(run.dimension);
        // The claimed play time can't exceed the server's own clock (plus a little lag).
        long elapsed = Math.min(p.elapsedMs(), System.currentTimeMillis() - run.startMs + 2_000L);
        // A claim of 600,000 ms on a run started 100 s ago is judged as 102,000 ms.
        if (level == null || !PinballRules.plausible(p.score(), p.jackpots(), p.flags(), elapsed)) {
            ServerPlayNetworking.send(player, new ResultPayload(p.token(), INVALID, 0, 0, 0, -1, 0, List.of(),
                    ArcadeNetworking.currentPot(player)));
            return;
        }
        int score = (int) p.score();
        String name = player.getPlainTextName();
        int tickets = tickets(score);
        // Tickets are paid on free runs too; only the jackpot claim below needs a paid run.
        if (tickets > 0) ArcadeNetworking.giveTickets(player, tickets);
        int jackpot = 0;
        if ((p.flags() & FLAG_SUPER) != 0 && !run.free) {
            jackpot = ArcadeNetworking.claimJackpot(player, BOARD, "minigamesarcade.game.pinball");
        }
        // A zero score goes on neither board and ranks -1.
        int rank = score > 0 ? ArcadeScoresSavedData.get(level).submit(run.pos, BOARD, name, score) : -1;
        if (score > 0) ArcadeGlobalScoresSavedData.get(level.getServer()).submit(BOARD, name, score, level);
        // Progress receives the total reward, tickets plus any jackpot.
        ArcadeProgress.onPinballFinished(player, score, p.jackpots(), p.flags(), tickets + jackpot);
        // The level-up sound plays when any tickets were won, a bass note otherwise.
        level.playSound(null, run.pos, tickets > 0 ? SoundEvents.PLAYER_LEVELUP : SoundEvents.NOTE_BLOCK_BASS.value(),
                SoundSource.BLOCKS, 0.6f, 1.2f);
        ServerPlayNetworking.send(player, new ResultPayload(p.token(), OK, score, tickets, jackpot, rank,
                ArcadePlayerBestsSavedData.get(level.getServer()).best(name, BOARD),
                ArcadeScoresSavedData.get(level).top(run.pos, BOARD), ArcadeNetworking.currentPot(player)));
    }

    /** Opens PinballScreen: the player's best, the machine's top 5 and the jackpot pot. */
    public record OpenPayload(BlockPos pos, int best, List<ScoreEntry> top, int pot) implements CustomPacketPayload {
        public static final Type<OpenPayload> TYPE = new Type<>(id("pinball_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, OpenPayload::pos, ByteBufCodecs.VAR_INT, OpenPayload::best,
                TOP, OpenPayload::top, ByteBufCodecs.VAR_INT, OpenPayload::pot, OpenPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C2S: insert a token at the machine. */
    public record StartPayload(BlockPos pos) implements CustomPacketPayload {
        public static final Type<StartPayload> TYPE = new Type<>(id("pinball_start"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StartPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, StartPayload::pos, StartPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Answer to a start: status (OK/FREE start a game), the run token to submit with, the pot. */
    public record StartedPayload(int status, long token, int pot) implements CustomPacketPayload {
        public static final Type<StartedPayload> TYPE = new Type<>(id("pinball_started"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StartedPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, StartedPayload::status, ByteBufCodecs.LONG, StartedPayload::token,
                ByteBufCodecs.VAR_INT, StartedPayload::pot, StartedPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** C2S: the finished game as the table counted it (flags: PinballTable.FLAG_* bits). */
    public record SubmitPayload(long token, long score, int jackpots, int flags, long elapsedMs)
            implements CustomPacketPayload {
        public static final Type<SubmitPayload> TYPE = new Type<>(id("pinball_submit"));
        /**
         * score and elapsedMs travel as VarLong, so small values take few bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SubmitPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.LONG, SubmitPayload::token, ByteBufCodecs.VAR_LONG, SubmitPayload::score,
                ByteBufCodecs.VAR_INT, SubmitPayload::jackpots, ByteBufCodecs.VAR_INT, SubmitPayload::flags,
                ByteBufCodecs.VAR_LONG, SubmitPayload::elapsedMs, SubmitPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** The verdict: status OK or INVALID (rejected), tickets and jackpot paid, the machine-board
     *  rank (-1 none), the player's best, the machine's top 5 and the pot. */
    public record ResultPayload(long token, int status, int score, int tickets, int jackpot, int rank, int best,
                                List<ScoreEntry> top, int pot) implements CustomPacketPayload {
        public static final Type<ResultPayload> TYPE = new Type<>(id("pinball_result"));
        // Rank is written offset by one.
        public static final StreamCodec<RegistryFriendlyByteBuf, ResultPayload> CODEC = StreamCodec.of((buf, p) -> {
            buf.writeLong(p.token);
            buf.writeVarInt(p.status);
            buf.writeVarInt(p.score);
            buf.writeVarInt(p.tickets);
            buf.writeVarInt(p.jackpot);
            // This turns the -1 for no rank into 0 on the wire, where a negative VarInt would take
            // five bytes; the decoder subtracts the one back.
            buf.writeVarInt(p.rank + 1);
            buf.writeVarInt(p.best);
            TOP.encode(buf, p.top);
            buf.writeVarInt(p.pot);
        }, buf -> new ResultPayload(buf.readLong(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt(), buf.readVarInt() - 1, buf.readVarInt(), TOP.decode(buf), buf.readVarInt()));
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Same namespace as the photo booth's payload ids.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }
}
