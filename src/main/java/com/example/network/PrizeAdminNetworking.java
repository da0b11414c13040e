/*
 * Runs the Prize Counter admin channel and keeps every client's copy of the prize overrides
 * current. register() sets up CustomPrizes, registers one clientbound sync payload and one
 * serverbound action payload, and hooks player join and data-pack reload. Each incoming action
 * moves to the server thread. It is then checked for gamemaster permission, a loaded Prize Counter
 * block at the sent position, and reach, and is dispatched by its action code. Every outcome is
 * reported to the acting player as a ShopResultPayload tagged KIND_ADMIN. Only successful actions
 * end in a broadcast of the new list to all online players.
 */
package com.example.network;

import com.example.MiniGamesArcade;
import com.example.arcade.CustomPrizes;
import com.example.block.PrizeCounterBlock;

import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

/**
 * Client/server channel for Prize Counter administration: syncing the admin-managed prize overrides (plus whether
 * built-ins are replaced) to clients, and the admin add/remove/restock actions.
 */
public final class PrizeAdminNetworking {
    // Actions
    public static final int ACTION_ADD = 0;
    /**
     * These are the values of AdminPayload.action. Any other value gets an "invalid" reply and
     * changes nothing.
     */
    public static final int ACTION_REMOVE = 1;
    public static final int ACTION_RESTOCK = 2;

    /** {@code ShopResultPayload} code for Prize Counter admin feedback. */
    public static final int KIND_ADMIN = 3;

    /**
     * This is the most entries a SyncPayload list may carry, because the list codec rejects longer
     * lists. The add handler caps admin entries at 512, which is below this limit.
     */
    public static final int MAX_SYNC = 1024;

    /**
     * All of this channel's payload ids live in the minigamesarcade namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    private PrizeAdminNetworking() {}

    /**
     * Payload types are registered before the receiver, because Fabric refuses a global receiver
     * for an unregistered type.
     */
    public static void register() {
        CustomPrizes.register();
        PayloadTypeRegistry.clientboundPlay().register(SyncPayload.TYPE, SyncPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AdminPayload.TYPE, AdminPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(
                AdminPayload.TYPE,
                (payload, context) -> {
                    ServerPlayer player = context.player();
                    // The receiver runs off the server thread, so the player is captured here and
                    // all world and prize access is deferred to the server thread.
                    context.server().execute(() -> handleAdmin(player, payload));
                });

        // A joining player gets a snapshot that includes their own admin flag.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> sync(handler.player));
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register(
                (server, resources, success) -> {
                    // The server-side prize data is invalidated before broadcasting, so clients
                    // receive the reloaded entries rather than stale ones.
                    CustomPrizes.invalidateServer();
                    broadcast(server);
                });
    }

    /**
     * The result is sent to clients as the admin flag, and it is checked again on every incoming
     * action.
     */
    public static boolean isAdmin(ServerPlayer player) {
        return player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    /** Snapshot of the override overlay for {@code player} (including whether they can administer). */
    public static void sync(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        ServerPlayNetworking.send(
                player, new SyncPayload(CustomPrizes.replacesBuiltin(), isAdmin(player), CustomPrizes.syncEntries(server)));
    }

    public static void broadcast(MinecraftServer server) {
        // The entries and replace flag are computed once and shared, while the admin flag is
        // evaluated separately for each recipient.
        List<CustomPrizes.Entry> entries = CustomPrizes.syncEntries(server);
        boolean replace = CustomPrizes.replacesBuiltin();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            ServerPlayNetworking.send(p, new SyncPayload(replace, isAdmin(p), entries));
        }
    }

    private static void handleAdmin(ServerPlayer player, AdminPayload payload) {
        MinecraftServer server = player.level().getServer();
        BlockPos pos = payload.pos();
        // Permission is checked first, so a non-admin gets "no_permission" whatever the position.
        if (!isAdmin(player)) {
            reply(player, ShopNetworking.RESULT_INVALID, "no_permission", 0);
            return;
        }
        // The loaded check comes before reading the block state, and the action must target an
        // actual Prize Counter within reach.
        if (!player.level().isLoaded(pos)
                || !(player.level().getBlockState(pos).getBlock() instanceof PrizeCounterBlock)
                || !ArcadeNetworking.inReach(player, pos)) {
            reply(player, ShopNetworking.RESULT_INVALID, "invalid", 0);
            return;
        }

        switch (payload.action()) {
            case ACTION_ADD -> {
                // The prize item comes from the server's view of the main hand. Only price,
                // category and stock are taken from the payload.
                ItemStack held = player.getMainHandItem();
                if (held.isEmpty()) {
                    reply(player, ShopNetworking.RESULT_INVALID, "empty_hand", 0);
                    return;
                }
                // New prizes are refused once 512 admin entries exist.
                if (CustomPrizes.adminCount(server) >= 512) {
                    reply(player, ShopNetworking.RESULT_INVALID, "full", 0);
                    return;
                }
                CustomPrizes.Entry e =
                        CustomPrizes.addAdmin(server, held, payload.price(), payload.category(), payload.stock());
                MiniGamesArcade.LOGGER.info(
                        "{} added Prize Counter prize {} x{} for {} tickets ({})",
                        player.getName().getString(),
                        held.getItem(),
                        held.getCount(),
                        e.price(),
                        e.id());
                // With a null source player the chime is heard by everyone near the counter,
                // including the admin.
                player.level().playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME.value(), SoundSource.BLOCKS, 0.6f, 1.6f);
                // The reply reports the price stored on the returned entry, not the raw requested
                // price.
                reply(player, ShopNetworking.RESULT_OK, "added", e.price());
            }
            case ACTION_REMOVE -> {
                // The entry is removed by its prize id, and an unknown id replies "not_found"
                // without broadcasting.
                if (!CustomPrizes.removeAdmin(server, payload.prize())) {
                    reply(player, ShopNetworking.RESULT_INVALID, "not_found", 0);
                    return;
                }
                reply(player, ShopNetworking.RESULT_OK, "removed", 0);
            }
            case ACTION_RESTOCK -> {
                CustomPrizes.restock(server, payload.prize());
                reply(player, ShopNetworking.RESULT_OK, "restocked", 0);
            }
            // An unknown action returns before the broadcast, so clients are not resynced.
            default -> {
                reply(player, ShopNetworking.RESULT_INVALID, "invalid", 0);
                return;
            }
        }
        // This is reached only by the three successful branches.
        broadcast(server);
    }

