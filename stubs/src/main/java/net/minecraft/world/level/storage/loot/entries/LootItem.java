// Stand-in for Minecraft's LootItem: an entry that gives one item.
package net.minecraft.world.level.storage.loot.entries;

import net.minecraft.world.item.Item;

public final class LootItem {
	private LootItem() {}

	public static LootPoolEntryContainer.Builder lootTableItem(Item item) {
		return new LootPoolEntryContainer.Builder(item);
	}
}
