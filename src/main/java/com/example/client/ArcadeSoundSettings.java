package com.example.client;

import com.example.MiniGamesArcade;
import com.example.arcade.AmbientMusic;

import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.storage.LevelResource;

import org.jspecify.annotations.Nullable;

/**
 * Client-side volume control. One stored level per machine scales every sound attributed to that
 * machine. Levels are kept per server/world+dimension and persisted to a properties file in the
 * config directory (one line each, key {@code world|dim@x,y,z}).
 */
public final class ArcadeSoundSettings {

    /** levels[n] is the volume multiplier for stored level n (0 = full ... 3 = muted). */
    public static final float[] LEVELS = {1f, 0.66f, 0.33f, 0f};
    /** The percentages matching those levels. */
    public static final int[] LEVEL_PERCENT = {100, 66, 33, 0};

    public static final int KIND_SFX = 0;
    public static final int KIND_MUSIC = 1;
    public static final int KIND_ATTRACT = 2;

    /** A sound instance that names its own kind and machine. */
    public interface Tagged {
        int arcadeKind();
        @Nullable BlockPos arcadePos();
    }

    /** Max distance from a scanned source for a sound to count as that machine's. */
    private static final double MACHINE_RADIUS = 3.0;
    /** How far from the machine being played a sound still counts as part of the session. */
    private static final double SESSION_RADIUS = 11.0;
    /** Scan radius and cadence (in ticks) for nearby machine sources. */
    private static final int SCAN_RADIUS = 20;
    private static final int SCAN_INTERVAL = 20;

    private static final Path FILE =
            FabricLoader.getInstance().getConfigDir().resolve("minigamesarcade-machine-volumes.properties");
    /**
     * Shared empty sentinel that is never written to. cycle swaps in a fresh map before storing
     * anything, checked by identity.
     */
    private static final Long2ByteOpenHashMap EMPTY = new Long2ByteOpenHashMap();
    /** Remembers each server/world+dimension's private levels while moving between dimensions. */
    private static final Map<String, Long2ByteOpenHashMap> SCOPES = new HashMap<>();
    private static boolean loaded;
    private static String scope = "";
    private static Long2ByteOpenHashMap current = EMPTY;
    private static @Nullable ClientLevel scopeLevel;

    /**
     * True when every control is 100% and no machine has a level set. Guards the hot path: the
     * default state returns before touching any block state or allocating anything.
     */
    private static volatile boolean defaults = true;
    /** Last machine the player interacted with; fallback for non-positional sounds. */
    private static @Nullable BlockPos lastMachine;
    /**
     * Nearby machine sources from the last scan, kept as parallel arrays to avoid allocating a
     * holder object per source.
     */
    private static long[] sourcePos = new long[0];
    private static double[] sourceXyz = new double[0];
    private static int sources;
    private static int ticks;

    private ArcadeSoundSettings() {}

