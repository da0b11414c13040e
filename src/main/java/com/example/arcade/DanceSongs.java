/*
 * Reads Dance Dash song files from datapack resources under the dance_songs folder, parses each
 * into a song kept with its raw JSON, and publishes them as a sorted list and an id map. register
 * hooks loading to server start and to each successful datapack reload. load builds fresh
 * collections locally and replaces both shared fields only after the whole scan is done. Files
 * that fail to read or parse are logged and left out.
 */
package com.example.arcade;

import com.example.MiniGamesArcade;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;

/**
 * The song library, read from {@code data/<ns>/dance_songs/*.json} datapacks.
 *
 * <p>Loaded on server start and on datapack {@code /reload}. Bad files are
 * skipped with their identifier logged, never fatal.
 */
public final class DanceSongs {
    private DanceSongs() {}

    private static final String FOLDER = "dance_songs";

    /** Upper bound on the size of a song file. */
    private static final int MAX_JSON_CHARS = 400_000;

    /** A loaded song: the parsed song and its raw JSON. */
    public record Entry(DanceChart.Song song, String json) {}

    private static volatile List<Entry> songs = List.of();
    private static volatile Map<String, Entry> byId = Map.of();

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> load(server.getResourceManager()));
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, manager, success) -> {
            // A failed reload leaves the previously loaded songs in place.
            if (success) {
                load(manager);
            }
        });
    }

    /** All loaded songs in stage order (order field, then title). */
    public static List<Entry> all() {
        return songs;
    }

    public static @Nullable Entry get(String id) {
        return byId.get(id);
    }

    public static void load(ResourceManager manager) {
        List<Entry> found = new ArrayList<>();
        Map<Identifier, Resource> files =
                manager.listResources(FOLDER, loc -> loc.getPath().endsWith(".json"));
        for (Map.Entry<Identifier, Resource> file : files.entrySet()) {
            Identifier loc = file.getKey();
            String path = loc.getPath();
            // Strips the folder prefix and extension: "dance_songs/foo.json" gives "foo", and a
            // subfolder stays in the stem, so "dance_songs/a/b.json" gives "a/b".
            String stem = path.substring(FOLDER.length() + 1, path.length() - ".json".length());
            // Songs in the mod's own namespace get the bare stem as id; any other namespace is
            // prefixed, so "other" with stem "x" gives "other:x".
            String id = loc.getNamespace().equals("minigamesarcade")
                    ? stem : loc.getNamespace() + ":" + stem;
            try (Reader reader = file.getValue().openAsReader()) {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[8192];
                int n;
                // The size cap is checked inside the loop, so reading stops as soon as the buffer
                // passes it rather than after the whole file.
                while ((n = reader.read(buf)) > 0) {
                    sb.append(buf, 0, n);
                    if (sb.length() > MAX_JSON_CHARS) {
                        throw new IllegalArgumentException(
                                "file is larger than " + MAX_JSON_CHARS + " characters");
                    }
                }
                String json = sb.toString();
                DanceChart.Song song = DanceChart.parse(id, json);
                found.add(new Entry(song, json));
            } catch (IOException | IllegalArgumentException e) {
                MiniGamesArcade.LOGGER.warn("Dance Dash: skipped song {} ({}): {}",
                        id, loc, e.getMessage());
            }
        }
        found.sort(Comparator.comparingInt((Entry e) -> e.song.order())
                .thenComparing(e -> e.song.title()));
        Map<String, Entry> map = new HashMap<>();
        // If two files yield the same id, the later one in sorted order wins in the map while the
        // list keeps both.
        for (Entry e : found) {
            map.put(e.song.id(), e);
        }
        songs = List.copyOf(found);
        byId = Map.copyOf(map);
        MiniGamesArcade.LOGGER.info("Dance Dash: loaded {} song(s)", found.size());
    }

    /** The leaderboard key for a song at a difficulty: "dance_dash/<song>/<difficulty>". */
    public static String boardKey(String songId, DanceChart.Difficulty difficulty) {
        // For song "foo", the key is "dance_dash/foo/" plus the difficulty's key.
        return "dance_dash/" + songId + "/" + difficulty.key();
    }
}
