/*
 * Runs a two-way exchange for configuring a leaderboard. openConfig follows the clicked block
 * entity to its controller, checks canConfigure, and sends the controller's position and current
 * config. The client answers with SaveConfigPayload. Its receiver moves the work onto the server
 * thread, where save resolves the position again, checks that it is loaded, that the player is
 * within range and still allowed, and only then calls applyConfig on the controller. Both payload
 * types and the receiver are bound in register().
 */
package com.example.network;

import com.example.block.entity.LeaderboardBlockEntity;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Leaderboard config: the server sends the controller's current config to a player allowed to
 * configure it, and validates and applies the games / rows / scope / theme / cycle the client
 * sends back.
 */
public final class LeaderboardNetworking {
    /** Controller position + current config, sent to the player on open. */
    public record OpenConfigPayload(BlockPos pos, String games, int rows, int scope, int theme,
                                    int cycle, int wallW, int wallH)
            implements CustomPacketPayload {
        public static final Type<OpenConfigPayload> TYPE =
                new Type<OpenConfigPayload>(id("leaderboard_open"));

        /**
         * stringUtf8(512) caps games at 512 characters, and the codec rejects longer strings; the
         * wall size goes to the client for display only, since the save payload does not send it
         * back.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenConfigPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, OpenConfigPayload::pos,
                        ByteBufCodecs.stringUtf8(512), OpenConfigPayload::games,
                        ByteBufCodecs.VAR_INT, OpenConfigPayload::rows,
                        ByteBufCodecs.VAR_INT, OpenConfigPayload::scope,
                        ByteBufCodecs.VAR_INT, OpenConfigPayload::theme,
                        ByteBufCodecs.VAR_INT, OpenConfigPayload::cycle,
                        ByteBufCodecs.VAR_INT, OpenConfigPayload::wallW,
                        ByteBufCodecs.VAR_INT, OpenConfigPayload::wallH,
                        OpenConfigPayload::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Client → server apply request. The block pos is resolved to its controller server-side; the
     * wall size is not part of this payload.
     */
    public record SaveConfigPayload(BlockPos pos, String games, int rows, int scope, int theme, int cycle)
            implements CustomPacketPayload {
        public static final Type<SaveConfigPayload> TYPE =
                new Type<SaveConfigPayload>(id("leaderboard_save"));

        /**
         * The client can send any values here, so save checks them before they reach the
         * controller.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SaveConfigPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, SaveConfigPayload::pos,
                        ByteBufCodecs.stringUtf8(512), SaveConfigPayload::games,
                        ByteBufCodecs.VAR_INT, SaveConfigPayload::rows,
                        ByteBufCodecs.VAR_INT, SaveConfigPayload::scope,
                        ByteBufCodecs.VAR_INT, SaveConfigPayload::theme,
                        ByteBufCodecs.VAR_INT, SaveConfigPayload::cycle,
                        SaveConfigPayload::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    private LeaderboardNetworking() { }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(
                OpenConfigPayload.TYPE, OpenConfigPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(
                SaveConfigPayload.TYPE, SaveConfigPayload.CODEC);

        // The handler runs off the server thread, so it only captures the player and queues save;
        // it does no world access itself.
        ServerPlayNetworking.registerGlobalReceiver(SaveConfigPayload.TYPE,
                (payload, context) -> {
                    ServerPlayer player = context.player();
                    // Hop onto the server thread before touching the world.
                    context.server().execute(() -> save(player, payload));
                });
    }

    /** Owner of either block, ops, or any non-spectator who may build here. */
    public static boolean canConfigure(ServerPlayer player, LeaderboardBlockEntity clicked,
                                       LeaderboardBlockEntity controller) {
        // An owner of either the clicked block or the controller passes even in spectator mode or
        // where building is denied; a null owner never equals a UUID, so an unowned block falls
        // through to the later checks.
        if (player.getUUID().equals(clicked.owner())
                || player.getUUID().equals(controller.owner())) return true;
        if (player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER)) return true;
        // Failing the owner and gamemaster checks, any player who may build and is not a spectator
        // is allowed.
        return player.mayBuild() && !player.isSpectator();
    }

    public static void openConfig(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        // If the clicked block entity or its controller is missing, the method returns without a
        // message.
        if (!(level.getBlockEntity(pos) instanceof LeaderboardBlockEntity clicked)
                || !(level.getBlockEntity(clicked.controllerPos()) instanceof LeaderboardBlockEntity controller)) {
            return;
        }
        if (!canConfigure(player, clicked, controller)) {
            player.sendOverlayMessage(
                    Component.translatable("minigamesarcade.leaderboard.no_permission"));
            return;
        }
        // Confirmation click on open.
        level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BIT.value(),
                SoundSource.BLOCKS, 0.5f, 1.6f);
        // The controller's position is sent rather than the clicked one, so a later save will
        // normally name the controller itself.
        ServerPlayNetworking.send(player, new OpenConfigPayload(
                controller.getBlockPos(), controller.games(), controller.rows(),
                controller.scope(), controller.theme(), controller.cycle(),
                controller.wallW(), controller.wallH()));
    }

    private static void save(ServerPlayer player, SaveConfigPayload payload) {
        ServerLevel level = player.level();
        // Re-resolve and re-check on the server thread before mutating.
        BlockPos pos = payload.pos();
        // isLoaded is checked first, so a client-supplied position never has its block entity
        // looked up in an unloaded chunk.
        if (!level.isLoaded(pos)
                || !(level.getBlockEntity(pos) instanceof LeaderboardBlockEntity clicked)
                || !(level.getBlockEntity(clicked.controllerPos()) instanceof LeaderboardBlockEntity controller)) {
            return;
        }
        // The limit is 24 blocks, compared in squared form (576) to avoid a square root; a player
        // offset (20, 0, 15) from the block centre gives 400 + 225 = 625 and is refused.
        double maxDistSq = 24.0 * 24.0;
        // Distance is measured to the position in the payload, not to the controller, and the
        // permission check runs again because it may have changed since the screen opened.
        if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > maxDistSq
                || !canConfigure(player, clicked, controller)) {
            // Too far away or not allowed: tell the player the save was refused.
            player.sendOverlayMessage(Component.translatable("minigamesarcade.leaderboard.no_permission"));
            return;
        }
        // The controller's own position is passed, so every block on the wall reads one shared
        // config no matter which block was clicked.
        LeaderboardBlockEntity.applyConfig(level, controller.getBlockPos(), payload.games(),
                payload.rows(), payload.scope(), payload.theme(), payload.cycle());
        player.sendOverlayMessage(
                Component.translatable("minigamesarcade.leaderboard.saved"));
        // Confirmation chime on save.
        level.playSound(null, pos, SoundEvents.NOTE_BLOCK_CHIME.value(),
                SoundSource.BLOCKS, 0.6f, 1.4f);
    }
}
