package com.example.network;

import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadePlayerBestsSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.ScoreEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * The stats book: the player's arcade stats (ArcadeProgress) and, per game, their best
 * and their places on the global boards. Games outside this class add their line to
 * {@link #EXTRA_ROWS} when they register.
 */
public final class StatsBookNetworking {
    /** Extra game lines, added by other managers at registration. */
    public static final List<Row> EXTRA_ROWS = new ArrayList<>();

    /** The stats shown, in book order; the book names them "stat.minigamesarcade.<path>". */
    private static final Identifier[] STATS = {
            ArcadeProgress.GAMES_PLAYED, ArcadeProgress.TOKENS_SPENT, ArcadeProgress.TICKETS_WON,
            ArcadeProgress.JACKPOTS_WON, ArcadeProgress.PRIZES_BOUGHT, ArcadeProgress.DUELS_WON,
            ArcadeProgress.CLAW_PRIZES, ArcadeProgress.SKEE_BALL_GAMES, ArcadeProgress.DAILY_CHALLENGES,
            ArcadeProgress.WHEEL_SPINS, ArcadeProgress.WHEEL_TICKETS, ArcadeProgress.PHOTOS_TAKEN,
            ArcadeProgress.HOOP_GAMES, ArcadeProgress.DANCE_SONGS, ArcadeProgress.AIRHOCKEY_MATCHES,
            ArcadeProgress.AIRHOCKEY_WINS, ArcadeProgress.WHACK_SMASH_GAMES, ArcadeProgress.SILVERFISH_SMASHED,
            ArcadeProgress.RACES, ArcadeProgress.RACE_WINS, ArcadeProgress.GAMBA_CASES,
            ArcadeProgress.BOWLING_GAMES, ArcadeProgress.BOWLING_STRIKES, ArcadeProgress.ARCADES_FOUND};

    private StatsBookNetworking() {}

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(BookPayload.TYPE, BookPayload.CODEC);
    }

    /** The machines' lines; the cabinet games come first (order 0), bowling adds order 5. */
    private static List<Row> rows() {
        List<Row> rows = new ArrayList<>();
        for (ArcadeGame g : ArcadeGame.values()) rows.add(row(g.id(), g.titleKey(), 0, 0));
        rows.add(row("skee_ball", null, 1, 0));
        rows.add(row("pinball", null, 2, 0));
        rows.add(row("plinko", null, 3, 0));
        rows.add(row("hoop_shot", null, 4, 0));
        rows.add(row("dance_dash", null, 6, 0));
        rows.add(row("air_hockey", null, 7, 0));
        rows.add(row("silverfish_smash", null, 8, 0));
        rows.add(row("pig_rush", null, 9, 1));
        rows.add(row("pig_rush_lava", null, 9, 1));
        rows.addAll(EXTRA_ROWS);
        rows.sort(Comparator.comparingInt(Row::order));
        return rows;
    }

    private static Row row(String id, String titleKey, int order, int format) {
        return new Row(id, titleKey == null ? "minigamesarcade.game." + id : titleKey, order, format, -1, -1, -1, -1);
    }

    /** Sends the player's book. */
    public static void open(ServerPlayer player) {
        String name = player.getPlainTextName();
        ArcadeGlobalScoresSavedData boards = ArcadeGlobalScoresSavedData.get(player.level().getServer());
        ArcadePlayerBestsSavedData bests = ArcadePlayerBestsSavedData.get(player.level().getServer());
        String dim = player.level().dimension().identifier().toString();
        List<Row> rows = new ArrayList<>();
        for (Row r : rows()) {
            int best = bests.best(name, r.id());
            rows.add(new Row(r.id(), r.titleKey(), r.order(), r.format(), best > 0 ? best : -1,
                    place(boards.top(ArcadeGlobalScoresSavedData.SCOPE_SERVER, r.id(), dim), name),
                    place(boards.top(ArcadeGlobalScoresSavedData.SCOPE_WORLD, r.id(), dim), name),
                    place(boards.top(ArcadeGlobalScoresSavedData.SCOPE_DAILY, r.id(), dim), name)));
        }
        List<Stat> stats = new ArrayList<>();
        for (Identifier id : STATS) stats.add(new Stat(id.getPath(), ArcadeProgress.stat(player, id)));
        ServerPlayNetworking.send(player, new BookPayload(name, stats, rows));
    }

    private static int place(List<ScoreEntry> top, String name) {
        for (int i = 0; i < top.size(); i++) {
            if (top.get(i).name().equals(name)) return i;
        }
        return -1;
    }

    /**
     * One game line of the book. The six ints: {@code order} sorts the lines (equal orders
     * keep the order they were added in); {@code format} is how scores read (0 points,
     * 1 a race lap score for ArcadeEconomy.formatRaceScore); then the player's {@code best}
     * and 0-based places on the server, world and daily boards, filled in when the book is
     * sent. -1 means none, which is what a registered row holds.
     */
    public record Row(String id, String titleKey, int order, int format, int best, int rank,
                      int worldRank, int dailyRank) {
        // The last four are written offset by one.
        static final StreamCodec<RegistryFriendlyByteBuf, Row> STREAM_CODEC = StreamCodec.of((buf, r) -> {
            buf.writeUtf(r.id, 64);
            buf.writeUtf(r.titleKey, 128);
            buf.writeVarInt(r.order);
            buf.writeVarInt(r.format);
            buf.writeVarInt(r.best + 1);
            buf.writeVarInt(r.rank + 1);
            buf.writeVarInt(r.worldRank + 1);
            buf.writeVarInt(r.dailyRank + 1);
        }, buf -> new Row(buf.readUtf(64), buf.readUtf(128), buf.readVarInt(), buf.readVarInt(),
                buf.readVarInt() - 1, buf.readVarInt() - 1, buf.readVarInt() - 1, buf.readVarInt() - 1));
    }

    /** One ArcadeProgress stat: its id path and the player's value. */
    public record Stat(String key, int value) {
        static final StreamCodec<RegistryFriendlyByteBuf, Stat> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), Stat::key, ByteBufCodecs.VAR_INT, Stat::value, Stat::new);
    }

    /** The book's data for StatsBookScreen. */
    public record BookPayload(String player, List<Stat> stats, List<Row> rows) implements CustomPacketPayload {
        public static final Type<BookPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("minigamesarcade", "stats_book"));
        public static final StreamCodec<RegistryFriendlyByteBuf, BookPayload> CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), BookPayload::player,
                Stat.STREAM_CODEC.apply(ByteBufCodecs.list(64)), BookPayload::stats,
                Row.STREAM_CODEC.apply(ByteBufCodecs.list(256)), BookPayload::rows,
                BookPayload::new);
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
