// Stand-in for Minecraft's RegistryDataLoader: reads the data-driven registries the mod looks into from
// data/<ns>/<registry>/**.json: template pools (single-piece elements and weights), painting variants and jukebox
// songs. The vanilla village house pools are there, empty, for mods to add to.
package net.minecraft.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Pair;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.decoration.painting.PaintingVariant;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;

public final class RegistryDataLoader {
	private static final String[] VILLAGES = {"plains", "desert", "savanna", "snowy", "taiga"};

	/** What the last server loaded; client and server share it, as in single-player. */
	private static RegistryAccess loaded = new RegistryAccess();

	private RegistryDataLoader() {}

	public static RegistryAccess loaded() {
		return loaded;
	}

	public static RegistryAccess load(ResourceManager resources) {
		Registry<StructureTemplatePool> pools = new Registry<>(Registries.TEMPLATE_POOL);
		for (String village : VILLAGES) {
			Registry.register(pools, Identifier.withDefaultNamespace("village/" + village + "/houses"),
					new StructureTemplatePool(List.of()));
		}
		read(resources, pools, RegistryDataLoader::pool);
		Registry<PaintingVariant> paintings = new Registry<>(Registries.PAINTING_VARIANT);
		// Only width, height and asset_id are read; the optional title and author that Minecraft's
		// painting variants carry are not.
		read(resources, paintings, json -> new PaintingVariant(json.get("width").getAsInt(), json.get("height").getAsInt(),
				Identifier.parse(json.get("asset_id").getAsString())));
		Registry<JukeboxSong> songs = new Registry<>(Registries.JUKEBOX_SONG);
		read(resources, songs, json -> new JukeboxSong(
				SoundEvent.createVariableRangeEvent(Identifier.parse(json.get("sound_event").getAsString())),
				component(json.get("description")), json.get("length_in_seconds").getAsFloat(),
				json.get("comparator_output").getAsInt()));
		loaded = new RegistryAccess(pools, paintings, songs);
		return loaded;
	}

	private static <T> void read(ResourceManager resources, Registry<T> registry, Function<JsonObject, T> parse) {
		FileToIdConverter files = FileToIdConverter.json(registry.key().identifier().getPath());
		for (Map.Entry<Identifier, Resource> e : files.listMatchingResources(resources).entrySet()) {
			try (Reader in = e.getValue().openAsReader()) {
				Registry.register(registry, files.fileToId(e.getKey()), parse.apply(JsonParser.parseReader(in).getAsJsonObject()));
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		}
	}

	private static StructureTemplatePool pool(JsonObject json) {
		List<Pair<StructurePoolElement, Integer>> elements = new ArrayList<>();
		for (JsonElement e : json.getAsJsonArray("elements")) {
			JsonObject entry = e.getAsJsonObject();
			JsonObject element = entry.getAsJsonObject("element");
			// Only elements that have a location become single-piece elements; feature, list and
			// empty elements, and any processors or projection, are left out here, though
			// Minecraft decodes them all.
			if (element.has("location")) {
				elements.add(Pair.of(new SinglePoolElement(Identifier.parse(element.get("location").getAsString())),
						entry.get("weight").getAsInt()));
			}
		}
		return new StructureTemplatePool(elements);
	}

	/** A text component: a string, or an object with "translate" or "text". */
	private static Component component(JsonElement json) {
		if (json.isJsonPrimitive()) {
			return Component.literal(json.getAsString());
		}
		JsonObject o = json.getAsJsonObject();
		// Only a plain string, "translate" or "text" is read; the "with" arguments, style fields,
		// arrays and other content types that Minecraft's component format allows are ignored.
		return o.has("translate") ? Component.translatable(o.get("translate").getAsString()) : Component.literal(o.get("text").getAsString());
	}
}
