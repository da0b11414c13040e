package com.example.loot;

import com.example.arcade.ArcadeDiscs;

import java.util.Map;

import net.fabricmc.fabric.api.loot.v3.LootTableEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootPool;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.entries.EmptyLootItem;
import net.minecraft.world.level.storage.loot.entries.LootItem;
import net.minecraft.world.level.storage.loot.providers.number.ConstantValue;

/** Adds an "empty slot or disc" roll to selected built-in chest loot tables. Each disc from
 *  {@link com.example.arcade.ArcadeDiscs#items()} has weight 1 against the table's empty weight. */
public final class ArcadeDiscLoot {
    /** Loot tables that get the disc roll, with the weight of the empty entry in that roll. */
    private static final Map<ResourceKey<LootTable>, Integer> EMPTY_WEIGHT = Map.of(
            BuiltInLootTables.SIMPLE_DUNGEON, 90,
            BuiltInLootTables.ABANDONED_MINESHAFT, 90,
            BuiltInLootTables.WOODLAND_MANSION, 90,
            BuiltInLootTables.ANCIENT_CITY, 60,
            BuiltInLootTables.VILLAGE_PLAINS_HOUSE, 490,
            BuiltInLootTables.VILLAGE_DESERT_HOUSE, 490,
            BuiltInLootTables.VILLAGE_SAVANNA_HOUSE, 490,
            BuiltInLootTables.VILLAGE_SNOWY_HOUSE, 490,
            BuiltInLootTables.VILLAGE_TAIGA_HOUSE, 490);

    private ArcadeDiscLoot() {}

    /**
     * Call once: each call adds another listener and so another disc pool per table.
     */
    public static void register() {
        LootTableEvents.MODIFY.register((key, tableBuilder, source, registries) -> {
            Integer empty = EMPTY_WEIGHT.get(key);
            // Stops on tables outside the map, on tables a data pack has replaced (not built-in),
            // and when there are no discs, so a pool holding only the empty entry is never added.
            if (empty == null || !source.isBuiltin() || ArcadeDiscs.items().isEmpty()) return;
            // One roll per chest. With N discs the disc chance is N/(empty+N); for example, 10
            // discs against 90 give 10/100, a 10% chance.
            LootPool.Builder pool = LootPool.lootPool().setRolls(ConstantValue.exactly(1.0F))
                    .add(EmptyLootItem.emptyItem().setWeight(empty));
            for (Item disc : ArcadeDiscs.items()) pool.add(LootItem.lootTableItem(disc).setWeight(1));
            tableBuilder.withPool(pool);
        });
    }
}
