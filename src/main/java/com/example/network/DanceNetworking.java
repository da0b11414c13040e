/*
 * Defines the dance machine's network protocol. There are four server-to-client records (catalog
 * with top scores, start reply, per-step feedback, final result) and four client-to-server records
 * (start, step, submit, abort). Each record has its own Type and a StreamCodec whose reader must
 * consume fields in exactly the order its writer produced them. register() installs every codec.
 * For each client-to-server type it also installs a receiver that moves the work onto the server
 * thread and passes the sending player and payload to the matching DanceManager method.
 */
package com.example.network;

import com.example.arcade.DanceManager;
import com.example.arcade.ScoreEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * Пакеты танцевального автомата: каталог, старт, удары, итог и выход.
 * Обработка серверных пакетов передаётся в DanceManager на потоке сервера.
 */
public final class DanceNetworking {

    /** Коды статуса старта; START_OK и START_FREE считаются успехом (см. StartedPayload.ok()). */
    public static final int START_OK       = 0;
    /**
     * Any status other than START_OK or START_FREE makes StartedPayload.ok() return false,
     * including values outside these six codes.
     */
    public static final int START_FREE     = 1;
    public static final int START_NO_FUNDS = 2;
    public static final int START_INVALID  = 3;
    public static final int START_BUSY     = 4;
    public static final int START_NO_SONG  = 5; // нет такой песни

    /**
     * Character limit shared by song titles, artists and score-entry names; writer and reader use
     * the same value, so changing it changes what both sides accept.
     */
    private static final int MAX_STR = 64;
    /**
     * Upper bound for the chart JSON string carried by StartedPayload, applied on both write and
     * read.
     */
    private static final int MAX_JSON = 1000000;
    /**
     * Largest result count SubmitPayload's reader accepts; it is checked before the results array
     * is allocated.
     */
    private static final int MAX_STEPS = 5000;

    private DanceNetworking() {}

