/*
 * Keeps the set of muted machine positions for one level and saves it as a list of longs under
 * "muted". get fetches the level's instance, creating an empty one on first use; set changes the
 * set and marks the data dirty so the change is saved.
 */
package com.example.arcade;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Which arcade machines have had their ambient music switched off, kept per level as packed
 * block positions.
 */
public final class AmbientMuteSavedData extends SavedData {

    /**
     * A save without the "muted" field loads as an empty set.
     */
    public static final Codec<AmbientMuteSavedData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.listOf().optionalFieldOf("muted", List.of()).forGetter(AmbientMuteSavedData::list)
    ).apply(i, AmbientMuteSavedData::new));

    public static final SavedDataType<AmbientMuteSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("minigamesarcade", "arcade_ambient_muted"),
            AmbientMuteSavedData::new,
            CODEC,
            DataFixTypes.SAVED_DATA_SCOREBOARD
    );

    private final LongOpenHashSet muted = new LongOpenHashSet();

    public AmbientMuteSavedData() {}

    public AmbientMuteSavedData(List<Long> muted) {
        this.muted.addAll(muted);
    }

    public static AmbientMuteSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * The codec writes this copy, in whatever order the hash set iterates.
     */
    public List<Long> list() {
        return new ArrayList<>(muted);
    }

    /** The live set itself, not a copy. */
    public LongOpenHashSet raw() {
        return muted;
    }

    public boolean isMuted(long pos) {
        return muted.contains(pos);
    }

    /** Mute or unmute a position; at most 4096 positions can be muted. */
    public boolean set(long pos, boolean mute) {
        // With 4096 already muted, a new mute is refused. Muting an already muted position, or
        // unmuting one that isn't muted, returns false and marks nothing dirty.
        boolean changed = mute
                ? muted.size() < 4096 && muted.add(pos)
                : muted.remove(pos);
        if (changed) setDirty();
        return changed;
    }
}
