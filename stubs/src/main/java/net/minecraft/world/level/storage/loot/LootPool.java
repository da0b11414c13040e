// Stand-in for Minecraft's LootPool: a number of rolls, each picking one entry by weight.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntryContainer;
import net.minecraft.world.level.storage.loot.providers.number.NumberProvider;

public final class LootPool {
	private final NumberProvider rolls;
	private final List<LootPoolEntryContainer> entries;

	private LootPool(NumberProvider rolls, List<LootPoolEntryContainer> entries) {
		this.rolls = rolls;
		this.entries = List.copyOf(entries);
	}

	public static Builder lootPool() {
		return new Builder();
	}

	/**
	 * Unlike the game's pool, no conditions, functions or luck-scaled bonus rolls apply; only the
	 * entry weights decide.
	 */
	void roll(RandomSource random, List<ItemStack> out) {
		int total = entries.stream().mapToInt(LootPoolEntryContainer::weight).sum();
		for (int n = rolls.getInt(random); n > 0 && total > 0; n--) {
			int pick = random.nextInt(total);
			for (LootPoolEntryContainer e : entries) {
				pick -= e.weight();
				if (pick < 0) {
					e.create(out);
					break;
				}
			}
		}
	}

	public static final class Builder {
		private NumberProvider rolls;
		private final List<LootPoolEntryContainer> entries = new ArrayList<>();

		public Builder setRolls(NumberProvider rolls) {
			this.rolls = rolls;
			return this;
		}

		public Builder add(LootPoolEntryContainer.Builder entry) {
			entries.add(entry.build());
			return this;
		}

		LootPool build() {
			return new LootPool(rolls, entries);
		}
	}
}
