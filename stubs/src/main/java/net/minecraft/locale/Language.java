// Stand-in for Minecraft's Language: the en_us strings of every assets/<namespace>/lang/en_us.json on the class path.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public final class Language {
	private static Language instance;
	private final Map<String, String> strings = new HashMap<>();

	private Language() {
		for (Resource r : new ResourceManager("assets").listResources("lang", id -> id.getPath().equals("lang/en_us.json")).values()) {
			try (Reader in = r.openAsReader()) {
				for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
					// Values are kept as written; the game's loader rewrites %d and %f format
					// specifiers to %s when it reads a language file.
					strings.put(e.getKey(), e.getValue().getAsString());
				}
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public static synchronized Language getInstance() {
		if (instance == null) {
			instance = new Language();
		}
		return instance;
	}

	public boolean has(String key) {
		return strings.containsKey(key);
	}

	public String getOrDefault(String key) {
		return getOrDefault(key, key);
	}

	public String getOrDefault(String key, String fallback) {
		return strings.getOrDefault(key, fallback);
	}
}
