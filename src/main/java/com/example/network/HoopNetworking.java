/*
 * Defines the two server-to-client play payloads for a hoop booth, each a record with a fixed type
 * id and a stream codec that writes its fields in declaration order. StatePayload carries the
 * booth's running totals, and FxPayload carries one event whose kind is one of the FX_ constants.
 * register() binds both types to their codecs in Fabric's clientbound registry, so it has to run
 * before either payload is sent.
 */
package com.example.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server → client payloads for the basketball hoop arcade: a booth state sync (score, baskets,
 * throws, tickets, rank) and one-shot FX (swish, miss, buzzer, …).
 */
public final class HoopNetworking {
    /** {@link FxPayload#kind()} values. */
    public static final int FX_SWISH = 0;
    /**
     * The kinds are numbered 0 to 7 in sequence, so each one encodes as a single VAR_INT byte;
     * client and server must agree on every value.
     */
    public static final int FX_BANK = 1;
    public static final int FX_MISS = 2;
    public static final int FX_START = 3;
    public static final int FX_MOVING = 4;
    public static final int FX_BUZZER = 5;
    public static final int FX_END = 6;
    public static final int FX_ON_FIRE = 7;

    /**
     * Both payload types share this namespace, so changing a path here changes the channel that
     * the client has to match.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    /** Booth state: position, whether a round is running, score, baskets, throws, tickets and rank. */
    public record StatePayload(BlockPos pos, boolean active, int score, int baskets, int throwsMade, int tickets,
                               int rank)
            implements CustomPacketPayload {
        public static final Type<StatePayload> TYPE =
                new Type<StatePayload>(id("hoop_state"));
        /**
         * The composite codec reads fields in exactly this order and hands them to the canonical
         * constructor, so the order must follow the record components; rank alone uses a fixed
         * four-byte INT, while the VAR_INT fields spend five bytes on any negative value.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, StatePayload::pos,
                        ByteBufCodecs.BOOL, StatePayload::active,
                        ByteBufCodecs.VAR_INT, StatePayload::score,
                        ByteBufCodecs.VAR_INT, StatePayload::baskets,
                        ByteBufCodecs.VAR_INT, StatePayload::throwsMade,
                        ByteBufCodecs.VAR_INT, StatePayload::tickets,
                        ByteBufCodecs.INT, StatePayload::rank,
                        StatePayload::new);

        @Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** One-shot FX for a round event; {@code kind} is one of the {@code FX_} constants. */
    public record FxPayload(BlockPos pos, int kind, int points, int extra)
            implements CustomPacketPayload {
        public static final Type<FxPayload> TYPE =
                new Type<FxPayload>(id("hoop_fx"));
        /**
         * A negative points or extra value costs five bytes as a VAR_INT; kind stays one byte for
         * every FX_ value.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FxPayload> CODEC =
                StreamCodec.composite(BlockPos.STREAM_CODEC, FxPayload::pos,
                        ByteBufCodecs.VAR_INT, FxPayload::kind,
                        ByteBufCodecs.VAR_INT, FxPayload::points,
                        ByteBufCodecs.VAR_INT, FxPayload::extra,
                        FxPayload::new);

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    private HoopNetworking() { }

    /**
     * Only clientbound registrations are made here, because neither payload is ever read by the
     * server.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(StatePayload.TYPE, StatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(FxPayload.TYPE, FxPayload.CODEC);
    }
}
