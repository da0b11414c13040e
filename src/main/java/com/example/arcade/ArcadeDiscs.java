/*
 * Defines the arcade's jukebox discs as a fixed list and registers a sound event and a
 * single-stack rare item for each one. The registered items are kept in a list in the same order
 * as the disc list, so a position in one matches the other. item(i) and of(stack) both depend on
 * that matching order. register() must run first: until it does, the item list is empty, item()
 * throws and of() returns null.
 */
package com.example.arcade;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.JukeboxSong;
import net.minecraft.world.item.Rarity;

import org.jspecify.annotations.Nullable;

/**
 * The arcade's jukebox music discs.
 */
public final class ArcadeDiscs {
    /** One disc: its id, tempo, meter, comparator level, length in seconds and price. */
    public record Disc(String id, int bpm, int meter, int comparator,
                       float seconds, int price) {
        public Identifier soundId() {
            // The sound path uses a dot while the song key uses the bare id and the item name uses
            // an underscore. For "tilt" the three names are music_disc.tilt, tilt and
            // music_disc_tilt.
            return Identifier.fromNamespaceAndPath("minigamesarcade", "music_disc." + id);
        }

        public ResourceKey<JukeboxSong> songKey() {
            return ResourceKey.create(Registries.JUKEBOX_SONG,
                    Identifier.fromNamespaceAndPath("minigamesarcade", id));
        }

        public String itemName() {
            return "music_disc_" + id;
        }
    }

    /**
     * All discs, in registration order: {@link #item(int)} with the same
     * index is the disc's item.
     */
    public static final List<Disc> DISCS = List.of(
            new Disc("insert_coin",    140,  4,  1, 135.00f, 180),
            new Disc("roll_up",        168,  3,  2, 158.36f, 180),
            new Disc("tilt",           170,  4,  3, 111.71f, 180),
            new Disc("pachinko_plinks", 116, 4,  4, 162.31f, 200),
            new Disc("lawn_and_order", 118,  4,  5, 159.61f, 220),
            new Disc("dance_dash",     124,  4,  6, 152.03f, 220),
            new Disc("hog_wild",       176,  2,  7, 101.86f, 200),
            new Disc("lane_lights",    116,  4,  8, 162.31f, 240),
            new Disc("grab_a_plush",   132,  4,  9, 143.00f, 200),
            new Disc("neon_nights",    112,  4, 10, 168.00f, 260));

    /**
     * register fills this in the order of DISCS. Its being non-empty is also the only sign that
     * registration has already happened.
     */
    private static final List<Item> ITEMS = new ArrayList<>();

    private ArcadeDiscs() {}

    /**
     * Registers each disc's sound event and item; later calls do nothing.
     * The item is jukebox-playable through the disc's song key.
     */
    public static void register() {
        // A second call would try to register the same ids again, so it returns early instead.
        if (!ITEMS.isEmpty()) {
            return;
        }
        for (Disc disc : DISCS) {
            Identifier sound = disc.soundId();
            // The sound event is created with the same identifier it is registered under.
            Registry.register(BuiltInRegistries.SOUND_EVENT, sound,
                    SoundEvent.createVariableRangeEvent(sound));
            ResourceKey<Item> key = ResourceKey.create(Registries.ITEM,
                    Identifier.fromNamespaceAndPath("minigamesarcade", disc.itemName()));
            Item item = new Item(new Item.Properties()
                    .stacksTo(1)
                    .rarity(Rarity.RARE)
                    .jukeboxPlayable(disc.songKey())
                    .setId(key));
            // The registered item is stored in loop order, which keeps index i tied to
            // DISCS.get(i).
            ITEMS.add(Registry.register(BuiltInRegistries.ITEM, key, item));
        }
    }

    public static List<Item> items() {
        // This is the same list that register fills, not a copy.
        return ITEMS;
    }

    public static Item item(int index) {
        return ITEMS.get(index);
    }

    public static @Nullable Disc of(ItemStack stack) {
        // Any item that register did not add gives -1 here, so the method returns null.
        int i = ITEMS.indexOf(stack.getItem());
        return i < 0 ? null : DISCS.get(i);
    }
}
