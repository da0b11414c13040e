/*
 * Plays each skill machine end to end on a fresh host: a player places the machine at AT, pays by
 * using it with tokens in hand, plays through item use, sent payloads and key presses on the
 * host's client, and the test then checks the tickets paid, the last status payload, the block
 * entity and the score boards. Expected scores come from running the mod's own simulations
 * (SkeeBallSim, HoopSim, RaceSim) or from ArcadeEconomy, not from fixed numbers. Other tests cover
 * the refusals: a busy machine, a wrong spot, early throws, runs submitted faster than real time,
 * and refunds when a session is quit before anything was played. All helpers act on the overworld
 * of the current host.
 */
package com.example;

import static com.example.PlayerChecks.count;
import static com.example.PlayerChecks.got;
import static com.example.PlayerChecks.last;
import static com.example.PlayerChecks.said;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.BowlingManager;
import com.example.arcade.DanceChart;
import com.example.arcade.DanceSongs;
import com.example.arcade.GardenProgressSavedData;
import com.example.arcade.GardenSim;
import com.example.arcade.HoopSim;
import com.example.arcade.RaceSim;
import com.example.arcade.ScoreEntry;
import com.example.arcade.SkeeBallSim;
import com.example.arcade.SkeeMeter;
import com.example.block.entity.BowlingLaneBlockEntity;
import com.example.block.entity.DanceMachineBlockEntity;
import com.example.block.entity.HoopMachineBlockEntity;
import com.example.block.entity.RaceCabinetBlockEntity;
import com.example.block.entity.SkeeLaneBlockEntity;
import com.example.client.ArcadeClientConfig;
import com.example.client.DanceScreen;
import com.example.client.GardenDefenseScreen;
import com.example.client.PigRushScreen;
import com.example.entity.HoopBallEntity;
import com.example.entity.SeatEntity;
import com.example.entity.SkeeBallEntity;
import com.example.network.ArcadeNetworking;
import com.example.network.BowlingNetworking;
import com.example.network.DanceNetworking;
import com.example.network.GardenNetworking;
import com.example.network.HoopNetworking;
import com.example.network.RaceNetworking;
import com.example.network.SessionNetworking;
import com.example.network.SkeeNetworking;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Host;

/** The skill machines: Skee-Ball, Hoop Shot, bowling, Dance Dash, Pig Rush and Garden Defense, and leaving them. */
class SkillMachinesTest {
    /** Where the machine stands; the player places it looking north and plays from the block south of it. */
    private static final BlockPos AT = new BlockPos(0, 0, -2);

    /**
     * A new directory per test, so jackpot, progress and score data start empty each time.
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

    private ServerLevel level() {
        return host.server().overworld();
    }

    /** The player places the machine at {@code at} looking north, steps south of it and gets the tokens. */
    private void place(ServerPlayer p, Block machine, BlockPos at, int tokens) {
        host.give(p, new ItemStack(machine));
        hold(p, machine.asItem());
        host.place(p, at, Direction.NORTH);
        host.moveTo(p, Vec3.atBottomCenterOf(at.offset(0, 0, 1)));
        // Tokens are selected last, so the next use of the machine pays with them; a count of 0
        // leaves the hand as it is.
        if (tokens > 0) {
            host.give(p, new ItemStack(ModItems.ARCADE_TOKEN, tokens));
            hold(p, ModItems.ARCADE_TOKEN);
        }
        // One tick lets the server settle the placement and the move before the test goes on.
        host.tick(1);
    }

    private ServerPlayer machine(Block machine, int tokens) {
        ServerPlayer p = host.join("Alice");
        place(p, machine, AT, tokens);
        return p;
    }

    /**
     * Unlike the shop tests this waits only one tick, enough for the server to handle the payload.
     */
    private void send(CustomPacketPayload payload) {
        ClientPlayNetworking.send(payload);
        host.tick(1);
    }