    /** The multiplier for one sound: 1.0 with no opinion, otherwise machine*kind. Allocation-free. */
    public static float factor(SoundInstance s) {
        // With every control at 100% and no stored levels the result is always 1.0, so no
        // attribution work is done.
        if (defaults) return 1.0f;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return 1.0f;

        int kind;
        BlockPos pos;
        if (s instanceof Tagged tagged) {
            kind = tagged.arcadeKind();
            pos = tagged.arcadePos();
        } else {
            Identifier id = s.getIdentifier();
            SoundSource src = s.getSource();
            // Relative or unattenuated sounds have no meaningful world position, so they are
            // attributed like UI sounds.
            boolean flat = s.isRelative() || s.getAttenuation() == SoundInstance.Attenuation.NONE;

            if ("minigamesarcade".equals(id.getNamespace())) {
                String p = id.getPath();
                // Namespace paths starting with "ambient." or "music", or containing "disc", count
                // as music. Everything else in the namespace is SFX.
                kind = (p.startsWith("ambient.") || p.startsWith("music") || p.contains("disc"))
                        ? KIND_MUSIC : KIND_SFX;
                // Non-positional sounds belong to the machine in use; positional ones to the
                // nearest scanned machine.
                pos = flat ? uiMachine(mc) : machineAt(mc, s.getX(), s.getY(), s.getZ());
            } else {
                // These sources are never attributed to a machine.
                if (src == SoundSource.MUSIC || src == SoundSource.RECORDS
                        || src == SoundSource.AMBIENT || src == SoundSource.WEATHER
                        || src == SoundSource.VOICE || src == SoundSource.HOSTILE) {
                    return 1.0f;
                }

                kind = KIND_SFX;
                if (flat) {
                    // Menu clicks, for as long as an arcade screen or session is active.
                    if (!arcadeUiActive(mc)) return 1.0f;
                    pos = uiMachine(mc);
                } else {
                    // Any positional sound within 11 blocks of the machine being played is charged
                    // to that machine, whatever its source.
                    BlockPos session = sessionPos();
                    if (session != null
                            && session.distToCenterSqr(s.getX(), s.getY(), s.getZ()) <= SESSION_RADIUS * SESSION_RADIUS) {
                        pos = session;
                    } else if (src == SoundSource.BLOCKS || src == SoundSource.NEUTRAL) {
                        pos = machineAt(mc, s.getX(), s.getY(), s.getZ());
                        if (pos == null) return 1.0f;
                    } else {
                        return 1.0f;
                    }
                }
            }
        }
        return volume(kind, pos);
    }

    /** Final multiplier for a kind and (optional) position; allocation-free. */
    public static float volume(int kind, @Nullable BlockPos pos) {
        if (ArcadeClientConfig.muteAllMachines) return 0f;
        float v = ArcadeClientConfig.arcadeVolume
                * switch (kind) {
                    case KIND_MUSIC -> ArcadeClientConfig.musicVolume;
                    case KIND_ATTRACT -> ArcadeClientConfig.attractVolume;
                    default -> ArcadeClientConfig.sfxVolume;
                };
        // A missing key reads as 0, which maps to LEVELS[0] = 1. The min clamps any larger byte to
        // muted. Example: arcade 0.5, sfx 0.8, level 2 gives 0.5 * 0.8 * 0.33 = 0.132.
        if (pos != null && !current.isEmpty()) v *= LEVELS[Math.min(LEVELS.length - 1, current.get(pos.asLong()))];
        return v;
    }

    /** Stored machine-volume level for a block in the current world scope. */
    public static int level(BlockPos primary) {
        ensureLoaded();
        // Returns 0 when the machine has no stored level in this scope.
        return current.get(primary.asLong());
    }

    // Every arcade screen lives in com.example.client.
    // True while an arcade screen is open, or, with no screen, while a game session is running.
    private static boolean arcadeUiActive(Minecraft mc) {
        Screen screen = mc.gui.screen();
        if (screen != null) {
            // Relies on the package name, so an arcade screen moved out of this package stops
            // muting menu clicks.
            return screen.getClass().getName().startsWith("com.example.client.")
                    // The tuner and the stats book are not machine screens.
                    && !(screen instanceof SoundTunerScreen) && !(screen instanceof StatsBookScreen);
        }
        return sessionPos() != null;
    }

    /** Where our non-positional sounds belong: the machine we are playing, else the last we touched. */
    private static @Nullable BlockPos uiMachine(Minecraft mc) {
        BlockPos session = sessionPos();
        return session != null ? session : lastMachine;
    }

    private static @Nullable BlockPos sessionPos() {
        // First non-null wins, so this order decides which game owns the session if more than one
        // reports a position.
        BlockPos p = ClientSkee.playingAt();
        if (p == null) p = ClientHoop.playingAt();
        if (p == null) p = ClientBowling.playingAt();
        if (p == null) p = ClientAirHockey.playingAt();
        return p;
    }

