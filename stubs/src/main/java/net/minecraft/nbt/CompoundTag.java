// Stand-in for Minecraft's CompoundTag: a plain map of values (numbers, strings, booleans, int arrays, and lists and
// string-keyed maps of those, as the stand-in codecs' tree holds them).
package net.minecraft.nbt;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class CompoundTag implements Tag {
	private final Map<String, Object> values;

	public CompoundTag() {
		this(new LinkedHashMap<>());
	}

	private CompoundTag(Map<String, Object> values) {
		this.values = values;
	}

	/** A tag over a codec tree's map; the tree is copied. */
	@SuppressWarnings("unchecked")
	public static CompoundTag fromTree(Map<?, ?> tree) {
		return new CompoundTag((Map<String, Object>) copyValue(tree, false));
	}

	/** The values as a codec tree (int arrays become lists); a copy. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> toTree() {
		return (Map<String, Object>) copyValue(values, true);
	}

	/** A deep copy of a value; with {@code arraysAsLists}, int arrays become lists. */
	private static Object copyValue(Object v, boolean arraysAsLists) {
		if (v instanceof int[] a) {
			return arraysAsLists ? new ArrayList<Object>(Arrays.stream(a).boxed().toList()) : a.clone();
		}
		if (v instanceof Map<?, ?> m) {
			Map<String, Object> out = new LinkedHashMap<>();
			m.forEach((k, x) -> out.put((String) k, copyValue(x, arraysAsLists)));
			return out;
		}
		if (v instanceof List<?> l) {
			return new ArrayList<>(l.stream().map(x -> copyValue(x, arraysAsLists)).toList());
		}
		return v;
	}

	public CompoundTag copy() {
		return fromTree(values);
	}

	public void putInt(String key, int value) {
		values.put(key, value);
	}

	public void putLong(String key, long value) {
		values.put(key, value);
	}

	public void putFloat(String key, float value) {
		values.put(key, value);
	}

	public void putDouble(String key, double value) {
		values.put(key, value);
	}

	public void putString(String key, String value) {
		values.put(key, value);
	}

	public void putBoolean(String key, boolean value) {
		values.put(key, value);
	}

	public void putIntArray(String key, int[] value) {
		values.put(key, value);
	}

	/** Encodes the value with the codec into this tag; a value the codec cannot encode is left out. */
	public <T> void store(String key, Codec<T> codec, T value) {
		codec.toTree(value).result().ifPresent(tree -> values.put(key, tree));
	}

	/** Decodes the value with the codec; missing or undecodable is empty. */
	public <T> Optional<T> read(String key, Codec<T> codec) {
		Object tree = values.get(key);
		return tree == null ? Optional.empty() : codec.fromTree(tree).result();
	}

	public int getIntOr(String key, int fallback) {
		return values.get(key) instanceof Number n ? n.intValue() : fallback;
	}

	public long getLongOr(String key, long fallback) {
		return values.get(key) instanceof Number n ? n.longValue() : fallback;
	}

	public float getFloatOr(String key, float fallback) {
		return values.get(key) instanceof Number n ? n.floatValue() : fallback;
	}

	public double getDoubleOr(String key, double fallback) {
		return values.get(key) instanceof Number n ? n.doubleValue() : fallback;
	}

	public String getStringOr(String key, String fallback) {
		return values.get(key) instanceof String s ? s : fallback;
	}

	/** A boolean, or a number read as NBT stores booleans (non-zero is true). */
	public boolean getBooleanOr(String key, boolean fallback) {
		Object v = values.get(key);
		return v instanceof Boolean b ? b : v instanceof Number n ? n.intValue() != 0 : fallback;
	}

	/** An int array, or a list of numbers read as one. */
	public Optional<int[]> getIntArray(String key) {
		Object v = values.get(key);
		if (v instanceof int[] a) {
			return Optional.of(a.clone());
		}
		if (v instanceof List<?> l && l.stream().allMatch(Number.class::isInstance)) {
			return Optional.of(l.stream().mapToInt(o -> ((Number) o).intValue()).toArray());
		}
		return Optional.empty();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CompoundTag t && toTree().equals(t.toTree());
	}

	@Override
	public int hashCode() {
		return toTree().hashCode();
	}

	@Override
	public String toString() {
		return toTree().toString();
	}
}
