/*
 * Handles editing of neon signs. openSign sends the player the sign's current two lines and color.
 * The client answers with an UpdateSignPayload, whose receiver runs handleUpdate on the server
 * thread. handleUpdate checks the player and position, limits each player to one edit per 250 ms
 * using the shared LAST_EDIT map, and validates the color. It then stores the text in the block
 * entity, plays a chime and awards progress.
 */
package com.example.network;

import com.example.arcade.ArcadeProgress;
import com.example.block.NeonPalette;
import com.example.block.NeonSignBlock;
import com.example.block.entity.NeonSignBlockEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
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

/** Неон-вывеска: игрок открывает GUI, вводит до двух строк и цвет. */
public final class DecorNetworking {
    /**
     * Maps each player's UUID to the wall-clock millisecond time of their last edit that passed
     * the position checks. It is a concurrent map because it is a static shared across every
     * handler call.
     */
    private static final Map<UUID, Long> LAST_EDIT = new ConcurrentHashMap<>();

    private DecorNetworking() {}

    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", name);
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(OpenSignPayload.TYPE, OpenSignPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(UpdateSignPayload.TYPE, UpdateSignPayload.CODEC);
        ServerPlayNetworking.registerGlobalReceiver(UpdateSignPayload.TYPE, (payload, context) -> {
            ServerPlayer player = context.player();
            context.server().execute(() -> handleUpdate(player, payload));
        });
    }

    /**
     * Sends nothing if the block entity at pos is not a NeonSignBlockEntity.
     */
    public static void openSign(ServerPlayer player, BlockPos pos) {
        if (player.level().getBlockEntity(pos) instanceof NeonSignBlockEntity sign) {
            ServerPlayNetworking.send(player, new OpenSignPayload(pos, sign.line(0), sign.line(1), sign.color()));
        }
    }

    private static void handleUpdate(ServerPlayer player, UpdateSignPayload payload) {
        ServerLevel level = player.level();
        BlockPos pos = payload.pos();
        // Spectators, unloaded positions, non-sign blocks, positions out of reach and players who
        // may not build are dropped before the throttle, so these requests do not reset the
        // player's 250 ms window.
        if (player.isSpectator() || !level.isLoaded(pos) || !(level.getBlockState(pos).getBlock() instanceof NeonSignBlock)
                || !ArcadeNetworking.inReach(player, pos) || !player.mayBuild()) return;
        // не чаще одной правки в 250 мс на игрока
        long now = System.currentTimeMillis();
        Long last = LAST_EDIT.get(player.getUUID());
        // Example: an edit at 1000 ms is accepted and one at 1200 ms is dropped because 200 < 250.
        // A dropped request does not update the stored time, so an edit at 1250 ms is accepted.
        if (last != null && now - last < 250L) return;
        LAST_EDIT.put(player.getUUID(), now);
        // The timestamp has already been stored, so a request with a color outside 0 to
        // NeonPalette.COUNT - 1 is rejected but still starts a new 250 ms window.
        if (payload.color() < 0 || payload.color() >= NeonPalette.COUNT) return;
        // The block entity is checked again because the earlier test only looked at the block
        // type.
        if (level.getBlockEntity(pos) instanceof NeonSignBlockEntity sign) {
            sign.set(payload.line1(), payload.line2(), payload.color());
            // A null player in playSound sends the chime to all nearby players, including the
            // editor.
            level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 0.6f, 1.5f);
            ArcadeProgress.award(player, "bright_lights", "edited");
        }
    }

    public record OpenSignPayload(BlockPos pos, String line1, String line2, int color) implements CustomPacketPayload {
        public static final Type<OpenSignPayload> TYPE = new Type<>(id("open_neon_sign"));
        /**
         * Both sign payloads share this layout: position, two lines of at most 64 characters each,
         * then the color as a VarInt; longer lines fail to encode or decode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenSignPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, OpenSignPayload::pos,
                ByteBufCodecs.stringUtf8(64), OpenSignPayload::line1,
                ByteBufCodecs.stringUtf8(64), OpenSignPayload::line2,
                ByteBufCodecs.VAR_INT, OpenSignPayload::color,
                OpenSignPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    public record UpdateSignPayload(BlockPos pos, String line1, String line2, int color) implements CustomPacketPayload {
        public static final Type<UpdateSignPayload> TYPE = new Type<>(id("update_neon_sign"));
        public static final StreamCodec<RegistryFriendlyByteBuf, UpdateSignPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, UpdateSignPayload::pos,
                ByteBufCodecs.stringUtf8(64), UpdateSignPayload::line1,
                ByteBufCodecs.stringUtf8(64), UpdateSignPayload::line2,
                ByteBufCodecs.VAR_INT, UpdateSignPayload::color,
                UpdateSignPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