    /**
     * Runs at most seconds × 20 ticks, checking the condition before each one; tickUntil(x, 5),
     * for example, gives up after 100 ticks, and the final assert then fails the test.
     */
    private void tickUntil(BooleanSupplier done, int seconds) {
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
            host.tick(1);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Counts the skee ball entities in a box around the machine, grown 3 blocks in every
     * direction.
     */
    private int skeeBalls() {
        return level().getEntitiesOfClass(SkeeBallEntity.class, new AABB(AT).inflate(3)).size();
    }

    /** The points a skee ball scores when the meter is stopped after {@code holdMs}, aimed straight. */
    private static int skeePoints(SkeeMeter.Spec spec, int holdMs) {
        // Aim 0 gives a straight throw; stepping the sim to its end needs no world, so many hold
        // times can be tried cheaply.
        SkeeBallSim sim = new SkeeBallSim(SkeeMeter.launchPower(spec, holdMs), SkeeMeter.launchAim(spec, 0f));
        while (!sim.done()) {
            sim.step();
        }
        return sim.points;
    }

    /** Looks up at the hoop until the shot with this charge would score, as the ball's sim runs it (hoop still). */
    private void aimHoop(ServerPlayer p, int charge) {
        // Positions below are taken relative to the bottom centre of the machine block.
        Vec3 origin = Vec3.atBottomCenterOf(AT);
        // A charge of 24 ticks or more gives full speed 0.58; 12 ticks give 0.20 + 0.38 × 0.5 =
        // 0.39.
        double speed = 0.20 + (0.58 - 0.20) * Math.min(1.0, charge / 24.0); // as HoopManager.throwBall
        // Raises the aim point 0.05 at a time, up to 4 blocks above the rim, and stops at the
        // first look whose simulated shot scores.
        for (double up = 0; up < 4; up += 0.05) {
            host.lookAt(p, origin.add(0, HoopSim.RIM_Y + up, -HoopSim.RIM_A));
            Vec3 look = p.getLookAngle();
            // The ball starts 0.35 along the look and 0.12 below the eyes, measured from the
            // machine's origin.
            Vec3 from = p.getEyePosition().add(look.scale(0.35)).add(0, -0.12, 0).subtract(origin);
            // The sim's first axis points north (world -z), its second is height and its third is
            // world x; the velocity is mapped the same way.
            HoopSim sim = new HoopSim(-from.z, from.y, from.x, -look.z * speed, look.y * speed, look.x * speed,
                    HoopSim.NO_MOVE);
            while (!sim.done && !sim.scored) {
                sim.step();
            }
            if (sim.scored) {
                return;
            }
        }
        fail("no look scores with charge " + charge);
    }

    /** Races to the line keeping to the middle of the track, boosting on good stamina; returns the inputs. */
    private static byte[] race(RaceSim sim) {
        byte[] inputs = new byte[RaceSim.MAX_TICKS];
        int n = 0;
        while (!sim.finished[0]) {
            // Steers back towards the middle outside a dead band of ±0.05 and adds boost while
            // stamina is above 30.
            int in = sim.x[0] < -0.05 ? RaceSim.IN_RIGHT : sim.x[0] > 0.05 ? RaceSim.IN_LEFT : 0;
            inputs[n] = (byte) (sim.stamina[0] > 30 ? in | RaceSim.IN_BOOST : in);
            sim.step(inputs[n++]);
        }
        // Trims the buffer to the ticks actually raced, so the submitted run ends at the finish.
        return Arrays.copyOf(inputs, n);
    }

    /** Selects the hotbar slot that holds the item. */
    private void hold(ServerPlayer p, Item item) {
        // Searches only the nine hotbar slots and fails the test if none holds the item.
        for (int slot = 0; slot < 9; slot++) {
            if (p.getInventory().getItem(slot).is(item)) {
                host.select(p, slot);
                return;
            }
        }
        fail("no " + item + " in the hotbar");
    }

    @Test
    void skeeBallTokenNineThrowsAndTheLaneSpitsTheTickets() {
        ServerPlayer p = machine(ModBlocks.SKEE_BALL, 1);
        host.useBlock(p, AT.offset(0, 0, -1), Direction.UP); // a token on the ramp goes in at the start deck
        // The one token in hand was taken to start the run.
        assertEquals(0, count(p, ModItems.ARCADE_TOKEN));
        int score = 0;
        for (int ball = 1; ball <= 9; ball++) {
            SkeeNetworking.StatePayload state = last(p, SkeeNetworking.StatePayload.class);
            assertTrue(state.active());
            // The meter spec comes from each ball's seed, so the hold that scores differs from
            // ball to ball.
            SkeeMeter.Spec spec = SkeeMeter.spec(state.ballSeed());
            int hold = 100;
            // Starting at 100 ms, the hold grows by 10 ms until the predicted ball scores at least
            // 40.
            while (skeePoints(spec, hold) < 40) {
                hold += 10; // the meter stopped in a high ring
            }
            // The predicted points are summed so they can later be compared with the server's
            // final score.
            score += skeePoints(spec, hold);
            // Waits for the previous ball to be gone, because a throw while one still rolls is
            // refused.
            tickUntil(() -> skeeBalls() == 0, 1); // the last ball has dropped into its hole
            send(new SkeeNetworking.ThrowPayload(AT, hold, 0f));
            assertEquals(1, skeeBalls());
            // Copies the loop counter into an effectively final local so the lambda below can read
            // it.
            int thrown = ball;
            tickUntil(() -> last(p, SkeeNetworking.StatePayload.class).resolved() == thrown, 10);
        }
        SkeeNetworking.StatePayload end = last(p, SkeeNetworking.StatePayload.class);
        assertFalse(end.active());
        assertEquals(score, end.score());
        int tickets = ArcadeEconomy.skeeTickets(score);
        assertTrue(tickets > 0);
        // The tickets appear over a few ticks rather than at once, so the count is polled.
        tickUntil(() -> count(p, ModItems.PRIZE_TICKET) == tickets, 5); // popped out of the lane at the player
        assertTrue(said(p.chatMessages(), "minigamesarcade.skee.final", score, tickets));
        SkeeLaneBlockEntity lane = (SkeeLaneBlockEntity) level().getBlockEntity(AT);
        assertFalse(lane.active());
        assertEquals(score, lane.score());
        // The global board is keyed by game name only, not by machine position.
        assertEquals(List.of(new ScoreEntry("Alice", score)),
                ArcadeGlobalScoresSavedData.get(host.server()).top("skee_ball"));
    }

    @Test
    void hoopShotBasketsScoreAndTheBuzzerPays() {
        ServerPlayer p = machine(ModBlocks.HOOP_SHOT, 2);
        host.useBlock(p, AT, Direction.UP);
        assertEquals(0, count(p, ModItems.ARCADE_TOKEN));
        assertTrue(((HoopMachineBlockEntity) level().getBlockEntity(AT)).active());
        for (int basket = 1; basket <= 5; basket++) {
            // After each basket the machine puts a new basketball in the main hand.
            tickUntil(() -> p.getMainHandItem().is(ModItems.ARCADE_BASKETBALL), 2); // the machine hands a ball
            host.useItem(p, InteractionHand.MAIN_HAND);
            // Twelve ticks of use set the charge; aimHoop reads the real ticks used, so the aim
            // matches the speed actually thrown.
            host.tick(12);
            aimHoop(p, p.getTicksUsingItem());
            host.releaseUse(p);
            int n = basket;
            // Copies the basket number into an effectively final local for the lambda.
            tickUntil(() -> last(p, HoopNetworking.StatePayload.class).baskets() == n, 8);
        }
        int score = last(p, HoopNetworking.StatePayload.class).score();
        // The five baskets scored must add up to at least 10 points.
        assertTrue(score >= 10);
        // The limit of 35 seconds covers the 30 second round and the buzzer.
        tickUntil(() -> !last(p, HoopNetworking.StatePayload.class).active(), 35); // 30 s round, then the buzzer
        HoopNetworking.StatePayload end = last(p, HoopNetworking.StatePayload.class);
        int tickets = ArcadeEconomy.hoopTickets(score);
        assertEquals(score, end.score());
        assertEquals(tickets, end.tickets());
        assertEquals(0, end.rank());
        assertEquals(tickets, count(p, ModItems.PRIZE_TICKET));
        // Any basketball left in the inventory is taken back when the game ends.
        assertEquals(0, count(p, ModItems.ARCADE_BASKETBALL));
        assertEquals(List.of(new ScoreEntry("Alice", score)), ArcadeScoresSavedData.get(level()).top(AT, "hoop_shot"));
        HoopMachineBlockEntity hoop = (HoopMachineBlockEntity) level().getBlockEntity(AT);
        assertFalse(hoop.active());
        assertEquals(tickets, hoop.lastTickets());
    }

    /** Short path: the first frame is rolled and scored, then walking off the lane ends the game and pays. */
    @Test
    void bowlingRollsKnockPinsScoreTheFrameAndTheGameEndPays() {
        ServerPlayer p = machine(ModBlocks.BOWLING_ALLEY, 2);
        host.useBlock(p, AT, Direction.UP);
        assertEquals(0, count(p, ModItems.ARCADE_TOKEN));
        BowlingLaneBlockEntity lane = (BowlingLaneBlockEntity) level().getBlockEntity(AT);
        int rolls = 0;
        do { // one frame: a strike, or two rolls
            // The ball is polled for because it comes back into the main hand only after a delay.
            tickUntil(() -> p.getMainHandItem().is(ModItems.BOWLING_BALL), 5); // back from the ball return
            host.useItem(p, InteractionHand.MAIN_HAND);
            // The ball is charged for 20 ticks before release.
            host.tick(20);
            host.releaseUse(p);
            assertFalse(p.getMainHandItem().is(ModItems.BOWLING_BALL)); // rolling
            // The roll count is copied into an effectively final local for the lambda.
            int n = ++rolls;
            tickUntil(() -> lane.score().rollCount() == n, 10);
            assertEquals(lane.score().runningTotal(), last(p, BowlingNetworking.StatePayload.class).score());
            // Pins down equal 10 minus the set bits of the standing mask; with 3 pins standing,
            // the rolls of the frame must add up to 7.
            assertEquals(10 - Integer.bitCount(lane.standing()), Arrays.stream(lane.score().rolls()).sum());
            // The tick lets the block entity's update reach the client level before it is read.
            host.tick(1);
            BowlingLaneBlockEntity seen = (BowlingLaneBlockEntity) host.client().level.getBlockEntity(AT);
            assertEquals(lane.standing(), seen.standing()); // the client's lane shows the pins left
        } while (!lane.score().freshRackNext());
        // The loop ends once the score says the next roll gets a fresh rack, that is, once the
        // frame is over.
        int score = lane.score().runningTotal();
        // Twelve blocks south is off the lane, which ends the game at once with a partial score.
        host.moveTo(p, Vec3.atBottomCenterOf(AT.offset(0, 0, 12)));
        host.tick(1);
        BowlingNetworking.StatePayload end = last(p, BowlingNetworking.StatePayload.class);
        assertFalse(end.active());
        assertEquals(score, end.score());
        assertEquals(ArcadeEconomy.bowlTickets(score), end.tickets());
        assertEquals(end.tickets(), count(p, ModItems.PRIZE_TICKET));
        assertTrue(said(p.chatMessages(), "minigamesarcade.bowling.final_partial", score, end.strikes(), end.tickets()));
        // A game scoring 0 writes nothing to the board.
        assertEquals(score > 0 ? List.of(new ScoreEntry("Alice", score)) : List.of(),
                ArcadeScoresSavedData.get(level()).top(AT, "bowling"));
        assertFalse(lane.active());
    }

    @Test
    void danceDashSongPlayedOnThePadPaysAndWritesTheBoard() {
        ServerPlayer p = machine(ModBlocks.DANCE_DASH, 2);
        // The centre of AT itself, 0.1875 above the bottom of the block, is where the pad is stood
        // on.
        host.moveTo(p, new Vec3(0.5, 0.1875, -1.5)); // steps onto the pad
        host.tick(5); // the pad is checked every 4 ticks; the client opens the screen on its next tick
        DanceNetworking.SongInfo song = last(p, DanceNetworking.OpenPayload.class).songs().get(0);
        assertEquals("first_steps", song.id());
        assertInstanceOf(DanceScreen.class, host.client().gui.screen());
        host.client().keyPress(GLFW.GLFW_KEY_ENTER); // the first song
        host.tick(2);
        // Taken right after that tick, so it serves as the start of the screen's song clock.
        long clock = System.nanoTime(); // the screen's song clock started in that tick
        DanceNetworking.StartedPayload go = last(p, DanceNetworking.StartedPayload.class);
        assertEquals(DanceNetworking.START_OK, go.status());
        assertEquals(0, count(p, ModItems.ARCADE_TOKEN));
        assertEquals(new Vec3(0.5, 0.1875, -1.5), p.position()); // put on the pad
        int[] lanes = {GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_RIGHT};
        DanceChart.Difficulty difficulty = DanceChart.Difficulty.byIndex(go.difficulty()); // the screen's choice
        for (DanceChart.Note note : DanceChart.parse(go.song(), go.json()).chart(difficulty).notes()) {
            // Due time in nanoseconds: the clock plus a 3000 ms lead-in, the configured offset and
            // the note's time; a note at 500 ms with offset 0 falls 3.5 s after the clock.
            long due = clock + (long) ((3000 + ArcadeClientConfig.danceOffsetMs + note.timeMs()) * 1e6);
            // Ticks the host until 60 ms before the note, then parks for the rest, so the key
            // lands on time rather than on a tick boundary.
            while (System.nanoTime() < due - 60_000_000L) {
                host.tick(1);
            }
            LockSupport.parkNanos(due - System.nanoTime()); // the step on the beat
            host.client().keyPress(lanes[note.lane()]);
            host.client().keyRelease(lanes[note.lane()]);
        }
        tickUntil(() -> !got(p, DanceNetworking.ResultPayload.class).isEmpty(), 5); // the screen submits
        DanceNetworking.ResultPayload r = last(p, DanceNetworking.ResultPayload.class);
        assertTrue(r.accepted());
        assertTrue(r.fullCombo());
        // The payout depends on the difficulty ordinal, the grade and the full-combo flag, here
        // true with the last flag false.
        assertEquals(ArcadeEconomy.ddrTickets(difficulty.ordinal(), r.grade(), true, false), r.tickets());
        assertTrue(r.tickets() > 0);
        assertEquals(r.tickets(), count(p, ModItems.PRIZE_TICKET));
        List<ScoreEntry> board = List.of(new ScoreEntry("Alice", r.score()));
        assertEquals(board, r.top());
        // Dance boards are keyed by song and difficulty, each with its own entries at the machine.
        assertEquals(board, ArcadeScoresSavedData.get(level()).top(AT, DanceSongs.boardKey(song.id(), difficulty)));
        DanceMachineBlockEntity pad = (DanceMachineBlockEntity) level().getBlockEntity(AT);
        assertFalse(pad.active());
        assertEquals(r.score(), pad.lastScore());
    }

    @Test
    void pigRushRaceFromTheSeatPaysByPlaceAndKeepsTheRecord() {
        ServerPlayer p = machine(ModBlocks.RACE_CABINET, 2);
        // Using the cabinet from its south face seats the player on a seat entity and opens the
        // race menu.
        host.useBlock(p, AT, Direction.SOUTH);
        host.tick(2);
        assertInstanceOf(SeatEntity.class, p.getVehicle());
        // No record has been set yet, so the first record time reads 0.
        assertEquals(0, last(p, RaceNetworking.OpenPayload.class).recordCs()[0]);
        assertInstanceOf(PigRushScreen.class, host.client().gui.screen());
        host.client().keyPress(GLFW.GLFW_KEY_1); // ride the pig
        host.tick(2);
        RaceNetworking.StartedPayload go = last(p, RaceNetworking.StartedPayload.class);
        assertEquals(RaceNetworking.START_OK, go.status());
        assertEquals(0, count(p, ModItems.ARCADE_TOKEN));
        // W stays pressed for the whole race and is released only after the result has arrived.
        host.client().keyPress(GLFW.GLFW_KEY_W); // boost held through the race: no steering, no stopping
        tickUntil(() -> !got(p, RaceNetworking.ResultPayload.class).isEmpty(), 100);
        RaceNetworking.ResultPayload r = last(p, RaceNetworking.ResultPayload.class);
        RaceCabinetBlockEntity cabinet = (RaceCabinetBlockEntity) level().getBlockEntity(AT);
        // Replays the inputs the cabinet stored for record slot 0 against the same seed and ghost,
        // so the paid place and time must match the simulation.
        RaceSim.Result raced = RaceSim.replay(0, go.seed(), go.ghost(), cabinet.ghost(0)); // the inputs sent
        assertTrue(raced.finished());
        assertEquals(raced.place(), r.place());
        assertEquals(raced.timeCs(), r.timeCs());
        assertEquals(ArcadeEconomy.raceTickets(r.place(), r.underPar()), r.tickets());
        assertEquals(r.tickets(), count(p, ModItems.PRIZE_TICKET));
        assertTrue(r.newRecord());
        // The record in slot 0 is now this run's time.
        assertEquals(r.timeCs(), cabinet.recordCs(0)); // the next racer meets this run as the ghost
        // The board score comes from the best lap through raceLapScore, not from the total time.
        assertEquals(List.of(new ScoreEntry("Alice", ArcadeEconomy.raceLapScore(raced.bestLapCs()))),
                ArcadeScoresSavedData.get(level()).top(AT, "pig_rush"));
        host.client().keyRelease(GLFW.GLFW_KEY_W);
        host.useBlock(p, AT, Direction.SOUTH);
        RaceNetworking.OpenPayload menu = last(p, RaceNetworking.OpenPayload.class);
        assertEquals("Alice", menu.recordNames().get(0));
        assertEquals(r.timeCs(), menu.recordCs()[0]);
    }

    @Test
    void gardenDefenseRunGivenUpIsPaidAsALossAndCoinsBuyACard() {
        ServerPlayer p = machine(ModBlocks.GARDEN_DEFENSE, 1);
        host.useBlock(p, AT, Direction.SOUTH);
        host.tick(2);
        // The menu quotes the cost of level 0.
        assertEquals(ArcadeEconomy.gardenCost(0), last(p, GardenNetworking.OpenPayload.class).costEarly());
        assertInstanceOf(GardenDefenseScreen.class, host.client().gui.screen());
        host.client().keyPress(GLFW.GLFW_KEY_ENTER); // the first level with the starting loadout
        host.tick(2);
        assertEquals(GardenNetworking.START_OK, last(p, GardenNetworking.StartedPayload.class).status());
        assertEquals(0, count(p, ModItems.ARCADE_TOKEN));
        // Thirty ticks of play pass before giving up.
        host.tick(30);
        host.client().keyPress(GLFW.GLFW_KEY_ESCAPE); // twice: give up, and the screen sends the run
        host.client().keyPress(GLFW.GLFW_KEY_ESCAPE);
        tickUntil(() -> !got(p, GardenNetworking.ResultPayload.class).isEmpty(), 2);
        GardenNetworking.ResultPayload r = last(p, GardenNetworking.ResultPayload.class);
        assertTrue(r.valid());
        assertFalse(r.won());
        // A lost run on level 0 with 0 as the last argument is paid by the same rule.
        assertEquals(ArcadeEconomy.gardenTickets(0, false, 0), r.tickets());
        assertEquals(r.tickets(), count(p, ModItems.PRIZE_TICKET));

        // Cards past the starting three unlock with a cleared level; a win takes minutes, so this player has
        // cleared the first level and saved coins before.
        GardenProgressSavedData.Progress saved = GardenProgressSavedData.get(host.server()).of(p.getUUID());
        // Writing the saved progress directly stands in for a cleared first level and 50 saved
        // coins, without playing a full win.
        saved.beaten = 1;
        saved.coins = 50;
        // The card that clearing the first level unlocks.
        int card = GardenSim.LEVELS[0].unlockCard();
        send(new GardenNetworking.BuyPayload(AT, card));
        GardenNetworking.ProgressPayload bought = last(p, GardenNetworking.ProgressPayload.class);
        assertEquals(GardenNetworking.MSG_BOUGHT, bought.message());
        assertTrue(bought.view().owns(card));
        assertEquals(50 - ArcadeEconomy.GARDEN_CARD_PRICE[card], bought.view().coins());
        // The loadout is a bit mask whose starting three cards are bits 0 to 2 (7); if the card
        // were 3, the new loadout would be 7 | 8 = 15.
        assertEquals(7 | 1 << card, bought.view().loadout()); // straight into the free slot
    }

    @Test
    void leavingASessionRefundsTheTokensWhenNothingWasPlayed() {
        ServerPlayer p = host.join("Alice");
        BlockPos at = AT;
        int pot = ArcadeJackpotSavedData.get(host.server()).pot();
        // Skee-Ball takes 1 token, each of the other three machines 2.
        for (Block machine : List.of(ModBlocks.SKEE_BALL, ModBlocks.HOOP_SHOT, ModBlocks.BOWLING_ALLEY, ModBlocks.WHACK_MACHINE)) {
            int cost = machine == ModBlocks.SKEE_BALL ? 1 : 2;
            // Each machine stands 4 blocks further east, clear of the one before.
            at = at.offset(4, 0, 0);
            // Messages are cleared so the said checks below see only this machine's messages.
            p.chatMessages().clear();
            p.overlayMessages().clear();
            place(p, machine, at, cost);
            host.useBlock(p, at, Direction.UP);
            assertEquals(0, count(p, ModItems.ARCADE_TOKEN));
            send(new SessionNetworking.QuitPayload(SessionNetworking.REASON_SNEAK));
            assertEquals(cost, count(p, ModItems.ARCADE_TOKEN), machine.toString());
            assertTrue(said(p.chatMessages(), "minigamesarcade.session.refunded", cost));
            assertTrue(said(p.overlayMessages(), "minigamesarcade.session.quit"));
            assertEquals(0, count(p, ModItems.ARCADE_BASKETBALL) + count(p, ModItems.BOWLING_BALL));
            // Taking the refunded tokens back leaves the next machine only its own cost.
            ArcadeNetworking.takeItems(p, ModItems.ARCADE_TOKEN, cost);
        }
        // None of the four refunded games changed the jackpot pot.
        assertEquals(pot, ArcadeJackpotSavedData.get(host.server()).pot()); // a refunded game feeds no jackpot
        assertFalse(last(p, SkeeNetworking.StatePayload.class).active());
        assertFalse(last(p, HoopNetworking.StatePayload.class).active());
        assertFalse(last(p, BowlingNetworking.StatePayload.class).active());

        // A run with a ball thrown is settled as it stands, with no refund.
        place(p, ModBlocks.SKEE_BALL, AT, 1);
        // This time one ball is thrown before quitting, so the run counts as played.
        host.useBlock(p, AT, Direction.UP);
        send(new SkeeNetworking.ThrowPayload(AT, 100, 0f));
        send(new SessionNetworking.QuitPayload(SessionNetworking.REASON_MENU));
        // Nothing is refunded; the run is settled with score 0 and 0 tickets, and its ball entity
        // is removed.
        assertEquals(0, count(p, ModItems.ARCADE_TOKEN));
        assertTrue(said(p.chatMessages(), "minigamesarcade.skee.final", 0, 0));
        assertEquals(0, skeeBalls());
        assertFalse(((SkeeLaneBlockEntity) level().getBlockEntity(AT)).active());
    }

    @Test
    void skeeLaneServesOnePlayerAndRefusesFoulAndEarlyThrows() {
        ServerPlayer alice = machine(ModBlocks.SKEE_BALL, 1);
        ServerPlayer bob = host.join("Bob");
        host.moveTo(bob, Vec3.atBottomCenterOf(AT.offset(1, 0, 1)));
        host.give(bob, new ItemStack(ModItems.ARCADE_TOKEN));
        // The selected slot does not hold the token, so using the lane only tells the price: 1
        // token for 9 balls.
        host.select(alice, 1);
        host.useBlock(alice, AT, Direction.UP); // no token in hand: the lane says what it takes
        assertTrue(said(alice.overlayMessages(), "minigamesarcade.skee.insert", 1, 9));
        // No session began, so no state payload was sent.
        assertEquals(List.of(), got(alice, SkeeNetworking.StatePayload.class));
        hold(alice, ModItems.ARCADE_TOKEN);
        host.useBlock(alice, AT, Direction.UP);
        host.useBlock(bob, AT, Direction.UP);
        assertTrue(said(bob.overlayMessages(), "minigamesarcade.skee.lane_busy"));
        // The lane is busy with the first player, so the second player's token stays in the
        // inventory.
        assertEquals(1, count(bob, ModItems.ARCADE_TOKEN));

        // Four blocks south of the machine is behind the line, so the throw is refused.
        host.moveTo(alice, Vec3.atBottomCenterOf(AT.offset(0, 0, 4))); // too far back
        send(new SkeeNetworking.ThrowPayload(AT, 300, 0f));
        assertTrue(said(alice.overlayMessages(), "minigamesarcade.skee.behind_line"));
        host.moveTo(alice, Vec3.atBottomCenterOf(AT.offset(0, 0, 1)));
        send(new SkeeNetworking.ThrowPayload(AT, 300, 0f));
        // The second throw comes while the first ball still rolls, so only one ball exists and one
        // counts as thrown.
        send(new SkeeNetworking.ThrowPayload(AT, 300, 0f)); // while the first still rolls
        assertEquals(1, skeeBalls());
        assertEquals(1, last(alice, SkeeNetworking.StatePayload.class).thrown());

        // Twelve blocks south is off the lane, which ends the run and frees it for the second
        // player.
        host.moveTo(alice, Vec3.atBottomCenterOf(AT.offset(0, 0, 12))); // walking off settles the run
        host.tick(1);
        assertFalse(last(alice, SkeeNetworking.StatePayload.class).active());
        host.useBlock(bob, AT, Direction.UP);
        assertTrue(last(bob, SkeeNetworking.StatePayload.class).active());
        assertEquals(0, count(bob, ModItems.ARCADE_TOKEN));
    }

    @Test
    void throwsNeedTheSpotInFrontAndBallsOfAnEndedGameAreTakenBack() {
        ServerPlayer p = machine(ModBlocks.HOOP_SHOT, 2);
        host.useBlock(p, AT, Direction.UP);
        // Keeps a copy of this game's ball so it can be offered again after the game has ended.
        ItemStack oldBall = p.getMainHandItem().copy();
        // Two blocks east is beside the machine, not in front, so the throw is refused and no ball
        // entity appears.
        host.moveTo(p, Vec3.atBottomCenterOf(AT.offset(2, 0, 1))); // beside the machine
        host.useItem(p, InteractionHand.MAIN_HAND);
        host.tick(10);
        host.releaseUse(p);
        assertTrue(said(p.overlayMessages(), "minigamesarcade.hoop.stand_front"));
        assertTrue(level().getEntitiesOfClass(HoopBallEntity.class, new AABB(AT).inflate(4)).isEmpty());
        send(new SessionNetworking.QuitPayload(SessionNetworking.REASON_MENU));
        // No throw was made, so quitting refunds both tokens.
        assertEquals(2, count(p, ModItems.ARCADE_TOKEN)); // nothing thrown: refunded
        host.give(p, oldBall);
        hold(p, ModItems.ARCADE_BASKETBALL);
        host.useItem(p, InteractionHand.MAIN_HAND);
        // Using a ball from an ended game removes it instead of throwing it.
        assertEquals(0, count(p, ModItems.ARCADE_BASKETBALL));

        BlockPos alley = AT.offset(4, 0, 0);
        place(p, ModBlocks.BOWLING_ALLEY, alley, 0);
        // The two refunded tokens pay for the bowling game.
        hold(p, ModItems.ARCADE_TOKEN); // the refund
        host.useBlock(p, alley, Direction.UP);
        // Two blocks west of the alley is off the approach.
        host.moveTo(p, Vec3.atBottomCenterOf(alley.offset(-2, 0, 1))); // off the approach
        hold(p, ModItems.BOWLING_BALL);
        host.useItem(p, InteractionHand.MAIN_HAND);
        host.tick(10);
        host.releaseUse(p);
        assertTrue(said(p.overlayMessages(), "minigamesarcade.bowling.stand_approach"));
        assertTrue(p.getMainHandItem().is(ModItems.BOWLING_BALL)); // kept for a roll from the right spot
        // The refused roll does not count as a roll on the lane.
        assertFalse(((BowlingLaneBlockEntity) level().getBlockEntity(alley)).hasRolled());

        // A stray ball of no game of the player's is not theirs: the lane hands out one of this game.
        p.getInventory().setItem(p.getInventory().getSelectedSlot(), new ItemStack(ModItems.BOWLING_BALL));
        // Slot 8 does not hold the stray ball; using the lane then hands over a ball that counts
        // for this game.
        host.select(p, 8);
        host.useBlock(p, alley, Direction.UP);
        assertTrue(BowlingManager.validBall(p, p.getMainHandItem()));
    }

    @Test
    void danceStartNeedsTheTokensAndARunSubmittedSoonerThanTheSongIsRefused() {
        ServerPlayer p = machine(ModBlocks.DANCE_DASH, 1);
        ServerPlayer bob = host.join("Bob");
        host.moveTo(bob, Vec3.atBottomCenterOf(AT.offset(1, 0, 1)));
        // One token is not enough to start a song, so the start is NO_FUNDS and the token is kept.
        send(new DanceNetworking.StartPayload(AT, "first_steps", 0)); // sent without the screen's own check
        assertEquals(DanceNetworking.START_NO_FUNDS, last(p, DanceNetworking.StartedPayload.class).status());
        assertEquals(1, count(p, ModItems.ARCADE_TOKEN));
        host.give(p, new ItemStack(ModItems.ARCADE_TOKEN));
        host.useBlock(p, AT, Direction.UP);
        host.tick(2);
        host.client().keyPress(GLFW.GLFW_KEY_ENTER);
        host.tick(2);
        DanceNetworking.StartedPayload go = last(p, DanceNetworking.StartedPayload.class);
        assertEquals(DanceNetworking.START_OK, go.status());
        host.useBlock(bob, AT, Direction.UP);
        assertTrue(said(bob.overlayMessages(), "minigamesarcade.dance.busy"));
        DanceChart.Difficulty difficulty = DanceChart.Difficulty.byIndex(go.difficulty());
        List<DanceChart.Note> notes = DanceChart.parse(go.song(), go.json()).chart(difficulty).notes();
        int[] offsets = new int[notes.size()];
        for (int i = 0; i < offsets.length; i++) {
            // Offsets cycle -10, 0, 10 ms: i = 0 gives -10, i = 1 gives 0, i = 2 gives 10.
            offsets[i] = i % 3 * 10 - 10;
            // Steps go one per tick, far faster than the song's own timing.
            send(new DanceNetworking.StepPayload(AT, go.token(), notes.get(i).lane(), 0, i + 1, 0, 500));
        }
        // Submitted right after the start, long before the song could have ended, so the run is
        // refused and pays nothing.
        send(new DanceNetworking.SubmitPayload(AT, go.token(), offsets)); // a perfect run, at once
        DanceNetworking.ResultPayload r = last(p, DanceNetworking.ResultPayload.class);
        assertFalse(r.accepted());
        assertEquals(0, count(p, ModItems.PRIZE_TICKET));
        assertEquals(List.of(), ArcadeScoresSavedData.get(level()).top(AT, DanceSongs.boardKey(go.song(), difficulty)));
        assertFalse(((DanceMachineBlockEntity) level().getBlockEntity(AT)).active());
    }

    @Test
    void raceAndGardenRunsFinishedFasterThanRealTimeAreRefused() {
        ServerPlayer p = machine(ModBlocks.RACE_CABINET, 2);
        host.useBlock(p, AT, Direction.SOUTH);
        host.tick(2);
        host.client().keyPress(GLFW.GLFW_KEY_1);
        host.tick(2);
        RaceNetworking.StartedPayload go = last(p, RaceNetworking.StartedPayload.class);
        // The whole race is simulated offline and submitted at once, with no time passing for it
        // on the server.
        send(new RaceNetworking.SubmitPayload(AT, go.token(), race(new RaceSim(0, go.seed(), go.ghost())))); // at once
        // Place 0 marks a refused run: no tickets, no record, no board entry.
        assertEquals(0, last(p, RaceNetworking.ResultPayload.class).place());
        assertEquals(0, count(p, ModItems.PRIZE_TICKET));
        assertEquals(0, ((RaceCabinetBlockEntity) level().getBlockEntity(AT)).recordCs(0));
        assertEquals(List.of(), ArcadeScoresSavedData.get(level()).top(AT, "pig_rush"));

        // Leaves the race seat so the next machine can be placed and used.
        host.dismount(p);
        BlockPos garden = AT.offset(4, 0, 0);
        place(p, ModBlocks.GARDEN_DEFENSE, garden, 1);
        host.useBlock(p, garden, Direction.SOUTH);
        send(new GardenNetworking.StartPayload(garden, 1, 7));
        // Level 1 is locked until level 0 has been cleared.
        assertEquals(GardenNetworking.START_LOCKED, last(p, GardenNetworking.StartedPayload.class).status());
        send(new GardenNetworking.StartPayload(garden, 0, 7));
        GardenNetworking.StartedPayload started = last(p, GardenNetworking.StartedPayload.class);
        assertEquals(GardenNetworking.START_OK, started.status());
        // A run submitted right after the start is invalid.
        send(new GardenNetworking.SubmitPayload(garden, started.token(), 200, new int[0]));
        assertFalse(last(p, GardenNetworking.ResultPayload.class).valid());
        // The unlock card is not for sale until level 1 has been cleared.
        send(new GardenNetworking.BuyPayload(garden, GardenSim.LEVELS[0].unlockCard())); // level 1 not cleared
        assertEquals(GardenNetworking.MSG_NOT_FOR_SALE, last(p, GardenNetworking.ProgressPayload.class).message());
        // Buying a slot with no coins saved is refused with MSG_NO_COINS.
        send(new GardenNetworking.BuyPayload(garden, GardenNetworking.BUY_SLOT));
        assertEquals(GardenNetworking.MSG_NO_COINS, last(p, GardenNetworking.ProgressPayload.class).message());
    }
}
