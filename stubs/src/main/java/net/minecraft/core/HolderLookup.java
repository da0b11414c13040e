// Stand-in for Minecraft's HolderLookup: access to the registries while data loads; the stand-in passes an empty one.
package net.minecraft.core;

public interface HolderLookup {
	interface Provider {
	}
}
