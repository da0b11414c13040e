package com.example.block.entity;

import com.example.ModBlockEntities;
import com.example.arcade.AmbientMusic;
import com.example.arcade.ArcadeDiscs;
import com.example.arcade.PartyMode;
import com.example.block.MiniJukeboxBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.JukeboxSongPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Mini jukebox state: a chip tune track or an inserted music disc. While playing,
 * machines in range are collected for the beat, nearby mobs hop to the music and
 * nearby players get a short speed boost. Comparator output reflects the chip track
 * or the disc's song.
 */
public class MiniJukeboxBlockEntity extends BlockEntity {
    /** Client-side hook, called every client tick while playing. */
    public static BiConsumer<Level, MiniJukeboxBlockEntity> clientTicker = (lvl, be) -> {};
    /**
     * Index into AmbientMusic.TRACKS; every write and every load wraps it with floorMod, so it is
     * always in range.
     */
    private int track;
    private boolean chip; // chip-tune mode
    private ItemStack disc = ItemStack.EMPTY; // disc or empty
    private boolean discPlaying; // disc is currently playing
    private long start; // game time of the last start/change
    private boolean byRedstone; // on via redstone; may be switched off again via redstone later
    private long pendingSongTicks = -1L; // keep disc playback position across a chunk reload

    private final JukeboxSongPlayer songPlayer;

    private final List<BlockPos> machines = new ArrayList<>();
    private final List<Mob> dancers = new ArrayList<>();
    private long nextScan;
    private long lastBeat = -1L;
    private boolean registered;
    private boolean removing; // suppress song callbacks while the block is being removed

