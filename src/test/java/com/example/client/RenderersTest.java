/*
 * Checks what the block renderers draw for each arcade block. Each test boots a host in a fresh
 * temporary world with Alex holding tokens and tickets, places a block and plays it through client
 * key presses and ticks. It then reads back the client's recorded submissions for that block's
 * position. The place, drawn, texts and geometry helpers share that host, and the tests compare
 * the text, items and geometry found there against values computed from the block entities.
 */
package com.example.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModDecor;
import com.example.ModItems;
import com.example.arcade.AirHockeySim;
import com.example.arcade.ArcadeGame;
import com.example.block.AirHockeyBlock;
import com.example.block.decor.PrizeShelfBlock;
import com.example.block.entity.AirHockeyBlockEntity;
import com.example.block.entity.DanceMachineBlockEntity;
import com.example.block.entity.PrizeShelfBlockEntity;
import com.example.block.entity.PrizeWheelBlockEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Host;

/** The block-entity renderers draw what the games leave on their block entities, each frame. */
class RenderersTest {
    /**
     * JUnit supplies a new empty directory for each test, so every boot starts from an unplayed
     * world.
     */
    @TempDir
    Path world;
    private Host host;
    private ServerPlayer alex;

    @BeforeEach
    void boot() {
        host = new Host(world).boot();
        alex = host.join("Alex");
        host.give(alex, new ItemStack(ModItems.ARCADE_TOKEN, 8));
        host.give(alex, new ItemStack(ModItems.PRIZE_TICKET, 20));
        host.select(alex, 2); // blocks and prizes go to the empty third slot
    }

    @AfterEach
    void stop() {
        // Stopping after each test means no server or client state carries into the next test's
        // fresh host.
        host.stop();
    }

    /** Places the block from Alex's hand, Alex looking {@code towards}. */
    private void place(Block block, BlockPos pos, Direction towards) {
        // The block goes into the selected empty slot chosen in boot, which is the stack that
        // place then uses.
        host.give(alex, new ItemStack(block));
        host.place(alex, pos, towards);
    }

    private List<SubmitNodeCollector.Submission> drawn(BlockPos pos) {
        // Keeping only submissions tagged with this position stops draws from other blocks or the
        // world from reaching the assertions.
        return host.client().submitted().submitted().stream().filter(s -> s.block().equals(pos)).toList();
    }

    private List<String> texts(BlockPos pos) {
        return drawn(pos).stream().filter(s -> s instanceof SubmitNodeCollector.Text)
                .map(s -> ((SubmitNodeCollector.Text) s).text()).toList();
    }

    private List<SubmitNodeCollector.Geometry> geometry(BlockPos pos) {
        return drawn(pos).stream().filter(s -> s instanceof SubmitNodeCollector.Geometry)
                .map(s -> (SubmitNodeCollector.Geometry) s).toList();
    }

    private static String tr(String key) {
        // Resolving the key the same way the renderer does makes the assertions compare the shown
        // strings, not raw keys.
        return Component.translatable(key).getString();
    }

    @Test
    void cabinetRunsItsAttractLoopInRangeAndShowsTheGameBeingPlayed() {
        BlockPos pos = new BlockPos(0, 0, 2);
        place(ModBlocks.ARCADE_CABINET, pos, Direction.SOUTH);
        host.tick(10); // powered up, on the first game's page
        assertTrue(texts(pos).contains(tr(ArcadeGame.SNAKE.titleKey())));
        // With attract mode off for one tick the cabinet must draw no text. The static flag is
        // restored before the assertion so that a failure cannot leave it off for later tests.
        ArcadeClientConfig.attractMode = false;
        host.tick(1);
        ArcadeClientConfig.attractMode = true;
        assertTrue(texts(pos).isEmpty());

        // As the menu's Block Drop button does, then the start key.
        host.client().gui.setScreen(ArcadeMenuScreen.gameScreen(ArcadeGame.BLOCK_DROP, pos));
        host.client().keyPress(GLFW.GLFW_KEY_SPACE);
        host.tick(2);
        assertTrue(texts(pos).containsAll(List.of(tr("minigamesarcade.cabinet.playing"),
                tr(ArcadeGame.BLOCK_DROP.titleKey()))));
    }

    @Test
    void prizeShelfStandsEachItemOnItsSpot() {
        BlockPos pos = new BlockPos(0, 0, 2);
        place(ModDecor.PRIZE_SHELF, pos, Direction.SOUTH); // faces north, to Alex
        host.give(alex, new ItemStack(ModBlocks.CREEPER_PLUSH, 2));
        host.useBlock(alex, pos, Direction.NORTH); // upper board
        host.useBlock(alex, pos, Direction.DOWN); // lower board
        host.tick(1);
        PrizeShelfBlockEntity shelf = (PrizeShelfBlockEntity) host.server().overworld().getBlockEntity(pos);
        // The translation column of each item's pose is where that item was placed relative to the
        // block.
        List<Vector3f> drawnAt = drawn(pos).stream().filter(s -> s instanceof SubmitNodeCollector.Item)
                .map(s -> s.pose().getTranslation(new Vector3f())).toList();
        assertEquals(2, drawnAt.size());
        for (int slot = 0; slot < PrizeShelfBlockEntity.SLOTS; slot++) {
            // Two plushes fill exactly two slots, so skipping empty ones lines up with the size
            // check above.
            if (shelf.item(slot).isEmpty()) continue;
            Vec3 spot = PrizeShelfBlock.slotCentre(Direction.NORTH, slot);
            // The expected point is the slot centre raised by half the drawn SIZE, so the item
            // stands on its board rather than sinking into it.
            Vector3f want = new Vector3f((float) spot.x, (float) spot.y + PrizeShelfRenderer.SIZE / 2, (float) spot.z);
            assertTrue(drawnAt.stream().anyMatch(v -> v.distance(want) < 1e-4), "slot " + slot);
        }
    }

