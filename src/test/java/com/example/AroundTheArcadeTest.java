/*
 * Tests the blocks, items, data and world features around the arcade machines by driving a booted
 * Host the way a player would. Before each test, a fresh Host boots in its own temporary world
 * folder, and Alice joins three blocks south of the anchor position. Each test then gives,
 * selects, places and uses things through the helpers below. It reads results from block entities
 * (server and client copies), saved data, the payloads a player received, overlay messages and
 * advancements. The host is stopped after every test, so a test that restarts it must fetch the
 * level and its players again.
 */
package com.example;

import static com.example.PlayerChecks.count;
import static com.example.PlayerChecks.done;
import static com.example.PlayerChecks.got;
import static com.example.PlayerChecks.said;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.arcade.AmbientMuteSavedData;
import com.example.arcade.ArcadeDailySavedData;
import com.example.arcade.ArcadeDiscs;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.ScoreEntry;
import com.example.block.MiniJukeboxBlock;
import com.example.block.NeonPalette;
import com.example.block.decor.DiscoFloorBlock;
import com.example.block.entity.LeaderboardBlockEntity;
import com.example.block.entity.MiniJukeboxBlockEntity;
import com.example.block.entity.NeonSignBlockEntity;
import com.example.entity.SeatEntity;
import com.example.network.AmbientNetworking;
import com.example.network.ArcadeNetworking;
import com.example.network.DecorNetworking;
import com.example.network.LeaderboardNetworking;
import com.example.network.StatsBookNetworking;
import com.example.world.VillageArcades;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** Around the machines: leaderboard wall, neon sign, mini jukebox, ambient mute, stats book, decor, loot, villages. */
class AroundTheArcadeTest {
    /**
     * Anchor for every placement. Players start at (0.5, 64, 3.5), three blocks south of it, which
     * is close enough to reach it.
     */
    private static final BlockPos AT = new BlockPos(0, 64, 0);

    /**
     * JUnit hands each test its own empty directory, so saved data written by one test (mutes,
     * boards, bests) starts empty in the next.
     */
    @TempDir
    Path world;
    private Host host;
    private ServerLevel level;
    private ServerPlayer alice;

    /**
     * Runs before each test. The fields set here are overwritten again by the restart in the
     * ambient mute test.
     */
    @BeforeEach
    void boot() {
        host = new Host(world).boot();
        level = host.server().overworld();
        alice = host.join("Alice");
        alice.setPos(0.5, 64, 3.5);
    }

    /**
     * Runs after each test, including one that stopped and restarted the host itself.
     */
    @AfterEach
    void stop() {
        host.stop();
    }

    /**
     * Builds an identifier in the mod's namespace. It is used to name the expected village arcade
     * templates.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("minigamesarcade", path);
    }

    /**
     * Gives the stack, then selects the first hotbar slot (0 to 8) whose item matches, whatever
     * its count. If the item landed outside the hotbar, nothing is selected and the earlier
     * selection stays. An older stack of the same item in a lower slot is picked before the new
     * one.
     */
    private void hold(ServerPlayer p, ItemStack stack) {
        host.give(p, stack);
        for (int i = 0; i < 9; i++) {
            if (p.getInventory().getItem(i).is(stack.getItem())) {
                host.select(p, i);
                return;
            }
        }
    }

    /**
     * Puts the block's item in hand through hold and places it at pos, with Direction.NORTH passed
     * to the host.
     */
    private void place(ServerPlayer p, Block block, BlockPos pos) {
        hold(p, new ItemStack(block.asItem()));
        host.place(p, pos, Direction.NORTH);
    }

    /**
     * Joins at Alice's start spot so the newcomer is in reach of the anchor. ADVENTURE is used
     * here for players who may not build.
     */
    private ServerPlayer join(String name, GameType mode) {
        ServerPlayer p = host.join(name);
        p.setPos(0.5, 64, 3.5);
        p.setGameMode(mode);
        return p;
    }

