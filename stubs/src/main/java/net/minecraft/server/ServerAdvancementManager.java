// Stand-in for Minecraft's ServerAdvancementManager: the advancements read from data/<ns>/advancement/*.json
// (criteria names and requirements; triggers, display and rewards are not read).
package net.minecraft.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jspecify.annotations.Nullable;

public class ServerAdvancementManager {
	private static final FileToIdConverter FILES = FileToIdConverter.json("advancement");

	private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

	public ServerAdvancementManager(ResourceManager resources) {
		for (Map.Entry<Identifier, Resource> e : FILES.listMatchingResources(resources).entrySet()) {
			JsonObject json;
			try (Reader in = e.getValue().openAsReader()) {
				// A file that cannot be parsed throws out of the constructor here, where
				// Minecraft's manager logs the error and skips that advancement.
				json = JsonParser.parseReader(in).getAsJsonObject();
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
			Identifier id = FILES.fileToId(e.getKey());
			advancements.put(id, new AdvancementHolder(id, new Advancement(requirements(json))));
		}
	}

	/** The "requirements" groups, or one group per criterion when there are none. */
	private static List<List<String>> requirements(JsonObject json) {
		List<List<String>> out = new ArrayList<>();
		if (json.has("requirements")) {
			for (JsonElement group : json.getAsJsonArray("requirements")) {
				List<String> names = new ArrayList<>();
				for (JsonElement name : (JsonArray) group) {
					names.add(name.getAsString());
				}
				out.add(names);
			}
		} else {
			for (String name : json.getAsJsonObject("criteria").keySet()) {
				out.add(List.of(name));
			}
		}
		return out;
	}

	public @Nullable AdvancementHolder get(Identifier id) {
		return advancements.get(id);
	}
}
