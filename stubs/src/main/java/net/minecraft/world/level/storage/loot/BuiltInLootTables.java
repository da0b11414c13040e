// Stand-in for Minecraft's BuiltInLootTables: the keys of the vanilla chest tables the mod adds to.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Holds only a handful of chest tables; the game's class defines many more keys, including entity,
 * gameplay and archaeology tables.
 */
public final class BuiltInLootTables {
	public static final ResourceKey<LootTable> SIMPLE_DUNGEON = chest("simple_dungeon");
	public static final ResourceKey<LootTable> ABANDONED_MINESHAFT = chest("abandoned_mineshaft");
	public static final ResourceKey<LootTable> WOODLAND_MANSION = chest("woodland_mansion");
	public static final ResourceKey<LootTable> ANCIENT_CITY = chest("ancient_city");
	public static final ResourceKey<LootTable> VILLAGE_PLAINS_HOUSE = chest("village/village_plains_house");
	public static final ResourceKey<LootTable> VILLAGE_DESERT_HOUSE = chest("village/village_desert_house");
	public static final ResourceKey<LootTable> VILLAGE_SAVANNA_HOUSE = chest("village/village_savanna_house");
	public static final ResourceKey<LootTable> VILLAGE_SNOWY_HOUSE = chest("village/village_snowy_house");
	public static final ResourceKey<LootTable> VILLAGE_TAIGA_HOUSE = chest("village/village_taiga_house");
	public static final ResourceKey<LootTable> ANCIENT_CITY_ICE_BOX = chest("ancient_city_ice_box");
	public static final ResourceKey<LootTable> VILLAGE_ARMORER = chest("village/village_armorer");
	public static final ResourceKey<LootTable> VILLAGE_CARTOGRAPHER = chest("village/village_cartographer");
	public static final ResourceKey<LootTable> VILLAGE_TEMPLE = chest("village/village_temple");
	public static final ResourceKey<LootTable> VILLAGE_TOOLSMITH = chest("village/village_toolsmith");
	public static final ResourceKey<LootTable> VILLAGE_WEAPONSMITH = chest("village/village_weaponsmith");

	private BuiltInLootTables() {}

	private static ResourceKey<LootTable> chest(String path) {
		return ResourceKey.create(Registries.LOOT_TABLE, Identifier.fromNamespaceAndPath("minecraft", "chests/" + path));
	}
}
