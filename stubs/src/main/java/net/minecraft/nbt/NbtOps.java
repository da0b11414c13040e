// Stand-in for Minecraft's NbtOps: compound tags to and from the stand-in codecs' plain tree; other trees it cannot hold.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

import java.util.Map;

public final class NbtOps implements DynamicOps<Tag> {
	public static final NbtOps INSTANCE = new NbtOps();

	private NbtOps() {}

	@Override
	public Tag fromTree(Object tree) {
		if (tree instanceof Map<?, ?> map) {
			return CompoundTag.fromTree(map);
		}
		throw new IllegalArgumentException("The stand-in's NbtOps holds only compounds, not " + tree);
	}

	@Override
	public Object toTree(Tag input) {
		return ((CompoundTag) input).toTree();
	}
}
