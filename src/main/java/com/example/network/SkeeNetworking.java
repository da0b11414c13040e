/*
 * Declares the skee-ball lane payloads and registers the server receivers for throws and for
 * charge changes. A throw is handed to SkeeBallManager.throwBall on the server thread. A charge
 * message only changes the wind-up animation that other players see, sent through broadcastAnim to
 * players tracking the thrower. State and Fx payloads are registered as clientbound types here,
 * but this class does not send them.
 */
package com.example.network;

import com.example.arcade.SkeeBallManager;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class SkeeNetworking {

    /** Throw attempt: how long the throw was charged (ms) and the aim. */
    public record ThrowPayload(BlockPos lane, int holdMs, float aim) implements CustomPacketPayload {
        public static final Type<ThrowPayload> TYPE = new Type<>(id("skee_throw"));
        /**
         * The holdMs and aim values arrive as the client sent them; this class passes them to
         * throwBall without bounding them.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ThrowPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ThrowPayload::lane,
            ByteBufCodecs.VAR_INT, ThrowPayload::holdMs,
            ByteBufCodecs.FLOAT, ThrowPayload::aim,
            ThrowPayload::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Lane state for the client: round progress, score and the seed of the
     *  ball in flight. */
    public record StatePayload(
        BlockPos lane, boolean active, int thrown, int resolved, int score,
        boolean inFlight, long ballSeed
    ) implements CustomPacketPayload {
        public static final Type<StatePayload> TYPE = new Type<>(id("skee_state"));
        /**
         * The composite has seven fields, decoded in the listed order; ballSeed is written as a
         * fixed 8-byte long.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, StatePayload::lane,
            ByteBufCodecs.BOOL, StatePayload::active,
            ByteBufCodecs.VAR_INT, StatePayload::thrown,
            ByteBufCodecs.VAR_INT, StatePayload::resolved,
            ByteBufCodecs.VAR_INT, StatePayload::score,
            ByteBufCodecs.BOOL, StatePayload::inFlight,
            ByteBufCodecs.LONG, StatePayload::ballSeed,
            StatePayload::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Score feedback: a ball landed in a ring. */
    public record FxPayload(
        BlockPos lane, int points, String ring, float x, float z, int tickets
    ) implements CustomPacketPayload {
        public static final Type<FxPayload> TYPE = new Type<>(id("skee_fx"));
        /**
         * The ring label is capped at 16 UTF-8 characters on decode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FxPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, FxPayload::lane,
            ByteBufCodecs.VAR_INT, FxPayload::points,
            ByteBufCodecs.stringUtf8(16), FxPayload::ring,
            ByteBufCodecs.FLOAT, FxPayload::x,
            ByteBufCodecs.FLOAT, FxPayload::z,
            ByteBufCodecs.VAR_INT, FxPayload::tickets,
            FxPayload::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client → server: "I'm holding / releasing" — starts the others'
     *  wind-up animation. No game state involved. */
    public record ChargePayload(BlockPos lane, boolean charging) implements CustomPacketPayload {
        public static final Type<ChargePayload> TYPE = new Type<>(id("skee_charge"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ChargePayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, ChargePayload::lane,
            ByteBufCodecs.BOOL, ChargePayload::charging,
            ChargePayload::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server → tracking clients: a player's throw-animation phase. Sent to
     *  trackers only, skipping the owner. */
    public record AnimPayload(int entityId, int phase) implements CustomPacketPayload {
        /**
         * The entityId is the player's network entity id from getId(), not the UUID.
         */
        public static final Type<AnimPayload> TYPE = new Type<>(id("skee_anim"));
        public static final StreamCodec<RegistryFriendlyByteBuf, AnimPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, AnimPayload::entityId,
            ByteBufCodecs.VAR_INT, AnimPayload::phase,
            AnimPayload::new
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // AnimPayload phase ids.
    public static final int ANIM_IDLE = 0;
    /**
     * ANIM_THROW (2) completes this set and is declared just after broadcastAnim.
     */
    public static final int ANIM_CHARGE = 1;

    /** Broadcast a phase to everyone tracking the player (never the owner). */
    public static void broadcastAnim(ServerPlayer player, int phase) {
        AnimPayload payload = new AnimPayload(player.getId(), phase);
        // PlayerLookup.tracking gives the players tracking this entity, and the identity check
        // leaves out the owner.
        for (ServerPlayer tracking : net.fabricmc.fabric.api.networking.v1.PlayerLookup.tracking(player)) {
            if (tracking != player) ServerPlayNetworking.send(tracking, payload);
        }
    }
    public static final int ANIM_THROW = 2;

    private static Identifier id(String p) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", p);
    }

    private SkeeNetworking() {
    }

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(ThrowPayload.TYPE, ThrowPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StatePayload.TYPE, StatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FxPayload.TYPE, FxPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ChargePayload.TYPE, ChargePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(AnimPayload.TYPE, AnimPayload.CODEC);

        // A release always broadcasts idle, whatever lane it names. A start broadcasts the charge
        // phase only when SkeeBallManager.playing confirms the player is on that lane, so charge
        // requests for other lanes do nothing.
        ServerPlayNetworking.registerGlobalReceiver(ChargePayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> {
                if (!payload.charging()) {
                    // Stopped holding: return to idle.
                    broadcastAnim(player, ANIM_IDLE);
                } else if (SkeeBallManager.playing(player, payload.lane())) {
                    broadcastAnim(player, ANIM_CHARGE);
                }
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(ThrowPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            // The throw is resolved on the server thread, where SkeeBallManager decides the
            // outcome from the lane, hold time and aim.
            ctx.server().execute(() ->
                SkeeBallManager.throwBall(player, payload.lane(), payload.holdMs(), payload.aim()));
        });
    }
}