    private static void reply(ServerPlayer player, int result, String what, int amount) {
        ServerPlayNetworking.send(player, new ShopNetworking.ShopResultPayload(KIND_ADMIN, result, what, amount));
    }

    /** Server -> client: override flag, admin flag, and the admin overlay entries. */
    public record SyncPayload(boolean replaceBuiltin, boolean admin, List<CustomPrizes.Entry> entries)
            implements CustomPacketPayload {
        /**
         * The clientbound payload type is identified as "custom_prizes".
         */
        public static final CustomPacketPayload.Type<SyncPayload> TYPE =
                new CustomPacketPayload.Type<>(PrizeAdminNetworking.id("custom_prizes"));
        /**
         * Fields are encoded in this order: replace flag, admin flag, then at most MAX_SYNC
         * entries.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SyncPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL,
                SyncPayload::replaceBuiltin,
                ByteBufCodecs.BOOL,
                SyncPayload::admin,
                CustomPrizes.Entry.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_SYNC)),
                SyncPayload::entries,
                SyncPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client -> server: an admin counter action. */
    public record AdminPayload(BlockPos pos, int action, String prize, int price, String category, int stock)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<AdminPayload> TYPE =
                new CustomPacketPayload.Type<>(PrizeAdminNetworking.id("custom_prize_admin"));
        /**
         * Fields are encoded in constructor order. The prize id is capped at 128 UTF-8 characters
         * and the category at 32, and longer strings fail to encode or decode. ADD reads price,
         * category and stock, while REMOVE and RESTOCK read only prize.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AdminPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC,
                AdminPayload::pos,
                ByteBufCodecs.VAR_INT,
                AdminPayload::action,
                ByteBufCodecs.stringUtf8(128),
                AdminPayload::prize,
                ByteBufCodecs.VAR_INT,
                AdminPayload::price,
                ByteBufCodecs.stringUtf8(32),
                AdminPayload::category,
                ByteBufCodecs.VAR_INT,
                AdminPayload::stock,
                AdminPayload::new);

        @Override
        public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