    /**
     * Comparator strength of the block at pos, read with NORTH as the side.
     */
    private int comparator(BlockPos pos) {
        return level.getBlockState(pos).getAnalogOutputSignal(level, pos, Direction.NORTH);
    }

    @Test
    void leaderboardWallShowsTheGlobalBoardsAndItsOwnerConfiguresIt() {
        // Four boards in a 2 by 2 square with AT as the lower-west corner.
        for (BlockPos p : List.of(AT, AT.offset(1, 0, 0), AT.above(), AT.offset(1, 1, 0))) {
            place(alice, ModBlocks.LEADERBOARD, p);
        }
        // Even the diagonally opposite block reports AT as its controller, and only the controller
        // holds the wall size.
        LeaderboardBlockEntity top = (LeaderboardBlockEntity) level.getBlockEntity(AT.offset(1, 1, 0));
        assertEquals(AT, top.controllerPos());
        LeaderboardBlockEntity controller = (LeaderboardBlockEntity) level.getBlockEntity(AT);
        assertEquals(List.of(2, 2), List.of(controller.wallW(), controller.wallH()));

        // A score submitted after the wall is up still reaches it. Twenty more ticks let both the
        // server and the client copy pick it up.
        host.tick(20); // the wall shows the boards, then a score comes in
        ArcadeGlobalScoresSavedData.get(host.server()).submit("snake", "Alice", 420, level);
        host.tick(20);
        List<ScoreEntry> shown = List.of(new ScoreEntry("Alice", 420));
        assertTrue(controller.boards().contains(new LeaderboardBlockEntity.Board("snake", shown)));
        assertEquals("snake", controller.focusGame());
        LeaderboardBlockEntity onClient = (LeaderboardBlockEntity) host.client().level.getBlockEntity(AT);
        assertTrue(onClient.boards().contains(new LeaderboardBlockEntity.Board("snake", shown)));

        // Using any block of the wall opens the controller's config, so the payload carries AT and
        // not the block clicked. It also carries the wall's 2 by 2 size.
        host.useBlock(alice, AT.offset(1, 1, 0), Direction.SOUTH);
        assertEquals(List.of(new LeaderboardNetworking.OpenConfigPayload(AT, "", 0, 0, 0, 5, 2, 2)),
                got(alice, LeaderboardNetworking.OpenConfigPayload.class));
        // A save aimed at another wall block still changes the controller. The unknown game "nope"
        // is dropped from the list, and the row count 7 is stored as 0 while the other values are
        // kept.
        ClientPlayNetworking.send(new LeaderboardNetworking.SaveConfigPayload(AT.offset(1, 0, 0), "snake,nope", 7, 1, 2, 12));
        host.tick(1);
        assertEquals(List.of("snake", 0, 1, 2, 12),
                List.of(controller.games(), controller.rows(), controller.scope(), controller.theme(), controller.cycle()));
        assertTrue(said(alice.overlayMessages(), "minigamesarcade.leaderboard.saved"));

        // An adventure-mode player gets no config screen. A save received straight from them is
        // refused with a message and leaves the games unchanged.
        ServerPlayer bob = join("Bob", GameType.ADVENTURE);
        host.useBlock(bob, AT, Direction.SOUTH);
        assertTrue(got(bob, LeaderboardNetworking.OpenConfigPayload.class).isEmpty());
        ServerPlayNetworking.receive(bob, new LeaderboardNetworking.SaveConfigPayload(AT, "", 5, 0, 0, 5));
        host.tick(1);
        assertEquals("snake", controller.games());
        assertTrue(said(bob.overlayMessages(), "minigamesarcade.leaderboard.no_permission"));
    }

