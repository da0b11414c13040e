// Stand-in for Minecraft's CommandBuildContext: registry access while commands are built.
package net.minecraft.commands;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

public interface CommandBuildContext extends HolderLookup.Provider {
	/**
	 * Lookups pass through unfiltered here; the game's version also takes enabled feature flags
	 * and filters by them.
	 */
	static CommandBuildContext simple(HolderLookup.Provider registries) {
		return new CommandBuildContext() {
			@Override
			public <T> Optional<? extends HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
				return registries.lookup(key);
			}
		};
	}
}
