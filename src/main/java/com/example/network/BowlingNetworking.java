/*
 * Declares a single server-to-client payload reporting a bowling machine's state at a block
 * position: whether a game is active, the score, strikes, tickets and a rank. register adds its
 * codec to the clientbound play-phase registry and must run before the payload is sent.
 */
package com.example.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class BowlingNetworking {
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    public record StatePayload(BlockPos pos, boolean active, int score, int strikes, int tickets, int rank)
            implements CustomPacketPayload {
        public static final Type<StatePayload> TYPE = new Type<>(id("bowling_state"));
        /**
         * Fields are written and read in this order; score, strikes and tickets use
         * variable-length ints, which stay short for small non-negative values, while rank is
         * always four bytes.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, StatePayload::pos,
                ByteBufCodecs.BOOL, StatePayload::active,
                ByteBufCodecs.VAR_INT, StatePayload::score,
                ByteBufCodecs.VAR_INT, StatePayload::strikes,
                ByteBufCodecs.VAR_INT, StatePayload::tickets,
                ByteBufCodecs.INT, StatePayload::rank,
                StatePayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private BowlingNetworking() {}

    /**
     * Only the codec is registered; nothing here sends or receives the payload.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(StatePayload.TYPE, StatePayload.CODEC);
    }
}
