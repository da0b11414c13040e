/*
 * Declares the two server-to-client payloads for an air hockey table at a block position: a full
 * state snapshot and a seat assignment. Each record pairs a fixed identifier in the
 * minigamesarcade namespace with a stream codec. register adds both codecs to the clientbound
 * play-phase registry, which has to happen before either payload is sent.
 */
package com.example.network;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server→client payloads for the air hockey table: its puck/mallet state and seat assignments. */
public final class AirHockeyNetworking {
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    /** @param puck four floats describing the puck
     *  @param mallets four floats describing both mallets */
    public record StatePayload(BlockPos pos, boolean showPuck, float[] puck, float[] mallets) implements CustomPacketPayload {
        public static final Type<StatePayload> TYPE = new Type<>(id("air_hockey_state"));
        /**
         * The layout is fixed and hand-written: position, flag, four puck floats, four mallet
         * floats, so the reader must read in exactly that order. Both arrays need at least four
         * entries or the writer throws; entries past the fourth are not sent.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    buf.writeBoolean(p.showPuck);
                    for (int i = 0; i < 4; i++) buf.writeFloat(p.puck[i]);
                    for (int i = 0; i < 4; i++) buf.writeFloat(p.mallets[i]);
                },
                buf -> {
                    BlockPos pos = buf.readBlockPos();
                    boolean show = buf.readBoolean();
                    // Decoding always builds new arrays of length four, whatever length the
                    // sender's arrays had.
                    float[] puck = new float[4], mallets = new float[4];
                    for (int i = 0; i < 4; i++) puck[i] = buf.readFloat();
                    for (int i = 0; i < 4; i++) mallets[i] = buf.readFloat();
                    return new StatePayload(pos, show, puck, mallets);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Which seat (side) is taken at the table at {@code pos}. */
    public record SeatPayload(BlockPos pos, int side) implements CustomPacketPayload {
        public static final Type<SeatPayload> TYPE = new Type<>(id("air_hockey_seat"));
        /**
         * Writes the position and then side as a fixed four-byte int, and reads them in that
         * order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SeatPayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, SeatPayload::pos,
                ByteBufCodecs.INT, SeatPayload::side,
                SeatPayload::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    private AirHockeyNetworking() {}

    public static void register() {
        // Both types go only to the clientbound registry; there is no serverbound payload here.
        PayloadTypeRegistry.clientboundPlay().register(StatePayload.TYPE, StatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(SeatPayload.TYPE, SeatPayload.CODEC);
    }
}
