/*
 * Keeps each player's highest score for each key in a map from name to key to score, saved through
 * a codec under "players" in the overworld's data storage. record only ever raises a stored value
 * and marks the data dirty so the change is saved. best reads a value back and returns 0 for
 * anything never recorded. The key is whatever the caller passes.
 */
package com.example.arcade;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Personal bests: one record per key per player name, persisted at the
 * overworld like the leaderboards, and fed from
 * {@link ArcadeGlobalScoresSavedData#submit(String, String, int, net.minecraft.world.level.Level)}.
 */
public final class ArcadePlayerBestsSavedData extends SavedData {
    /**
     * If the "players" field is missing, it decodes to an empty map.
     */
    public static final Codec<ArcadePlayerBestsSavedData> CODEC =
            RecordCodecBuilder.create(i -> i.group(
                    Codec.unboundedMap(Codec.STRING, Codec.unboundedMap(Codec.STRING, Codec.INT))
                            .optionalFieldOf("players", Map.of())
                            .forGetter(d -> d.players)
            ).apply(i, ArcadePlayerBestsSavedData::new));

    public static final SavedDataType<ArcadePlayerBestsSavedData> TYPE =
            new SavedDataType<>(
                    Identifier.fromNamespaceAndPath("minigamesarcade", "arcade_player_bests"),
                    ArcadePlayerBestsSavedData::new,
                    CODEC,
                    DataFixTypes.SAVED_DATA_SCOREBOARD);

    private final Map<String, Map<String, Integer>> players = new HashMap<>();

    public ArcadePlayerBestsSavedData() {
        this(Map.of());
    }

    public ArcadePlayerBestsSavedData(Map<String, Map<String, Integer>> players) {
        // Each inner map is copied into a HashMap, so record can write to it whatever map type it
        // was built from, including Map.of().
        players.forEach((k, v) -> this.players.put(k, new HashMap<>(v)));
    }

    public static ArcadePlayerBestsSavedData get(MinecraftServer server) {
        // Returns the stored instance, or makes one with the no-argument constructor when none
        // exists yet.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Records a best-ever score; returns whether it beat the stored record. */
    public boolean record(String name, String key, int value) {
        // Zero and negative values are never stored, which keeps them apart from the 0 that best
        // returns for a missing score.
        if (value <= 0) {
            return false;
        }
        Map<String, Integer> m = players.computeIfAbsent(name, k -> new HashMap<>());
        Integer old = m.get(key);
        // A tie does not count as a new best: with 40 stored, a value of 40 returns false and 41
        // replaces it.
        if (old != null && old >= value) {
            return false;
        }
        m.put(key, value);
        // Only a real improvement marks the data dirty.
        setDirty();
        return true;
    }

    public int best(String name, String key) {
        Map<String, Integer> m = players.get(name);
        // A missing player and a missing key both end up as 0.
        Integer v = m == null ? null : m.get(key);
        return v == null ? 0 : v;
    }
}
