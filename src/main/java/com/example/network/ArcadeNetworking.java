/*
 * Runs paid cabinet games over custom payloads. On StartRun, handleStart checks the cabinet, reach
 * and a 750 ms cooldown, takes the tokens, grows the pot and replies with a random non-zero token
 * kept in RUNS. The client then sends SubmitScore or ForfeitRun under that token. Each path that
 * takes a run out of RUNS (submit, forfeit, a new start, disconnect) also clears the cabinet's
 * busy flag. Accepted scores pay tickets, may claim the pot and are booked through
 * finishExternalRun, which other machines also call. The helpers count, take and give items,
 * tickets and vouchers across the inventory's slots.
 */
package com.example.network;

import com.example.MiniGamesArcade;
import com.example.ModItems;
import com.example.arcade.ArcadeDailySavedData;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.PartyMode;
import com.example.arcade.ScoreEntry;
import com.example.block.ArcadeCabinetBlock;
import com.example.block.entity.ArcadeCabinetBlockEntity;
import com.example.item.TicketVoucherItem;

import io.netty.buffer.ByteBuf;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

/**
 * The arcade cabinet protocol (menu, paid runs with one-use tokens, score results, the
 * jackpot and the daily challenge) and the item and ticket helpers every machine shares.
 */
public final class ArcadeNetworking {
    /* StartRun -> RunStarted statuses, numbered as the Stacker's */
    public static final int START_OK = 0;
    /**
     * A successful start for a player with infinite materials, who paid nothing;
     * RunStartedPayload.ok treats it like START_OK.
     */
    public static final int START_FREE = 1;
    /**
     * The player had too few play tokens; nothing was taken.
     */
    public static final int START_NO_FUNDS = 2;
    /**
     * The cabinet's block entity reported a run already in progress.
     */
    public static final int START_BUSY = 3;
    /**
     * Unknown game, a game not on cabinets, Block Stacker, an unloaded or non-cabinet position, or
     * a player out of reach.
     */
    public static final int START_INVALID = 4;
    /**
     * The player's previous accepted start was less than 750 ms ago.
     */
    public static final int START_COOLDOWN = 5;

    /** Reach to a machine, in blocks from its centre. */
    private static final double REACH = 8.0;

    /**
     * Source of run tokens, which the client must echo back to submit or forfeit its run.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The live cabinet run of each player. */
    private static final Map<UUID, Run> RUNS = new ConcurrentHashMap<>();
    /**
     * Wall-clock milliseconds of each player's last accepted start, used for the cooldown and
     * cleared on disconnect.
     */
    private static final Map<UUID, Long> LAST_START = new ConcurrentHashMap<>();

    /**
     * A single board is capped at the saved data's MAX_ENTRIES entries when encoded or decoded.
     */
    private static final StreamCodec<ByteBuf, List<ScoreEntry>> BOARD =
            ScoreEntry.STREAM_CODEC.apply(ByteBufCodecs.list(ArcadeScoresSavedData.MAX_ENTRIES));
    /**
     * Up to 32 boards, one per game in ArcadeGame order, as sent in OpenArcadePayload.
     */
    private static final StreamCodec<ByteBuf, List<List<ScoreEntry>>> BOARDS =
            BOARD.apply(ByteBufCodecs.list(32));

    /**
     * token must match on submit and forfeit, startMs caps the elapsed time a submit may claim,
     * and free keeps the run from claiming the pot.
     */
    private record Run(long token, ResourceKey<Level> dimension, BlockPos pos, ArcadeGame game,
                       boolean free, long startMs) {}

    private ArcadeNetworking() {}

