// Stand-in for Minecraft's StatType: the stats of one kind, one per value of its registry, made on first use.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Registry;

public class StatType<T> {
	private final Map<T, Stat<T>> stats = new HashMap<>();

	/** The stats' values come from {@code registry}; the stand-in does not check them against it. */
	public StatType(Registry<T> registry) {
	}

	public Stat<T> get(T value, StatFormatter formatter) {
		return stats.computeIfAbsent(value, v -> new Stat<>(v, formatter));
	}

	public Stat<T> get(T value) {
		return get(value, StatFormatter.DEFAULT);
	}
}