    /** Nearest scanned source within {@link #MACHINE_RADIUS}, or null. */
    private static @Nullable BlockPos machineAt(Minecraft mc, double x, double y, double z) {
        // Starting at the squared radius (3 blocks gives 9) means only sources within range can
        // match. With <=, a later source at an equal distance replaces an earlier one.
        double best = MACHINE_RADIUS * MACHINE_RADIUS;
        int found = -1;
        for (int i = 0; i < sources; i++) {
            double dx = sourceXyz[i * 3] - x;
            double dy = sourceXyz[i * 3 + 1] - y;
            double dz = sourceXyz[i * 3 + 2] - z;
            double d = dx * dx + dy * dy + dz * dz;
            if (d <= best) {
                best = d;
                found = i;
            }
        }
        return found < 0 ? null : BlockPos.of(sourcePos[found]);
    }

    public static void noteMachine(BlockPos at) {
        // Stored as immutable so a mutable position passed by the caller cannot change it
        // afterwards.
        lastMachine = at.immutable();
    }

    /** Steps to the next level and persists it. Returns the new stored level. */
    public static int cycle(BlockPos primary) {
        ensureLoaded();
        refreshScope(Minecraft.getInstance());
        noteMachine(primary);
        // Wraps after muted: 3 + 1 = 4, 4 % 4 = 0, back to full.
        int next = (current.get(primary.asLong()) + 1) % LEVELS.length;
        // The shared EMPTY must not receive entries, so the scope gets its own map the first time
        // a level is set.
        if (current == EMPTY) {
            current = new Long2ByteOpenHashMap();
            SCOPES.put(scope, current);
        }
        if (next == 0) {
            // Level 0 is removed rather than stored, so resetting every machine empties the map
            // and recompute can restore the fast path. The file never holds a 0.
            current.remove(primary.asLong());
        } else {
            current.put(primary.asLong(), (byte) next);
        }
        recompute();
        save();
        return next;
    }

    /** Caches whether every control is at its default so {@link #factor} can return early. */
    public static void recompute() {
        // 0.999 tolerates float sliders that stop just short of 1.0.
        defaults = !ArcadeClientConfig.muteAllMachines
                && ArcadeClientConfig.arcadeVolume >= 0.999f
                && ArcadeClientConfig.musicVolume >= 0.999f
                && ArcadeClientConfig.sfxVolume >= 0.999f
                && ArcadeClientConfig.attractVolume >= 0.999f
                && current.isEmpty();
    }