    @Test
    void leaderboardRules() {
        // The single board set up here becomes part of the wall once a second board is placed
        // beside it.
        place(alice, ModBlocks.LEADERBOARD, AT.offset(1, 0, 0));
        ClientPlayNetworking.send(new LeaderboardNetworking.SaveConfigPayload(AT.offset(1, 0, 0), "snake", 5, 0, 0, 5));
        host.tick(1);
        // AT lies west of the first board, and after placing it the new block is the controller.
        // The wall, width 2, kept the games and row count saved on the old one.
        place(alice, ModBlocks.LEADERBOARD, AT); // the new corner takes over the wall and its config
        LeaderboardBlockEntity controller = (LeaderboardBlockEntity) level.getBlockEntity(AT);
        assertEquals(List.of(true, 2, "snake", 5),
                List.of(controller.isController(), controller.wallW(), controller.games(), controller.rows()));

        // Forty blocks from the wall, even the owner's save is refused with the same no_permission
        // message.
        alice.setPos(40.5, 64, 0.5); // too far away to save
        ClientPlayNetworking.send(new LeaderboardNetworking.SaveConfigPayload(AT, "", 0, 0, 0, 5));
        host.tick(1);
        assertEquals("snake", controller.games());
        assertTrue(said(alice.overlayMessages(), "minigamesarcade.leaderboard.no_permission"));

        ServerPlayer bob = join("Bob", GameType.ADVENTURE);
        // Operator rights override both adventure mode and ownership for opening the config.
        host.op(bob, true); // an operator may configure any wall
        host.useBlock(bob, AT, Direction.SOUTH);
        assertEquals(1, got(bob, LeaderboardNetworking.OpenConfigPayload.class).size());
    }

    @Test
    void neonSignOpensItsEditorAndKeepsTheSavedLinesAndColour() {
        place(alice, ModBlocks.NEON_SIGN, AT);
        // Slot 8 is used as the empty hand throughout these tests.
        host.select(alice, 8);
        host.useBlock(alice, AT, Direction.SOUTH);
        // A fresh sign holds the default two lines and colour 0.
        assertEquals(List.of(new DecorNetworking.OpenSignPayload(AT, "MAPLE'S", "ARCADE", 0)),
                got(alice, DecorNetworking.OpenSignPayload.class));

        host.tick(6); // edits are at least 250 ms apart, across tests too
        // The section-sign formatting mark is stripped and its letter kept, so "HIGH §cSCORE" is
        // stored as "HIGH cSCORE". The colour index 3 is kept as sent.
        ClientPlayNetworking.send(new DecorNetworking.UpdateSignPayload(AT, "HIGH \u00a7cSCORE", "ZONE", 3));
        host.tick(1);
        NeonSignBlockEntity sign = (NeonSignBlockEntity) level.getBlockEntity(AT);
        assertEquals(List.of("HIGH cSCORE", "ZONE", 3), List.of(sign.line(0), sign.line(1), sign.color()));
        // The edit is synced to the client's block entity, and a saved edit grants the
        // bright_lights advancement.
        NeonSignBlockEntity onClient = (NeonSignBlockEntity) host.client().level.getBlockEntity(AT);
        assertEquals("ZONE", onClient.line(1));
        assertTrue(done(alice, "bright_lights"));
    }

    @Test
    void signEditsOutsideTheRulesAreDropped() {
        place(alice, ModBlocks.NEON_SIGN, AT);
        NeonSignBlockEntity sign = (NeonSignBlockEntity) level.getBlockEntity(AT);
        host.tick(6);
        // Valid colours run from 0 to NeonPalette.COUNT - 1, so COUNT itself is out of range.
        ClientPlayNetworking.send(new DecorNetworking.UpdateSignPayload(AT, "A", "B", NeonPalette.COUNT)); // no such colour
        ClientPlayNetworking.send(new DecorNetworking.UpdateSignPayload(AT, "A", "B", 1)); // within 250 ms of the last
        ServerPlayer bob = join("Bob", GameType.ADVENTURE);
        // Bob is in adventure mode, so his edit is dropped as well. None of the three edits
        // changes the sign or grants the advancement.
        ServerPlayNetworking.receive(bob, new DecorNetworking.UpdateSignPayload(AT, "C", "D", 1));
        host.tick(1);
        assertEquals("MAPLE'S", sign.line(0));
        assertFalse(done(alice, "bright_lights"));
        // After another gap of six ticks, the same edit that was dropped for timing is accepted.
        host.tick(6);
        ClientPlayNetworking.send(new DecorNetworking.UpdateSignPayload(AT, "A", "B", 1));
        host.tick(1);
        assertEquals("A", sign.line(0));
    }

