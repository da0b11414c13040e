/*
 * Defines the race wire format and hands client race requests to RaceManager. Three serverbound
 * payloads (start, submit, abort) each go to RaceManager on the server thread, and three
 * clientbound payloads (open, started, result) carry the server's side. A run goes start, then
 * StartedPayload with status, token, seed and rival ghost, then either SubmitPayload with the
 * recorded inputs or AbortPayload, both carrying a token, and finally ResultPayload. Every codec
 * is hand-written with StreamCodec.of, so each reader must consume fields in exactly the order its
 * writer produced them. OpenPayload's per-track data is sized by RaceSim.TRACKS.length on both
 * sides, so both ends must agree on the track count.
 */
package com.example.network;

import com.example.arcade.RaceManager;
import com.example.arcade.RaceSim;
import com.example.arcade.ScoreEntry;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Client/server channel for the race: opening the menu (with every track's lap board and record), then the run
 * — start (pay the fee), the started reply carrying the track seed, the rival ghost input stream and its name,
 * the submitted input stream, the result, and an abort to keep state clean.
 */
public final class RaceNetworking {
    // start reply kinds
    public static final int START_OK = 0;
    /**
     * These are the values of StartedPayload.status. ok() treats only START_OK and START_FREE as a
     * started run, and the other codes are refusals.
     */
    public static final int START_FREE = 1;
    public static final int START_NO_FUNDS = 2;
    public static final int START_INVALID = 3;
    public static final int START_NOT_SEATED = 4;

    /**
     * This caps every name string on this channel, including board names, record names and the
     * ghost name. writeUtf and readUtf fail on anything longer.
     */
    private static final int MAX_STR = 64;

    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    /**
     * Types are registered before receivers, because Fabric rejects a receiver for an unregistered
     * payload type.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StartedPayload.TYPE, StartedPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ResultPayload.TYPE, ResultPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SubmitPayload.TYPE, SubmitPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AbortPayload.TYPE, AbortPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(
                StartPayload.TYPE, (p, c) -> {
                    ServerPlayer player = c.player();
                    // The player is captured on the network thread, and RaceManager runs later on
                    // the server thread.
                    c.server().execute(() -> RaceManager.start(player, p));
                });
        ServerPlayNetworking.registerGlobalReceiver(
                SubmitPayload.TYPE, (p, c) -> {
                    ServerPlayer player = c.player();
                    c.server().execute(() -> RaceManager.submit(player, p));
                });
        ServerPlayNetworking.registerGlobalReceiver(
                AbortPayload.TYPE, (p, c) -> {
                    ServerPlayer player = c.player();
                    // An abort carries a token and is forwarded unchanged to RaceManager.
                    c.server().execute(() -> RaceManager.abort(player, p));
                });
    }

    /** Server -> client: open the race menu, with the fee and every track's lap board + record. */
    public record OpenPayload(
            BlockPos pos,
            int cost,
            List<List<ScoreEntry>> laps,
            List<String> recordNames,
            int[] recordCs)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenPayload> TYPE =
                new CustomPacketPayload.Type<>(RaceNetworking.id("race_open"));
        /**
         * No list lengths are written, because the writer always emits exactly one slot per track.
         * It pads missing tracks with an empty board, "" and 0, and silently drops extra entries.
         * For example, with three tracks and two boards, the third slot goes out as an empty
         * board, an empty name and 0.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = StreamCodec.of(
                (buf, v) -> {
                    buf.writeBlockPos(v.pos);
                    buf.writeVarInt(v.cost);
                    for (int t = 0; t < RaceSim.TRACKS.length; t++) {
                        writeTop(buf, t < v.laps.size() ? v.laps.get(t) : List.of());
                        buf.writeUtf(t < v.recordNames.size() ? v.recordNames.get(t) : "", MAX_STR);
                        buf.writeVarInt(t < v.recordCs.length ? v.recordCs[t] : 0);
                    }
                },
                buf -> {
                    BlockPos pos = buf.readBlockPos();
                    int cost = buf.readVarInt();
                    List<List<ScoreEntry>> laps = new ArrayList<>();
                    List<String> names = new ArrayList<>();
                    // The reader sizes everything from TRACKS.length, so the decoded lists and
                    // array always have one entry per track.
                    int[] cs = new int[RaceSim.TRACKS.length];
                    for (int t = 0; t < RaceSim.TRACKS.length; t++) {
                        laps.add(readTop(buf));
                        names.add(buf.readUtf(MAX_STR));
                        cs[t] = buf.readVarInt();
                    }
                    return new OpenPayload(pos, cost, laps, names, cs);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client -> server: start a run on a track. */
    public record StartPayload(BlockPos pos, int track) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StartPayload> TYPE =
                new CustomPacketPayload.Type<>(RaceNetworking.id("race_start"));
        /**
         * The position is followed by the track index as a VarInt. The index is not range-checked
         * here.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StartPayload> CODEC = StreamCodec.of(
                (buf, v) -> {
                    buf.writeBlockPos(v.pos);
                    buf.writeVarInt(v.track);
                },
                buf -> new StartPayload(buf.readBlockPos(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server -> client: run handshake — result code, session token, track seed, and the rival ghost input stream. */
    public record StartedPayload(
            BlockPos pos,
            int status,
            long token,
            int track,
            long seed,
            byte[] ghost,
            String ghostName)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StartedPayload> TYPE =
                new CustomPacketPayload.Type<>(RaceNetworking.id("race_started"));
        /**
         * The ghost is a length-prefixed byte array. The reader accepts at most RaceSim.MAX_TICKS
         * bytes, so a longer stream fails to decode on the client.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StartedPayload> CODEC = StreamCodec.of(
                (buf, v) -> {
                    buf.writeBlockPos(v.pos);
                    buf.writeVarInt(v.status);
                    buf.writeLong(v.token);
                    buf.writeVarInt(v.track);
                    buf.writeLong(v.seed);
                    buf.writeByteArray(v.ghost);
                    buf.writeUtf(v.ghostName, MAX_STR);
                },
                buf -> new StartedPayload(
                        buf.readBlockPos(),
                        buf.readVarInt(),
                        buf.readLong(),
                        buf.readVarInt(),
                        buf.readLong(),
                        buf.readByteArray(RaceSim.MAX_TICKS),
                        buf.readUtf(MAX_STR)));

        /**
         * Both a paid start and a free start count as success.
         */
        public boolean ok() {
            return status == START_OK || status == START_FREE;
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client -> server: the recorded input stream for the run. */
    public record SubmitPayload(BlockPos pos, long token, byte[] inputs) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SubmitPayload> TYPE =
                new CustomPacketPayload.Type<>(RaceNetworking.id("race_submit"));
        /**
         * Submitted inputs are capped at RaceSim.MAX_TICKS bytes when read, so an over-long
         * recording is rejected during decoding before RaceManager sees it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SubmitPayload> CODEC = StreamCodec.of(
                (buf, v) -> {
                    buf.writeBlockPos(v.pos);
                    buf.writeLong(v.token);
                    buf.writeByteArray(v.inputs);
                },
                buf -> new SubmitPayload(buf.readBlockPos(), buf.readLong(), buf.readByteArray(RaceSim.MAX_TICKS)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client -> server: drop the pending run. */
    public record AbortPayload(BlockPos pos, long token) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<AbortPayload> TYPE =
                new CustomPacketPayload.Type<>(RaceNetworking.id("race_abort"));
        /**
         * An abort is just the position and the token.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AbortPayload> CODEC = StreamCodec.of(
                (buf, v) -> {
                    buf.writeBlockPos(v.pos);
                    buf.writeLong(v.token);
                },
                buf -> new AbortPayload(buf.readBlockPos(), buf.readLong()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server -> client: the outcome — place, the player's time, tickets won, and board flags. */
    public record ResultPayload(
            BlockPos pos,
            int place,
            int timeCs,
            int bestLapCs,
            int tickets,
            int jackpot,
            int lapRank,
            boolean newRecord,
            boolean underPar)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ResultPayload> TYPE =
                new CustomPacketPayload.Type<>(RaceNetworking.id("race_result"));
        /**
         * All integers travel as VarInts, where a negative value costs five bytes. Shifting
         * lapRank makes -1 go out as 0, a single byte, and come back as -1.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ResultPayload> CODEC = StreamCodec.of(
                (buf, v) -> {
                    buf.writeBlockPos(v.pos);
                    buf.writeVarInt(v.place);
                    buf.writeVarInt(v.timeCs);
                    buf.writeVarInt(v.bestLapCs);
                    buf.writeVarInt(v.tickets);
                    buf.writeVarInt(v.jackpot);
                    // Rank is sent shifted up by one; the reader shifts it back.
                    buf.writeVarInt(v.lapRank + 1);
                    buf.writeBoolean(v.newRecord);
                    buf.writeBoolean(v.underPar);
                },
                buf -> new ResultPayload(
                        buf.readBlockPos(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt(),
                        buf.readVarInt() - 1,
                        buf.readBoolean(),
                        buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // -- helpers --

    private static void writeTop(RegistryFriendlyByteBuf buf, List<ScoreEntry> top) {
        // At most the first ten entries are sent, in list order, and the count is written first.
        // For example, with 15 entries the count is 10 and entries 0 through 9 follow.
        buf.writeVarInt(Math.min(10, top.size()));
        for (int i = 0; i < Math.min(10, top.size()); i++) {
            buf.writeUtf(top.get(i).name(), MAX_STR);
            buf.writeVarInt(top.get(i).score());
        }
    }

    private static List<ScoreEntry> readTop(RegistryFriendlyByteBuf buf) {
        // Clamping to 10 matches writeTop, which never sends more. A zero or negative count yields
        // an empty board.
        int n = Math.min(10, buf.readVarInt());
        List<ScoreEntry> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            list.add(new ScoreEntry(buf.readUtf(MAX_STR), buf.readVarInt()));
        }
        return list;
    }
}
