/*
 * Runs the server side of the arcade's three shop machines: the change machine, the prize counter
 * and the ticket muncher. Each open method plays a sound and sends an OpenShopPayload carrying the
 * machine kind and the player's current pot. Client requests arrive as Change, BuyPrize or Munch
 * payloads and are moved onto the server thread. There they pass block and reach validation,
 * argument checks and a per-player cooldown before any items move. Every handler path ends in
 * exactly one ShopResultPayload reply. The only shared state is the LAST_ACTION cooldown map,
 * which is cleared when a player disconnects.
 */
package com.example.network;

import com.example.arcade.ArcadeEconomy;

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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ShopNetworking {

    // Result kinds.
    public static final int RESULT_OK = 0;
    /**
     * These codes go on the wire as plain ints in ShopResultPayload.result, so sender and receiver
     * must agree on the numbers.
     */
    public static final int RESULT_NO_FUNDS = 1;
    public static final int RESULT_INVALID = 2;
    /**
     * Returned when throttled() sees a request less than ACTION_COOLDOWN_MS after the same
     * player's previous one.
     */
    public static final int RESULT_SLOW_DOWN = 3; // rate-limited
    /**
     * Produced only by handleBuy, when the found prize reports soldOut().
     */
    public static final int RESULT_SOLD_OUT = 4;

    // Which open-screen to show.
    public static final int KIND_CHANGE = 0;
    /**
     * The same KIND values fill ShopResultPayload.kind, which ties each result to the screen type
     * it answers.
     */
    public static final int KIND_PRIZE = 1;
    public static final int KIND_MUNCHER = 2;

    /** Upper bound for the total on a single voucher. */
    public static final int MAX_VOUCHER = 1_000_000;

    /** Minimum gap (ms) between accepted economy actions per player. */
    private static final long ACTION_COOLDOWN_MS = 120;
    /**
     * Maps a player UUID to the wall-clock millis of their last request that reached the throttle
     * check, whether or not it was accepted. The map is concurrent and is pruned on disconnect, so
     * it holds only connected players.
     */
    private static final Map<UUID, Long> LAST_ACTION = new ConcurrentHashMap<>();

    /**
     * Every payload type path is created in the "minigamesarcade" namespace, so each path must be
     * unique within this mod.
     */
    private static Identifier id(String p) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", p);
    }

    private ShopNetworking() {
    }

    // ── Payloads ──────────────────────────────────────────────────────

    /** Opens a shop screen (change machine, prize counter or muncher) on the client. */
    public record OpenShopPayload(BlockPos pos, int kind, int pot) implements CustomPacketPayload {
        public static final Type<OpenShopPayload> TYPE = new Type<>(id("open_shop"));
        /**
         * The composite writes fields in the listed order (pos, kind, pot), and decoding reads
         * them back in that same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenShopPayload> CODEC =
            StreamCodec.composite(
                BlockPos.STREAM_CODEC, OpenShopPayload::pos,
                ByteBufCodecs.VAR_INT, OpenShopPayload::kind,
                ByteBufCodecs.VAR_INT, OpenShopPayload::pot,
                OpenShopPayload::new
            );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Trade N emeralds (held in inventory) for play tokens at a 1:4 rate. */
    public record ChangePayload(BlockPos pos, int emeralds) implements CustomPacketPayload {
        public static final Type<ChangePayload> TYPE = new Type<>(id("change"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ChangePayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ChangePayload::pos,
            ByteBufCodecs.VAR_INT, ChangePayload::emeralds,
            ChangePayload::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Buy one prize shop-catalog entry (by id) at the prize counter. */
    public record BuyPrizePayload(BlockPos pos, String prize) implements CustomPacketPayload {
        public static final Type<BuyPrizePayload> TYPE = new Type<>(id("buy_prize"));
        /**
         * The prize id is capped at 128 UTF-8 characters, so a longer id fails to decode and never
         * reaches handleBuy.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, BuyPrizePayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, BuyPrizePayload::pos,
            ByteBufCodecs.stringUtf8(128), BuyPrizePayload::prize,
            BuyPrizePayload::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Tickets → voucher via the muncher. {@code merge} folds all carried
     *  vouchers into the new one; {@code amount} -1 = all tickets. */
    public record MunchPayload(BlockPos pos, int amount, boolean merge) implements CustomPacketPayload {
        public static final Type<MunchPayload> TYPE = new Type<>(id("munch"));
        /**
         * Because amount is a signed VAR_INT, the -1 "all tickets" marker survives encoding.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MunchPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, MunchPayload::pos,
            ByteBufCodecs.VAR_INT, MunchPayload::amount,
            ByteBufCodecs.BOOL, MunchPayload::merge,
            MunchPayload::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server → client purchase/trade outcome; {@code what} is the prize id,
     *  "tokens" or "voucher". */
    public record ShopResultPayload(int kind, int result, String what, int amount) implements CustomPacketPayload {
        public static final Type<ShopResultPayload> TYPE = new Type<>(id("shop_result"));
        /**
         * The what field has the same 128-character cap as incoming prize ids, so echoing
         * payload.prize() back in handleBuy always fits.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ShopResultPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ShopResultPayload::kind,
            ByteBufCodecs.VAR_INT, ShopResultPayload::result,
            ByteBufCodecs.stringUtf8(128), ShopResultPayload::what,
            ByteBufCodecs.VAR_INT, ShopResultPayload::amount,
            ShopResultPayload::new
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ── Registration ──────────────────────────────────────────────────

    public static void register() {
        // Payload types are registered before the receivers that use them; Fabric requires a type
        // to be registered before a receiver or send can use it.
        PayloadTypeRegistry.clientboundPlay().register(OpenShopPayload.TYPE, OpenShopPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ShopResultPayload.TYPE, ShopResultPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ChangePayload.TYPE, ChangePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(BuyPrizePayload.TYPE, BuyPrizePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(MunchPayload.TYPE, MunchPayload.CODEC);
        // Receivers run off the main thread. The player is captured here and the work is handed to
        // the server thread with execute, so all inventory and world changes happen there.
        ServerPlayNetworking.registerGlobalReceiver(MunchPayload.TYPE, (pl, ctx) -> {
            ServerPlayer sp = ctx.player();
            ctx.server().execute(() -> handleMunch(sp, pl));
        });

        ServerPlayNetworking.registerGlobalReceiver(ChangePayload.TYPE, (pl, ctx) -> {
            ServerPlayer sp = ctx.player();
            ctx.server().execute(() -> handleChange(sp, pl));
        });
        ServerPlayNetworking.registerGlobalReceiver(BuyPrizePayload.TYPE, (pl, ctx) -> {
            ServerPlayer sp = ctx.player();
            ctx.server().execute(() -> handleBuy(sp, pl));
        });
        // Dropping the entry on disconnect keeps the cooldown map from growing, and gives a
        // rejoining player no leftover cooldown.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
            LAST_ACTION.remove(handler.player.getUUID()));
    }

    // ── Opening ───────────────────────────────────────────────────────

    public static void openChangeMachine(ServerPlayer player, BlockPos pos) {
        // A null source player makes the sound broadcast to every nearby player, including the one
        // opening the machine.
        player.level().playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(),
            SoundSource.BLOCKS, 0.5F, 1.2F);
        // The pot value comes from ArcadeNetworking.currentPot at open time and is not refreshed
        // while the screen stays open.
        ServerPlayNetworking.send(player, new OpenShopPayload(pos, KIND_CHANGE,
            ArcadeNetworking.currentPot(player)));
    }

    public static void openPrizeCounter(ServerPlayer player, BlockPos pos) {
        player.level().playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME.value(),
            SoundSource.BLOCKS, 0.5F, 1.4F);
        // Send the current prize catalog before opening the screen.
        PrizeAdminNetworking.sync(player);
        ServerPlayNetworking.send(player, new OpenShopPayload(pos, KIND_PRIZE,
            ArcadeNetworking.currentPot(player)));
    }

    public static void openMuncher(ServerPlayer player, BlockPos pos) {
        player.level().playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(),
            SoundSource.BLOCKS, 0.5F, 0.9F);
        ServerPlayNetworking.send(player, new OpenShopPayload(pos, KIND_MUNCHER,
            ArcadeNetworking.currentPot(player)));
    }

    // ── Handlers ──────────────────────────────────────────────────────

    private static void handleMunch(ServerPlayer player, MunchPayload payload) {
        BlockPos pos = payload.pos();
        // Block, loaded-chunk and reach checks come before anything else, so a bad position costs
        // no cooldown and moves no items.
        if (!valid(player, pos, com.example.block.TicketMuncherBlock.class)) {
            reply(player, KIND_MUNCHER, RESULT_INVALID, "voucher", 0);
            return;
        }
        // Only -1 (all tickets) or a positive count is accepted. For example, 0 or -5 yields
        // RESULT_INVALID.
        if (payload.amount() == 0 || payload.amount() < -1) {
            reply(player, KIND_MUNCHER, RESULT_INVALID, "voucher", 0);
            return;
        }
        // The throttle runs after validation, so malformed requests do not reset the player's
        // cooldown timestamp.
        if (throttled(player)) {
            reply(player, KIND_MUNCHER, RESULT_SLOW_DOWN, "voucher", 0);
            return;
        }
        int tickets = ArcadeNetworking.countItems(player, ArcadeEconomy.prizeItem());
        // The take is clamped to the tickets actually held. With 30 tickets, a request for 50 or
        // for -1 takes 30, and a request for 10 takes 10.
        int take = payload.amount() < 0 ? tickets : Math.min(tickets, payload.amount());
        // The total is a long so that summed voucher values cannot overflow an int before the
        // MAX_VOUCHER check.
        long out = take;
        int carried = 0; // number of voucher items carried
        if (payload.merge()) {
            // Add the value of every carried voucher to the new total.
            net.minecraft.world.entity.player.Inventory inv = player.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack st = inv.getItem(i);
                if (st.is(com.example.ModItems.TICKET_VOUCHER)) {
                    // Each voucher in a stack carries the full amount, so the value is multiplied
                    // by the count. For example, a stack of 3 vouchers worth 50 adds 150.
                    out += (long) com.example.item.TicketVoucherItem.amount(st) * st.getCount();
                    carried += st.getCount();
                }
            }
        }
        // A single voucher and no tickets would only reprint the same voucher.
        boolean onlyReprint = carried == 1 && take == 0;
        // A total of 0 or less, or a lone voucher with no tickets, is reported as RESULT_NO_FUNDS,
        // while a total above MAX_VOUCHER is RESULT_INVALID. Two carried vouchers with no tickets
        // still pass, since merging them produces a new total.
        if (out <= 0 || out > MAX_VOUCHER || onlyReprint) {
            reply(player, KIND_MUNCHER, out > MAX_VOUCHER ? RESULT_INVALID : RESULT_NO_FUNDS, "voucher", 0);
            return;
        }
        // Consume tickets, then (on merge) clear every carried voucher
        // and hand over the one merged voucher.
        ArcadeNetworking.takeItems(player, ArcadeEconomy.prizeItem(), take);
        // Vouchers are cleared only after the total has been checked, so a rejected merge leaves
        // the inventory untouched.
        if (payload.merge()) {
            net.minecraft.world.entity.player.Inventory inv = player.getInventory();
            for (int i = 0; i < inv.getContainerSize(); i++) {
                if (inv.getItem(i).is(com.example.ModItems.TICKET_VOUCHER))
                    inv.setItem(i, ItemStack.EMPTY);
            }
            // Marks the inventory changed after the direct setItem writes.
            inv.setChanged();
        }
        // The cast to int cannot overflow, because out was just checked to be at most MAX_VOUCHER.
        ArcadeNetworking.giveStack(player,
            com.example.item.TicketVoucherItem.of(com.example.ModItems.TICKET_VOUCHER, (int) out));
        player.level().playSound(null, pos, SoundEvents.GENERIC_EAT.value(),
            SoundSource.BLOCKS, 0.6F, 1.4F);
        player.level().playSound(null, pos, SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT,
            SoundSource.BLOCKS, 0.7F, 1.2F);
        com.example.arcade.ArcadeProgress.onVoucherPrinted(player, (int) out);
        reply(player, KIND_MUNCHER, RESULT_OK, "voucher", (int) out);
    }

    /**
     * The && chain short-circuits: isLoaded comes first, so getBlockState is never asked about an
     * unloaded chunk, and the block-class match is checked before the reach test.
     */
    private static boolean valid(ServerPlayer player, BlockPos pos,
                                 Class<? extends net.minecraft.world.level.block.Block> block) {
        ServerLevel level = player.level();
        return level.isLoaded(pos)
            && block.isInstance(level.getBlockState(pos).getBlock())
            && ArcadeNetworking.inReach(player, pos);
    }

    /** Records this action; true = too soon after the previous one, reject it. */
    private static boolean throttled(ServerPlayer player) {
        // put both records this attempt and returns the previous time, so even rejected requests
        // move the window forward. For example, requests at 0, 100 and 200 ms give accept, reject
        // (100 < 120) and reject (200 − 100 = 100 < 120).
        long now = System.currentTimeMillis();
        Long prev = LAST_ACTION.put(player.getUUID(), now);
        return prev != null && now - prev < ACTION_COOLDOWN_MS;
    }

    private static void handleChange(ServerPlayer player, ChangePayload payload) {
        BlockPos pos = payload.pos();
        if (!valid(player, pos, com.example.block.ChangeMachineBlock.class)) {
            reply(player, KIND_CHANGE, RESULT_INVALID, "tokens", 0);
            return;
        }
        // Each request must ask for between 1 and 16 emeralds; anything outside that range is
        // invalid before it is compared with the inventory.
        if (payload.emeralds() < 1 || payload.emeralds() > 16) {
            reply(player, KIND_CHANGE, RESULT_INVALID, "tokens", 0);
            return;
        }
        if (throttled(player)) {
            reply(player, KIND_CHANGE, RESULT_SLOW_DOWN, "tokens", 0);
            return;
        }
        // The amount is clamped to the emeralds the player owns. For example, asking for 16 while
        // holding 5 trades 5.
        int emeralds = Math.min(payload.emeralds(),
            ArcadeNetworking.countItems(player, Items.EMERALD));
        // If the player holds no emeralds, or takeItems reports failure, the reply is
        // RESULT_NO_FUNDS and no tokens are given.
        if (emeralds < 1 || !ArcadeNetworking.takeItems(player, Items.EMERALD, emeralds)) {
            reply(player, KIND_CHANGE, RESULT_NO_FUNDS, "tokens", 0);
            return;
        }
        // The rate is 4 tokens per emerald, so one request yields at most 16 × 4 = 64 tokens.
        int tokens = emeralds * 4;
        ArcadeNetworking.giveItems(player, ArcadeEconomy.playItem(), tokens);
        // Passing the player as the sound source excludes that player from the server broadcast,
        // unlike the null source used in the open methods.
        player.level().playSound(player, pos, SoundEvents.AMETHYST_BLOCK_CHIME,
            SoundSource.BLOCKS, 0.7F, 1.6F);
        com.example.arcade.ArcadeProgress.onTokensBought(player, tokens);
        reply(player, KIND_CHANGE, RESULT_OK, "tokens", tokens);
    }

    private static void handleBuy(ServerPlayer player, BuyPrizePayload payload) {
        BlockPos pos = payload.pos();
        // The prize is looked up before position validation, so an unknown id and a bad block both
        // give RESULT_INVALID, echoing the raw requested id.
        ArcadeEconomy.Prize prize = com.example.arcade.CustomPrizes
            .find(player.level().getServer(), payload.prize());
        if (prize == null || !valid(player, pos, com.example.block.PrizeCounterBlock.class)) {
            reply(player, KIND_PRIZE, RESULT_INVALID, payload.prize(), 0);
            return;
        }
        if (throttled(player)) {
            // From here on, replies carry the catalog's prize.id() rather than the client-sent
            // string.
            reply(player, KIND_PRIZE, RESULT_SLOW_DOWN, prize.id(), 0);
            return;
        }
        if (prize.soldOut()) {
            reply(player, KIND_PRIZE, RESULT_SOLD_OUT, prize.id(), 0);
            return;
        }
        // Players with infinite materials and prizes priced 0 or less skip payment, but the
        // success reply still reports prize.price().
        boolean creative = player.hasInfiniteMaterials();
        if (!creative && prize.price() > 0
                && !ArcadeNetworking.takeTickets(player, prize.price())) {
            reply(player, KIND_PRIZE, RESULT_NO_FUNDS, prize.id(), prize.price());
            return;
        }
        // Only prizes with a positive stock are counted down through CustomPrizes.sold, and only
        // then is the updated catalog broadcast.
        if (prize.stock() > 0) {
            com.example.arcade.CustomPrizes.sold(player.level().getServer(), prize.id());
            PrizeAdminNetworking.broadcast(player.level().getServer());
        }
        // Each reward stack is copied before it is given, so the stacks returned by
        // prize.rewards() are not handed to the player themselves.
        for (ItemStack stack : prize.rewards().get()) {
            ArcadeNetworking.giveStack(player, stack.copy());
        }
        player.level().playSound(player, pos, SoundEvents.PLAYER_LEVELUP,
            SoundSource.BLOCKS, 0.5F, 1.5F);
        com.example.arcade.ArcadeProgress.onPrizeBought(player, prize);
        reply(player, KIND_PRIZE, RESULT_OK, prize.id(), prize.price());
    }

    private static void reply(ServerPlayer player, int kind, int result, String what, int amount) {
        ServerPlayNetworking.send(player, new ShopResultPayload(kind, result, what, amount));
    }
}
