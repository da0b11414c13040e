/*
 * Defines the custom packets for the Garden Defense screen and their byte layouts, and hooks the
 * client-to-server ones up to GardenManager. The server sends OpenPayload with the player's
 * progress (a View), costs and up to ten top scores. A StartPayload from the client is answered
 * with StartedPayload, which carries a status code, a token and a seed. The client later sends the
 * run's action ints back in a SubmitPayload with that token, and the server answers with
 * ResultPayload. register() must run before any of these packets are sent or received, because
 * each type is only known to the registry once its codec is registered.
 */
package com.example.network;

import com.example.arcade.GardenManager;
import com.example.arcade.GardenSim;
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
 * Wire protocol for Garden Defense. The client reports a finished run as a log of actions under
 * the token it was given at start; serverbound payloads are handed to {@link GardenManager} on
 * the server thread.
 */
public final class GardenNetworking {

    /**
     * One length limit for score-entry names, used by both the writer and the reader so they agree
     * on the largest name a packet may hold.
     */
    private static final int MAX_STR = 64;

    /**
     * Puts every channel under one namespace, so the path "garden_open" becomes the identifier
     * minigamesarcade:garden_open.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    // ---------------------------------------------------------------- payloads

    /** Progress shown on the garden screen; {@code cards} and {@code beaten} are bitmasks. */
    public record View(int unlocked, int cards, int coins, int slots, int loadout, int beaten,
                       int[] best) {
        /**
         * The best-score list is always written as exactly LEVEL_COUNT entries after a count
         * prefix, whatever the length of v.best. If best has 3 entries and LEVEL_COUNT is 5, the
         * output is 5, b0, b1, b2, 0, 0; extra entries beyond LEVEL_COUNT are not sent.
         */
        static void write(RegistryFriendlyByteBuf buf, View v) {
            buf.writeVarInt(v.unlocked);
            buf.writeVarInt(v.cards);
            buf.writeVarInt(v.coins);
            buf.writeVarInt(v.slots);
            buf.writeVarInt(v.loadout);
            buf.writeVarInt(v.beaten);
            buf.writeVarInt(GardenSim.LEVEL_COUNT);
            for (int i = 0; i < GardenSim.LEVEL_COUNT; i++) {
                buf.writeVarInt(i < v.best.length ? v.best[i] : 0);
            }
        }

        static View read(RegistryFriendlyByteBuf buf) {
            int unlocked = buf.readVarInt();
            int cards = buf.readVarInt();
            int coins = buf.readVarInt();
            int slots = buf.readVarInt();
            int loadout = buf.readVarInt();
            int beaten = buf.readVarInt();
            // The declared count is clamped to 64 so a hostile or corrupt count cannot drive a
            // huge loop, and a negative count reads nothing.
            int n = Math.min(64, buf.readVarInt());
            // The array is sized to this side's LEVEL_COUNT, not to the count read, so slots the
            // sender did not fill stay 0.
            int[] best = new int[GardenSim.LEVEL_COUNT];
            for (int i = 0; i < n; i++) {
                int b = buf.readVarInt();
                // Values past LEVEL_COUNT are still read, so the buffer position moves past them,
                // but they are discarded.
                if (i < best.length) best[i] = b;
            }
            return new View(unlocked, cards, coins, slots, loadout, beaten, best);
        }

        /**
         * Tests one bit of the cards mask: card 3 checks mask 1 << 3 = 8, so owns(3) is true when
         * cards is 8, 9, 15 and so on. The mask is an int, so the meaningful card indices are 0 to
         * 31.
         */
        public boolean owns(int card) {
            return (cards & (1 << card)) != 0;
        }

        /**
         * Same bit test as owns, applied to the mask of beaten levels.
         */
        public boolean beat(int level) {
            return (beaten & (1 << level)) != 0;
        }
    }