    // A disc from ArcadeDiscs plays in it too.
    @Test
    void miniJukeboxPlaysADiscAnswersRedstoneAndHypesNearbyMachines() {
        // The cabinet sits three blocks east of the jukebox, and Alice moves next to it. Inserting
        // disc 2 sets both state flags, takes the disc from her inventory and sets the comparator
        // to that disc's value.
        place(alice, ModBlocks.MINI_JUKEBOX, AT);
        BlockPos cabinet = AT.offset(3, 0, 0);
        place(alice, ModBlocks.ARCADE_CABINET, cabinet);
        alice.setPos(3.5, 64, 2.5);
        hold(alice, new ItemStack(ArcadeDiscs.item(2)));
        host.useBlock(alice, AT, Direction.UP);
        BlockState state = level.getBlockState(AT);
        assertTrue(state.getValue(MiniJukeboxBlock.PLAYING) && state.getValue(MiniJukeboxBlock.HAS_RECORD));
        assertEquals(0, count(alice, ArcadeDiscs.item(2)));
        assertEquals(ArcadeDiscs.DISCS.get(2).comparator(), comparator(AT));

        // While music plays near a machine, 20 won tickets pay 23 prize items, so the hype adds 3
        // on top.
        host.tick(2);
        ArcadeNetworking.giveTickets(alice, 20);
        assertEquals(23, count(alice, ArcadeEconomy.prizeItem()));

        // Ejecting drops the disc as an item entity within two blocks, zeroes the comparator and
        // ends the hype bonus.
        host.useBlock(alice, AT, Direction.UP); // empty hand: the disc comes out
        assertFalse(level.getBlockState(AT).getValue(MiniJukeboxBlock.PLAYING));
        assertEquals(0, comparator(AT));
        assertTrue(level.getEntitiesOfClass(ItemEntity.class, new AABB(AT).inflate(2))
                .stream().anyMatch(e -> e.getItem().is(ArcadeDiscs.item(2))));
        assertEquals(0, ArcadeNetworking.hypeBonus(alice, 20));

        // A redstone signal from below starts playback with no disc and a positive comparator
        // output. Losing the signal stops it again.
        level.setSignal(AT.below(), true);
        assertTrue(level.getBlockState(AT).getValue(MiniJukeboxBlock.PLAYING));
        assertTrue(comparator(AT) > 0);
        level.setSignal(AT.below(), false);
        assertFalse(level.getBlockState(AT).getValue(MiniJukeboxBlock.PLAYING));
    }

    @Test
    void jukeboxRules() {
        place(alice, ModBlocks.MINI_JUKEBOX, AT);
        host.select(alice, 8);
        // Each disc is inserted and then ejected with a second use, so every round starts from an
        // empty jukebox. The disc's id labels a failing check.
        for (ArcadeDiscs.Disc disc : ArcadeDiscs.DISCS) { // every disc has its song
            Item item = ArcadeDiscs.item(ArcadeDiscs.DISCS.indexOf(disc));
            hold(alice, new ItemStack(item));
            host.useBlock(alice, AT, Direction.UP);
            assertEquals(disc.comparator(), comparator(AT), disc.id());
            host.useBlock(alice, AT, Direction.UP);
        }
        // Disc 0 is started by hand here, so the redstone pulse below must not stop it.
        hold(alice, new ItemStack(ArcadeDiscs.item(0)));
        host.useBlock(alice, AT, Direction.UP);
        level.setSignal(AT.below(), true);
        level.setSignal(AT.below(), false); // redstone stops only what it started
        assertTrue(level.getBlockState(AT).getValue(MiniJukeboxBlock.PLAYING));
        // Ejects disc 0, leaving the jukebox empty for the chip tune check below.
        host.useBlock(alice, AT, Direction.UP);

        host.select(alice, 8);
        host.useBlock(alice, AT, Direction.UP); // no disc: the chip tune, then the next track
        MiniJukeboxBlockEntity jukebox = (MiniJukeboxBlockEntity) level.getBlockEntity(AT);
        // The first empty-hand use started the chip tune. Each further use moves to the next
        // track, and the comparator then reads the new track number plus one. For example, track 0
        // becomes track 1, and the comparator reads 2.
        int track = jukebox.track();
        host.useBlock(alice, AT, Direction.UP);
        assertEquals(track + 1, jukebox.track());
        assertEquals(2 + track, comparator(AT));
        // Sneak-use with an empty hand stops playback instead of changing the track.
        host.sneak(alice, true);
        host.useBlock(alice, AT, Direction.UP);
        assertFalse(level.getBlockState(AT).getValue(MiniJukeboxBlock.PLAYING));
    }

