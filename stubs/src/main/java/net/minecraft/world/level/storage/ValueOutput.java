// Stand-in for Minecraft's ValueOutput: writes named values into a CompoundTag; codec values go in as their plain tree.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import net.minecraft.nbt.CompoundTag;

public final class ValueOutput {
	private final CompoundTag tag;

	public ValueOutput(CompoundTag tag) {
		this.tag = tag;
	}

	public void putInt(String key, int value) {
		tag.putInt(key, value);
	}

	public void putLong(String key, long value) {
		tag.putLong(key, value);
	}

	public void putFloat(String key, float value) {
		tag.putFloat(key, value);
	}

	public void putDouble(String key, double value) {
		tag.putDouble(key, value);
	}

	public void putString(String key, String value) {
		tag.putString(key, value);
	}

	public void putBoolean(String key, boolean value) {
		tag.putBoolean(key, value);
	}

	public void putIntArray(String key, int[] value) {
		tag.putIntArray(key, value);
	}

	/** Encodes the value with the codec; a value the codec cannot encode is left out, as the game does. */
	public <T> void store(String key, Codec<T> codec, T value) {
		tag.store(key, codec, value);
	}
}
