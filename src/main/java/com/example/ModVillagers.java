/*
 * Sets up the Arcade Owner profession in one register() call, which must run after
 * ModBlocks.PRIZE_COUNTER exists. First the prize counter is registered as a point-of-interest
 * type under the same id as the profession. Next the data-driven trade set keys are built for
 * villager levels one to five, and then the profession is registered with job-site checks that
 * accept only that POI.
 */
package com.example;

import com.google.common.collect.ImmutableSet;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.fabricmc.fabric.api.object.builder.v1.world.poi.PoiHelper;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.trading.TradeSet;
import net.minecraft.world.level.block.Block;

/** The Arcade Owner villager, whose workstation is the prize counter. */
public final class ModVillagers {
    private ModVillagers() {}

    public static final Identifier ARCADE_OWNER_ID = Identifier.fromNamespaceAndPath("minigamesarcade", "arcade_owner");

    // POI type and villager profession keys.
    public static final ResourceKey<PoiType> ARCADE_OWNER_POI = ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, ARCADE_OWNER_ID);
    public static final ResourceKey<VillagerProfession> ARCADE_OWNER = ResourceKey.create(Registries.VILLAGER_PROFESSION, ARCADE_OWNER_ID);

    public static void register() {
        // The prize counter is the workstation.
        PoiHelper.register(ARCADE_OWNER_ID, 1, 1, new Block[]{ModBlocks.PRIZE_COUNTER});

        // One trade set per villager level.
        Int2ObjectOpenHashMap<ResourceKey<TradeSet>> trades = new Int2ObjectOpenHashMap<>();
        // Keys map level N to minigamesarcade:arcade_owner/level_N, e.g. level 3 to
        // arcade_owner/level_3, so trade set data must exist under those ids.
        for (int level = 1; level <= 5; level++) {
            trades.put(level, ResourceKey.create(Registries.TRADE_SET, Identifier.fromNamespaceAndPath("minigamesarcade", "arcade_owner/level_" + level)));
        }

        // Both job-site predicates accept only the arcade POI, the two empty sets add no extra
        // items or secondary job blocks, and work uses the librarian's sound.
        Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, ARCADE_OWNER, new VillagerProfession(
                Component.translatable("entity.minigamesarcade.villager.arcade_owner"),
                entry -> entry.is(ARCADE_OWNER_POI),
                entry -> entry.is(ARCADE_OWNER_POI),
                ImmutableSet.of(), ImmutableSet.of(),
                SoundEvents.VILLAGER_WORK_LIBRARIAN,
                trades));
    }
}
