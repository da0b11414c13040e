// Stand-in for Minecraft's DimensionDataStorage: saved data kept by id, read from and written to JSON files in a
// folder (data/<namespace>/<path>.json).
package net.minecraft.world.level.storage;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
	private final Path folder;
	private final Map<Identifier, SavedData> cache = new LinkedHashMap<>();
	private final Map<Identifier, SavedDataType<?>> types = new LinkedHashMap<>();

	public DimensionDataStorage(Path folder) {
		this.folder = folder;
	}

	/** The loaded data, else the data read from its file, else a new one. */
	@SuppressWarnings("unchecked")
	public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
		return (T) cache.computeIfAbsent(type.id(), id -> {
			types.put(id, type);
			Path file = file(id);
			if (!Files.exists(file)) {
				return type.constructor().get();
			}
			try {
				JsonElement json = JsonParser.parseString(Files.readString(file));
				return type.codec().parse(JsonOps.INSTANCE, json).getOrThrow();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		});
	}

	/** Writes every dirty data to its file. */
	@SuppressWarnings("unchecked")
	public void saveAndJoin() {
		cache.forEach((id, data) -> {
			if (!data.isDirty()) {
				return;
			}
			SavedDataType<SavedData> type = (SavedDataType<SavedData>) types.get(id);
			JsonElement json = type.codec().encodeStart(JsonOps.INSTANCE, data).getOrThrow();
			try {
				Path file = file(id);
				Files.createDirectories(file.getParent());
				// The game stores saved data as compressed NBT .dat files; this stub writes
				// pretty-printed JSON here, synchronously.
				Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(json));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			data.setDirty(false);
		});
	}

	private Path file(Identifier id) {
		return folder.resolve(id.getNamespace()).resolve(id.getPath() + ".json");
	}
}
