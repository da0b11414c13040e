// Stand-in for Minecraft's LootTable: pools rolled one after another into item stacks.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * Rolls from a bare RandomSource; the game's table uses a loot context and functions.
 */
public final class LootTable {
	private final List<LootPool> pools;

	private LootTable(List<LootPool> pools) {
		this.pools = List.copyOf(pools);
	}

	public static Builder lootTable() {
		return new Builder();
	}

	public List<ItemStack> getRandomItems(RandomSource random) {
		List<ItemStack> out = new ArrayList<>();
		for (LootPool pool : pools) {
			pool.roll(random, out);
		}
		return out;
	}

	public static final class Builder {
		private final List<LootPool> pools = new ArrayList<>();

		public Builder withPool(LootPool.Builder pool) {
			pools.add(pool.build());
			return this;
		}

		public LootTable build() {
			return new LootTable(pools);
		}
	}
}
