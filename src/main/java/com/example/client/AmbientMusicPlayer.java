/*
 * Finds music machines around the player, ranks them by distance and keeps one looping sound per
 * chosen machine, with each loop fading itself toward a target volume. register wires tick to the
 * end of every client tick. tick first calls cleanup to drop loops that stopped, left the level,
 * lost their machine or never really started. It then refreshes the candidate list from scan every
 * ten ticks, or at once when rescan is set, picks the nearest audible machines and sets each
 * loop's target. The static maps ACTIVE, MUTED and RETRY and the nearby list are shared state,
 * changed by tick, the network receivers, onChunkUnload and stopAll.
 */
package com.example.client;

import com.example.arcade.AmbientMusic;
import com.example.network.AmbientNetworking;
import com.mojang.blaze3d.platform.InputConstants;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client side of {@link com.example.arcade.AmbientMusic}: plays looping
 * tracks anchored at music-making machines near the player.
 *
 * <p>Every client tick the nearest
 * {@link ArcadeClientConfig#ambientMaxSources} audible machines within
 * {@link ArcadeClientConfig#ambientRange} are picked (skipping the ones the
 * server reports as muted), and each loop's target volume is set from its
 * distance, the configured volume, an open screen (except chat) and the
 * minigame the player is currently playing. Loops fade in and out instead
 * of stopping abruptly.</p>
 */
public final class AmbientMusicPlayer {
    private AmbientMusicPlayer() {
    }

    /**
     * One machine found by scan: pos is its primary block, track the id handed to
     * AmbientMusic.event, and at the point the sound plays from, which is the block's horizontal
     * centre raised by AmbientMusic.sourceHeight.
     */
    record Candidate(BlockPos pos, String track, Vec3 at) {
    }

    /**
     * A looping positional sound bound to one machine and one level; the outer tick only sets
     * target or dying, and this instance's own tick moves gain toward it, so volume changes are
     * gradual unless kill or a level change stops it outright.
     */
    private static final class Loop extends AbstractTickableSoundInstance implements ArcadeSoundSettings.Tagged {
        final BlockPos pos;
        final String track;
        final ClientLevel level;
        /**
         * Current volume, 0 when created, stepped once per sound tick toward target, or toward 0
         * while dying.
         */
        float gain;
        float target;
        /**
         * Set when the machine is no longer among the chosen ones or ambient music is off; the
         * loop fades to silence and then stops itself, unless tick clears the flag because the
         * machine is chosen again first.
         */
        boolean dying;
        int age;
        /**
         * Captures the static tick counter when the loop is built, so cleanup's watchdog gives a
         * new loop 40 ticks before judging whether it really plays.
         */
        final int born = ticks;

        Loop(SoundEvent event, SoundSource source, BlockPos pos, String track, Vec3 at, ClientLevel level) {
            super(event, source, SoundInstance.createUnseededRandom());
            this.pos = pos;
            this.track = track;
            this.level = level;
            this.looping = true;
            this.delay = 0;
            // No engine attenuation: distance falloff is computed in the outer tick and arrives
            // through target, so the volume heard follows that formula alone.
            this.attenuation = Attenuation.NONE;
            this.relative = false;
            this.x = at.x;
            this.y = at.y;
            this.z = at.z;
            // Starts silent and fades in through tick; canStartSilent lets the sound manager start
            // it at zero volume.
            this.volume = 0.0F;
            this.pitch = 1.0F;
        }

        @Override
        public boolean canStartSilent() {
            return true;
        }

        @Override
        public int arcadeKind() {
            return ArcadeSoundSettings.KIND_ATTRACT;
        }

        @Override
        public BlockPos arcadePos() {
            return pos;
        }

        @Override
        public void tick() {
            age++;
            // A loop made in one level stops at once when the client switches level, without
            // waiting for cleanup.
            if (Minecraft.getInstance().level != level) {
                stop();
                return;
            }
            // The fade step is a fixed fraction of the configured volume, floored at 0.05 so steps
            // never shrink to nothing. Example: with ambientVolume 0.45 gain rises by 0.015 per
            // tick and falls by 0.0225, clamped so it never overshoots the target.
            float full = Math.max(0.05F, ArcadeClientConfig.ambientVolume);
            float t = dying ? 0.0F : target;
            if (gain < t) {
                gain = Math.min(t, gain + full / 30.0F);   // ~1.5 s fade in
            } else if (gain > t) {
                gain = Math.max(t, gain - full / 20.0F);   // ~1 s fade out
            }
            volume = gain;
            // Stopping only once the fade nears zero keeps a dying loop audible until silent;
            // cleanup then removes the stopped instance from ACTIVE.
            if (dying && gain <= 0.0001F) {
                stop();
            }
        }

        /**
         * Stops immediately, skipping the fade; callers that also remove the loop from ACTIVE pair
         * this with SoundManager.stop.
         */
        void kill() {
            stop();
        }
    }

    // block position (long) -> the sound instance playing for it
    private static final Long2ObjectOpenHashMap<Loop> ACTIVE = new Long2ObjectOpenHashMap<>();
    // block positions (long) the server reports as muted
    private static final LongOpenHashSet MUTED = new LongOpenHashSet();
    // block position (long) -> tick before which no new play is attempted
    private static final Long2IntOpenHashMap RETRY = new Long2IntOpenHashMap();
    /**
     * Candidates from the last scan, reused between scans and filtered again for muting and
     * distance on every tick.
     */
    private static List<Candidate> nearby = List.of();
    /**
     * Client tick counter, advanced only while a level and player exist; it drives scan timing,
     * RETRY deadlines and the watchdog.
     */
    private static int ticks;
    /**
     * Set by cleanup when a machine broke or changed track, so the next tick rescans at once
     * instead of waiting for the ten-tick cycle.
     */
    private static boolean rescan;
    private static @Nullable KeyMapping toggleKey;

    /** Blocks searched above and below the player. */
    private static final int VERTICAL = 6;

    /**
     * Must run once at client start-up: registers the toggle key, unbound by default, and hooks
     * tick, level change, disconnect, chunk unload and the two mute packets.
     */
    public static void register() {
        toggleKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.minigamesarcade.ambient_toggle",
                InputConstants.Type.KEYSYM,
                InputConstants.UNKNOWN.getValue(),
                ClientDance.CATEGORY));

        ClientTickEvents.END_CLIENT_TICK.register(AmbientMusicPlayer::tick);
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, level) -> {
            // Level change and disconnect both stop every loop without fade and forget the mute
            // list, which belongs to the old level or server.
            stopAll();
            MUTED.clear();
        });
        // The disconnect callback hands its work to the client thread through execute, as the
        // packet receivers below do.
        ClientPlayConnectionEvents.DISCONNECT.register((h, c) -> c.execute(() -> {
            stopAll();
            MUTED.clear();
        }));
        ClientChunkEvents.CHUNK_UNLOAD.register(AmbientMusicPlayer::onChunkUnload);

        ClientPlayNetworking.registerGlobalReceiver(AmbientNetworking.MutedPayload.TYPE,
                (payload, ctx) -> ctx.client().execute(() -> {
                    // A full list replaces the mute set, while the toggle payload below changes
                    // one position at a time; muted machines are skipped when choosing, so their
                    // loops fade out through dying instead of stopping.
                    MUTED.clear();
                    for (long l : payload.muted()) {
                        MUTED.add(l);
                    }
                }));
        ClientPlayNetworking.registerGlobalReceiver(AmbientNetworking.TogglePayload.TYPE,
                (payload, ctx) -> ctx.client().execute(() -> {
                    if (payload.muted()) {
                        MUTED.add(payload.pos().asLong());
                    } else {
                        MUTED.remove(payload.pos().asLong());
                    }
                }));
    }

    /** The config's category name, resolved against the live enum; falls
     *  back to records. */
    private static SoundSource category() {
        // Matched case-insensitively against each SoundSource name, with RECORDS for an unknown
        // name; it is read only when a loop is created, so a changed category applies to new
        // loops.
        for (SoundSource s : SoundSource.values()) {
            if (s.getName().equalsIgnoreCase(ArcadeClientConfig.ambientCategory)) {
                return s;
            }
        }
        return SoundSource.RECORDS;
    }

    private static void tick(Minecraft mc) {
        // Consumes every queued press, so two presses in one tick toggle twice; each toggle is
        // written to disk at once.
        while (toggleKey != null && toggleKey.consumeClick()) {
            ArcadeClientConfig.ambientMusic = !ArcadeClientConfig.ambientMusic;
            ArcadeClientConfig.save();
            if (mc.player != null) {
                mc.player.sendOverlayMessage(Component.translatable(ArcadeClientConfig.ambientMusic
                        ? "minigamesarcade.ambient.all_on" : "minigamesarcade.ambient.all_off"));
            }
        }

        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        // Without a level or player every loop stops with no fade and the tick counter stays put.
        if (level == null || player == null) {
            if (!ACTIVE.isEmpty()) {
                stopAll();
            }
            return;
        }
        ticks++;
        // Cleanup runs before choosing so stopped or broken loops are already out of ACTIVE and
        // can be recreated below in the same tick.
        cleanup(mc, level);

        if (!ArcadeClientConfig.ambientMusic || ArcadeClientConfig.ambientVolume <= 0.0F) {
            // Disabled or volume at zero: fade every loop out.
            for (Loop loop : ACTIVE.values()) {
                loop.dying = true;
            }
            nearby = List.of();
            return;
        }

        int range = ArcadeClientConfig.ambientRange;
        // Scanning uses range + 2 so machines just outside the range are already listed when the
        // player walks toward them between scans.
        if (rescan || ticks % 10 == 0) {
            rescan = false;
            nearby = scan(level, player.blockPosition(), range + 2);
        }
        // Distances run from the player's eyes to each machine's source point.
        Vec3 ear = player.getEyePosition();
        // Nearest-N audible candidates, kept sorted by distance.
        var chosen = new java.util.ArrayList<Candidate>(ArcadeClientConfig.ambientMaxSources);
        var dist = new java.util.ArrayList<Double>(ArcadeClientConfig.ambientMaxSources);
        for (Candidate c : nearby) {
            if (MUTED.contains(c.pos.asLong())) {
                continue;
            }
            double d = c.at.distanceTo(ear);
            if (d > range) {
                continue;
            }
            // Linear insertion: at becomes the first slot whose distance exceeds d, so equal
            // distances keep scan order. Example with max 2 and distances [3, 7]: d = 5 gives at =
            // 1, the list becomes [3, 5, 7] and 7 is dropped; d = 9 gives at = 2 and is skipped.
            int at = 0;
            while (at < dist.size() && dist.get(at) <= d) {
                at++;
            }
            if (at < ArcadeClientConfig.ambientMaxSources) {
                chosen.add(at, c);
                dist.add(at, d);
                if (chosen.size() > ArcadeClientConfig.ambientMaxSources) {
                    chosen.remove(chosen.size() - 1);
                    dist.remove(dist.size() - 1);
                }
            }
        }

        float duck = 1.0F;
        Screen screen = mc.gui.screen();
        // Any open screen except chat silences ambient loops while ambientDuckScreens is on; they
        // fade down rather than cut.
        if (screen != null && !(screen instanceof ChatScreen) && ArcadeClientConfig.ambientDuckScreens) {
            duck = 0.0F;
        }
        // The first minigame that reports a position wins, checked in this order.
        BlockPos playing = ClientSkee.playingAt();
        if (playing == null) {
            playing = ClientHoop.playingAt();
        }
        if (playing == null) {
            playing = ClientAirHockey.playingAt();
        }
        if (playing == null) {
            playing = ClientBowling.playingAt();
        }

        SoundManager sounds = mc.getSoundManager();
        var keep = new LongOpenHashSet();
        for (int i = 0; i < chosen.size(); i++) {
            Candidate c = chosen.get(i);
            long k = c.pos.asLong();
            // Full up to a couple of blocks of you, then the square of a
            // linear fade out to the range. Later sources count for less:
            // the first (and loudest) voice carries the room.
            float near = 2.5F;
            // Example with range 10 and default volume: at 6.25 blocks f = 1 - 3.75 / 7.5 = 0.5,
            // so g = 0.25 * 0.45 = 0.1125 for the nearest voice and 0.45 times that for any other,
            // before the screen, jukebox and minigame factors.
            double f = dist.get(i) <= near
                    ? 1.0 : Math.max(0.0, 1.0 - (dist.get(i) - near) / Math.max(1.0, range - near));
            float g = (float) (f * f) * ArcadeClientConfig.ambientVolume * duck
                    * (i == 0 ? 1.0F : 0.45F) * ClientJukebox.ambientDuck();
            // Machines within 6 blocks (squared distance 36) of the minigame being played go
            // silent; all others drop to a quarter.
            if (playing != null) {
                g *= c.pos.distSqr(playing) <= 36.0 ? 0.0F : 0.25F;   // duck under your own minigame
            }

            Loop loop = ACTIVE.get(k);
            // A loop that stopped itself or was dropped by the watchdog gets a fresh instance
            // unless its position is still blocked in RETRY; an absent key reads as 0, which never
            // exceeds ticks.
            if (loop == null || loop.isStopped()) {
                if (RETRY.get(k) > ticks) {
                    continue;    // dead loop: don't re-look-up every tick
                }
                var event = AmbientMusic.event(c.track);
                // Unknown track ids are skipped on every tick without creating a loop.
                if (event == null) {
                    continue;
                }
                loop = new Loop(event, category(), c.pos, c.track, c.at, level);
                // Stored before play so cleanup sees it on the next tick.
                ACTIVE.put(k, loop);
                sounds.play(loop);
            }
            // Reviving a dying loop here lets a machine that rejoins the chosen set fade back up
            // instead of restarting.
            loop.dying = false;
            loop.target = g;
            keep.add(k);
        }
        // Every active loop not chosen this tick fades out; cleanup removes it once it has
        // stopped.
        for (var e : ACTIVE.long2ObjectEntrySet()) {
            if (!keep.contains(e.getLongKey())) {
                e.getValue().dying = true;
            }
        }
    }

    /**
     * Runs at the start of every tick while a level exists, pruning ACTIVE in place through the
     * iterator.
     */
    private static void cleanup(Minecraft mc, ClientLevel level) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        SoundManager sounds = mc.getSoundManager();
        var it = ACTIVE.long2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            Loop loop = e.getValue();
            if (loop.isStopped() || loop.level != level) {
                // Already stopped or from another level: forget it.
                sounds.stop(loop);
                it.remove();
                continue;
            }
            // An unloaded position counts like a missing machine, so its loop is cut without fade.
            BlockState state = level.isLoaded(loop.pos) ? level.getBlockState(loop.pos) : null;
            if (state == null || !AmbientMusic.isPrimary(state, loop.pos)
                    || !loop.track.equals(AmbientMusic.track(state))) {
                rescan = true;   // the machine broke or changed track
                loop.kill();
                sounds.stop(loop);
                it.remove();
                continue;
            }
            // Dead-loop watchdog: checked once a second; a loop that isn't
            // actually playing is dropped and retried after five seconds.
            if (ticks - loop.born > 40 && ticks % 20 == 0 && !sounds.isActive(loop)) {
                loop.kill();
                it.remove();
                // The position is blocked for 100 ticks; tick skips it until ticks passes that
                // value.
                RETRY.put(e.getLongKey(), ticks + 100);
            }
        }
        if (RETRY.size() > 64) {
            RETRY.clear();   // keys drift out of range on long roams; don't accumulate
        }
    }

    /** Full scan of the loaded columns around {@code centre}. */
    static List<Candidate> scan(ClientLevel level, BlockPos centre, int r) {
        var out = new java.util.ArrayList<Candidate>();
        // The box spans 2r + 1 blocks horizontally and VERTICAL blocks above and below, clamped to
        // the level's height limits.
        int x0 = centre.getX() - r, x1 = centre.getX() + r;
        int z0 = centre.getZ() - r, z1 = centre.getZ() + r;
        int y0 = Math.max(level.getMinY(), centre.getY() - VERTICAL);
        int y1 = Math.min(level.getMaxY(), centre.getY() + VERTICAL);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Walks the chunk columns and then the 16-block sections that overlap the box, so only
        // loaded, non-empty sections get a per-block sweep.
        for (int cx = SectionPos.blockToSectionCoord(x0); cx <= SectionPos.blockToSectionCoord(x1); cx++) {
            for (int cz = SectionPos.blockToSectionCoord(z0); cz <= SectionPos.blockToSectionCoord(z1); cz++) {
                // Passing false asks only for an already loaded chunk, so scanning never loads
                // terrain.
                LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
                if (chunk == null) {
                    continue;   // unloaded: nothing to hear there
                }
                for (int sy = SectionPos.blockToSectionCoord(y0); sy <= SectionPos.blockToSectionCoord(y1); sy++) {
                    // Section y is turned into an array index; indexes outside the chunk's section
                    // array are skipped.
                    int idx = level.getSectionIndexFromSectionY(sy);
                    if (idx < 0 || idx >= level.getSectionsCount()) {
                        continue;
                    }
                    LevelChunkSection section = chunk.getSection(idx);
                    // maybeHas is only a coarse test; the per-block isMachine check below still
                    // decides each cell.
                    if (section.hasOnlyAir() || !section.maybeHas(AmbientMusic::isMachine)) {
                        continue;   // no machine in this section: skip the cell sweep
                    }
                    // Clips the box to this section's cell; the x & 15 style masks below turn
                    // world coordinates into section-local ones.
                    int ax = Math.max(x0, cx << 4), bx = Math.min(x1, (cx << 4) + 15);
                    int ay = Math.max(y0, sy << 4), by = Math.min(y1, (sy << 4) + 15);
                    int az = Math.max(z0, cz << 4), bz = Math.min(z1, (cz << 4) + 15);
                    for (int y = ay; y <= by; y++) {
                        for (int z = az; z <= bz; z++) {
                            for (int x = ax; x <= bx; x++) {
                                BlockState state = section.getBlockState(x & 15, y & 15, z & 15);
                                if (!AmbientMusic.isMachine(state)) {
                                    continue;
                                }
                                // The mutable position is reused for every cell, and immutable()
                                // copies it before it goes into a Candidate.
                                m.set(x, y, z);
                                // Only the primary block of a machine counts,
                                // so one machine yields a single loop.
                                if (!AmbientMusic.primary(state, m).equals(m)) {
                                    continue;
                                }
                                String track = AmbientMusic.track(state);
                                // Machines without a track yield no candidate.
                                if (track != null) {
                                    out.add(new Candidate(m.immutable(), track,
                                            new Vec3(x + 0.5, y + AmbientMusic.sourceHeight(state),
                                                    z + 0.5)));
                                }
                            }
                        }
                    }
                }
            }
        }
        return out;
    }

    /** Chunk forgotten: stop its loops, drop its candidates. */
    private static void onChunkUnload(ClientLevel level, LevelChunk chunk) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        var it = ACTIVE.long2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            Loop loop = it.next().getValue();
            // Loops whose machine lies in the unloaded column stop at once, without fade.
            if (chunk.getPos().contains(loop.pos)) {
                loop.kill();
                sounds.stop(loop);
                it.remove();
            }
        }
        // Candidates in that column are dropped as well, so tick cannot recreate a loop there
        // before the next scan.
        nearby = nearby.stream().filter(c -> !chunk.getPos().contains(c.pos)).toList();
    }

    /** Full stop, no fade: called on world/server transitions. */
    public static void stopAll() {
        // MUTED is left alone; the level-change and disconnect handlers clear it themselves after
        // calling this.
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        for (Loop loop : ACTIVE.values()) {
            loop.kill();
            sounds.stop(loop);
        }
        ACTIVE.clear();
        // RETRY is cleared as well, so machines in the next world are tried at once.
        RETRY.clear();
        nearby = List.of();
    }
}
