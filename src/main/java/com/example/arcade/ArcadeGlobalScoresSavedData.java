package com.example.arcade;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Top-N leaderboards: one board per key, at most {@link #MAX_ENTRIES} rows,
 * persisted at the overworld. Besides the plain per-game boards there are
 * per-dimension and per-day boards.
 */
public final class ArcadeGlobalScoresSavedData extends SavedData {
    /**
     * Applies to every board, including the world and daily ones.
     */
    public static final int MAX_ENTRIES = 20;

    /**
     * A missing "boards" field decodes to no boards.
     */
    public static final Codec<ArcadeGlobalScoresSavedData> CODEC =
            RecordCodecBuilder.create(i -> i.group(
                    Codec.unboundedMap(Codec.STRING, ScoreEntry.CODEC.listOf())
                            .optionalFieldOf("boards", Map.of())
                            .forGetter(d -> d.boards)
            ).apply(i, ArcadeGlobalScoresSavedData::new));

    /** Board scopes for {@link #top(int, String, String)}. */
    public static final int SCOPE_SERVER = 0;
    public static final int SCOPE_WORLD = 1;
    public static final int SCOPE_DAILY = 2;

    public static final SavedDataType<ArcadeGlobalScoresSavedData> TYPE =
            new SavedDataType<>(
                    Identifier.fromNamespaceAndPath("minigamesarcade", "arcade_global_scores"),
                    ArcadeGlobalScoresSavedData::new,
                    CODEC,
                    DataFixTypes.SAVED_DATA_SCOREBOARD);

    /** Bumped on every mutation. */
    private static volatile int version = 1;

    private final Map<String, List<ScoreEntry>> boards = new HashMap<>();

    public ArcadeGlobalScoresSavedData() {
        this(Map.of());
    }

    public ArcadeGlobalScoresSavedData(Map<String, List<ScoreEntry>> boards) {
        // Copies each list so this instance never edits lists owned by the decoded map.
        boards.forEach((k, v) -> this.boards.put(k, new ArrayList<>(v)));
    }

    public static ArcadeGlobalScoresSavedData get(MinecraftServer server) {
        // One shared instance, always read from the overworld's storage, whichever level submits.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Static, so it counts changes across every instance. Callers can compare it with a value seen
     * earlier to tell whether any board changed.
     */
    public static int version() {
        return version;
    }

    public List<ScoreEntry> top(String game) {
        List<ScoreEntry> list = boards.get(game);
        // A snapshot: later submissions do not show in it, and it cannot be modified.
        return list == null ? List.of() : List.copyOf(list);
    }

    /**
     * Keys of the world and daily boards. The "@" prefix keeps them apart
     * from plain game boards. The daily key embeds the day, so a new day
     * reads an empty board, and stale keys are pruned in submit.
     */
    private static String worldKey(String dimension, String game) {
        // For example "@w:minecraft:overworld|snake".
        return "@w:" + dimension + "|" + game;
    }

    private static String dailyKey(long day, String game) {
        return "@d:" + day + "|" + game;
    }

    public List<ScoreEntry> top(int scope, String game, String dimension) {
        // Any scope other than world or daily reads the plain game board.
        return switch (scope) {
            case SCOPE_WORLD -> top(worldKey(dimension, game));
            case SCOPE_DAILY -> top(dailyKey(ArcadeDailySavedData.today(), game));
            default -> top(game);
        };
    }

    /** Submits to the named game board plus the world and daily boards,
     *  and records the player's personal best. Returns the rank on the
     *  game board. */
    public int submit(String game, String name, int score, Level level) {
        // The rank comes from the plain board only. The side boards and the personal best are fed
        // even when this returns -1.
        int rank = submit(game, name, score);
        if (score > 0) {
            if (level.getServer() != null) {
                ArcadePlayerBestsSavedData.get(level.getServer()).record(name, game, score);
            }
            submitKey(worldKey(level.dimension().identifier().toString(), game), name, score);
            long today = ArcadeDailySavedData.today();
            submitKey(dailyKey(today, game), name, score);
            // Prune finished days so the table never outgrows today + yesterday.
            if (boards.keySet().removeIf(k -> k.startsWith("@d:") && dayOf(k) < today - 1)) {
                // Pruning is a mutation of its own, so it is marked and counted even if neither
                // side board changed.
                setDirty();
                version++;
            }
        }
        return rank;
    }

    /** The day a "@d:<day>|<game>" key names; unparseable keys look ancient
        and get pruned. */
    private static long dayOf(String key) {
        int bar = key.indexOf('|');
        try {
            // Skips the 3-character "@d:" prefix, so "@d:19|snake" parses to 19.
            return Long.parseLong(key.substring(3, bar < 0 ? key.length() : bar));
        } catch (NumberFormatException e) {
            return Long.MIN_VALUE;
        }
    }

    /**
     * Admits a score: one entry per name (best only), descending order,
     * capped at {@link #MAX_ENTRIES}. Returns the 0-based rank, or -1 when
     * the score did not make the board or is not better than the player's best.
     */
    public int submit(String game, String name, int score) {
        return submitKey(game, name, score);
    }

    private int submitKey(String game, String name, int score) {
        if (score <= 0) {
            return -1;
        }
        // Works on a copy and stores it only if the new entry survives trimming, so a rejected
        // score leaves the stored board untouched.
        List<ScoreEntry> list = new ArrayList<>(boards.getOrDefault(game, List.of()));
        for (ScoreEntry e : list) {
            // An equal score counts as not better, so a repeated submit returns -1 and changes
            // nothing.
            if (e.name().equals(name) && e.score() >= score) {
                return -1; // existing personal best is at least as good
            }
        }
        // equal scores rank by seniority: the resident keeps the tie
        list.removeIf(e -> e.name().equals(name));
        ScoreEntry entry = new ScoreEntry(name, score);
        list.add(entry);
        // List.sort is stable and the newcomer sits last, so it ranks below anyone already holding
        // the same score.
        list.sort(Comparator.comparingInt(ScoreEntry::score).reversed());
        while (list.size() > MAX_ENTRIES) {
            list.remove(list.size() - 1);
        }
        // Gives -1 when trimming to MAX_ENTRIES dropped the new entry. The player's older entry is
        // then gone only from the discarded copy.
        int rank = list.indexOf(entry);
        if (rank >= 0) {
            boards.put(game, list);
            setDirty();
            version++;
        }
        return rank;
    }
}
