// Stand-in for Minecraft's ServerStatsCounter: one player's stat values, kept for the server's run (not saved).
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class ServerStatsCounter {
	private final Map<Stat<?>, Integer> values = new HashMap<>();

	public int getValue(Stat<?> stat) {
		return values.getOrDefault(stat, 0);
	}

	public void increment(Stat<?> stat, int amount) {
		values.merge(stat, amount, Integer::sum);
	}
}
