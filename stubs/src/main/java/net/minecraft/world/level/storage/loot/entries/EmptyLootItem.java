// Stand-in for Minecraft's EmptyLootItem: an entry that gives nothing.
package net.minecraft.world.level.storage.loot.entries;

public final class EmptyLootItem {
	private EmptyLootItem() {}

	public static LootPoolEntryContainer.Builder emptyItem() {
		return new LootPoolEntryContainer.Builder(null);
	}
}
