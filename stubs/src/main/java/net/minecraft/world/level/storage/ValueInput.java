// Stand-in for Minecraft's ValueInput: reads named values from a CompoundTag, with fallbacks for missing ones.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

public final class ValueInput {
	private final CompoundTag tag;

	public ValueInput(CompoundTag tag) {
		this.tag = tag;
	}

	public int getIntOr(String key, int fallback) {
		return tag.getIntOr(key, fallback);
	}

	public long getLongOr(String key, long fallback) {
		return tag.getLongOr(key, fallback);
	}

	public float getFloatOr(String key, float fallback) {
		return tag.getFloatOr(key, fallback);
	}

	public double getDoubleOr(String key, double fallback) {
		return tag.getDoubleOr(key, fallback);
	}

	public String getStringOr(String key, String fallback) {
		return tag.getStringOr(key, fallback);
	}

	public boolean getBooleanOr(String key, boolean fallback) {
		return tag.getBooleanOr(key, fallback);
	}

	public Optional<int[]> getIntArray(String key) {
		return tag.getIntArray(key);
	}

	/** Decodes the value with the codec; missing or undecodable is empty. */
	public <T> Optional<T> read(String key, Codec<T> codec) {
		return tag.read(key, codec);
	}
}
