/*
 * Tracks every jukebox block entity that reports in, in a map keyed by packed block position, and
 * runs its sound and beat effects on each client tick. seen() creates or refreshes an entry and
 * restarts its timing when the mode, track, start tick or level changes. tick() drops entries not
 * reported during the current tick, keeps chiptune loops alive, rescans nearby decor every 40
 * ticks and fires particles when the beat index changes. Beat time uses wall-clock nanoseconds for
 * chiptune entries and level game time for the others. Renderers read the beat envelope and beat
 * index through the public queries.
 */
package com.example.client;

import com.example.ModDecor;
import com.example.arcade.AmbientMusic;
import com.example.arcade.PartyMode;
import com.example.block.entity.MiniJukeboxBlockEntity;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side Mini Jukebox playback. Every loaded jukebox reports in through
 * {@link com.example.block.entity.MiniJukeboxBlockEntity#clientTicker}; chiptune tracks loop as a
 * sound at the jukebox, and nearby disco floors, disco balls and machines get particles on the beat.
 * Parties that stop reporting are faded out and dropped.
 */
public final class ClientJukebox {
    private ClientJukebox() {}

    /**
     * Per-jukebox state, created on first report and removed by tick() once reports stop or the
     * level changes.
     */
    private static final class Party {
        final BlockPos pos;
        /**
         * Value of the tick counter at the last report; tick() compares it with the current count.
         */
        int seen;
        boolean chip;
        /**
         * -1 when not in chiptune mode, and sound() then starts no loop.
         */
        int track = -1;
        long start;
        /**
         * Ticks per beat; together with meter, it is refreshed only when the timing restarts in
         * seen().
         */
        double tpb = 10.0;
        int meter = 4;
        long startNanos;
        Level level;
        Loop loop;
        /**
         * At most one older loop fades out while a newer one plays.
         */
        Loop fading;
        int loopBorn;
        /**
         * Tick before which a refused loop start is not retried.
         */
        int retryAt;
        List<BlockPos> machines = List.of();
        List<BlockPos> floors = List.of();
        List<BlockPos> balls = List.of();
        int nextScan;
        /**
         * -1 makes the first tick after a restart count as a new beat.
         */
        long lastBeat = -1L;

        Party(BlockPos pos) {
            this.pos = pos;
        }

        /** Beats elapsed since playback started. */
        double beats(Level level) {
            // Elapsed seconds are turned back into ticks and divided by ticks per beat. With tpb
            // 10, 3 seconds is 60 ticks, or 6 beats; the result is never negative.
            double sec = chip
                    ? (System.nanoTime() - startNanos) / 1_000_000_000.0
                    : (level.getGameTime() - start) / 20.0;
            return Math.max(0.0, sec * 20.0 / tpb);
        }
    }

    private static final Long2ObjectOpenHashMap<Party> PARTIES = new Long2ObjectOpenHashMap<>();
    /**
     * Client tick counter; it advances only when a level and player exist and the game is not
     * paused.
     */
    private static int ticks;

    public static void register() {
        // Jukebox block entities report through this static hook on each of their client ticks.
        MiniJukeboxBlockEntity.clientTicker = ClientJukebox::seen;
        ClientTickEvents.END_CLIENT_TICK.register(ClientJukebox::tick);
        // A level change or a disconnect stops every loop at once; the disconnect handler defers
        // this to client.execute.
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> stopAll());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> client.execute(ClientJukebox::stopAll));
    }

    private static void seen(Level level, MiniJukeboxBlockEntity be) {
        long key = be.getBlockPos().asLong();
        Party p = PARTIES.get(key);
        if (p == null) {
            // The stored position is an immutable copy, so it stays valid as a map key's source.
            p = new Party(be.getBlockPos().immutable());
            PARTIES.put(key, p);
        }
        boolean chip = be.chiptune();
        int track = chip ? be.track() : -1;
        // Any change of mode, track, start tick or level restarts the beat clock and retires the
        // current loop, so sound() starts a fresh one.
        if (p.chip != chip || p.track != track || p.start != be.startTick() || p.level != level) {
            p.chip = chip;
            p.track = track;
            p.start = be.startTick();
            p.level = level;
            p.tpb = be.ticksPerBeat();
            p.meter = be.meter();
            p.startNanos = System.nanoTime();
            p.lastBeat = -1L;
            p.retryAt = 0;
            retire(p, Minecraft.getInstance().getSoundManager());
        }
        p.seen = ticks;
    }

    /** Stops a loop that is already fading and lets the current loop fade out. */
    private static void retire(Party p, SoundManager sounds) {
        // If a loop is already fading when another retire comes, that older loop is cut off at
        // once to make room.
        if (p.fading != null) {
            p.fading.dying = true;
            sounds.stop(p.fading);
            p.fading = null;
        }
        if (p.loop != null) {
            // The dying flag makes Loop.tick fade the volume to zero and then stop the sound.
            p.loop.dying = true;
            p.fading = p.loop;
            p.loop = null;
        }
    }

    /** Dust colours for disco floor sparkles. */
    private static final int[] DISCO = {0xFFFF3EC8, 0xFF3EF0FF, 0xFF39FF6A, 0xFFFFD54F, 0xFFB388FF, 0xFFFF8A3D};

    /** Strongest beat envelope of any party within 12 blocks of {@code pos}, or -1 if none. */
    public static float hype(BlockPos pos) {
        // Only entries in the current level and within 12 blocks (squared distance 144) count. It
        // returns -1 when none qualify, while envelope returns 0.
        if (PARTIES.isEmpty()) return -1.0f;
        Level level = Minecraft.getInstance().level;
        float best = -1.0f;
        double r2 = 12 * 12.0;
        for (Party p : PARTIES.values()) {
            if (p.level != level || p.pos.distSqr(pos) > r2) continue;
            best = Math.max(best, envelope(p, level));
        }
        return best;
    }

    /** 0..1 beat envelope for the jukebox at {@code pos}; 0 if none. */
    public static float envelope(BlockPos pos) {
        Party p = PARTIES.get(pos.asLong());
        Level level = Minecraft.getInstance().level;
        return p == null || p.level != level ? 0.0f : envelope(p, level);
    }

    /** Beat index of the jukebox at {@code pos}, or 0. */
    public static long beat(BlockPos pos) {
        Party p = PARTIES.get(pos.asLong());
        Level level = Minecraft.getInstance().level;
        return p == null || p.level != level ? 0L : (long) Math.floor(p.beats(level));
    }

    /** 1.0 on the beat, decaying toward 0 across the beat. */
    private static float envelope(Party p, Level level) {
        double b = p.beats(level);
        double frac = b - Math.floor(b);
        // exp(-5·frac) gives 1 at frac 0, about 0.082 halfway through the beat, and about 0.0067
        // just before the next beat.
        return (float) Math.exp(-5.0 * frac);
    }

    /** Gain applied to {@link AmbientMusic} while a party is in earshot. */
    private static float ambientDuck = 1.0f;

    public static float ambientDuck() {
        return ambientDuck;
    }

    private static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null || mc.player == null) {
            // With no level or player, everything is stopped; the counter does not advance.
            if (!PARTIES.isEmpty()) stopAll();
            return;
        }
        // Returning before the counter advances keeps entries alive while paused, because seen()
        // and tick() stay in step.
        if (mc.isPaused()) return;

        Vec3 ear = mc.player.getEyePosition();
        SoundManager sounds = mc.getSoundManager();
        float duck = 1.0f;
        int hear = 24;
        var it = PARTIES.long2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            var entry = it.next();
            Party p = entry.getValue();
            // An entry not reported during this tick, or from another level, is retired and
            // removed. Its fading loop still runs down through Loop.tick.
            if (p.seen != ticks || p.level != level) {
                retire(p, sounds);
                it.remove();
                continue;
            }
            // Forget the fading loop once the engine no longer plays it.
            if (p.fading != null && (p.fading.isStopped() || !sounds.isActive(p.fading))) p.fading = null;
            double dist = Vec3.atCenterOf(p.pos).distanceTo(ear);
            // Any entry within 24 blocks of the player's eyes lowers ambient music to 0.15.
            if (dist <= hear) duck = 0.15f;
            if (p.chip) sound(p, level, sounds, dist);
            if (ticks >= p.nextScan) {
                // The timer advances even when the entry is too far to scan, so a far entry checks
                // again 40 ticks later with its lists left as they were.
                p.nextScan = ticks + 40; // re-scan every 40 ticks
                if (dist <= hear + 12) rescan(p, level);
            }
            // onBeat fires once per change of beat index, and only within 48 blocks; if several
            // beats pass between ticks, only one effect plays.
            long beat = (long) Math.floor(p.beats(level));
            if (beat != p.lastBeat) {
                p.lastBeat = beat;
                if (dist <= 48.0) onBeat(p, level, beat);
            }
        }

        ambientDuck = duck;
        ticks++;
    }

    /** Keeps the chiptune loop playing, with its volume set by distance, and restarts it when it stopped. */
    private static void sound(Party p, ClientLevel level, SoundManager sounds, double dist) {
        int hear = 24;
        float near = 3.0f;
        // Full level within 3 blocks, falling linearly to 0 at 24, then squared and scaled by the
        // config volume times 1.6, capped at 1. At 13.5 blocks f is 0.5, giving 0.4 at volume 1.
        double f = dist <= near ? 1.0 : Math.max(0.0, 1.0 - (dist - near) / Math.max(1.0, hear - near));
        float target = (float) Math.min(1.0, f * f * ArcadeClientConfig.ambientVolume * 1.6f);
        // A loop gets 20 ticks to start; after that, one the engine no longer plays is dropped so
        // it can be restarted.
        if (p.loop != null && !p.loop.isStopped() && ticks - p.loopBorn > 20 && !sounds.isActive(p.loop)) {
            p.loop = null;
        }
        if (p.loop == null || p.loop.isStopped()) {
            p.loop = null;
            // No restart while the loop would be silent, while there is no track, or during the
            // retry delay.
            if (target <= 0.0f || p.track < 0 || ticks < p.retryAt) return;
            // floorMod wraps any track number onto the track table.
            SoundEvent event = AmbientMusic.event(AmbientMusic.TRACKS[Math.floorMod(p.track, AmbientMusic.TRACKS.length)]);
            if (event == null) return; // no track available
            Loop loop = new Loop(event, p.pos, level);
            loop.target = target;
            if (sounds.play(loop) == SoundEngine.PlayResult.NOT_STARTED) {
                // The engine refused to start it; try again shortly.
                p.retryAt = ticks + 10;
                return;
            }
            p.loop = loop;
            p.loopBorn = ticks;
            // The beat clock restarts with the audio, so beat effects line up with the chiptune.
            p.startNanos = System.nanoTime();
            p.lastBeat = -1L;
        }
        // Only the target is set here; Loop.tick moves the gain toward it gradually.
        p.loop.target = target;
    }

    private static void rescan(Party p, ClientLevel level) {
        // Scans within 12 blocks and keeps at most 16 disco balls and 512 floor blocks. The new
        // lists replace the old ones whole.
        int r = 12;
        List<BlockPos> machines = new ArrayList<>();
        PartyMode.scanMachines(level, p.pos, r, machines);
        List<BlockPos> floors = new ArrayList<>();
        List<BlockPos> balls = new ArrayList<>();
        PartyMode.scan(level, p.pos, r, Math.max(3, r / 2),
                s -> s.is(ModDecor.DISCO_FLOOR) || s.is(ModDecor.DISCO_BALL),
                (pos, state) -> {
                    if (state.is(ModDecor.DISCO_BALL)) {
                        if (balls.size() < 16) balls.add(pos.immutable());
                    } else if (floors.size() < 512) {
                        floors.add(pos.immutable());
                    }
                });
        p.machines = machines;
        p.floors = floors;
        p.balls = balls;
    }

    /** Beat particles: a note over the jukebox, sparkles on disco floors, a ring from each disco ball,
     *  and notes over nearby machines on the first beat of each bar. */
    private static void onBeat(Party p, ClientLevel level, long beat) {
        RandomSource rnd = level.getRandom();
        // A bar starts when the beat is a multiple of the meter; the meter is raised to at least
        // 1, so division by zero cannot happen.
        boolean bar = Math.floorMod(beat, Math.max(1, p.meter)) == 0;
        // The note particle's first speed argument picks its colour: beat 3 gives 15/24.
        level.addParticle(ParticleTypes.NOTE,
                p.pos.getX() + 0.5, p.pos.getY() + 0.85, p.pos.getZ() + 0.5,
                Math.floorMod(beat * 5L, 24) / 24.0, 0, 0);
        // Floor sparkles.
        int flashes = Math.min(p.floors.size(), bar ? 8 : 3);
        for (int i = 0; i < flashes; i++) {
            BlockPos f = p.floors.get(rnd.nextInt(p.floors.size()));
            if (!level.getBlockState(f.above()).isAir()) continue;
            int col = DISCO[Math.floorMod(beat + i, DISCO.length)];
            // The alpha byte is masked off, so dust gets a plain RGB colour.
            level.addParticle(new DustParticleOptions(col & 0xFFFFFF, 1.2f),
                    f.getX() + 0.2 + rnd.nextDouble() * 0.6, f.getY() + 1.05,
                    f.getZ() + 0.2 + rnd.nextDouble() * 0.6, 0, 0.02, 0);
        }
        // Disco balls: a ring of falling sparkles.
        for (BlockPos b : p.balls) {
            int n = bar ? 8 : 4;
            for (int i = 0; i < n; i++) {
                // n evenly spaced directions, turned by 0.4 rad each beat so the ring rotates.
                double a = 2 * Math.PI * i / n + beat * 0.4;
                level.addParticle(ParticleTypes.END_ROD,
                        b.getX() + 0.5, b.getY() + 0.4, b.getZ() + 0.5,
                        Math.cos(a) * 0.12, -0.03 - rnd.nextDouble() * 0.04, Math.sin(a) * 0.12);
            }
        }
        if (bar) {
            int n = 0;
            for (BlockPos m : p.machines) {
                // Stops after 16 machines; n is incremented before it is used in the colour, so
                // colours start from beat + 3.
                if (n++ >= 16) break;
                BlockState s = level.getBlockState(m);
                level.addParticle(ParticleTypes.NOTE,
                        m.getX() + 0.5, m.getY() + AmbientMusic.sourceHeight(s) + 1.3, m.getZ() + 0.5,
                        Math.floorMod(beat + n * 3, 24) / 24.0, 0, 0);
            }
        }
    }

    private static void stopAll() {
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        for (Party p : PARTIES.values()) {
            // Both the playing loop and the fading loop stop at once, with no fade.
            if (p.loop != null) sounds.stop(p.loop);
            if (p.fading != null) sounds.stop(p.fading);
        }
        PARTIES.clear();
        ambientDuck = 1.0f;
    }

    /** Looping, non-attenuated track at the jukebox position; its volume eases toward the target and
     *  fades to silence once it is retired. */
    private static final class Loop extends AbstractTickableSoundInstance implements ArcadeSoundSettings.Tagged {
        /**
         * Gain is eased toward target, or toward 0 once dying, and copied into volume on every
         * tick.
         */
        float gain;
        float target;
        boolean dying;
        final Level level;
        final BlockPos pos;

        Loop(SoundEvent event, BlockPos pos, Level level) {
            super(event, ClientJukebox.category(), SoundInstance.createUnseededRandom());
            this.level = level;
            this.pos = pos.immutable();
            this.looping = true;
            this.delay = 0;
            // No engine attenuation; sound() sets the distance falloff through target.
            this.attenuation = Attenuation.NONE;
            this.relative = false;
            this.x = pos.getX() + 0.5;
            this.y = pos.getY() + 0.5;
            this.z = pos.getZ() + 0.5;
            this.volume = 0.0f;
            this.pitch = 1.0f;
        }

        @Override
        public boolean canStartSilent() {
            return true; // starts at volume 0 and fades in
        }

        @Override
        public int arcadeKind() {
            return ArcadeSoundSettings.KIND_MUSIC;
        }

        @Override
        public BlockPos arcadePos() {
            return pos;
        }

        @Override
        public void tick() {
            // A loop that outlives its level stops straight away.
            if (Minecraft.getInstance().level != level) {
                stop();
                return;
            }
            float t = dying ? 0.0f : target;
            // Steps of 0.08 per tick, or 0.15 while dying. Rising from 0 to 0.4 takes 5 ticks;
            // dying from 0.4 goes 0.25, 0.10, 0 and stops on the third tick.
            float step = dying ? 0.15f : 0.08f;
            gain = gain < t ? Math.min(t, gain + step) : Math.max(t, gain - step);
            volume = gain;
            if (dying && gain <= 0.0001f) stop();
        }
    }

    private static SoundSource category() {
        // The category comes from the config name, matched case-insensitively, with records as the
        // fallback.
        for (SoundSource s : SoundSource.values()) {
            if (s.getName().equalsIgnoreCase(ArcadeClientConfig.ambientCategory)) return s;
        }
        return SoundSource.RECORDS;
    }
}
