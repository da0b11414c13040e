/*
 * Holds client options as public static fields that other classes read and write directly, with
 * load and save mapping them to a properties file in the loader's config directory. Until load
 * runs, each field holds its declared default. load reads each key, clamps numbers, and then calls
 * save so the file always lists every key with its current value. save writes the whole set each
 * time, so a field changed in code, such as ambientMusic by the toggle key, persists on the next
 * call.
 */
package com.example.client;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Client-side options, stored in
 * {@code <config>/minigamesarcade-client.properties}.
 *
 * <p>Values read from the file are clamped to their allowed ranges; a
 * missing or unparsable value falls back to its default. The file is
 * rewritten after every load.</p>
 */
public final class ArcadeClientConfig {
    public static boolean attractMode = true;
    public static int attractDistance = 32;
    public static int danceOffsetMs = 0;
    public static double danceSpeed = 2.0;

    public static boolean ambientMusic = true;
    /**
     * Scales every ambient loop and its fade step; 0 silences ambient loops just as ambientMusic
     * false does.
     */
    public static float ambientVolume = 0.45F;
    /**
     * The ambient player's audible distance in blocks, also used plus two as its scan radius;
     * clamped to 4 to 16 on load.
     */
    public static int ambientRange = 10;
    /**
     * How many ambient loops play at once; clamped to 1 to 4 on load.
     */
    public static int ambientMaxSources = 2;
    /**
     * Matched against sound category names when a loop starts; an unknown name plays under
     * records.
     */
    public static String ambientCategory = "records";
    public static boolean ambientDuckScreens = true;

    public static boolean escQuitsSessions = true;

    // Volume multipliers, each 0-1.
    public static float arcadeVolume = 1.0F;
    public static float musicVolume = 1.0F;
    public static float sfxVolume = 1.0F;
    public static float attractVolume = 1.0F;
    public static boolean muteAllMachines = false;

    private ArcadeClientConfig() {}

    public static void load() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("minigamesarcade-client.properties");
        Properties props = new Properties();
        // A missing file leaves props empty, so every option takes its default; a read error is
        // only logged.
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                props.load(reader);
            } catch (IOException e) {
                MiniGamesArcadeClient.LOGGER.warn("Couldn't read {}", file, e);
            }
        }
        // Boolean.parseBoolean gives true only for "true" in any letter case, so a misspelled
        // value turns the option off rather than restoring its default.
        attractMode = Boolean.parseBoolean(props.getProperty("attract_mode", "true").trim());
        try {
            // Example: attract_distance=200 becomes 128, 2 becomes 4, and a non-number such as abc
            // becomes 32.
            attractDistance = Math.max(4, Math.min(128, Integer.parseInt(props.getProperty("attract_distance", "32").trim())));
        } catch (NumberFormatException ignored) {
            attractDistance = 32;
        }
        try {
            danceOffsetMs = Math.max(-400, Math.min(400, Integer.parseInt(props.getProperty("dance_offset_ms", "0").trim())));
        } catch (NumberFormatException ignored) {
            danceOffsetMs = 0;
        }
        try {
            danceSpeed = Math.max(1.0, Math.min(5.0, Double.parseDouble(props.getProperty("dance_speed", "2.0").trim())));
        } catch (NumberFormatException ignored) {
            danceSpeed = 2.0;
        }

        // String.valueOf on the defaults yields the same text as the literal defaults used above.
        ambientMusic = Boolean.parseBoolean(props.getProperty("ambient_music", String.valueOf(true)).trim());
        try {
            ambientVolume = Math.max(0, Math.min(1, Float.parseFloat(
                    props.getProperty("ambient_volume", String.valueOf(0.45F)).trim())));
        } catch (NumberFormatException ignored) {
            ambientVolume = 0.45F;
        }
        try {
            ambientRange = Math.max(4, Math.min(16, Integer.parseInt(
                    props.getProperty("ambient_range", String.valueOf(10)).trim())));
        } catch (NumberFormatException ignored) {
            ambientRange = 10;
        }
        try {
            ambientMaxSources = Math.max(1, Math.min(4, Integer.parseInt(
                    props.getProperty("ambient_max_sources", String.valueOf(2)).trim())));
        } catch (NumberFormatException ignored) {
            ambientMaxSources = 2;
        }
        // Stored lowercased and unchecked; a name that matches no category still loads and is
        // resolved only when a sound plays.
        ambientCategory = props.getProperty("ambient_category", "records").trim().toLowerCase(Locale.ROOT);
        ambientDuckScreens = Boolean.parseBoolean(props.getProperty("ambient_duck_screens", "true").trim());
        escQuitsSessions = Boolean.parseBoolean(props.getProperty("esc_quits_sessions", "true").trim());
        arcadeVolume = unit(props, "arcade_volume");
        musicVolume = unit(props, "arcade_music_volume");
        sfxVolume = unit(props, "arcade_sfx_volume");
        attractVolume = unit(props, "arcade_attract_volume");
        muteAllMachines = Boolean.parseBoolean(props.getProperty("mute_all_machines", "false").trim());
        // Rewriting right after load adds any missing keys and replaces out-of-range values with
        // their clamped form.
        save();
    }

    /**
     * Reads a 0 to 1 multiplier: absent or unparsable gives 1.0, and anything outside is clamped,
     * so -0.5 becomes 0.
     */
    private static float unit(Properties props, String key) {
        try {
            return Math.max(0, Math.min(1, Float.parseFloat(
                    props.getProperty(key, "1.0").trim())));
        } catch (NumberFormatException ignored) {
            return 1.0F;
        }
    }

    public static void save() {
        Path file = FabricLoader.getInstance().getConfigDir().resolve("minigamesarcade-client.properties");
        Properties props = new Properties();
        props.setProperty("attract_mode", String.valueOf(attractMode));
        props.setProperty("attract_distance", String.valueOf(attractDistance));
        props.setProperty("dance_offset_ms", String.valueOf(danceOffsetMs));
        props.setProperty("dance_speed", String.valueOf(danceSpeed));
        props.setProperty("ambient_music", String.valueOf(ambientMusic));
        props.setProperty("ambient_volume", String.valueOf(ambientVolume));
        props.setProperty("ambient_range", String.valueOf(ambientRange));
        props.setProperty("ambient_max_sources", String.valueOf(ambientMaxSources));
        props.setProperty("ambient_category", ambientCategory);
        props.setProperty("ambient_duck_screens", String.valueOf(ambientDuckScreens));
        props.setProperty("esc_quits_sessions", String.valueOf(escQuitsSessions));
        props.setProperty("arcade_volume", String.valueOf(arcadeVolume));
        props.setProperty("arcade_music_volume", String.valueOf(musicVolume));
        props.setProperty("arcade_sfx_volume", String.valueOf(sfxVolume));
        props.setProperty("arcade_attract_volume", String.valueOf(attractVolume));
        props.setProperty("mute_all_machines", String.valueOf(muteAllMachines));
        try {
            // Creates the config directory if needed; any write error is only logged and leaves
            // the in-memory values as they are.
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                props.store(writer, "Beans' Arcade client options");
            }
        } catch (IOException e) {
            MiniGamesArcadeClient.LOGGER.warn("Couldn't write {}", file, e);
        }
    }

}
