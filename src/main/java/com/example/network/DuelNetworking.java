package com.example.network;

import com.example.duel.DuelManager;

import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Wire protocol for two-player duels at arcade machines. Serverbound payloads are handed to
 * {@link DuelManager} on the server thread.
 */
public final class DuelNetworking {

    /**
     * Every payload id lives in the "minigamesarcade" namespace, which GardenNetworking shares, so
     * paths must stay distinct across both classes. "duel_start" and "garden_start" are separate
     * ids even though both records are named StartPayload.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    private DuelNetworking() {}

    public static void register() {
        // Payload types and codecs are registered before the receivers below that decode them.
        // Serverbound types carry challenge, input and leave; clientbound ones carry what the
        // server sends back.
        PayloadTypeRegistry.serverboundPlay().register(ChallengePayload.TYPE, ChallengePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(InputPayload.TYPE, InputPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(LeavePayload.TYPE, LeavePayload.CODEC);

        PayloadTypeRegistry.clientboundPlay().register(NoticePayload.TYPE, NoticePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StatePayload.TYPE, StatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(EndPayload.TYPE, EndPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(ChallengePayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            // The player is read from the context first. The DuelManager call is then queued with
            // execute, so it runs on the server thread.
            ctx.server().execute(() -> DuelManager.challenge(player, payload.pos(), payload.game(), payload.target()));
        });
        ServerPlayNetworking.registerGlobalReceiver(InputPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> DuelManager.input(player, payload.match(), payload.action(), payload.value()));
        });
        ServerPlayNetworking.registerGlobalReceiver(LeavePayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> DuelManager.leave(player, payload.match()));
        });

        // Called last, after every duel payload type is registered, so anything DuelManager sets
        // up can already send them.
        DuelManager.register();
    }

    /** A one-line status message; skipped for clients that cannot receive it. */
    public static void notice(ServerPlayer player, String key, String arg, boolean bad) {
        // A client that has not announced this channel gets nothing. The notice is dropped instead
        // of sent, so notices are best effort.
        if (ServerPlayNetworking.canSend(player, NoticePayload.TYPE)) {
            ServerPlayNetworking.send(player, new NoticePayload(key, arg, bad));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Payloads.
    // ---------------------------------------------------------------------------------------

    /** Client → server: challenge {@code target} to {@code game} at the machine at {@code pos}. */
    public record ChallengePayload(BlockPos pos, String game, UUID target) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ChallengePayload> TYPE = new CustomPacketPayload.Type<>(id("duel_challenge"));
        /**
         * Field order here is the wire order, and client and server must use the same codec. game
         * is capped at 32 characters; a longer name fails to encode or decode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ChallengePayload> CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, ChallengePayload::pos,
                ByteBufCodecs.stringUtf8(32), ChallengePayload::game,
                UUIDUtil.STREAM_CODEC, ChallengePayload::target,
                ChallengePayload::new);

        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server → one client: a status line. */
    public record NoticePayload(String key, String arg, boolean bad) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<NoticePayload> TYPE = new CustomPacketPayload.Type<>(id("duel_notice"));
        /**
         * key may be up to 96 characters and arg up to 64. Exceeding either fails the encode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, NoticePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(96), NoticePayload::key,
                ByteBufCodecs.stringUtf8(64), NoticePayload::arg,
                ByteBufCodecs.BOOL, NoticePayload::bad,
                NoticePayload::new);

        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Server → client: a duel has started. {@code side} is the receiving player's side;
     * {@code name0}/{@code name1} are the two players' names and {@code pos} is the machine.
     */
    public record StartPayload(int match, String game, int side, String name0, String name1, BlockPos pos) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StartPayload> TYPE = new CustomPacketPayload.Type<>(id("duel_start"));
        /**
         * match is the id the client echoes back in InputPayload and LeavePayload. Player names
         * are capped at 64 characters each.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StartPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, StartPayload::match,
                ByteBufCodecs.stringUtf8(32), StartPayload::game,
                ByteBufCodecs.VAR_INT, StartPayload::side,
                ByteBufCodecs.stringUtf8(64), StartPayload::name0,
                ByteBufCodecs.stringUtf8(64), StartPayload::name1,
                BlockPos.STREAM_CODEC, StartPayload::pos,
                StartPayload::new);

        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server → clients: the current match state, encoded in {@code data}. */
    public record StatePayload(int match, int countdown, byte[] data) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StatePayload> TYPE = new CustomPacketPayload.Type<>(id("duel_state"));
        /**
         * data goes out as a length-prefixed byte array whose layout the codec does not inspect.
         * As an array record component, it is compared by reference in equals and hashCode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StatePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, StatePayload::match,
                ByteBufCodecs.VAR_INT, StatePayload::countdown,
                ByteBufCodecs.BYTE_ARRAY, StatePayload::data,
                StatePayload::new);

        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Client → server: an action in a match. The side is never on the wire — the server works it
     * out from the sending player.
     */
    public record InputPayload(int match, int action, int value) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<InputPayload> TYPE = new CustomPacketPayload.Type<>(id("duel_input"));
        /**
         * All three fields are VarInts, so small values take one byte. Negative values are legal
         * but always take five.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, InputPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, InputPayload::match,
                ByteBufCodecs.VAR_INT, InputPayload::action,
                ByteBufCodecs.VAR_INT, InputPayload::value,
                InputPayload::new);

        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Client → server: leave the match. */
    public record LeavePayload(int match) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<LeavePayload> TYPE = new CustomPacketPayload.Type<>(id("duel_leave"));
        public static final StreamCodec<RegistryFriendlyByteBuf, LeavePayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, LeavePayload::match,
                LeavePayload::new);

        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Server → clients: the match result. */
    public record EndPayload(int match, int winner, int reason, int payout, boolean tokens, int score0, int score1)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<EndPayload> TYPE = new CustomPacketPayload.Type<>(id("duel_end"));
        /**
         * The seven fields are written in the order listed, and a reader decodes them in that same
         * order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EndPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, EndPayload::match,
                ByteBufCodecs.VAR_INT, EndPayload::winner,
                ByteBufCodecs.VAR_INT, EndPayload::reason,
                ByteBufCodecs.VAR_INT, EndPayload::payout,
                ByteBufCodecs.BOOL, EndPayload::tokens,
                ByteBufCodecs.VAR_INT, EndPayload::score0,
                ByteBufCodecs.VAR_INT, EndPayload::score1,
                EndPayload::new);

        public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
