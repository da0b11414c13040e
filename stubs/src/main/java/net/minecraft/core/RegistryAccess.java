// Stand-in for Minecraft's RegistryAccess: the built-in registries plus those a server loads from its data.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public class RegistryAccess implements HolderLookup.Provider {
	private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

	/** The built-in registries and {@code loaded} (registries read from data). */
	public RegistryAccess(Registry<?>... loaded) {
		for (Registry<?> r : BuiltInRegistries.all()) {
			registries.put(r.key(), r);
		}
		for (Registry<?> r : loaded) {
			registries.put(r.key(), r);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
		return Optional.ofNullable((Registry<T>) registries.get(key));
	}

	public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
		return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry " + key));
	}
}
