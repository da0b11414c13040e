/*
 * Boots a fresh host on a temporary world before each test and stops it after, so every test
 * starts from an unplayed world. The tests then check that registration reached the game
 * registries and the clientbound payload registry, that custom payloads reach a joined player's
 * connection intact, that dungeon chest loot draws only the mod's discs, and that a cabinet's
 * score board survives a server stop and start. The host is the only shared state, and each test
 * relies on boot having run first.
 */
package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.arcade.ArcadeDiscs;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.ScoreEntry;
import com.example.network.BowlingNetworking;
import com.example.network.HoopNetworking;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The start: the host boots the mod from fabric.mod.json, and its parts are registered and joined. */
class MiniGamesArcadeTest {
    /**
     * JUnit supplies a new directory for each test, so saved data written by one test cannot reach
     * the next.
     */
    @TempDir
    Path world;
    private Host host;

    @BeforeEach
    void boot() {
        host = new Host(world).boot();
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    /**
     * For example, "ticket_amount" becomes the id minigamesarcade:ticket_amount.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    @Test
    void bootRegistersThePartsInTheBuild() {
        // Each entry of the disc list must have produced one registered item; a different count
        // means a disc was skipped or registered twice.
        assertEquals(ArcadeDiscs.DISCS.size(), ArcadeDiscs.items().size());
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("music_disc_neon_nights")));
        assertTrue(BuiltInRegistries.SOUND_EVENT.containsKey(id("music_disc.neon_nights")));
        assertTrue(BuiltInRegistries.DATA_COMPONENT_TYPE.containsKey(id("ticket_amount")));
        assertTrue(PayloadTypeRegistry.clientboundPlay().ids().containsAll(List.of(id("air_hockey_state"),
                id("air_hockey_seat"), id("bowling_state"), id("hoop_state"), id("hoop_fx"))));
    }

    @Test
    void payloadsCrossTheConnectionThroughTheirCodecs() {
        host.join("Alex");
        ServerPlayer remote = host.join("Bob");
        // After the clear, only the two payloads sent below remain, so the list comparison is
        // exact and also checks their order.
        remote.connection.received().clear(); // what the mod sends on join
        HoopNetworking.FxPayload fx = new HoopNetworking.FxPayload(new BlockPos(-5, 70, 12), HoopNetworking.FX_ON_FIRE, 3, 5);
        // The negative coordinate and the -1 field check that signed values come through the
        // payload codec unchanged.
        BowlingNetworking.StatePayload lane = new BowlingNetworking.StatePayload(new BlockPos(1, -2, 3), true, 187, 4, 9, -1);
        ServerPlayNetworking.send(remote, fx);
        ServerPlayNetworking.send(remote, lane);
        assertEquals(List.of(fx, lane), remote.connection.received());

        // A payload whose type was never registered has no codec, and sending it must fail with
        // IllegalArgumentException rather than reach the client.
        CustomPacketPayload unregistered = () -> new CustomPacketPayload.Type<>(id("not_registered"));
        assertThrows(IllegalArgumentException.class, () -> ServerPlayNetworking.send(remote, unregistered));
    }

    @Test
    void discsJoinTheBuiltInChestLoot() {
        LootTable dungeon = host.server().getLootTable(BuiltInLootTables.SIMPLE_DUNGEON);
        // The fixed seed 7 makes the 3000 rolls the same on every run, so the outcome does not
        // vary between runs.
        RandomSource random = RandomSource.create(7);
        Set<Item> found = new HashSet<>();
        for (int i = 0; i < 3000; i++) {
            for (ItemStack stack : dungeon.getRandomItems(random)) {
                found.add(stack.getItem());
            }
        }
        // A non-empty set shows the table dropped something at all; containsAll then requires
        // every item drawn to be one of the arcade discs.
        assertFalse(found.isEmpty());
        assertTrue(ArcadeDiscs.items().containsAll(found));
    }

    @Test
    void savedDataComesBackAfterTheServerRestarts() {
        BlockPos cabinet = new BlockPos(4, 64, -9);
        ArcadeScoresSavedData.get(host.server().overworld()).submit(cabinet, "snake", "Alex", 420);
        // Stopping and starting the host between submit and top means the entry read back has to
        // come through the restart.
        host.stop();
        host.start();
        assertEquals(List.of(new ScoreEntry("Alex", 420)),
                ArcadeScoresSavedData.get(host.server().overworld()).top(cabinet, "snake"));
    }
}
