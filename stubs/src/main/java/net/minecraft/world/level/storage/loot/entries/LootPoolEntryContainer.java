// Stand-in for Minecraft's loot pool entries: a weight and the item it gives, or nothing.
package net.minecraft.world.level.storage.loot.entries;

import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * One final class here; the game's is abstract, with subclasses per entry kind and conditions.
 */
public final class LootPoolEntryContainer {
	private final @Nullable Item item;
	private final int weight;

	private LootPoolEntryContainer(@Nullable Item item, int weight) {
		this.item = item;
		this.weight = weight;
	}

	public int weight() {
		return weight;
	}

	public void create(List<ItemStack> out) {
		if (item != null) {
			out.add(new ItemStack(item));
		}
	}

	public static final class Builder {
		private final @Nullable Item item;
		private int weight = 1;

		Builder(@Nullable Item item) {
			this.item = item;
		}

		public Builder setWeight(int weight) {
			this.weight = weight;
			return this;
		}

		public LootPoolEntryContainer build() {
			return new LootPoolEntryContainer(item, weight);
		}
	}
}
