// Stand-in for Minecraft's RegistryOps: a DynamicOps that also carries the registries (codecs here look items up
// in the built-in registries, so it only passes the data through).
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;

import net.minecraft.core.HolderLookup;

public final class RegistryOps<T> implements DynamicOps<T> {
	private final DynamicOps<T> delegate;

	private RegistryOps(DynamicOps<T> delegate) {
		this.delegate = delegate;
	}

	public static <T> RegistryOps<T> create(DynamicOps<T> ops, HolderLookup.Provider registries) {
		return new RegistryOps<>(ops);
	}

	@Override
	public T fromTree(Object tree) {
		return delegate.fromTree(tree);
	}

	@Override
	public Object toTree(T input) {
		return delegate.toTree(input);
	}
}
