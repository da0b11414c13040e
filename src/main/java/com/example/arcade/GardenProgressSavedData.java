package com.example.arcade;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * One record for the whole server, kept with the overworld. Each player is stored under the UUID
 * string as a flat int list.
 */
public final class GardenProgressSavedData extends SavedData {
    /**
     * Written as element 0; decode never reads it.
     */
    private static final int VERSION = 1;
    /** version, unlocked, cards, coins, slots, loadout, beaten — then one best per level. */
    private static final int HEADER = 7;

    /**
     * A save without "players" loads as no players.
     */
    public static final Codec<GardenProgressSavedData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.unboundedMap(Codec.STRING, Codec.INT.listOf()).optionalFieldOf("players", Map.of())
                    .forGetter(d -> d.raw())
    ).apply(i, GardenProgressSavedData::new));

    public static final SavedDataType<GardenProgressSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("minigamesarcade", "garden_defense_progress"),
            GardenProgressSavedData::new,
            CODEC,
            DataFixTypes.SAVED_DATA_SCOREBOARD);

    /** Everything one player has earned across the whole game — not per machine. */
    public static final class Progress {
        public int unlocked;                 // highest playable level, 0-based
        public int cards = GardenSim.STARTER_CARDS; // mask — a fresh player already has the starting three
        public int coins;
        /**
         * decode clamps this to 5..8.
         */
        public int slots = 5;
        /**
         * 7 sets bits 0–2.
         */
        public int loadout = 7;              // mask of equipped cards
        public int beaten;                   // bit per level cleared at least once
        public final int[] best = new int[GardenSim.LEVEL_COUNT];

        public boolean owns(int card) {
            // The range check keeps the shift from wrapping for indexes of 32 or more.
            return card >= 0 && card < GardenSim.CARDS && (cards & (1 << card)) != 0;
        }

        public boolean beat(int level) {
            return (beaten & (1 << level)) != 0;
        }

        /** Whether the player may buy this card right now: held, gate-locked or
         *  unknown → false. A card tied to a level sells only once that level is cleared. */
        public boolean forSale(int card) {
            if (card < 0 || card >= GardenSim.CARDS || owns(card)) return false;
            // The first level whose unlockCard matches decides the answer; cards tied to no level
            // are always for sale.
            for (int l = 0; l < GardenSim.LEVEL_COUNT; l++)
                if (GardenSim.LEVELS[l].unlockCard() == card) return beat(l);
            return true;
        }

        /** Drops anything not owned and anything beyond the slot count, lowest bits first. */
        public int validLoadout(int mask) {
            int out = 0;
            int n = 0;
            for (int c = 0; c < GardenSim.CARDS; c++) {
                if ((mask & (1 << c)) != 0 && owns(c) && n < slots) {
                    out |= 1 << c;
                    n++;
                }
            }
            return out;
        }

        List<Integer> encode() {
            // Layout: 7 header ints, then one best per level.
            List<Integer> l = new ArrayList<>(List.of(VERSION, unlocked, cards, coins, slots, loadout, beaten));
            for (int b : best) l.add(b);
            return l;
        }

        static Progress decode(List<Integer> l) {
            Progress p = new Progress();
            // A list shorter than the header yields fresh defaults. Missing bests stay 0, and
            // extra entries are ignored.
            if (l.size() >= HEADER) {
                p.unlocked = Math.max(0, Math.min(GardenSim.LEVEL_COUNT - 1, l.get(1)));
                // The starting three are never owned away — a save cannot empty your hand.
                p.cards = l.get(2) | GardenSim.STARTER_CARDS;
                p.coins = Math.max(0, l.get(3));
                p.slots = Math.max(5, Math.min(8, l.get(4)));
                // loadout and beaten are kept as stored; start re-checks the loadout through
                // validLoadout.
                p.loadout = l.get(5);
                p.beaten = l.get(6);
                for (int i = 0; i < GardenSim.LEVEL_COUNT && HEADER + i < l.size(); i++)
                    p.best[i] = Math.max(0, l.get(HEADER + i));
            }
            return p;
        }
    }

    private final Map<String, Progress> players = new HashMap<>();

    public GardenProgressSavedData() {
    }

    public GardenProgressSavedData(Map<String, List<Integer>> raw) {
        raw.forEach((k, v) -> players.put(k, Progress.decode(v)));
    }

    public static GardenProgressSavedData get(MinecraftServer server) {
        // Always the overworld's storage, whatever dimension the player is in.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    private Map<String, List<Integer>> raw() {
        Map<String, List<Integer>> out = new HashMap<>();
        players.forEach((k, v) -> out.put(k, v.encode()));
        return out;
    }

    public Progress of(UUID player) {
        // A new entry is not marked dirty, so it is saved only once a later change calls
        // changed().
        return players.computeIfAbsent(player.toString(), k -> new Progress());
    }

    public void changed() {
        setDirty();
    }
}
