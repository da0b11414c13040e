/*
 * Adds one extra loot pool to certain built-in village and ancient-city chest tables, giving a
 * single roll between nothing and one Golden Cabinet. The MODIFY listener checks the table key
 * against two disjoint sets and picks that set's empty weight; any other table is left unchanged,
 * and register must run before loot tables are loaded for the pool to appear.
 */
package com.example.loot;

import com.example.ModBlocks;

import java.util.Set;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.EmptyLootItem;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

/** Adds the Golden Cabinet to ancient-city and village chest loot as a rare entry. */
public final class GoldenCabinetLoot {
    private static final Set<ResourceKey<LootTable>> VILLAGE = Set.of(
            BuiltInLootTables.VILLAGE_WEAPONSMITH,
            BuiltInLootTables.VILLAGE_TOOLSMITH,
            BuiltInLootTables.VILLAGE_ARMORER,
            BuiltInLootTables.VILLAGE_TEMPLE,
            BuiltInLootTables.VILLAGE_CARTOGRAPHER,
            BuiltInLootTables.VILLAGE_PLAINS_HOUSE,
            BuiltInLootTables.VILLAGE_DESERT_HOUSE,
            BuiltInLootTables.VILLAGE_SAVANNA_HOUSE,
            BuiltInLootTables.VILLAGE_SNOWY_HOUSE,
            BuiltInLootTables.VILLAGE_TAIGA_HOUSE);
    private static final Set<ResourceKey<LootTable>> ANCIENT = Set.of(
            BuiltInLootTables.ANCIENT_CITY,
            BuiltInLootTables.ANCIENT_CITY_ICE_BOX);

    private GoldenCabinetLoot() {}

    public static void register() {
        LootTableEvents.MODIFY.register((key, tableBuilder, source, registries) -> {
            // Tables whose source is not reported as built-in are skipped, so a table replaced
            // through a data pack keeps exactly what it defines.
            if (!source.isBuiltin()) return;
            int emptyWeight;
            // The empty weight sets the odds against the cabinet's weight of 1.
            if (VILLAGE.contains(key)) emptyWeight = 199;
            else if (ANCIENT.contains(key)) emptyWeight = 59;
            else return;

            // The pool is separate from the table's existing pools and rolls once: 1 in 200 (199 +
            // 1) for village chests, 1 in 60 (59 + 1) for ancient-city chests.
            tableBuilder.withPool(LootPool.lootPool()
                    .setRolls(ConstantValue.exactly(1.0F))
                    .add(EmptyLootItem.emptyItem().setWeight(emptyWeight))
                    .add(LootItem.lootTableItem(ModBlocks.GOLDEN_CABINET).setWeight(1)));
        });
    }
}