    @Test
    void sneakUseWithEmptyHandsMutesAMachineForTheLevel() {
        // The cabinet is two blocks tall, and its mute entry is keyed by the lower block's
        // position as a long.
        place(alice, ModBlocks.ARCADE_CABINET, AT);
        ServerPlayer bob = join("Bob", GameType.SURVIVAL);
        host.select(alice, 8);
        host.sneak(alice, true);
        host.useBlock(alice, AT.above(), Direction.SOUTH); // the upper half answers for the machine
        assertTrue(AmbientMuteSavedData.get(level).isMuted(AT.asLong()));
        // Everyone else in the level gets the toggle, and Carl, joining later, gets the full muted
        // list on join.
        assertEquals(List.of(new AmbientNetworking.TogglePayload(AT, true)), got(bob, AmbientNetworking.TogglePayload.class));
        assertTrue(said(alice.overlayMessages(), "minigamesarcade.ambient.off"));
        ServerPlayer carl = join("Carl", GameType.SURVIVAL);
        assertEquals(List.of(new AmbientNetworking.MutedPayload(List.of(AT.asLong()))),
                got(carl, AmbientNetworking.MutedPayload.class));

        // The mute survives a restart, so it is stored in the level's saved data. Level and alice
        // must be fetched anew because the restart replaced them.
        host.stop();
        host.start();
        level = host.server().overworld();
        alice = host.join("Alice");
        assertTrue(AmbientMuteSavedData.get(level).isMuted(AT.asLong()));
        host.select(alice, 8);
        host.sneak(alice, true);
        // Using the lower half also answers for the machine and unmutes it, and the unmute toggle
        // is sent too.
        host.useBlock(alice, AT, Direction.SOUTH);
        assertFalse(AmbientMuteSavedData.get(level).isMuted(AT.asLong()));
        assertEquals(new AmbientNetworking.TogglePayload(AT, false), got(alice, AmbientNetworking.TogglePayload.class).get(0));
    }

    @Test
    void ambientMuteRules() {
        place(alice, ModBlocks.ARCADE_CABINET, AT);
        host.sneak(alice, true);
        hold(alice, new ItemStack(ModItems.ARCADE_TOKEN));
        // Sneak-use with an item in hand mutes nothing, and neither does a player who may not
        // build. The list stays empty after both.
        host.useBlock(alice, AT, Direction.SOUTH); // something in hand
        ServerPlayer bob = join("Bob", GameType.ADVENTURE);
        host.sneak(bob, true);
        host.useBlock(bob, AT, Direction.SOUTH); // may not build
        assertTrue(AmbientMuteSavedData.get(level).list().isEmpty());

        host.select(alice, 8);
        host.useBlock(alice, AT, Direction.SOUTH);
        // Breaking the muted machine removes its entry, and the observer saw the mute followed by
        // the unmute.
        host.breakBlock(alice, AT); // a broken machine's entry goes
        assertTrue(AmbientMuteSavedData.get(level).list().isEmpty());
        assertEquals(List.of(new AmbientNetworking.TogglePayload(AT, true), new AmbientNetworking.TogglePayload(AT, false)),
                got(bob, AmbientNetworking.TogglePayload.class));
    }