    /** Client tick: follow world changes and rebuild the nearby machine-source cache. */
    public static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null) {
            // Runs once per disconnect. scopeLevel goes null so later ticks skip this block.
            if (scopeLevel != null) {
                scopeLevel = null;
                current = EMPTY;
                sources = 0;
                lastMachine = null;
                recompute();
            }
            return;
        }
        // A new level instance (dimension change or rejoin) selects a new scope. Setting ticks to
        // the interval makes the next check below scan immediately.
        if (level != scopeLevel) {
            ensureLoaded();
            refreshScope(mc);
            sources = 0;
            ticks = SCAN_INTERVAL;
        }
        // No scanning while nothing would be scaled.
        if (defaults || mc.player == null) return;
        if (++ticks < SCAN_INTERVAL) return;
        ticks = 0;
        List<AmbientMusicPlayer.Candidate> found = AmbientMusicPlayer.scan(level, mc.player.blockPosition(), SCAN_RADIUS);
        int n = found.size();
        // Grows with 8 slots of slack and never shrinks, so small changes in source count do not
        // reallocate.
        if (sourcePos.length < n) {
            sourcePos = new long[n + 8];
            sourceXyz = new double[(n + 8) * 3];
        }
        for (int i = 0; i < n; i++) {
            AmbientMusicPlayer.Candidate c = found.get(i);
            sourcePos[i] = c.pos().asLong();
            sourceXyz[i * 3] = c.at().x;
            sourceXyz[i * 3 + 1] = c.at().y;
            sourceXyz[i * 3 + 2] = c.at().z;
        }
        sources = n;
    }

    private static void refreshScope(Minecraft mc) {
        ClientLevel level = mc.level;
        scopeLevel = level;
        if (level == null) return;
        IntegratedServer server = mc.getSingleplayerServer();
        ServerData data = mc.getCurrentServer();
        String world;
        if (server != null) {
            Path root = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
            // Keyed by the world folder name. A root path with no file name falls back to "world".
            world = "sp:" + (root.getFileName() == null ? "world" : root.getFileName().toString());
        } else if (data != null) {
            // Lowercased so the same address typed in different case shares levels.
            world = "mp:" + data.ip.toLowerCase(Locale.ROOT);
        } else {
            world = "mp:unknown";
        }
        // Example scope: "sp:MyWorld|minecraft:overworld".
        scope = world + "|" + level.dimension().identifier();
        current = SCOPES.getOrDefault(scope, EMPTY);
        recompute();
    }

    private static void ensureLoaded() {
        if (loaded) return;
        // Set before reading so an unreadable file is tried only once per session.
        loaded = true;
        if (!Files.exists(FILE)) return;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            p.load(r);
        } catch (IOException | IllegalArgumentException e) {
            MiniGamesArcade.LOGGER.warn("Could not read {}: {}", FILE, e.toString());
            return;
        }
        for (String key : p.stringPropertyNames()) {
            // The last '@' splits the scope from the coordinates. Keys with no '@' or an empty
            // scope are skipped.
            int at = key.lastIndexOf('@');
            if (at <= 0) continue;
            try {
                String[] xyz = key.substring(at + 1).split(",");
                int v = Integer.parseInt(p.getProperty(key).trim());
                // Only levels 1..3 are kept. A stored 0 would duplicate the default.
                if (xyz.length == 3 && v > 0 && v < LEVELS.length) {
                    BlockPos pos = new BlockPos(
                            Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
                    // Every scope in the file is loaded up front, so save can rewrite the whole
                    // file without losing other worlds.
                    SCOPES.computeIfAbsent(key.substring(0, at), k -> new Long2ByteOpenHashMap())
                            .put(pos.asLong(), (byte) v);
                }
            } catch (NumberFormatException ignored) {
            }
        }
    }

    private static void save() {
        // Sorted keys give a stable line order in the file.
        TreeMap<String, String> out = new TreeMap<>();
        for (var e : SCOPES.entrySet()) {
            for (var v : e.getValue().long2ByteEntrySet()) {
                BlockPos pos = BlockPos.of(v.getLongKey());
                out.put(e.getKey() + "@" + pos.getX() + "," + pos.getY() + "," + pos.getZ(),
                        Integer.toString(v.getByteValue()));
            }
        }
        StringBuilder sb = new StringBuilder();
        sb.append("# Mini Games: per-machine volume set with the Sound Tuner (1 = 66%, 2 = 33%, 3 = muted).\n");
        sb.append("# key = world|dimension@x,y,z of the machine's main block. Delete a line to reset that machine.\n");
        for (var e : out.entrySet()) {
            sb.append(escape(e.getKey())).append('=').append(e.getValue()).append('\n');
        }
        try {
            Files.createDirectories(FILE.getParent());
            // Rewrites the whole file with every scope on each change.
            try (Writer w = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                w.write(sb.toString());
            }
        } catch (IOException e) {
            MiniGamesArcade.LOGGER.warn("Could not write {}: {}", FILE, e.toString());
        }
    }

    /** Java properties treat {@code :} and {@code =} as separators, so escape them in the key. */
    private static String escape(String key) {
        StringBuilder sb = new StringBuilder(key.length() + 8);
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            // Properties.load strips the backslash again. Example: "sp:My World" is written as
            // "sp\:My\ World".
            if (c == ':' || c == '=' || c == ' ' || c == '\\' || c == '#' || c == '!') sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    /** Whether the block at the position is an arcade machine. */
    public static boolean isMachine(ClientLevel level, BlockPos pos) {
        return AmbientMusic.isMachine(level.getBlockState(pos));
    }
}
