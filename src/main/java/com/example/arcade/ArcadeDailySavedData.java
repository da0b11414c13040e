package com.example.arcade;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The daily arcade challenge and each player's progress with it.
 *
 * <p>The game and target are derived from the world seed and the date, never stored. Per
 * player only the last day a challenge was beaten and the current streak are kept.
 */
public final class ArcadeDailySavedData extends SavedData {

    /**
     * Each player's entry is a two-element list, [lastDay, streak], keyed by the UUID string.
     */
    public static final Codec<ArcadeDailySavedData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.LONG.listOf())
                    .optionalFieldOf("players", Map.of()).forGetter(d -> d.players)
    ).apply(i, ArcadeDailySavedData::new));

    public static final SavedDataType<ArcadeDailySavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("minigamesarcade", "arcade_daily"),
            ArcadeDailySavedData::new,
            CODEC,
            DataFixTypes.SAVED_DATA_SCOREBOARD
    );

    /** UUID -> [lastDay, streak]: the day a challenge was last beaten, and the streak it was
     *  part of. */
    private final Map<String, List<Long>> players;

    /** A day's challenge: the game and the score to reach. */
    public record Challenge(long day, ArcadeGame game, int target) {}

    public ArcadeDailySavedData() {
        this(Map.of());
    }

    /**
     * The map is copied into a HashMap so put() works even when given Map.of() or a decoded map.
     */
    public ArcadeDailySavedData(Map<String, List<Long>> players) {
        this.players = new HashMap<>(players);
    }

    public static ArcadeDailySavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** The current calendar day in UTC, as an epoch day. */
    public static long today() {
        // Days roll over at midnight UTC for every player, whatever the server's zone.
        return LocalDate.now(ZoneOffset.UTC).toEpochDay();
    }

    /**
     * The world's challenge for today: a cabinet game, and the score to beat.
     *
     * <p>One day in four asks for the second tier's score, the rest for the first tier's.
     */
    public static Challenge challenge(MinecraftServer server) {
        long day = today();
        // Multiplication binds before ^, so this is (day·constant) ^ seed. The same seed and day
        // always yield the same challenge.
        long h = day * 0x9E3779B97F4A7C15L ^ server.overworld().getSeed();
        h ^= h >>> 33;
        h *= -49064778989728563L;
        h ^= h >>> 33;
        // Only cabinet games are drawn.
        ArcadeGame[] games = ArcadeGame.cabinetGames();
        // floorMod keeps the index non-negative when h is negative.
        ArcadeGame game = games[(int) Math.floorMod(h, (long) games.length)];

        // Bits 20–21 of h pick the tier, and only 00 out of four patterns gives tier 2.
        int tier = Math.floorMod(h >>> 20, 4L) == 0 ? 2 : 1;
        // A game with fewer tiers falls back to its last tier, so every game needs at least one
        // tier.
        tier = Math.min(tier, game.tiers().size() - 1);
        return new Challenge(day, game, game.tiers().get(tier).minScore());
    }

    private long[] state(UUID player) {
        List<Long> l = players.get(player.toString());
        // No record: a day far in the past, no streak.
        if (l == null || l.size() < 2) return new long[]{Long.MIN_VALUE / 2, 0};
        // Long.MIN_VALUE / 2 is far before any real day, so it never counts as today or yesterday.
        return new long[]{l.get(0), l.get(1)};
    }

    /** The player's streak, or 0 once it has lapsed. */
    public int currentStreak(UUID player) {
        long[] s = state(player);
        // The streak survives while the last win was today or yesterday.
        return s[0] >= today() - 1 ? (int) s[1] : 0;
    }

    /** A player's view of today's challenge: whether it is done, the streak and its bonus. */
    public record Status(Challenge challenge, boolean done, int streak, int bonus) {}

    /** The challenge, whether it is done, and the streak a win today gives. */
    public Status status(MinecraftServer server, UUID player) {
        Challenge c = challenge(server);
        long[] s = state(player);
        boolean done = s[0] == c.day();
        int streak;
        // Done today keeps the streak. A win yesterday plus one today extends it, e.g. 3 to 4. Any
        // gap restarts at 1.
        if (done) streak = (int) s[1];
        else if (s[0] == c.day() - 1) streak = (int) s[1] + 1;
        else streak = 1;
        return new Status(c, done, streak, ArcadeEconomy.dailyBonus(streak));
    }

    /** Record today's win, returning the streak and bonus it earns — or null if it was
     *  already earned, so nothing is paid twice. */
    public Status complete(MinecraftServer server, UUID player) {
        Status s = status(server, player);
        // Returns null when today's challenge is already done, so the caller must check for null
        // before paying.
        if (s.done) return null;
        // Only the latest completed day and the streak are kept.
        players.put(player.toString(), List.of(s.challenge.day(), (long) s.streak));
        setDirty();
        return new Status(s.challenge, true, s.streak, s.bonus);
    }
}