    /**
     * Payload types are registered for both directions before the receivers that use them; each
     * receiver moves onto the server thread through execute before touching game state.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(OpenArcadePayload.TYPE, OpenArcadePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(RunStartedPayload.TYPE, RunStartedPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ScoresPayload.TYPE, ScoresPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(JackpotWonPayload.TYPE, JackpotWonPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(DailyPayload.TYPE, DailyPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(StartRunPayload.TYPE, StartRunPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SubmitScorePayload.TYPE, SubmitScorePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ForfeitRunPayload.TYPE, ForfeitRunPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(StartRunPayload.TYPE,
                (p, ctx) -> { final ServerPlayer pl = ctx.player(); ctx.server().execute(() -> handleStart(pl, p)); });
        ServerPlayNetworking.registerGlobalReceiver(SubmitScorePayload.TYPE,
                (p, ctx) -> { final ServerPlayer pl = ctx.player(); ctx.server().execute(() -> handleSubmit(pl, p)); });
        ServerPlayNetworking.registerGlobalReceiver(ForfeitRunPayload.TYPE, (p, ctx) -> {
            final ServerPlayer pl = ctx.player();
            ctx.server().execute(() -> {
                Run run = RUNS.get(pl.getUUID());
                // A forfeit counts only with the run's own token and cabinet, and the two-argument
                // remove succeeds only if that same run is still stored, so a run already claimed
                // by a submit is not released twice.
                if (run != null && run.token() == p.token() && run.pos().equals(p.pos())
                        && RUNS.remove(pl.getUUID(), run)) {
                    release(ctx.server(), run);
                }
            });
        });
        // A player who leaves mid-run frees the cabinet and loses the cooldown entry.
        ServerPlayConnectionEvents.DISCONNECT.register((h, server) -> {
            LAST_START.remove(h.player.getUUID());
            Run run = RUNS.remove(h.player.getUUID());
            if (run != null) release(server, run);
        });
    }

    // ---------------- the cabinet ----------------

    /** Opens the cabinet menu at the cabinet's lower half: every game's board, the pot, the daily line. */
    public static void open(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        ArcadeScoresSavedData scores = ArcadeScoresSavedData.get(level);
        List<List<ScoreEntry>> boards = new ArrayList<>();
        // Boards are gathered in enum order, so the client can index them by ArcadeGame ordinal.
        for (ArcadeGame game : ArcadeGame.values()) {
            boards.add(scores.top(pos, game.id()));
        }
        // The cabinet's block entity gets the same boards.
        withCabinet(level, pos, be -> be.syncBoards(boards));
        level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(), SoundSource.BLOCKS, 0.6f, 1.2f);
        // The daily line goes out before the menu payload.
        sendDaily(player, false);
        ServerPlayNetworking.send(player, new OpenArcadePayload(pos.immutable(), boards, currentPot(player)));
    }

    private static void handleStart(ServerPlayer player, StartRunPayload payload) {
        ServerLevel level = player.level();
        // Made immutable because the position is stored in the Run and compared on later packets.
        BlockPos pos = payload.pos().immutable();
        ArcadeGame game = ArcadeGame.byId(payload.game());
        // Block Stacker runs through StackerNetworking.
        if (game == null || !game.onCabinet() || game == ArcadeGame.BLOCK_STACKER
                || !level.isLoaded(pos) || !isCabinet(level, pos) || !inReach(player, pos)) {
            // Replies with the client's raw game string, since game may be null here.
            replyStart(player, pos, payload.game(), START_INVALID);
            return;
        }
        UUID id = player.getUUID();
        long now = System.currentTimeMillis();
        Long last = LAST_START.get(id);
        // A start at 10,000 ms after one at 9,500 ms is refused, one at 10,250 passes; a refused
        // start does not move LAST_START.
        if (last != null && now - last < 750L) {
            replyStart(player, pos, game.id(), START_COOLDOWN);
            return;
        }
        // A new start ends the player's previous run.
        Run previous = RUNS.remove(id);
        // The old run is freed before the busy check, so restarting at the same cabinet finds it
        // free; the old run ends even if this new start then fails.
        if (previous != null) release(level.getServer(), previous);
        // A live run by another player keeps the cabinet busy.
        if (level.getBlockEntity(pos) instanceof ArcadeCabinetBlockEntity be && be.busy()) {
            replyStart(player, pos, game.id(), START_BUSY);
            return;
        }
        // Players with infinite materials play free and add nothing to the pot.
        boolean free = player.hasInfiniteMaterials();
        // payPlay takes nothing when the count is short, so a refused start costs nothing.
        if (!free && !payPlay(player, game.cost())) {
            replyStart(player, pos, game.id(), START_NO_FUNDS);
            return;
        }
        // Only an accepted start sets the cooldown clock.
        LAST_START.put(id, now);
        recordPaidRun(player, game, free);
        long token;
        // Zero is skipped because every refused start replies with token 0.
        do { token = RANDOM.nextLong(); } while (token == 0L);
        // The player's previous run was already removed above, so this is the only run stored for
        // the player.
        RUNS.put(id, new Run(token, level.dimension(), pos, game, free, now));
        // The cabinet stays busy with this game until release clears it.
        withCabinet(level, pos, be -> be.setBusy(true, game));
        level.playSound(player, pos, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.BLOCKS, 0.5f, 1.5f);
        ServerPlayNetworking.send(player, new RunStartedPayload(pos, game.id(), free ? START_FREE : START_OK,
                token, currentPot(player)));
    }

    private static void replyStart(ServerPlayer player, BlockPos pos, String game, int status) {
        // Refusals carry token 0 and the current pot.
        ServerPlayNetworking.send(player, new RunStartedPayload(pos, game, status, 0L, currentPot(player)));
    }

    private static void handleSubmit(ServerPlayer player, SubmitScorePayload payload) {
        // The submit must match the stored token and cabinet, and the conditional remove claims
        // the run for this call only.
        Run run = RUNS.get(player.getUUID());
        if (run == null || run.token() != payload.token() || !run.pos().equals(payload.pos())
                || !RUNS.remove(player.getUUID(), run)) {
            // Refused; the game is known only while the player has a live run.
            sendScores(player, payload.pos(), run == null ? "" : run.game().id(), -1, 0, 0, false);
            return;
        }
        // The cabinet is freed before the plausibility checks, so even a rejected score ends the
        // run.
        release(player.level().getServer(), run);
        ServerLevel level = player.level();
        ArcadeGame game = run.game();
        int score = payload.score();
        // The client's clock, but never longer than the run has lasted on the server.
        long elapsed = Math.min(payload.elapsedMs(), System.currentTimeMillis() - run.startMs());
        // A player who changed dimension since the start is refused, as is a score the game
        // rejects for the time taken; a client claim of 90,000 ms on a run the server has seen for
        // 60,000 ms is judged at 60,000.
        if (!level.dimension().equals(run.dimension()) || !game.plausible(score, elapsed)) {
            MiniGamesArcade.LOGGER.warn("Rejected implausible {} score {} from {} after {} ms",
                    game.id(), score, player.getPlainTextName(), elapsed);
            // Rejected runs get rank -1 and accepted false, and no tickets are paid.
            sendScores(player, run.pos(), game.id(), -1, 0, 0, false);
            return;
        }
        // giveTickets adds the party bonus on top of the payout.
        int tickets = game.payoutFor(score);
        if (tickets > 0) giveTickets(player, tickets);
        int jackpot = 0;
        // A tier index below 0 means no tier was reached; free runs never claim the pot.
        int tier = game.tierIndex(score);
        if (tier >= 0 && game.isJackpot(tier) && !run.free()) {
            jackpot = claimJackpot(player, game);
        }
        // Booking comes after the payouts so progress receives the tickets and jackpot already
        // paid.
        int rank = finishExternalRun(player, run.pos(), game, score, tickets, jackpot, run.free());
        sendScores(player, run.pos(), game.id(), rank, tickets, jackpot, true);
    }

    /** Answers a submit with the cabinet's board for the game and the pot. */
    private static void sendScores(ServerPlayer player, BlockPos pos, String game, int rank, int tickets,
                                   int jackpot, boolean accepted) {
        // The board is read after any submit, so an accepted score already appears in it.
        ServerPlayNetworking.send(player, new ScoresPayload(pos, game,
                ArcadeScoresSavedData.get(player.level()).top(pos, game), currentPot(player),
                rank, tickets, jackpot, accepted));
    }

    /** Frees the cabinet of a run that ended. */
    private static void release(MinecraftServer server, Run run) {
        // With no level for the stored dimension there is no cabinet to free.
        ServerLevel level = server.getLevel(run.dimension());
        if (level != null) withCabinet(level, run.pos(), be -> be.setBusy(false, null));
    }

    /**
     * Books a finished run whose tickets and jackpot the caller already paid: the machine's board
     * under the game id, the global boards, the cabinet's record, progress and the daily challenge.
     *
     * @return the 0-based rank on the machine's board, or -1
     */
    public static int finishExternalRun(ServerPlayer player, BlockPos pos, ArcadeGame game, int score,
                                        int tickets, int jackpot, boolean free) {
        ServerLevel level = player.level();
        MinecraftServer server = level.getServer();
        String name = player.getPlainTextName();
        // Only positive scores reach the boards; a zero or negative score gets rank -1.
        int rank = score > 0 ? ArcadeScoresSavedData.get(level).submit(pos, game.id(), name, score) : -1;
        if (score > 0) ArcadeGlobalScoresSavedData.get(server).submit(game.id(), name, score, level);
        // Rank 0 is a new record on this machine, which the cabinet shows.
        if (rank == 0) withCabinet(level, pos, be -> be.setTop(game, name, score));
        ArcadeDailySavedData.Challenge daily = ArcadeDailySavedData.challenge(server);
        // Reaching the target counts, so 500 against a target of 500 qualifies; a null status from
        // complete pays nothing.
        if (daily.game() == game && score >= daily.target()) {
            ArcadeDailySavedData.Status done = ArcadeDailySavedData.get(server).complete(server, player.getUUID());
            if (done != null) {
                // The daily bonus is paid in prize items without the party bonus.
                giveItems(player, ArcadeEconomy.prizeItem(), done.bonus());
                ArcadeProgress.onDailyBeaten(player, done.streak(), done.bonus());
                // justCompleted true tells the client this completion just happened.
                sendDaily(player, true);
            }
        }
        // Called for every finished run, including those with rank -1.
        ArcadeProgress.onRunFinished(player, pos, game, score, rank, tickets, jackpot, free);
        return rank;
    }

    /** Sends the player's view of today's challenge. */
    public static void sendDaily(ServerPlayer player, boolean justCompleted) {
        MinecraftServer server = player.level().getServer();
        ArcadeDailySavedData.Status s = ArcadeDailySavedData.get(server).status(server, player.getUUID());
        ServerPlayNetworking.send(player, new DailyPayload(s.challenge().game().id(), s.challenge().target(),
                s.done(), s.streak(), s.bonus(), justCompleted));
    }

    /** An arcade or golden cabinet, at its lower half. */
    public static boolean isCabinet(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Only the lower half counts, since runs and boards are keyed by that position.
        return state.getBlock() instanceof ArcadeCabinetBlock
                && state.getValue(ArcadeCabinetBlock.HALF) == DoubleBlockHalf.LOWER;
    }

    /** Runs {@code action} on the cabinet's block entity, if there is one. */
    public static void withCabinet(ServerLevel level, BlockPos pos, Consumer<ArcadeCabinetBlockEntity> action) {
        // Nothing runs for an unloaded position or a block without a cabinet entity.
        if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof ArcadeCabinetBlockEntity be) {
            action.accept(be);
        }
    }

    public static boolean inReach(ServerPlayer player, BlockPos pos) {
        // Compares squared distance to the block centre, so 8 blocks of reach gives a limit of 64.
        return player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= REACH * REACH;
    }

    // ---------------- tokens, tickets and the pot ----------------

    /** Takes the tokens of a paid play; false (and nothing taken) when the player has too few. */
    public static boolean payPlay(ServerPlayer player, int tokens) {
        return takeItems(player, ArcadeEconomy.playItem(), tokens);
    }

    /** Counts a paid run in the stats; a paid run also feeds the pot twice its cost. */
    public static void recordPaidRun(ServerPlayer player, ArcadeGame game, boolean free) {
        ArcadeProgress.onRunPaid(player, game, free);
        // A game costing 3 tokens adds 6 to the pot.
        if (!free) ArcadeJackpotSavedData.get(player.level().getServer()).add(game.cost() * 2);
    }

    public static int currentPot(ServerPlayer player) {
        return ArcadeJackpotSavedData.get(player.level().getServer()).pot();
    }

    public static int claimJackpot(ServerPlayer player, ArcadeGame game) {
        return claimJackpot(player, game.id(), game.titleKey());
    }

    /** Pays the whole pot to the player as tickets and tells every player; returns the amount. */
    public static int claimJackpot(ServerPlayer player, String gameId, String titleKey) {
        MinecraftServer server = player.level().getServer();
        String name = player.getPlainTextName();
        // claim returns the amount won, which is given as prize items in full stacks.
        int won = ArcadeJackpotSavedData.get(server).claim(name);
        giveItems(player, ArcadeEconomy.prizeItem(), won);
        server.getPlayerList().broadcastSystemMessage(Component.translatable("minigamesarcade.jackpot.broadcast",
                Component.literal(name).withStyle(ChatFormatting.AQUA), won, Component.translatable(titleKey))
                .withStyle(ChatFormatting.GOLD), false);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Only clients able to receive this payload get it; every player still gets the chat
            // line.
            if (ServerPlayNetworking.canSend(p, JackpotWonPayload.TYPE)) {
                ServerPlayNetworking.send(p, new JackpotWonPayload(name, won, gameId));
            }
        }
        return won;
    }

    /** The jukebox party bonus on a ticket award. */
    public static int hypeBonus(ServerPlayer player, int tickets) {
        return PartyMode.bonus(player, tickets);
    }

    /** Gives won tickets plus the party bonus. */
    public static void giveTickets(ServerPlayer player, int tickets) {
        // 10 tickets with a party bonus of 2 gives 12 prize items.
        giveItems(player, ArcadeEconomy.prizeItem(), tickets + hypeBonus(player, tickets));
    }

    /** Loose tickets plus what the carried vouchers are worth. */
    public static int ticketBalance(ServerPlayer player) {
        // Summed as a long so many high-value vouchers cannot wrap; the result is capped at
        // Integer.MAX_VALUE.
        long total = countItems(player, ArcadeEconomy.prizeItem());
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.is(ModItems.TICKET_VOUCHER)) {
                // Every voucher in the stack counts its full amount.
                total += (long) TicketVoucherItem.amount(stack) * stack.getCount();
            }
        }
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    /**
     * Takes tickets, loose ones first, then vouchers (change comes back as a voucher). All or
     * nothing: false when the balance is short.
     */
    public static boolean takeTickets(ServerPlayer player, int amount) {
        // Checked first so a short balance takes nothing at all.
        if (ticketBalance(player) < amount) {
            return false;
        }
        // Loose tickets go first: 30 owed with 20 loose leaves 10 for vouchers.
        int loose = Math.min(amount, countItems(player, ArcadeEconomy.prizeItem()));
        takeItems(player, ArcadeEconomy.prizeItem(), loose);
        int rest = amount - loose;
        int change = 0;
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize() && rest > 0; i++) {
            ItemStack stack = inv.getItem(i);
            // Vouchers are spent one at a time; continuing the example, one voucher worth 25 pays
            // the 10 and leaves 15 as change.
            while (rest > 0 && stack.is(ModItems.TICKET_VOUCHER) && !stack.isEmpty()) {
                int value = TicketVoucherItem.amount(stack);
                stack.shrink(1);
                change += Math.max(0, value - rest);
                rest -= Math.min(value, rest);
            }
        }
        // Marks the inventory changed after its stacks were shrunk directly.
        inv.setChanged();
        // All change returns as one new voucher, dropped at the feet if it does not fit.
        if (change > 0) giveStack(player, TicketVoucherItem.of(ModItems.TICKET_VOUCHER, change));
        return true;
    }

    // ---------------- items ----------------

    public static int countItems(ServerPlayer player, Item item) {
        Inventory inv = player.getInventory();
        int count = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /** Takes {@code count} of an item; false (and nothing taken) when the player has fewer. */
    public static boolean takeItems(ServerPlayer player, Item item, int count) {
        // A count of zero or less passes and takes nothing.
        if (countItems(player, item) < count) {
            return false;
        }
        Inventory inv = player.getInventory();
        int left = count;
        for (int i = 0; i < inv.getContainerSize() && left > 0; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.is(item)) {
                int take = Math.min(left, stack.getCount());
                stack.shrink(take);
                left -= take;
            }
        }
        inv.setChanged();
        return true;
    }

    /** Gives {@code count} of an item in full stacks; what does not fit is dropped. */
    public static void giveItems(ServerPlayer player, Item item, int count) {
        // Split into stacks of the item's maximum size: 150 at a maximum of 64 gives 64, 64 and
        // 22.
        int max = new ItemStack(item).getMaxStackSize();
        for (int left = count; left > 0; left -= max) {
            giveStack(player, new ItemStack(item, Math.min(max, left)));
        }
    }

    /** Puts a stack in the inventory, or drops it at the player's feet. */
    public static void giveStack(ServerPlayer player, ItemStack stack) {
        // When add returns false, whatever is left of the stack is dropped.
        if (!player.getInventory().add(stack)) {
            player.drop(stack, false);
        }
    }

    // ---------------- payloads ----------------

    /** Server -> client: the cabinet menu, with every game's board (by ArcadeGame ordinal) and the pot. */
    public record OpenArcadePayload(BlockPos pos, List<List<ScoreEntry>> boards, int pot)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenArcadePayload> TYPE =
                new CustomPacketPayload.Type<>(id("arcade_open"));
        /**
         * The codec's field order is the wire order, so both sides must share it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenArcadePayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, OpenArcadePayload::pos,
                        BOARDS, OpenArcadePayload::boards,
                        ByteBufCodecs.VAR_INT, OpenArcadePayload::pot,
                        OpenArcadePayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: pay for a run of {@code game} at a cabinet. */
    public record StartRunPayload(BlockPos pos, String game) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StartRunPayload> TYPE =
                new CustomPacketPayload.Type<>(id("arcade_start_run"));
        /**
         * Game ids longer than 64 characters fail to encode or decode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StartRunPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, StartRunPayload::pos,
                        ByteBufCodecs.stringUtf8(64), StartRunPayload::game,
                        StartRunPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -> client: the answer to a start, with the run's one-use token when it is ok. */
    public record RunStartedPayload(BlockPos pos, String game, int status, long token, int pot)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<RunStartedPayload> TYPE =
                new CustomPacketPayload.Type<>(id("arcade_run_started"));
        /**
         * The token is a fixed 8-byte long, while counts and status use VAR_INT.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, RunStartedPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, RunStartedPayload::pos,
                        ByteBufCodecs.stringUtf8(64), RunStartedPayload::game,
                        ByteBufCodecs.VAR_INT, RunStartedPayload::status,
                        ByteBufCodecs.LONG, RunStartedPayload::token,
                        ByteBufCodecs.VAR_INT, RunStartedPayload::pot,
                        RunStartedPayload::new);

        public boolean ok() {
            // Either successful status means a run was started.
            return status == START_OK || status == START_FREE;
        }

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: a finished run's score, under the token of its start. */
    public record SubmitScorePayload(BlockPos pos, long token, int score, long elapsedMs)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SubmitScorePayload> TYPE =
                new CustomPacketPayload.Type<>(id("arcade_submit_score"));
        /**
         * elapsedMs is the client's own measure, which handleSubmit caps by the server's clock.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SubmitScorePayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, SubmitScorePayload::pos,
                        ByteBufCodecs.LONG, SubmitScorePayload::token,
                        ByteBufCodecs.VAR_INT, SubmitScorePayload::score,
                        ByteBufCodecs.LONG, SubmitScorePayload::elapsedMs,
                        SubmitScorePayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Server -> client: the result of a submit, with the cabinet's board for the game. Rank is -1
     * off the board; {@code accepted} is false for a wrong token or an implausible score.
     */
    public record ScoresPayload(BlockPos pos, String game, List<ScoreEntry> scores, int pot, int rank,
                                int tickets, int jackpot, boolean accepted) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ScoresPayload> TYPE =
                new CustomPacketPayload.Type<>(id("arcade_scores"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ScoresPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, ScoresPayload::pos,
                        ByteBufCodecs.stringUtf8(64), ScoresPayload::game,
                        BOARD, ScoresPayload::scores,
                        ByteBufCodecs.VAR_INT, ScoresPayload::pot,
                        ByteBufCodecs.VAR_INT, ScoresPayload::rank,
                        ByteBufCodecs.VAR_INT, ScoresPayload::tickets,
                        ByteBufCodecs.VAR_INT, ScoresPayload::jackpot,
                        ByteBufCodecs.BOOL, ScoresPayload::accepted,
                        ScoresPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client -> server: give up a run; drops its token and frees the cabinet. */
    public record ForfeitRunPayload(BlockPos pos, long token) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ForfeitRunPayload> TYPE =
                new CustomPacketPayload.Type<>(id("arcade_forfeit_run"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ForfeitRunPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, ForfeitRunPayload::pos,
                        ByteBufCodecs.LONG, ForfeitRunPayload::token,
                        ForfeitRunPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -> every client: someone won the pot; {@code game} may be a machine id outside ArcadeGame. */
    public record JackpotWonPayload(String winner, int amount, String game) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<JackpotWonPayload> TYPE =
                new CustomPacketPayload.Type<>(id("arcade_jackpot_won"));
        /**
         * The winner's name is capped at 64 characters like the game id.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, JackpotWonPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.stringUtf8(64), JackpotWonPayload::winner,
                        ByteBufCodecs.VAR_INT, JackpotWonPayload::amount,
                        ByteBufCodecs.stringUtf8(64), JackpotWonPayload::game,
                        JackpotWonPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server -> client: today's challenge for this player; {@code justCompleted} shows the toast. */
    public record DailyPayload(String game, int target, boolean done, int streak, int bonus,
                               boolean justCompleted) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<DailyPayload> TYPE =
                new CustomPacketPayload.Type<>(id("arcade_daily"));
        public static final StreamCodec<RegistryFriendlyByteBuf, DailyPayload> CODEC =
                StreamCodec.composite(ByteBufCodecs.stringUtf8(64), DailyPayload::game,
                        ByteBufCodecs.VAR_INT, DailyPayload::target,
                        ByteBufCodecs.BOOL, DailyPayload::done,
                        ByteBufCodecs.VAR_INT, DailyPayload::streak,
                        ByteBufCodecs.VAR_INT, DailyPayload::bonus,
                        ByteBufCodecs.BOOL, DailyPayload::justCompleted,
                        DailyPayload::new);
        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private static Identifier id(String path) {
        // Every payload id shares the minigamesarcade namespace.
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }
}
