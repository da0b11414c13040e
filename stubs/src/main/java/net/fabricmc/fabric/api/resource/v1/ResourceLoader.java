// Stand-in for Fabric's ResourceLoader: reload listeners per pack type, in registration order; the host runs the
// server-data ones when the server starts and on each data-pack reload.
package net.fabricmc.fabric.api.resource.v1;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;

public final class ResourceLoader {
	/** The registries, in a reload's shared state. */
	public static final PreparableReloadListener.StateKey<HolderLookup.Provider> REGISTRY_LOOKUP_KEY =
			new PreparableReloadListener.StateKey<>();

	private static final Map<PackType, ResourceLoader> LOADERS = new EnumMap<>(PackType.class);

	private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

	private ResourceLoader() {}

	public static ResourceLoader get(PackType type) {
		return LOADERS.computeIfAbsent(type, t -> new ResourceLoader());
	}

	public void registerReloadListener(Identifier id, PreparableReloadListener listener) {
		listeners.put(id, listener);
	}

	public Map<Identifier, PreparableReloadListener> listeners() {
		return listeners;
	}
}