    /** Server → client: open the garden screen with progress, costs and the top scores. */
    public record OpenPayload(BlockPos pos, View view, int costEarly, int costLate, List<ScoreEntry> top)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<OpenPayload> TYPE = new CustomPacketPayload.Type<>(id("garden_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    View.write(buf, p.view);
                    buf.writeVarInt(p.costEarly);
                    buf.writeVarInt(p.costLate);
                    // Only the first ten entries of top are sent, in list order, and the count
                    // written matches the number of pairs that follow.
                    int n = Math.min(10, p.top.size());
                    buf.writeVarInt(n);
                    for (int i = 0; i < n; i++) {
                        buf.writeUtf(p.top.get(i).name(), MAX_STR);
                        buf.writeVarInt(p.top.get(i).score());
                    }
                },
                buf -> {
                    BlockPos pos = buf.readBlockPos();
                    View v = View.read(buf);
                    int early = buf.readVarInt();
                    int late = buf.readVarInt();
                    // The reader clamps to ten as well, so a larger count from a bad packet still
                    // reads at most ten name and score pairs; a negative count gives an empty
                    // list.
                    int n = Math.min(10, buf.readVarInt());
                    List<ScoreEntry> top = new ArrayList<>();
                    for (int i = 0; i < n; i++) top.add(new ScoreEntry(buf.readUtf(MAX_STR), buf.readVarInt()));
                    return new OpenPayload(pos, v, early, late, top);
                });

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client → server: start a level with this loadout. */
    public record StartPayload(BlockPos pos, int level, int loadout) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StartPayload> TYPE = new CustomPacketPayload.Type<>(id("garden_start"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StartPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    buf.writeVarInt(p.level);
                    buf.writeVarInt(p.loadout);
                },
                buf -> new StartPayload(buf.readBlockPos(), buf.readVarInt(), buf.readVarInt()));

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Status codes carried in StartedPayload.status; ok() counts START_OK and START_FREE as a
     * successful start and every other value as a refusal.
     */
    public static final int START_OK = 0;
    public static final int START_FREE = 1;
    public static final int START_NO_FUNDS = 2;
    public static final int START_INVALID = 3;
    public static final int START_LOCKED = 4;
    public static final int BUY_SLOT = 100;

    /** Server → client: the token the finished run must be submitted under, or a refusal. */
    public record StartedPayload(BlockPos pos, int status, long token, int level, long seed, int loadout)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<StartedPayload> TYPE = new CustomPacketPayload.Type<>(id("garden_started"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StartedPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    buf.writeVarInt(p.status);
                    // The token and seed are written as fixed 8-byte longs rather than VarInts, so
                    // they occupy the same space whatever their value.
                    buf.writeLong(p.token);
                    buf.writeVarInt(p.level);
                    buf.writeLong(p.seed);
                    buf.writeVarInt(p.loadout);
                },
                buf -> new StartedPayload(buf.readBlockPos(), buf.readVarInt(), buf.readLong(),
                        buf.readVarInt(), buf.readLong(), buf.readVarInt()));