    public MiniJukeboxBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MINI_JUKEBOX, pos, state);
        // The song player calls onSongChanged whenever disc playback starts or stops.
        songPlayer = new JukeboxSongPlayer(this::onSongChanged, pos);
    }

    // --- State ---
    public boolean isPlaying() { return chip || discPlaying; }
    public boolean chiptune() { return chip; }
    public boolean discMode() { return !chip && discPlaying; }
    public int track() { return track; }
    public boolean hasDisc() { return !disc.isEmpty(); }
    public long startTick() { return start; }

    /** Ticks per beat for the current source (chip or disc). */
    public double ticksPerBeat() {
        // Chip tracks take their tempo from AmbientMusic. Discs use 1200 / bpm, so 120 bpm gives
        // 10 ticks per beat, and 120 bpm is the fallback when the disc is not an arcade disc.
        if (chip) return AmbientMusic.ticksPerBeat(track);
        ArcadeDiscs.Disc d = ArcadeDiscs.of(disc);
        return 1200.0 / (d != null ? d.bpm() : 120);
    }

    /** Beats per measure of the current source. */
    public int meter() {
        if (chip) return AmbientMusic.meter(track);
        ArcadeDiscs.Disc d = ArcadeDiscs.of(disc);
        return d != null ? d.meter() : 4;
    }

    /** Machines found in range by the last scan. */
    public List<BlockPos> machines() {
        return machines;
    }

    public int comparatorOutput() {
        // Chip output runs 1..15 (track 0 gives 1, track 14 gives 15, track 15 wraps to 1), so a
        // chip track never reads as silence. A disc with no song gives 0.
        if (chip) return 1 + Math.floorMod(track, 15);
        return disc.isEmpty()
                ? 0
                : JukeboxSong.fromStack(disc).map(h -> h.value().comparatorOutput()).orElse(0);
    }

    // --- Control; broadcasts directly ---
    public void playTrack(int t, boolean fromRedstone) {
        if (level == null || level.isClientSide()) return;
        // floorMod wraps negative input too, so -1 selects the last track.
        track = Math.floorMod(t, AmbientMusic.TRACKS.length);
        chip = true;
        byRedstone = fromRedstone;
        // Stop the player when either the flag or the player says it is running, so no disc keeps
        // sounding under the chip tune.
        if (discPlaying || songPlayer.isPlaying()) {
            discPlaying = false;
            songPlayer.stop(level, getBlockState());
        }
        // Fresh time base for the beat grid, but never backwards.
        long now = level.getGameTime();
        // If start is already at or past now (two changes in one tick), bump it by one so start
        // still strictly increases.
        start = now > start ? now : start + 1;
        changed();
    }

    public int nextTrack() {
        // From disc or off mode this resumes the current track instead of advancing. It counts as
        // a manual start, so redstone will not switch it off.
        playTrack(chip ? Math.floorMod(track + 1, AmbientMusic.TRACKS.length) : track, false);
        return track;
    }

    public void turnOff() {
        if (level == null || level.isClientSide()) return;
        if (discPlaying) songPlayer.stop(level, getBlockState());
        discPlaying = false;
        chip = false;
        byRedstone = false;
        changed();
    }

    /** Redstone on: play the last thing. */
    public void powerOn() {
        // An already running source is left alone, and byRedstone stays false, so a later powerOff
        // will not stop a manual start.
        if (isPlaying() || level == null) return;
        if (!disc.isEmpty()) {
            playDisc();
            // Set after playDisc, which clears byRedstone itself.
            byRedstone = true;
        } else {
            playTrack(track, true);
        }
    }

    /** Redstone off: only turn off what it started itself. */
    public void powerOff() {
        if (byRedstone) turnOff();
    }

    // --- Disc slot ---
    public void insertDisc(ItemStack one) {
        if (level == null || level.isClientSide() || one.isEmpty()) return;
        // Overwrites the slot; an existing disc is not ejected here.
        disc = one;
        if (!playDisc()) changed(); // no song: the disc just sits in the slot
    }

    /**
     * Returns false, with all state untouched, when the disc has no song or there is no level.
     */
    private boolean playDisc() {
        var song = JukeboxSong.fromStack(disc);
        if (song.isEmpty() || level == null) return false;
        chip = false;
        byRedstone = false;
        // Discs restart the beat grid at the current game time, without playTrack's
        // never-backwards bump.
        start = level.getGameTime();
        songPlayer.play(level, song.get());
        discPlaying = true;
        changed();
        return true;
    }

    public void ejectDisc() {
        if (level == null || level.isClientSide() || disc.isEmpty()) return;
        if (discPlaying) songPlayer.stop(level, getBlockState());
        discPlaying = false;
        // Keep the stack before clearing the slot so the popped item is the disc itself.
        ItemStack out = disc;
        disc = ItemStack.EMPTY;
        Block.popResourceFromFace(level, worldPosition, Direction.UP, out);
        changed();
    }

    /** Called by the song player when playback starts or stops. */
    private void onSongChanged() {
        // During removal, stopping the player calls back here, and changed() must not rewrite the
        // state of a block being removed.
        if (removing) return;
        boolean now = songPlayer.isPlaying();
        // In chip mode the player stopping, for example from playTrack, must not flip discPlaying
        // back.
        if (discPlaying != now && !chip) {
            discPlaying = now;
            changed();
        }
    }

    private void changed() {
        setChanged();
        if (level == null || level.isClientSide()) return;
        BlockState s = getBlockState();
        if (s.getBlock() instanceof MiniJukeboxBlock) {
            // PLAYING and HAS_RECORD mirror this entity. The world is only written when they
            // differ, which avoids redundant block updates.
            BlockState ns = s.setValue(MiniJukeboxBlock.PLAYING, isPlaying())
                    .setValue(MiniJukeboxBlock.HAS_RECORD, !disc.isEmpty());
            if (ns != s) {
                level.setBlock(worldPosition, ns, Block.UPDATE_ALL);
                // Keep the cached state equal to the one just written to the world.
                setBlockState(ns);
            }
            // Comparators pick up the song change immediately.
            level.updateNeighbourForOutputSignal(worldPosition, s.getBlock());
        }
        level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        // A silent jukebox forgets its machines and dancers.
        if (isPlaying()) {
            // nextScan 0 forces a rescan, and lastBeat -1 makes the next tick count a new beat.
            nextScan = 0; // rescan on the next tick
            lastBeat = -1L;
        } else {
            machines.clear();
            dancers.clear();
        }
        // registered makes sure PartyMode.stop runs only for an entity that was started.
        if (level instanceof ServerLevel sl) {
            if (isPlaying()) {
                PartyMode.start(sl, this);
                registered = true;
            } else if (registered) {
                PartyMode.stop(sl, this);
                registered = false;
            }
        }
    }

    // --- Ticks ---
    public static void serverTick(Level level, BlockPos pos, BlockState state, MiniJukeboxBlockEntity be) {
        if (!(level instanceof ServerLevel sl)) return;
        // -1 means nothing pending. A restored song position is applied once, on the first server
        // tick after load, then cleared.
        if (be.pendingSongTicks >= 0) {
            JukeboxSong.fromStack(be.disc)
                    .ifPresent(s -> be.songPlayer.setSongWithoutPlaying(s, be.pendingSongTicks));
            be.pendingSongTicks = -1;
        }
        // Also tick when only the player is running, so its stop reaches onSongChanged.
        if (be.discPlaying || be.songPlayer.isPlaying()) be.songPlayer.tick(level, state);
        if (!be.isPlaying()) return;
        // After a reload registered is false even while playing, so register here again.
        if (!be.registered) {
            PartyMode.start(sl, be);
            be.registered = true;
        }
        long now = level.getGameTime();
        if (now >= be.nextScan) {
            // 40 ticks = 2 seconds between scans.
            be.nextScan = now + 40; // periodically rescan for machines and dancers
            be.rescan(sl);
        }
        // Example: at 10 ticks per beat, 35 ticks after start gives beat 3. onBeat fires once each
        // time this index changes.
        long beat = (long) Math.floor((now - be.start) / be.ticksPerBeat());
        if (beat != be.lastBeat) {
            be.lastBeat = beat;
            be.onBeat(sl);
        }
    }

    public static void clientTick(Level level, BlockPos pos, BlockState state, MiniJukeboxBlockEntity be) {
        if (be.isPlaying()) clientTicker.accept(level, be);
    }

    /** Collects machines in range plus nearby mobs with AI that neither ride nor are ridden (capped). */
    private void rescan(ServerLevel level) {
        // Radius 12 gives a 25-block box around the jukebox for mobs and a 12-block sphere for
        // players.
        final int r = 12;
        machines.clear();
        PartyMode.scanMachines(level, worldPosition, r, machines);
        AABB box = new AABB(worldPosition).inflate(r);
        dancers.clear();
        for (Mob m : level.getEntitiesOfClass(Mob.class, box,
                m -> m.isAlive() && !m.isNoAi() && !m.isPassenger() && !m.isVehicle())) {
            // At most 24 dancers are kept; later matches are ignored.
            if (dancers.size() >= 24) break;
            dancers.add(m);
        }
        // Players within range get a short burst of speed.
        double r2 = (double) r * r;
        for (ServerPlayer p : level.players())
            if (!p.isSpectator() && p.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= r2)
                p.addEffect(new MobEffectInstance(MobEffects.SPEED, 60, 0, true, false, true));
    }

    private void onBeat(ServerLevel level) {
        // On some beats one random dancer hops.
        if (dancers.isEmpty() || level.getRandom().nextFloat() >= 0.35F) return;
        Mob mob = dancers.get(level.getRandom().nextInt(dancers.size()));
        // The dancer list can be up to 40 ticks old, so check the mob again before pushing it.
        if (!mob.isAlive() || mob.isRemoved() || mob.level() != level || !mob.onGround()) return;
        mob.push(0.0, 0.3, 0.0);
        if (mob instanceof Villager) level.broadcastEntityEvent(mob, (byte) 14); // happy particles
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Also runs on chunk unload. Clearing registered lets serverTick register again after a
        // reload.
        if (registered && level instanceof ServerLevel sl) {
            PartyMode.stop(sl, this);
            registered = false;
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        if (level != null && !level.isClientSide()) {
            removing = true; // suppress state updates from here on
            if (discPlaying) songPlayer.stop(level, state);
            discPlaying = false;
            chip = false;
            if (!disc.isEmpty()) {
                // Drops the disc at the position itself, not from a face as ejectDisc does.
                Block.popResource(level, pos, disc);
                disc = ItemStack.EMPTY;
            }
            if (level instanceof ServerLevel sl) {
                PartyMode.stop(sl, this);
                registered = false;
            }
        }
        super.preRemoveSideEffects(pos, state);
    }

    // --- NBT ---
    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        track = Math.floorMod(input.getIntOr("track", 0), AmbientMusic.TRACKS.length);
        chip = input.getBooleanOr("chip", false);
        disc = input.read("disc", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        // A saved playing flag without a disc loads as not playing.
        discPlaying = input.getBooleanOr("disc_playing", false) && !disc.isEmpty();
        start = input.getLongOr("start", 0L);
        byRedstone = input.getBooleanOr("by_redstone", false);
        long songTicks = input.getLongOr("song_ticks", -1L);
        // A song position is only kept when a disc was playing and a position was saved.
        pendingSongTicks = discPlaying && songTicks >= 0 ? songTicks : -1;
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("track", track);
        output.putBoolean("chip", chip);
        if (!disc.isEmpty()) output.store("disc", ItemStack.CODEC, disc);
        output.putBoolean("disc_playing", discPlaying);
        output.putLong("start", start);
        output.putBoolean("by_redstone", byRedstone);
        // Written only while a disc plays; a missing key loads as -1.
        if (discPlaying) output.putLong("song_ticks", songPlayer.getTicksSinceSongStarted());
    }

    // --- Network: full state updates ---
    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The update tag carries the same fields as the save, so clients receive the full state
        // including the disc.
        return saveCustomOnly(registries);
    }
}