    @Test
    void statsBookSendsThePlayersStatsAndBests() {
        // a game other than today's challenge, so that no daily bonus joins the tickets
        ArcadeGame game = ArcadeDailySavedData.challenge(host.server()).game() == ArcadeGame.SNAKE
                ? ArcadeGame.BLOCK_DROP : ArcadeGame.SNAKE;
        // One finished run of the chosen game with a score of 300 and 5 tickets.
        ArcadeNetworking.finishExternalRun(alice, AT, game, 300, 5, 0, false);
        hold(alice, new ItemStack(ModItems.STATS_BOOK));
        host.useItem(alice, InteractionHand.MAIN_HAND);
        StatsBookNetworking.BookPayload book = got(alice, StatsBookNetworking.BookPayload.class).get(0);
        assertEquals("Alice", book.player());
        assertTrue(book.stats().contains(new StatsBookNetworking.Stat("tickets_won", 5)));
        List<String> ids = book.rows().stream().map(StatsBookNetworking.Row::id).toList();
        StatsBookNetworking.Row row = book.rows().get(ids.indexOf(game.id()));
        // The new best is kept, and 0 means first place (the places are 0-based) on the server,
        // world and daily boards.
        assertEquals(List.of(300, 0, 0, 0), List.of(row.best(), row.rank(), row.worldRank(), row.dailyRank()));
        // A game without a best shows -1, not 0.
        assertEquals(-1, book.rows().get(ids.indexOf("pinball")).best());
        // Bowling's row sits right after hoop_shot (order 4) and before dance_dash (order 6),
        // because the stable sort places its order 5 between them.
        assertEquals(ids.indexOf("hoop_shot") + 1, ids.indexOf("bowling"));
    }

    @Test
    void decorFloorGumballsStoolAndTheDecoratorAdvancement() {
        // An empty-hand use on the disco floor flips INVERTED and hints in the overlay that
        // redstone drives it. Power from below then lights it.
        place(alice, ModDecor.DISCO_FLOOR, AT);
        host.select(alice, 8);
        host.useBlock(alice, AT, Direction.UP);
        assertTrue(level.getBlockState(AT).getValue(DiscoFloorBlock.INVERTED));
        assertFalse(level.getBlockState(AT).getValue(DiscoFloorBlock.LIT));
        assertTrue(said(alice.overlayMessages(), "minigamesarcade.decor.disco_floor.redstone"));
        level.setSignal(AT.below(), true);
        assertTrue(level.getBlockState(AT).getValue(DiscoFloorBlock.LIT));

        BlockPos gumball = AT.offset(1, 0, 0);
        place(alice, ModDecor.GUMBALL_MACHINE, gumball);
        // One of the two tokens pays for exactly one gumball, which may be of any colour.
        hold(alice, new ItemStack(ModItems.ARCADE_TOKEN, 2));
        host.useBlock(alice, gumball, Direction.SOUTH);
        assertEquals(1, count(alice, ModItems.ARCADE_TOKEN));
        assertEquals(1, Arrays.stream(ModDecor.GUMBALLS).mapToInt(g -> count(alice, g)).sum());

        BlockPos stool = AT.offset(-1, 0, 0);
        place(alice, ModDecor.ARCADE_STOOL, stool);
        host.select(alice, 8);
        // Sitting mounts Alice on a SeatEntity. Bob's use of the occupied stool does not seat him,
        // and Alice stays seated through three ticks.
        host.useBlock(alice, stool, Direction.UP);
        SeatEntity seat = assertInstanceOf(SeatEntity.class, alice.getVehicle());
        ServerPlayer bob = join("Bob", GameType.SURVIVAL);
        host.useBlock(bob, stool, Direction.UP); // one sitter per stool
        assertFalse(bob.isPassenger());
        host.tick(3);
        assertTrue(alice.isPassenger());
        host.dismount(alice);
        // Dismounting removes the seat entity.
        assertTrue(seat.isRemoved());

        Block[] more = {ModDecor.CARPET_BLOCKS[0], ModDecor.NEON_TUBES[0], ModDecor.NEON_TUBES[1], ModDecor.BAR_TABLE,
                ModDecor.TICKET_BOOTH_COUNTER, ModDecor.MARQUEE_BLOCK, ModDecor.CHECKER_TILE};
        // The blocks are placed two apart in a row north of the anchor.
        for (int i = 0; i < more.length; i++) place(alice, more[i], AT.offset(i * 2, 0, -2));
        assertFalse(done(alice, "decorator")); // nine families: the second tube is the same family
        // The wall panel is the tenth family placed, and the decorator advancement is granted only
        // now.
        place(alice, ModDecor.WALL_PANELS[0], AT.offset(0, 0, -4));
        assertTrue(done(alice, "decorator"));
    }