        /**
         * Only statuses 0 and 1 return true; the codes 2, 3 and 4 defined above, or any unknown
         * value, return false.
         */
        public boolean ok() {
            return status == START_OK || status == START_FREE;
        }

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client → server: a finished run's action log; more than 6000 actions is rejected. */
    public record SubmitPayload(BlockPos pos, long token, int endTick, int[] actions) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<SubmitPayload> TYPE = new CustomPacketPayload.Type<>(id("garden_submit"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SubmitPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    buf.writeLong(p.token);
                    buf.writeVarInt(p.endTick);
                    buf.writeVarInt(p.actions.length);
                    for (int a : p.actions) buf.writeVarInt(a);
                },
                buf -> {
                    BlockPos pos = buf.readBlockPos();
                    long token = buf.readLong();
                    int end = buf.readVarInt();
                    int n = buf.readVarInt();
                    // The length is checked before the array is allocated, so a forged count
                    // cannot request a huge int array. The limit is twice MAX_ACTIONS ints, room
                    // for two ints per action. Throwing here aborts decoding of the packet. Only
                    // this reader enforces the bound; the writer above sends any length.
                    if (n < 0 || n > GardenSim.MAX_ACTIONS * 2) throw new IllegalArgumentException("Garden Defense action log too long: " + n);
                    int[] a = new int[n];
                    for (int i = 0; i < n; i++) a[i] = buf.readVarInt();
                    return new SubmitPayload(pos, token, end, a);
                });

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Server → client: the result of a submitted run. */
    public record ResultPayload(BlockPos pos, boolean valid, boolean won, int level, int score, int coins,
                                int tickets, int jackpot, int rank, boolean unlockedNext, View view)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ResultPayload> TYPE = new CustomPacketPayload.Type<>(id("garden_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ResultPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    buf.writeBoolean(p.valid);
                    buf.writeBoolean(p.won);
                    buf.writeVarInt(p.level);
                    buf.writeVarInt(p.score);
                    buf.writeVarInt(p.coins);
                    buf.writeVarInt(p.tickets);
                    buf.writeVarInt(p.jackpot);
                    // The rank is shifted up by one on the wire and shifted back by the reader, so
                    // a rank of -1 travels as 0 in a single byte instead of the five bytes a
                    // negative VarInt needs. For example, rank 0 is sent as 1 and read back as 0.
                    buf.writeVarInt(p.rank + 1);
                    buf.writeBoolean(p.unlockedNext);
                    View.write(buf, p.view);
                },
                buf -> new ResultPayload(buf.readBlockPos(), buf.readBoolean(), buf.readBoolean(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt() - 1, buf.readBoolean(), View.read(buf)));

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Client → server. */
    public record BuyPayload(BlockPos pos, int item) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<BuyPayload> TYPE = new CustomPacketPayload.Type<>(id("garden_buy"));
        public static final StreamCodec<RegistryFriendlyByteBuf, BuyPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    buf.writeVarInt(p.item);
                },
                buf -> new BuyPayload(buf.readBlockPos(), buf.readVarInt()));

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Message codes for ProgressPayload.message; MSG_NONE means the update carries progress only
     * and no message.
     */
    public static final int MSG_NONE = 0;
    public static final int MSG_BOUGHT = 1;
    public static final int MSG_NO_COINS = 2;
    public static final int MSG_NOT_FOR_SALE = 3;

    /** Server → client: updated progress with an optional message. */
    public record ProgressPayload(BlockPos pos, View view, int message) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<ProgressPayload> TYPE = new CustomPacketPayload.Type<>(id("garden_progress"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ProgressPayload> CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBlockPos(p.pos);
                    View.write(buf, p.view);
                    buf.writeVarInt(p.message);
                },
                buf -> new ProgressPayload(buf.readBlockPos(), View.read(buf), buf.readVarInt()));

        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ---------------------------------------------------------------- registration

    public static void register() {
        // Clientbound types are registered with their codecs so the server can encode them and the
        // client can decode them; both sides need the same registrations for the ids to match.
        PayloadTypeRegistry.clientboundPlay().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StartedPayload.TYPE, StartedPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ResultPayload.TYPE, ResultPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ProgressPayload.TYPE, ProgressPayload.CODEC);

        // Serverbound registrations are what let the receivers below be attached to these types.
        PayloadTypeRegistry.serverboundPlay().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SubmitPayload.TYPE, SubmitPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(BuyPayload.TYPE, BuyPayload.CODEC);

        ServerPlayNetworking.registerGlobalReceiver(StartPayload.TYPE, (payload, ctx) -> {
            // The player is read from the context on the networking thread, and only the
            // GardenManager call is handed to ctx.server().execute. That call therefore runs on
            // the server thread, alongside the game state it changes.
            ServerPlayer player = ctx.player();
            ctx.server().execute(() -> GardenManager.start(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(SubmitPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            // Submissions take the same thread hop, so a submit is handled in order with starts
            // and buys from the same player on the server thread.
            ctx.server().execute(() -> GardenManager.submit(player, payload));
        });
        ServerPlayNetworking.registerGlobalReceiver(BuyPayload.TYPE, (payload, ctx) -> {
            ServerPlayer player = ctx.player();
            // Buy requests are dispatched the same way; any reply is sent from GardenManager, not
            // from here.
            ctx.server().execute(() -> GardenManager.buy(player, payload));
        });
    }
}
