package com.example.arcade;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Per-machine high scores, persisted with the world. Keyed by arcade block
 * position and game ID so every machine in the world keeps its own local
 * leaderboard.
 */
public final class ArcadeScoresSavedData extends SavedData {
    /**
     * Cap per board, enforced by both submit and submitBest.
     */
    public static final int MAX_ENTRIES = 5;

    /**
     * Each board is stored under its key string. A save without "boards" loads as empty.
     */
    public static final Codec<ArcadeScoresSavedData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.unboundedMap(Codec.STRING, ScoreEntry.CODEC.listOf()).optionalFieldOf("boards", Map.of()).forGetter(data -> data.boards)
    ).apply(instance, ArcadeScoresSavedData::new));

    public static final SavedDataType<ArcadeScoresSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("minigamesarcade", "arcade_scores"),
            ArcadeScoresSavedData::new,
            CODEC,
            DataFixTypes.SAVED_DATA_SCOREBOARD
    );

    /**
     * Highest first. List.sort is stable, so on a tie the earlier entry stays ahead of the new
     * one, which is added last. On a full board whose lowest score is 100, a new 100 falls off and
     * returns -1.
     */
    private static final Comparator<ScoreEntry> BY_SCORE_DESC =
            Comparator.comparingInt(ScoreEntry::score).reversed();

    private final Map<String, List<ScoreEntry>> boards = new HashMap<>();

    public ArcadeScoresSavedData() {
        this(Map.of());
    }

    public ArcadeScoresSavedData(Map<String, List<ScoreEntry>> boards) {
        // Copy into mutable lists so boards can be edited later.
        boards.forEach((key, entries) -> this.boards.put(key, new ArrayList<>(entries)));
    }

    public static ArcadeScoresSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    private static String posSuffix(BlockPos pos) {
        return "@" + pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }

    /** Board key for one machine's one game. */
    public static String key(BlockPos pos, String game) {
        // Example key: "block_drop@1,64,-3".
        return game + posSuffix(pos);
    }

    /** Top entries for a machine's game, best first. */
    public List<ScoreEntry> top(BlockPos pos, String game) {
        List<ScoreEntry> entries = boards.get(key(pos, game));
        // This returns a copy, so callers cannot edit the stored board.
        return entries == null ? List.of() : List.copyOf(entries);
    }

    /**
     * Submits a score into a machine's leaderboard and keeps only the top
     * {@link #MAX_ENTRIES}.
     *
     * @return the 0-based rank of the inserted score (0 = best), or -1 if it
     * didn't make the top five.
     */
    public int submit(BlockPos pos, String game, String playerName, int score) {
        // The work happens on a copy, so a score that misses the cap leaves the stored board and
        // the dirty flag untouched.
        List<ScoreEntry> entries = new ArrayList<>(boards.getOrDefault(key(pos, game), List.of()));

        ScoreEntry entry = new ScoreEntry(playerName, score);
        entries.add(entry);
        entries.sort(BY_SCORE_DESC);
        // Trim to the cap; the new entry may be the one that falls off.
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(entries.size() - 1);
        }

        int rank = -1;
        for (int i = 0; i < entries.size(); i++) {
            // This compares by identity because an equal record (same name and score) may already
            // exist, and equals would match that one instead.
            if (entries.get(i) == entry) {
                rank = i;
                break;
            }
        }
        if (rank >= 0) {
            boards.put(key(pos, game), entries);
            setDirty();
        }
        return rank;
    }

    /**
     * One entry per player: keeps a player's BEST score, replacing it only when
     * beaten.
     *
     * @return the 0-based rank of the new score, or -1 if it isn't a new best
     * or didn't make the top five.
     */
    public int submitBest(BlockPos pos, String game, String playerName, int score) {
        List<ScoreEntry> entries = new ArrayList<>(boards.getOrDefault(key(pos, game), List.of()));

        for (ScoreEntry e : entries) {
            // A tie with the player's existing score is not a new best.
            if (e.name().equals(playerName) && e.score() >= score) {
                return -1; // not a new best; the board stays untouched
            }
        }
        entries.removeIf(e -> e.name().equals(playerName));
        ScoreEntry entry = new ScoreEntry(playerName, score);
        entries.add(entry);
        entries.sort(BY_SCORE_DESC);
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(entries.size() - 1);
        }
        // Every older entry for this player was removed, so equals finds only the new one.
        int rank = entries.indexOf(entry);
        if (rank >= 0) {
            boards.put(key(pos, game), entries);
            setDirty();
        }
        return rank;
    }

    /** Removes every game's board for one machine. */
    public void clear(BlockPos pos) {
        String suffix = posSuffix(pos);
        if (boards.keySet().removeIf(k -> k.endsWith(suffix))) {
            setDirty();
        }
    }
}
