package com.example.arcade;

import com.example.block.entity.MiniJukeboxBlockEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

/**
 * Jukebox party hype: while a mini jukebox is playing, players standing next to one
 * of the arcade machines it serves earn a ticket bonus. Spatial, so every player
 * near the machines gets the same hype.
 *
 * State is a per-level registry of playing jukeboxes, cleared when the server stops.
 */
public final class PartyMode {
    /**
     * Keyed by level identity, with identity sets of block entities; cleared by register() on
     * server stop.
     */
    private static final Map<ServerLevel, Set<MiniJukeboxBlockEntity>> ACTIVE = new IdentityHashMap<>();

    private PartyMode() {}

    public static void register() { ServerLifecycleEvents.SERVER_STOPPED.register(server -> ACTIVE.clear()); }

    /** A jukebox started playing (server side). */
    public static void start(ServerLevel level, MiniJukeboxBlockEntity be) {
        ACTIVE.computeIfAbsent(level, l -> Collections.newSetFromMap(new IdentityHashMap<>())).add(be);
    }

    /** The jukebox stopped (server side). */
    public static void stop(ServerLevel level, MiniJukeboxBlockEntity be) {
        Set<MiniJukeboxBlockEntity> set = ACTIVE.get(level);
        if (set != null) {
            set.remove(be);
            if (set.isEmpty()) {
                // Empty sets are dropped so hyped() exits early for quiet levels.
                ACTIVE.remove(level);
            }
        }
    }

    /** True when {@code player} is within 4.5 blocks of a machine served by a playing jukebox. */
    public static boolean hyped(ServerPlayer player) {
        if (player.level() instanceof ServerLevel level) {
            Set<MiniJukeboxBlockEntity> set = ACTIVE.get(level);
            if (set != null && !set.isEmpty()) {
                // Squared distances: 4.5² = 20.25 and 18.5² = 342.25. Jukeboxes farther than 18.5
                // blocks from the player are skipped before checking their machines.
                double reach2 = 20.25;   // 4.5 blocks
                double far2 = 342.25;    // 18.5 blocks
                for (MiniJukeboxBlockEntity be : set) {
                    if (!be.isRemoved() && be.isPlaying()
                            && !(player.distanceToSqr(Vec3.atCenterOf(be.getBlockPos())) > far2)) {
                        for (BlockPos m : be.machines()) {
                            // Distance is measured to the machine block centre.
                            if (player.distanceToSqr(m.getX() + 0.5, m.getY() + 0.5, m.getZ() + 0.5) <= reach2) {
                                return true;
                            }
                        }
                    }
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /** The hype bonus on a base ticket award of {@code tickets} earned by {@code player}: 15%, at least 1. */
    public static int bonus(ServerPlayer player, int tickets) {
        if (tickets > 0 && hyped(player)) {
            // Float rounding: 10 tickets gives 1.5, rounded to 2; 3 tickets gives 0.45, rounded to
            // 0, then raised to 1.
            return Math.max(1, Math.round(tickets * 0.15F));
        }
        return 0;
    }

    // ---------------- shared section scan ----------------------------

    /** Primaries of the arcade machines around {@code centre} (one palette probe per section). */
    public static void scanMachines(Level level, BlockPos centre, int r, List<BlockPos> out) {
        // Vertical half-height is at least 3; for example, r = 16 scans ±8. Only primary positions
        // are kept, copied because pos is mutable.
        scan(level, centre, r, Math.max(3, r / 2), AmbientMusic::isMachine, (pos, state) -> {
            if (AmbientMusic.primary(state, pos).equals(pos)) {
                out.add(pos.immutable());
            }
        });
    }

    /** Per-block visitor for {@link #scan}; {@code pos} is reused between calls, copy it to keep it. */
    public interface Hit { void accept(BlockPos.MutableBlockPos pos, BlockState state); }

    /** Visit every block matching {@code filter} in a box around {@code centre}, skipping chunk sections whose palette can't contain a match. */
    public static void scan(Level level, BlockPos centre, int r, int vertical,
                            Predicate<BlockState> filter, Hit hit) {
        int x0 = centre.getX() - r;
        int x1 = centre.getX() + r;
        int z0 = centre.getZ() - r;
        int z1 = centre.getZ() + r;
        // The box is inclusive on every side; y is clamped to the level's height range.
        int y0 = Math.max(level.getMinY(), centre.getY() - vertical);
        int y1 = Math.min(level.getMaxY(), centre.getY() + vertical);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Walks chunk columns that overlap the box. getChunk with load=false returns no LevelChunk
        // for unloaded chunks, so scanning never loads them.
        for (int cx = SectionPos.blockToSectionCoord(x0); cx <= SectionPos.blockToSectionCoord(x1); cx++) {
            for (int cz = SectionPos.blockToSectionCoord(z0); cz <= SectionPos.blockToSectionCoord(z1); cz++) {
                // only chunks that are already fully loaded
                if (level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false) instanceof LevelChunk chunk) {
                    for (int sy = SectionPos.blockToSectionCoord(y0); sy <= SectionPos.blockToSectionCoord(y1); sy++) {
                        int idx = level.getSectionIndexFromSectionY(sy);
                        // Skips section indices outside the level's section array.
                        if (idx >= 0 && idx < level.getSectionsCount()) {
                            LevelChunkSection section = chunk.getSection(idx);
                            // Palette probe: the section is skipped unless a matching state may be
                            // present.
                            if (!section.hasOnlyAir() && section.maybeHas(filter)) {
                                // Clamps the loops to where the box and this section overlap.
                                int ax = Math.max(x0, cx << 4);
                                int bx = Math.min(x1, (cx << 4) + 15);
                                int ay = Math.max(y0, sy << 4);
                                int by = Math.min(y1, (sy << 4) + 15);
                                int az = Math.max(z0, cz << 4);
                                int bz = Math.min(z1, (cz << 4) + 15);
                                for (int y = ay; y <= by; y++) {
                                    for (int z = az; z <= bz; z++) {
                                        for (int x = ax; x <= bx; x++) {
                                            // & 0xf gives local coordinates in 0..15, also for
                                            // negative world coordinates.
                                            BlockState state = section.getBlockState(x & 0xf, y & 0xf, z & 0xf);
                                            if (filter.test(state)) {
                                                // One mutable position is reused for every hit.
                                                m.set(x, y, z);
                                                hit.accept(m, state);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /** Jukeboxes currently registered as playing in a level (a copy). */
    public static List<MiniJukeboxBlockEntity> active(ServerLevel level) {
        Set<MiniJukeboxBlockEntity> set = ACTIVE.get(level);
        // Returns a copy, so callers can iterate while start/stop change the set.
        return set == null ? List.of() : new ArrayList<>(set);
    }
}