    /**
     * Every payload id in this class lives in the "minigamesarcade" namespace with the given path,
     * so both sides must build the same ids for packets to match.
     */
    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", name);
    }

    /**
     * Must run once during setup, before any of these payloads are sent or received. The payload
     * types are registered before the receivers that refer to them.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(OpenPayload.TYPE, OpenPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StartedPayload.TYPE, StartedPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(StepFxPayload.TYPE, StepFxPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(ResultPayload.TYPE, ResultPayload.CODEC);

        PayloadTypeRegistry.serverboundPlay().register(StartPayload.TYPE, StartPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(StepPayload.TYPE, StepPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SubmitPayload.TYPE, SubmitPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(AbortPayload.TYPE, AbortPayload.CODEC);

        // Receivers are called off the main thread. The player is captured here and the
        // DanceManager call is queued with server().execute so it touches game state on the server
        // thread.
        ServerPlayNetworking.registerGlobalReceiver(StartPayload.TYPE,
            (StartPayload payload, ServerPlayNetworking.Context context) -> {
                ServerPlayer player = context.player();
                context.server().execute(() -> DanceManager.start(player, payload));
            });
        ServerPlayNetworking.registerGlobalReceiver(StepPayload.TYPE,
            (StepPayload payload, ServerPlayNetworking.Context context) -> {
                ServerPlayer player = context.player();
                context.server().execute(() -> DanceManager.step(player, payload));
            });
        ServerPlayNetworking.registerGlobalReceiver(SubmitPayload.TYPE,
            (SubmitPayload payload, ServerPlayNetworking.Context context) -> {
                ServerPlayer player = context.player();
                context.server().execute(() -> DanceManager.submit(player, payload));
            });
        ServerPlayNetworking.registerGlobalReceiver(AbortPayload.TYPE,
            (AbortPayload payload, ServerPlayNetworking.Context context) -> {
                ServerPlayer player = context.player();
                context.server().execute(() -> DanceManager.abort(player, payload));
            });
    }

    /**
     * levels and steps are indexed 0 to 2 by write, so each array needs at least three entries; a
     * shorter array throws ArrayIndexOutOfBoundsException while encoding, and entries past index 2
     * are not sent.
     */
    public record SongInfo(String id, String title, String artist, int bpm, int seconds,
                           int[] levels, int[] steps) {
        void write(RegistryFriendlyByteBuf buf) {
            // The song id gets a 256-character limit, the same limit StartPayload and
            // StartedPayload use for their song field, while title and artist use MAX_STR;
            // writeUtf throws if a string is longer than its limit.
            buf.writeUtf(id, 256);
            buf.writeUtf(title, MAX_STR);
            buf.writeUtf(artist, MAX_STR);
            buf.writeVarInt(bpm);
            buf.writeVarInt(seconds);
            // Values are interleaved per difficulty as level 0, steps 0, level 1, steps 1, level
            // 2, steps 2; read below must use the same order.
            for (int i = 0; i < 3; i++) {
                buf.writeVarInt(levels[i]);
                buf.writeVarInt(steps[i]);
            }
        }

        /**
         * Always yields arrays of exactly three entries, whatever the sender's arrays held.
         */
        static SongInfo read(RegistryFriendlyByteBuf buf) {
            String id = buf.readUtf(256);
            String title = buf.readUtf(MAX_STR);
            String artist = buf.readUtf(MAX_STR);
            int bpm = buf.readVarInt();
            int seconds = buf.readVarInt();
            int[] levels = new int[3];
            int[] steps = new int[3];
            for (int i = 0; i < 3; i++) {
                levels[i] = buf.readVarInt();
                steps[i] = buf.readVarInt();
            }
            return new SongInfo(id, title, artist, bpm, seconds, levels, steps);
        }
    }

    // ---------- сервер -> клиент ----------

    /** Автомат: каталог песен + топы. */
    public record OpenPayload(BlockPos pos, List<SongInfo> songs,
                              Map<String, List<ScoreEntry>> tops) implements CustomPacketPayload {
        public static final Type<OpenPayload> TYPE = new Type<>(id("dance_open"));
        public static final StreamCodec<RegistryFriendlyByteBuf, OpenPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos);
                buf.writeVarInt(p.songs.size());
                for (SongInfo s : p.songs) s.write(buf);
                buf.writeVarInt(p.tops.size());
                for (var e : p.tops.entrySet()) {
                    // Top-score keys may be up to 300 characters, matching readUtf(300) in the
                    // reader.
                    buf.writeUtf(e.getKey(), 300);
                    buf.writeVarInt(e.getValue().size());
                    for (ScoreEntry s : e.getValue()) {
                        buf.writeUtf(s.name(), MAX_STR);
                        buf.writeVarInt(s.score());
                    }
                }
            },
            buf -> {
                BlockPos pos = buf.readBlockPos();
                // The reader loops over at most 512 songs, 2048 top-score keys and 10 entries per
                // key.
                int n = Math.min(buf.readVarInt(), 512);
                List<SongInfo> songs = new ArrayList<>();
                for (int i = 0; i < n; i++) songs.add(SongInfo.read(buf));
                int t = Math.min(buf.readVarInt(), 2048);
                // A repeated key replaces the earlier list, because each list is stored with put.
                Map<String, List<ScoreEntry>> tops = new HashMap<>();
                for (int i = 0; i < t; i++) {
                    String key = buf.readUtf(300);
                    int k = Math.min(buf.readVarInt(), 10);
                    List<ScoreEntry> list = new ArrayList<>();
                    for (int j = 0; j < k; j++) {
                        // Java evaluates constructor arguments left to right, so the name is read
                        // before the score, as the writer wrote them.
                        list.add(new ScoreEntry(buf.readUtf(MAX_STR), buf.readVarInt()));
                    }
                    tops.put(key, list);
                }
                return new OpenPayload(pos, songs, tops);
            }
        );

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Ответ на старт. status — один из START_*. */
    public record StartedPayload(BlockPos pos, int status, long token, String song,
                                 int difficulty, String json) implements CustomPacketPayload {
        public static final Type<StartedPayload> TYPE = new Type<>(id("dance_started"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StartedPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos);
                buf.writeVarInt(p.status);
                buf.writeLong(p.token);
                buf.writeUtf(p.song, 256);
                buf.writeVarInt(p.difficulty);
                // The chart JSON may be as long as MAX_JSON.
                buf.writeUtf(p.json, MAX_JSON);
            },
            buf -> new StartedPayload(buf.readBlockPos(), buf.readVarInt(), buf.readLong(),
                buf.readUtf(256), buf.readVarInt(), buf.readUtf(MAX_JSON))
        );

        public boolean ok() { return status == START_OK || status == START_FREE; }

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Результат удара: лейн, оценка, комбо, очки, жизнь. */
    public record StepFxPayload(BlockPos pos, int lane, int judge, int combo, int score, int life)
            implements CustomPacketPayload {
        public static final Type<StepFxPayload> TYPE = new Type<>(id("dance_step_fx"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StepFxPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos);
                // writeByte keeps only the low 8 bits and readByte returns a signed byte, so lane
                // and judge round-trip only for -128 to 127; for example 200 comes back as -56.
                buf.writeByte(p.lane);
                buf.writeByte(p.judge);
                buf.writeVarInt(p.combo);
                buf.writeVarInt(p.score);
                buf.writeVarInt(p.life);
            },
            buf -> new StepFxPayload(buf.readBlockPos(), buf.readByte(), buf.readByte(),
                buf.readVarInt(), buf.readVarInt(), buf.readVarInt())
        );

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Итог: очки, оценка, тикеты, джекпот, место, full combo и топ. */
    public record ResultPayload(BlockPos pos, boolean accepted, int score, int grade, int tickets,
                                int jackpot, int rank, boolean fullCombo,
                                List<ScoreEntry> top) implements CustomPacketPayload {
        public static final Type<ResultPayload> TYPE = new Type<>(id("dance_result"));
        public static final StreamCodec<RegistryFriendlyByteBuf, ResultPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos);
                buf.writeBoolean(p.accepted);
                buf.writeVarInt(p.score);
                // Grade is sent as grade + 1 and restored with - 1 below, so -1 travels as a
                // one-byte 0 instead of a five-byte negative VarInt; for example grade 3 goes out
                // as 4. Rank uses the same shift.
                buf.writeVarInt(p.grade + 1);
                buf.writeVarInt(p.tickets);
                buf.writeVarInt(p.jackpot);
                buf.writeVarInt(p.rank + 1);
                buf.writeBoolean(p.fullCombo);
                buf.writeVarInt(p.top.size());
                for (ScoreEntry s : p.top) {
                    buf.writeUtf(s.name(), MAX_STR);
                    buf.writeVarInt(s.score());
                }
            },
            buf -> {
                BlockPos pos = buf.readBlockPos();
                boolean accepted = buf.readBoolean();
                int score = buf.readVarInt();
                int grade = buf.readVarInt() - 1;
                int tickets = buf.readVarInt();
                int jackpot = buf.readVarInt();
                int rank = buf.readVarInt() - 1;
                boolean fullCombo = buf.readBoolean();
                // At most 10 top entries are read back.
                int n = Math.min(buf.readVarInt(), 10);
                List<ScoreEntry> top = new ArrayList<>();
                for (int i = 0; i < n; i++) {
                    top.add(new ScoreEntry(buf.readUtf(MAX_STR), buf.readVarInt()));
                }
                return new ResultPayload(pos, accepted, score, grade, tickets, jackpot,
                    rank, fullCombo, top);
            }
        );

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    // ---------- клиент -> сервер ----------

    /** Старт танца: песня и сложность. */
    public record StartPayload(BlockPos pos, String song, int difficulty)
            implements CustomPacketPayload {
        public static final Type<StartPayload> TYPE = new Type<>(id("dance_start"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StartPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos);
                // The song id gets the same 256-character limit as SongInfo ids.
                buf.writeUtf(p.song, 256);
                buf.writeVarInt(p.difficulty);
            },
            buf -> new StartPayload(buf.readBlockPos(), buf.readUtf(256), buf.readVarInt())
        );

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Удар: лейн и оценка с клиента, а также его комбо, очки и жизнь. */
    public record StepPayload(BlockPos pos, long token, int lane, int judge, int combo,
                              int score, int life) implements CustomPacketPayload {
        public static final Type<StepPayload> TYPE = new Type<>(id("dance_step"));
        public static final StreamCodec<RegistryFriendlyByteBuf, StepPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos);
                buf.writeLong(p.token);
                // Lane and judge go out as single bytes, with the same signed range as in
                // StepFxPayload.
                buf.writeByte(p.lane);
                buf.writeByte(p.judge);
                buf.writeVarInt(p.combo);
                buf.writeVarInt(p.score);
                buf.writeVarInt(p.life);
            },
            buf -> new StepPayload(buf.readBlockPos(), buf.readLong(), buf.readByte(),
                buf.readByte(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt())
        );

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Конец песни: результаты, каждый как signed varint (zigzag). */
    public record SubmitPayload(BlockPos pos, long token, int[] results)
            implements CustomPacketPayload {
        public static final Type<SubmitPayload> TYPE = new Type<>(id("dance_submit"));
        public static final StreamCodec<RegistryFriendlyByteBuf, SubmitPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos);
                buf.writeLong(p.token);
                buf.writeVarInt(p.results.length);
                // Shift binds tighter than XOR, so this is (r << 1) ^ (r >> 31). It maps 0 to 0,
                // -1 to 1, 1 to 2 and -2 to 3, so small negative values take one VarInt byte
                // instead of five.
                for (int r : p.results) buf.writeVarInt(r << 1 ^ r >> 31); // zigzag
            },
            buf -> {
                BlockPos pos = buf.readBlockPos();
                long token = buf.readLong();
                int n = buf.readVarInt();
                // отрицательный или слишком большой размер отвергается до выделения массива
                if (n < 0 || n > MAX_STEPS) throw new IllegalArgumentException("too many dance results: " + n);
                int[] results = new int[n];
                for (int i = 0; i < n; i++) {
                    int raw = buf.readVarInt();
                    // Inverse of the writer's mapping. For example raw 3 gives (3 >>> 1) ^ -(1) =
                    // 1 ^ -1 = -2, and raw 2 gives 1 ^ 0 = 1.
                    results[i] = (raw >>> 1) ^ -(raw & 1);
                }
                return new SubmitPayload(pos, token, results);
            }
        );

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Провал/уход из танца. */
    public record AbortPayload(BlockPos pos, long token) implements CustomPacketPayload {
        /**
         * Carries only the machine position and token, with no score data.
         */
        public static final Type<AbortPayload> TYPE = new Type<>(id("dance_abort"));
        public static final StreamCodec<RegistryFriendlyByteBuf, AbortPayload> CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos);
                buf.writeLong(p.token);
            },
            buf -> new AbortPayload(buf.readBlockPos(), buf.readLong())
        );

        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