    // The discs in chest loot: MiniGamesArcadeTest.discsJoinTheBuiltInChestLoot.
    @Test
    void goldenCabinetTurnsUpRarelyInVillageAndAncientCityChests() {
        // Expected counts are 30 in 6000 for a village house at 1 in 200 and 100 for an ancient
        // city at 1 in 60. The bands around them allow for chance, while the dungeon table never
        // yields one.
        assertEquals(0, goldenCabinets(BuiltInLootTables.SIMPLE_DUNGEON, 2000));
        int village = goldenCabinets(BuiltInLootTables.VILLAGE_PLAINS_HOUSE, 6000);
        int ancient = goldenCabinets(BuiltInLootTables.ANCIENT_CITY, 6000);
        assertTrue(village > 10 && village < 60, "village " + village); // 1 in 200
        assertTrue(ancient > 60 && ancient < 150, "ancient " + ancient); // 1 in 60
    }

    /**
     * Rolls the table the given number of times from a fixed seed, so the counts repeat between
     * runs. It counts matching stacks, so a stack of two counts once.
     */
    private int goldenCabinets(ResourceKey<LootTable> key, int rolls) {
        LootTable table = host.server().getLootTable(key);
        RandomSource random = RandomSource.create(11);
        int n = 0;
        for (int i = 0; i < rolls; i++) {
            for (ItemStack s : table.getRandomItems(random)) if (s.is(ModBlocks.GOLDEN_CABINET.asItem())) n++;
        }
        return n;
    }

    @Test
    void thePrizeCounterIsTheArcadeOwnersJobSite() {
        place(alice, ModBlocks.PRIZE_COUNTER, AT);
        // Finds the point-of-interest type that claims the counter's block state. The profession
        // must both take and keep that site, and the cabinet must claim none.
        Holder<PoiType> site = jobSite(level.getBlockState(AT));
        assertNotNull(site);
        var owner = BuiltInRegistries.VILLAGER_PROFESSION.getValue(ModVillagers.ARCADE_OWNER_ID);
        assertTrue(owner.acquirableJobSite().test(site) && owner.heldJobSite().test(site));
        assertNull(jobSite(ModBlocks.ARCADE_CABINET.defaultBlockState()));
        // The vanilla acquirable_job_site tag file in the server's data lists the profession's id.
        assertTrue(data("tags/point_of_interest_type", Identifier.withDefaultNamespace("acquirable_job_site"))
                .getAsJsonArray("values").contains(new JsonPrimitive(ModVillagers.ARCADE_OWNER_ID.toString())));
        // Each level's trade set and its trades are in the server's data, selling registered items for emeralds.
        for (int lvl = 1; lvl <= 5; lvl++) {
            // Levels 1 through 5 each name a trade set that offers one trade at a time. Every
            // trade in it asks for emeralds and gives an item looked up in the registry.
            JsonObject set = data("trade_set", owner.tradeSetsByLevel().get(lvl).identifier());
            assertEquals(1, set.get("amount").getAsInt());
            for (JsonElement id : set.getAsJsonArray("trades")) {
                JsonObject trade = data("villager_trade", Identifier.parse(id.getAsString()));
                assertEquals(Items.EMERALD, item(trade.getAsJsonObject("wants")));
                assertNotNull(item(trade.getAsJsonObject("gives")), id.getAsString());
            }
        }
    }