    @Test
    void prizeWheelTurnsToItsSpinUnderTheFixedPointer() {
        BlockPos bottom = new BlockPos(0, 0, 3), centre = bottom.above();
        place(ModBlocks.PRIZE_WHEEL, bottom, Direction.SOUTH);
        host.useBlock(alex, bottom, Direction.NORTH);
        host.tick(2); // the wheel screen opens
        host.client().keyPress(GLFW.GLFW_KEY_ENTER);
        host.tick(10);
        PrizeWheelBlockEntity wheel = (PrizeWheelBlockEntity) host.client().level.getBlockEntity(centre);
        long now = host.client().level.getGameTime();
        assertTrue(wheel.spinning(now));
        // The wheel is read from the client level at the client's game time, the same state the
        // renderer draws from.
        double angle = Math.toRadians(wheel.angle(now));
        // The disc comes first, the rim and pointer last: the disc's turn against the pointer is the spin.
        List<SubmitNodeCollector.Geometry> geo = geometry(centre);
        // Multiplying the inverse of the pointer's pose by the disc's pose cancels their shared
        // placement and leaves only the disc's own turn. At an angle of 90 degrees, m00 should be
        // 0 and m01 should be -1.
        Matrix4f turn = new Matrix4f(geo.get(1).pose()).invert().mul(geo.get(0).pose());
        assertEquals(Math.cos(angle), turn.m00(), 1e-4);
        assertEquals(-Math.sin(angle), turn.m01(), 1e-4);
        assertEquals(16, texts(centre).size());
    }

    @Test
    void airHockeyTableDrawsThePuckWhereTheFeedPutsIt() {
        ServerPlayer bob = host.join("Bob");
        host.give(bob, new ItemStack(ModItems.ARCADE_TOKEN, 2));
        BlockPos master = new BlockPos(0, 0, 2);
        place(ModBlocks.AIR_HOCKEY, master, Direction.SOUTH); // the table runs south, away from Alex
        host.useBlock(alex, master, Direction.UP);
        host.useBlock(bob, master, Direction.UP);
        host.tick(70); // the kickoff countdown, then a few ticks of play
        AirHockeyBlockEntity table = (AirHockeyBlockEntity) host.client().level.getBlockEntity(master);
        assertEquals(AirHockeyBlockEntity.PLAY, table.phase());
        // The puck position comes from the client-side model at the time the last feed arrived. A
        // second coordinate beyond 0.05 shows that play has moved the puck.
        double[] puck = ClientAirHockey.puck(table, table.recvMs);
        assertTrue(Math.abs(puck[1]) > 0.05);
        // The table centre for a south-facing table is offset by the puck, with the first
        // coordinate negated and the second added along z. It is lifted 0.015 above the surface
        // and made relative to the block's corner, as the vertices are. For a puck at (0.1, 0.3),
        // the x offset is -0.1 and the z offset is +0.3.
        Vec3 at = AirHockeyBlock.centre(master, Direction.SOUTH).add(-puck[0], AirHockeySim.SURFACE_Y + 0.015, puck[1])
                .subtract(Vec3.atLowerCornerOf(master));
        Vector3f sum = new Vector3f();
        List<SubmitNodeCollector.Vertex> disc = geometry(master).stream().flatMap(g -> g.vertices().stream())
                .filter(v -> v.color == AirHockeyRenderer.PUCK).toList();
        disc.forEach(v -> sum.add(v.pos));
        sum.div(disc.size());
        // Only x and z get slack of 0.02, while height must match to 1e-4 because it does not
        // depend on where the puck is.
        assertEquals(at.x, sum.x, 0.02);
        assertEquals(at.y, sum.y, 1e-4);
        assertEquals(at.z, sum.z, 0.02);
    }

    @Test
    void danceMachineLightsTheSteppedPanelAndShowsTheRun() {
        BlockPos pad = new BlockPos(0, 0, 1);
        place(ModBlocks.DANCE_DASH, pad, Direction.SOUTH); // the dancer faces south, to the screen
        host.useBlock(alex, pad, Direction.UP);
        host.tick(2); // the song menu opens
        host.client().keyPress(GLFW.GLFW_KEY_ENTER);
        host.tick(3); // the song starts
        host.client().keyPress(GLFW.GLFW_KEY_UP);
        host.client().keyRelease(GLFW.GLFW_KEY_UP);
        host.tick(3); // the step comes back to the machine
        DanceMachineBlockEntity machine = (DanceMachineBlockEntity) host.client().level.getBlockEntity(pad);
        // The first geometry is the pad, and its vertex colours show which panels are lit.
        List<Integer> colors = geometry(pad).get(0).vertices().stream().map(v -> v.color).toList();
        // After a single UP step, ARROW[2] must appear and ARROW[0] must not, so only the stepped
        // panel lights.
        assertTrue(colors.contains(DanceMachineRenderer.ARROW[2]));
        assertFalse(colors.contains(DanceMachineRenderer.ARROW[0]));
        // The expected score is read from the client's copy of the machine, so the test follows
        // whatever the run scored.
        assertTrue(texts(pad).containsAll(List.of("Alex", String.valueOf(machine.liveScore))));
    }
}
