/*
 * Keeps one best-time record per race track in three parallel arrays indexed by track number and
 * sized from RaceSim.TRACKS. Every accessor and setRecord clamps the track index, so out-of-range
 * numbers hit the first or last track instead of throwing. Ghost input frames are copied on the
 * way in and out, so callers cannot alter the stored arrays. They are saved as Base64 strings
 * under per-track keys.
 */
package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.RaceSim;

import java.util.Base64;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * World-saved records per race track: best time (name, cs) and the ghost input frames of that run.
 */
public class RaceCabinetBlockEntity extends BlockEntity {
    private final String[] names = new String[RaceSim.TRACKS.length];
    private final int[] times = new int[RaceSim.TRACKS.length]; // 0 = no time
    private final byte[][] ghosts = new byte[RaceSim.TRACKS.length][]; // input frames (empty = none)

    public RaceCabinetBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.RACE_CABINET, pos, state);
        // Each slot starts as an empty array rather than null, which ghost, saveAdditional and the
        // Base64 encoder depend on.
        for (int t = 0; t < RaceSim.TRACKS.length; t++) {
            names[t] = "";
            ghosts[t] = new byte[0];
        }
    }

    private static int clamp(int track) {
        // With three tracks, for example, -2 maps to 0 and 7 maps to 2.
        return Math.max(0, Math.min(RaceSim.TRACKS.length - 1, track));
    }

    public String recordName(int track) { return names[clamp(track)]; }
    public int recordCs(int track) { return times[clamp(track)]; }
    public byte[] ghost(int track) { return ghosts[clamp(track)].clone(); }

    public void setRecord(int track, String name, int cs, byte[] inputs) {
        int t = clamp(track);
        names[t] = name;
        times[t] = cs;
        // A ghost longer than MAX_TICKS is dropped whole rather than truncated, while the name and
        // time are still stored.
        ghosts[t] = inputs.length <= RaceSim.MAX_TICKS ? inputs.clone() : new byte[0]; // cap the ghost length
        setChanged();
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        for (int t = 0; t < RaceSim.TRACKS.length; t++) {
            // Missing keys yield an empty name, a time of 0 (no record) and, by decoding an empty
            // string, an empty ghost.
            names[t] = input.getStringOr("name_" + t, "");
            times[t] = input.getIntOr("time_" + t, 0);
            byte[] g;
            try {
                // A malformed Base64 string throws IllegalArgumentException, which is caught below
                // so one bad track does not stop the others from loading.
                g = Base64.getDecoder().decode(input.getStringOr("ghost_" + t, ""));
            } catch (IllegalArgumentException bad) {
                g = new byte[0]; // corrupt ghost: start without one
            }
            ghosts[t] = g.length <= RaceSim.MAX_TICKS ? g : new byte[0]; // same cap as in setRecord
        }
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        for (int t = 0; t < RaceSim.TRACKS.length; t++) {
            output.putString("name_" + t, names[t]);
            output.putInt("time_" + t, times[t]);
            output.putString("ghost_" + t, Base64.getEncoder().encodeToString(ghosts[t]));
        }
    }
}