    /**
     * Reads a JSON file from the server's loaded data at namespace:folder/path.json. For example,
     * trade_set and an id with path "x" give trade_set/x.json. A missing file fails with the
     * folder and id, and a read error is rethrown unchecked.
     */
    private JsonObject data(String folder, Identifier id) {
        var file = host.server().getResourceManager().getResource(
                Identifier.fromNamespaceAndPath(id.getNamespace(), folder + "/" + id.getPath() + ".json"));
        try (var in = file.orElseThrow(() -> new AssertionError(folder + " " + id)).openAsReader()) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Looks up the item named by the stack object's "id" field.
     */
    private static Item item(JsonObject stack) {
        return BuiltInRegistries.ITEM.getValue(Identifier.parse(stack.get("id").getAsString()));
    }

    /**
     * Scans every registered point-of-interest type and returns the holder of the first one whose
     * matching states contain this exact state. It returns null when none does.
     */
    private static Holder<PoiType> jobSite(BlockState state) {
        for (Identifier key : BuiltInRegistries.POINT_OF_INTEREST_TYPE.keySet()) {
            if (BuiltInRegistries.POINT_OF_INTEREST_TYPE.getValue(key).matchingStates().contains(state)) {
                return BuiltInRegistries.POINT_OF_INTEREST_TYPE.get(
                        ResourceKey.create(Registries.POINT_OF_INTEREST_TYPE, key)).orElseThrow();
            }
        }
        return null;
    }

    @Test
    void arcadePoolsJoinTheVillageHousesAndAVisitIsRecordedOnce() {
        var pools = host.server().registryAccess().<StructureTemplatePool>lookupOrThrow(Registries.TEMPLATE_POOL);
        StructurePoolElement arcade = null;
        // Every listed biome's houses pool holds a single entry, the mod's arcade template for
        // that biome with weight 2. The element kept after the loop is the last biome's arcade.
        for (String biome : VillageArcades.BIOMES) {
            List<Pair<StructurePoolElement, Integer>> houses =
                    pools.getValue(Identifier.withDefaultNamespace("village/" + biome + "/houses")).getTemplates();
            assertEquals(1, houses.size(), biome);
            arcade = houses.get(0).getFirst();
            assertEquals(id("village/arcade_" + biome), ((SinglePoolElement) arcade).getTemplateLocation());
            assertEquals(2, houses.get(0).getSecond());
        }

        SinglePoolElement house = new SinglePoolElement(Identifier.withDefaultNamespace("village/plains/houses/plains_small_house_1"));
        // A village start built by hand: a plain house at x 0 to 9, then two arcade pieces at x 20
        // to 29 and x 40 to 49.
        level.structureManager().addStart(Set.of(StructureTags.VILLAGE), new StructureStart(List.of(
                new PoolElementStructurePiece(house, new BlockPos(0, 60, 0), new BoundingBox(0, 60, 0, 9, 70, 9)),
                new PoolElementStructurePiece(arcade, new BlockPos(20, 60, 0), new BoundingBox(20, 60, 0, 29, 70, 9)),
                new PoolElementStructurePiece(arcade, new BlockPos(40, 60, 0), new BoundingBox(40, 60, 0, 49, 70, 9)))));
        // Standing in a non-arcade piece of a village counts nothing.
        alice.setPos(4.5, 64, 4.5); // in a plain house
        host.tick(40);
        assertEquals(0, ArcadeProgress.stat(alice, ArcadeProgress.ARCADES_FOUND));
        alice.setPos(24.5, 64, 4.5);
        // Two checks inside the same arcade still count it only once, and the first one grants
        // local_arcade.
        host.tick(80); // two checks inside the arcade
        assertEquals(1, ArcadeProgress.stat(alice, ArcadeProgress.ARCADES_FOUND));
        assertTrue(done(alice, "local_arcade"));
        // The second arcade piece is a separate find, so the count rises to 2.
        alice.setPos(44.5, 64, 4.5); // another arcade counts again
        host.tick(40);
        assertEquals(2, ArcadeProgress.stat(alice, ArcadeProgress.ARCADES_FOUND));
    }
}
