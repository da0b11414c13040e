/*
 * Tests for the paid skill machines: the claw, Block Stacker, the prize wheel, Silverfish Smash
 * and air hockey. Alice places each machine, pays in tokens or tickets, plays through payloads or
 * block clicks, and the tests check the replies, payouts, boards and the client's copy of each
 * block entity. The claw, stacker and wheel judge timing in wall-clock milliseconds, so those
 * tests wait on System.currentTimeMillis through tickUntil or sleeps rather than counting ticks.
 * Silverfish Smash and air hockey run on game ticks, and walking Alice away ends their sessions.
 */
package com.example;

import static com.example.PlayerChecks.count;
import static com.example.PlayerChecks.dailyBonus;
import static com.example.PlayerChecks.got;
import static com.example.PlayerChecks.last;
import static com.example.PlayerChecks.said;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.ClawRules;
import com.example.arcade.PrizeWheel;
import com.example.arcade.ScoreEntry;
import com.example.arcade.StackerRules;
import com.example.block.WhackMachineBlock;
import com.example.block.entity.AirHockeyBlockEntity;
import com.example.block.entity.ClawMachineBlockEntity;
import com.example.block.entity.PrizeWheelBlockEntity;
import com.example.block.entity.StackerMachineBlockEntity;
import com.example.block.entity.WhackMachineBlockEntity;
import com.example.network.AirHockeyNetworking;
import com.example.network.ClawNetworking;
import com.example.network.StackerNetworking;
import com.example.network.WheelNetworking;

import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The skill machines a player pays at: claw, Block Stacker, prize wheel, Silverfish Smash and air hockey. */
class MachinesTest {
    @TempDir
    Path world;
    private Host host;
    private ServerPlayer alice;

    @BeforeEach
    void boot() {
        // Each test starts on a fresh world in its own temporary folder with Alice joined.
        host = new Host(world).boot();
        alice = host.join("Alice");
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    private ServerLevel level() {
        return host.server().overworld();
    }

    /** Places a machine at {@code at}, the player looking towards {@code facing}. */
    private BlockPos place(Block block, BlockPos at, Direction facing) {
        host.give(alice, new ItemStack(block));
        host.place(alice, at, facing);
        return at;
    }

    private void send(CustomPacketPayload payload) {
        // Sent through Fabric's client networking API. The tick that follows lets the server
        // handle the payload before the test reads its reply.
        ClientPlayNetworking.send(payload);
        host.tick(1);
    }

    private void tickUntil(long ms) {
        // Ticks the host until the wall clock reaches ms, at least as long as the machines'
        // real-time checks need. If ms has already passed it does nothing.
        while (System.currentTimeMillis() < ms) {
            host.tick(1);
        }
    }

    // ---------------- claw machine ----------------

    @Test
    void clawMachineTakesTwoTokensADropAndPaysWhatItHolds() {
        BlockPos at = place(ModBlocks.CLAW_MACHINE, new BlockPos(2, 0, 0), Direction.EAST);
        host.give(alice, new ItemStack(ModItems.ARCADE_TOKEN, 40));
        host.useBlock(alice, at, Direction.WEST);
        ClawMachineBlockEntity be = (ClawMachineBlockEntity) level().getBlockEntity(at);
        // The layout holds 24 numbers, three per prize for the 8 prizes a full machine stocks: a
        // won grab shrinks it by 3, and a restock brings the stock back to 8.
        assertEquals(24, be.layout().size());
        assertEquals(be.layout(), last(alice, ClawNetworking.OpenClawPayload.class).layout());

        // Grab or slip are the server's rolls: play until a prize comes out, checking each outcome.
        for (int tries = 1; ; tries++) {
            send(new ClawNetworking.ClawStartPayload(at));
            long started = System.currentTimeMillis();
            ClawNetworking.ClawStartedPayload start = last(alice, ClawNetworking.ClawStartedPayload.class);
            assertEquals(ClawNetworking.START_OK, start.status());
            // Each start takes 2 tokens, so after the n-th start Alice holds 40 - 2n.
            assertEquals(40 - 2 * tries, count(alice, ModItems.ARCADE_TOKEN));

            // Steer to the prize nearest the claw's start, as fast as the claw moves.
            ClawMachineBlockEntity.Entry e = be.stock().stream().min(Comparator.comparingDouble(
                    n -> Math.max(Math.abs(n.x() - ClawRules.START_X), Math.abs(n.z() - ClawRules.START_Z)))).get();
            float d = Math.max(Math.abs(e.x() - ClawRules.START_X), Math.abs(e.z() - ClawRules.START_Z));
            // Waits for the larger of the minimum drop time and the time the claw needs to cover d
            // - 4 at SPEED units per second. 150 ms of slack is added on top.
            tickUntil(started + Math.max(ClawRules.MIN_DROP_MS, (long) ((d - 4) / ClawRules.SPEED * 1000)) + 150);
            ArcadeEconomy.ClawPrize prize = ArcadeEconomy.clawPrizes().get(e.prizeIndex());
            ItemStack reward = prize.icon();
            // Counting the prize item before the drop means the payout is measured as a
            // difference.
            int had = count(alice, reward.getItem());
            List<Integer> layout = be.layout();
            // Coordinates go out in tenths, rounded, so a prize at x 3.27 is sent as 33.
            send(new ClawNetworking.ClawDropPayload(at, start.token(), Math.round(e.x() * 10), Math.round(e.z() * 10)));

            ClawNetworking.ClawResultPayload r = last(alice, ClawNetworking.ClawResultPayload.class);
            assertTrue(r.accepted());
            // The result reports the layout from before the drop and the layout after it, and the
            // after-layout matches the server's.
            assertEquals(layout, r.before());
            assertEquals(be.layout(), r.layout());
            // A drop wins only when something was grabbed and it did not slip. Only then is the
            // prize item paid and the layout reduced by one prize.
            boolean won = r.grabbed() >= 0 && !r.slipped();
            assertEquals(won ? reward.getCount() : 0, count(alice, reward.getItem()) - had);
            assertEquals(layout.size() - (won ? 3 : 0), r.layout().size());
            if (won) {
                assertEquals(prize.id(), r.prize());
                break;
            }
            // Fails after 15 drops without a prize, which keeps a run of bad rolls from looping
            // forever.
            assertTrue(tries < 15, "no prize in 15 drops");
            tickUntil(started + 800); // one start every 750 ms
        }
        // The client's copy of the machine has received the post-drop layout.
        assertEquals(be.layout(), ((ClawMachineBlockEntity) host.client().level.getBlockEntity(at)).layout());
    }

    @Test
    void clawRefusesImplausibleDropsSpentTokensShortFundsAndSoldOutThenRestocks() {
        BlockPos at = place(ModBlocks.CLAW_MACHINE, new BlockPos(2, 0, 0), Direction.EAST);
        host.give(alice, new ItemStack(ModItems.ARCADE_TOKEN, 3));
        host.useBlock(alice, at, Direction.WEST);
        ClawMachineBlockEntity be = (ClawMachineBlockEntity) level().getBlockEntity(at);
        // Saved so the test can show a refused drop leaves the stock untouched.
        List<Integer> layout = be.layout();

        send(new ClawNetworking.ClawStartPayload(at));
        long started = System.currentTimeMillis();
        long token = last(alice, ClawNetworking.ClawStartedPayload.class).token();
        // 950 and 20 are tenths, so the claw would be at 95.0, 2.0.
        ClawNetworking.ClawDropPayload drop = new ClawNetworking.ClawDropPayload(at, token, 950, 20);
        send(drop); // the claw cannot be at the far corner this soon
        ClawNetworking.ClawResultPayload r = last(alice, ClawNetworking.ClawResultPayload.class);
        // The refused drop is answered as not accepted, with no grab.
        assertTrue(!r.accepted() && r.grabbed() < 0);
        assertEquals(layout, be.layout());
        tickUntil(started + 800);
        send(drop); // the token was spent by the refused drop
        // Still one result in total: a drop on a spent token gets no reply at all.
        assertEquals(1, got(alice, ClawNetworking.ClawResultPayload.class).size());

        send(new ClawNetworking.ClawStartPayload(at));
        // The start took 2 of the 3 tokens, so the single token left is too few. It is refused and
        // the token stays.
        assertEquals(ClawNetworking.START_NO_FUNDS, last(alice, ClawNetworking.ClawStartedPayload.class).status());
        assertEquals(1, count(alice, ModItems.ARCADE_TOKEN));

        // Sold out: no play and nothing taken, until the timer restocks it.
        long now = level().getGameTime();
        // Sets an empty stock at the current game time, with the last argument 30 ticks later. The
        // 50 ticks below go past that point.
        be.restocked(List.of(), now, now + 30);
        host.give(alice, new ItemStack(ModItems.ARCADE_TOKEN, 1));
        host.useBlock(alice, at, Direction.WEST);
        assertTrue(said(alice.overlayMessages(), "minigamesarcade.claw.sold_out"));
        send(new ClawNetworking.ClawStartPayload(at));
        assertEquals(ClawNetworking.START_SOLD_OUT, last(alice, ClawNetworking.ClawStartedPayload.class).status());
        // 2 is the token left over plus the one just given, so neither the click nor the refused
        // start took anything.
        assertEquals(2, count(alice, ModItems.ARCADE_TOKEN));
        host.tick(50);
        assertEquals(8, be.stock().size());
        assertTrue(said(alice.overlayMessages(), "minigamesarcade.claw.restocked"));
    }

    // ---------------- Block Stacker ----------------

    /**
     * Plays a Block Stacker run to the minor prize and takes the tickets: as a player watching the slide, each
     * stop goes when the block is square over the row below, claiming the moment it was seen there.
     */
    private StackerNetworking.EndPayload climb(BlockPos at) throws InterruptedException {
        send(new StackerNetworking.StartPayload(at));
        StackerNetworking.BeginPayload begin = last(alice, StackerNetworking.BeginPayload.class);
        assertEquals(StackerNetworking.OK, begin.status());
        // The test's own estimate of when row 0 starts sliding, 900 ms after Ready is sent.
        long rowStart = System.currentTimeMillis() + 900;
        send(new StackerNetworking.ReadyPayload(begin.token()));
        // Row 0 is stopped over a 7-wide base at column 0.
        int below = 0, belowWidth = 7;
        for (int row = 0; row < 10; row++) {
            // A row is never wider than 3 or than the row it sits on.
            int width = StackerRules.width(row, Math.min(3, belowWidth));
            int t, left;
            do {
                Thread.sleep(5);
                // The claimed moment is 20 ms before now, measured from the row's start.
                t = (int) (System.currentTimeMillis() - rowStart - 20);
                left = StackerRules.leftAt(begin.seed(), row, width, t);
            } while (t < 0 || left < below || left + width > below + belowWidth);
            long sent = System.currentTimeMillis();
            send(new StackerNetworking.StopPayload(begin.token(), row, t, left));
            StackerNetworking.ResultPayload r = last(alice, StackerNetworking.ResultPayload.class);
            // Because the block was square over the row below, the server keeps all of it at the
            // same left. Row 9, the tenth row, asks for the take-or-continue decision instead of
            // continuing.
            assertEquals(List.of(row, left, width, row == 9 ? StackerNetworking.R_DECISION : StackerNetworking.R_CONTINUE),
                    List.of(r.row(), r.keptLeft(), r.keptWidth(), r.status()));
            below = left;
            belowWidth = width;
            // The next row is reckoned to start 450 ms after this stop was sent.
            rowStart = sent + 450;
        }
        send(new StackerNetworking.DecisionPayload(begin.token(), StackerNetworking.TAKE_TICKETS));
        return last(alice, StackerNetworking.EndPayload.class);
    }

    @Test
    void stackerMachinePaysTheMinorPrizeAndTheGoldenCabinetPaysDouble() throws InterruptedException {
        BlockPos machine = place(ModBlocks.STACKER_MACHINE, new BlockPos(2, 0, 0), Direction.EAST);
        BlockPos golden = place(ModBlocks.GOLDEN_CABINET, new BlockPos(2, 0, 3), Direction.EAST);
        host.give(alice, new ItemStack(ModItems.ARCADE_TOKEN, 2));
        host.useBlock(alice, machine, Direction.WEST);
        assertEquals(machine, last(alice, StackerNetworking.OpenPayload.class).pos());

        StackerNetworking.EndPayload end = climb(machine);
        // 40 tickets for the minor prize and one for each square row from the fifth on.
        assertEquals(List.of(StackerNetworking.END_MINOR_TICKETS, 10, 10_000, 0, 46),
                List.of(end.outcome(), end.rows(), end.score(), end.rank(), end.tickets()));
        StackerMachineBlockEntity be = (StackerMachineBlockEntity) level().getBlockEntity(machine);
        assertEquals(StackerMachineBlockEntity.OUTCOME_MINOR, be.outcome());
        // The client's copy of the machine shows the same top row as the server.
        assertEquals(be.towerLeft(9), ((StackerMachineBlockEntity) host.client().level.getBlockEntity(machine)).towerLeft(9));
        assertEquals(List.of(new ScoreEntry("Alice", 10_000)),
                ArcadeScoresSavedData.get(level()).top(machine, StackerRules.GAME_ID));

        // The same climb on the golden cabinet pays 92, twice the 46.
        assertEquals(92, climb(golden).tickets());
        // Alice also holds whatever daily bonus she earned, so the total is 46 + 92 plus that
        // bonus.
        assertEquals(46 + 92 + dailyBonus(alice), count(alice, ModItems.PRIZE_TICKET));
        // Each climb cost one of the 2 tokens.
        assertEquals(0, count(alice, ModItems.ARCADE_TOKEN));
    }

    @Test
    void stackerKeepsTheServersClockAndRefusesOutOfTurnRequests() throws InterruptedException {
        BlockPos at = place(ModBlocks.STACKER_MACHINE, new BlockPos(2, 0, 0), Direction.EAST);
        host.give(alice, new ItemStack(ModItems.ARCADE_TOKEN, 2));
        send(new StackerNetworking.StartPayload(at));
        StackerNetworking.BeginPayload begin = last(alice, StackerNetworking.BeginPayload.class);
        send(new StackerNetworking.StartPayload(at));
        // A second start right away is refused for cooldown, and only the first start took a
        // token.
        assertEquals(StackerNetworking.COOLDOWN, last(alice, StackerNetworking.BeginPayload.class).status());
        assertEquals(1, count(alice, ModItems.ARCADE_TOKEN));

        long rowStart = System.currentTimeMillis() + 900;
        send(new StackerNetworking.ReadyPayload(begin.token()));
        // A stop for row 1 while row 0 is still sliding is rejected.
        send(new StackerNetworking.StopPayload(begin.token(), 1, 0, 0));
        assertEquals(StackerNetworking.R_REJECT, last(alice, StackerNetworking.ResultPayload.class).status());

        // A stop claiming the row's first moment, sent a hop later: the block lands where the server's clock
        // has it, at most 110 ms before the stop came.
        int step = StackerRules.stepMs(0);
        // Where the block would stand at the row's first moment, the place the stop will falsely
        // claim.
        int claimed = StackerRules.leftAt(begin.seed(), 0, 3, 0);
        long u;
        do {
            Thread.sleep(5);
            u = System.currentTimeMillis() - rowStart - 110;
        } while (u < step || u % step < 40 || u % step > step - 40);
        send(new StackerNetworking.StopPayload(begin.token(), 0, 0, claimed));
        StackerNetworking.ResultPayload r = last(alice, StackerNetworking.ResultPayload.class);
        // The server ignores the claimed t and left. It places the block by its own clock at u.
        assertEquals(StackerRules.leftAt(begin.seed(), 0, 3, u), r.left());
        assertNotEquals(claimed, r.left());

        send(new StackerNetworking.ForfeitPayload(begin.token()));
        StackerNetworking.EndPayload end = last(alice, StackerNetworking.EndPayload.class);
        // A forfeit ends the run with no tickets, and the machine records a loss.
        assertEquals(List.of(StackerNetworking.END_FORFEIT, 0), List.of(end.outcome(), end.tickets()));
        assertEquals(StackerMachineBlockEntity.OUTCOME_LOST, ((StackerMachineBlockEntity) level().getBlockEntity(at)).outcome());
    }

    // ---------------- prize wheel ----------------

    @Test
    void prizeWheelSpinsATierAndPaysTheLandedSegmentOnce() {
        BlockPos base = place(ModBlocks.PRIZE_WHEEL, new BlockPos(2, 0, 0), Direction.EAST);
        // The wheel's block entity and its spin payloads live one block above the base that Alice
        // clicks.
        BlockPos centre = base.above();
        host.give(alice, new ItemStack(ModItems.PRIZE_TICKET, 30));
        host.useBlock(alice, base, Direction.WEST);
        // The open payload carries -1, and Alice has not spun yet.
        assertEquals(new WheelNetworking.OpenPayload(centre, -1), last(alice, WheelNetworking.OpenPayload.class));

        send(new WheelNetworking.SpinPayload(centre, 1));
        long spun = System.currentTimeMillis();
        // Tier 1 costs 25 tickets, so 30 leaves 5.
        assertEquals(5, count(alice, ModItems.PRIZE_TICKET));
        PrizeWheelBlockEntity be = (PrizeWheelBlockEntity) level().getBlockEntity(centre);
        long start = be.spinStart();
        PrizeWheelBlockEntity seen = (PrizeWheelBlockEntity) host.client().level.getBlockEntity(centre);
        // The client's copy is already spinning, and it knows the result the server chose.
        assertTrue(seen.spinning(host.client().level.getGameTime()));
        assertEquals(be.result(), seen.result());
        tickUntil(spun + 550);
        // A new spin during the turn is refused: the start time stays the same and no tickets are
        // taken.
        send(new WheelNetworking.SpinPayload(centre, 0)); // refused while it turns
        assertEquals(start, be.spinStart());
        assertEquals(5, count(alice, ModItems.PRIZE_TICKET));

        // Read before the spin pays, because a jackpot segment pays out this amount.
        int pot = ArcadeJackpotSavedData.get(host.server()).pot();
        // Ticks until the wheel is no longer busy, for at most 140 ticks.
        for (int t = 0; t < 140 && be.busy(level().getGameTime()); t++) {
            host.tick(1);
        }
        ArcadeEconomy.WheelSegment s = PrizeWheel.segments().get(be.result());
        // The segment's amount is scaled by 25/10 with integer division, so 3 becomes 75 / 10 = 7.
        int amount = s.amount() * 25 / 10;
        // The extra 20 ticks give the payout time to happen before the inventory is checked.
        host.tick(20);
        ItemStack plush = ItemStack.EMPTY;
        for (int i = 0; i < alice.getInventory().getContainerSize(); i++) {
            Item item = alice.getInventory().getItem(i).getItem();
            // Keeps the last inventory slot that holds any plush. It stays EMPTY, with a count of
            // 0, when no plush was won.
            plush = ModBlocks.PLUSHIES.stream().anyMatch(b -> b.asItem() == item) ? alice.getInventory().getItem(i) : plush;
        }
        // The value the win message is formatted with: the scaled amount, the plush's name or the
        // pot.
        Object shown = switch (s.kind()) {
            case TICKETS, TOKENS -> amount;
            case PLUSH -> plush.getHoverName();
            case JACKPOT -> pot;
        };
        // Tickets expected: the 5 left over, plus the scaled amount for a ticket segment or the
        // old pot for a jackpot.
        int tickets = 5 + (s.kind() == ArcadeEconomy.WheelKind.TICKETS ? amount : s.kind() == ArcadeEconomy.WheelKind.JACKPOT ? pot : 0);
        assertEquals(List.of(tickets, s.kind() == ArcadeEconomy.WheelKind.TOKENS ? amount : 0, s.kind() == ArcadeEconomy.WheelKind.PLUSH ? 1 : 0),
                List.of(count(alice, ModItems.PRIZE_TICKET), count(alice, ModItems.ARCADE_TOKEN), plush.getCount()));
        String won = Component.translatable("minigamesarcade.prize_wheel.won." + s.kind().name().toLowerCase(Locale.ROOT), shown).getString();
        // The win message appears exactly once, which shows the segment paid once.
        assertEquals(1, alice.chatMessages().stream().filter(c -> c.getString().equals(won)).count());
    }

    // ---------------- Silverfish Smash ----------------

    @Test
    void silverfishSmashRoundScoresStrikesAndPaysWhenThePlayerWalksAway() {
        BlockPos at = place(ModBlocks.WHACK_MACHINE, new BlockPos(2, 0, 0), Direction.EAST);
        host.give(alice, new ItemStack(ModItems.PADDED_MALLET));
        host.give(alice, new ItemStack(ModItems.ARCADE_TOKEN, 2));
        host.useBlock(alice, at, Direction.WEST);
        WhackMachineBlockEntity be = (WhackMachineBlockEntity) level().getBlockEntity(at);
        // Using the machine while holding the mallet starts a round at once and takes both tokens.
        assertTrue(be.active());
        assertEquals(0, count(alice, ModItems.ARCADE_TOKEN));

        Direction f = level().getBlockState(at).getValue(WhackMachineBlock.FACING);
        // The row direction across the table is the facing turned counter-clockwise.
        Direction along = f.getCounterClockWise();
        while (be.score() < 100) {
            host.tick(1);
            long now = level().getGameTime();
            // Gives up if 100 points take 500 ticks or more from the round's start.
            assertTrue(now < be.startTick() + 500, "too slow to score 100");
            for (int i = 0; i < 8; i++) {
                int kind = be.kind(i);
                // A hole is struck only if it holds a silverfish or a golden one that is not yet
                // hit, and the current tick is within its up-to-down window.
                if ((kind == WhackMachineBlockEntity.SILVERFISH || kind == WhackMachineBlockEntity.GOLDEN)
                        && be.hit(i) < 0 && now >= be.up(i) && now < be.down(i)) {
                    // The hole's spot on the table top.
                    double a = WhackMachineBlock.holeA(i) - 0.5, d = 0.5 - WhackMachineBlock.holeD(i);
                    // Moves from the block's centre by a along the row and by d along the facing,
                    // 0.2 above the centre, to click that hole.
                    Vec3 spot = Vec3.atCenterOf(at).add(a * along.getStepX() + d * f.getStepX(), 0.2,
                            a * along.getStepZ() + d * f.getStepZ());
                    int score = be.score();
                    host.useBlockAt(alice, at, Direction.UP, spot);
                    assertTrue(be.score() > score);
                    // One hit per tick, after which the next tick shows new holes.
                    break;
                }
            }
        }
        // 20 blocks from the machine, so the next tick ends the round.
        alice.setPos(20, 0, 0); // walks away: the round ends
        host.tick(1);
        assertTrue(!be.active() && be.lastTickets() > 0);
        // Only the round's tickets are in the inventory, since Alice began with none.
        assertEquals(be.lastTickets(), count(alice, ModItems.PRIZE_TICKET));
        assertTrue(said(alice.chatMessages(), "minigamesarcade.silverfish_smash.final", be.lastScore(), be.smashed(),
                be.lastTickets()));
        assertEquals(List.of(new ScoreEntry("Alice", be.lastScore())),
                ArcadeScoresSavedData.get(level()).top(at, "silverfish_smash"));
    }

    // ---------------- air hockey ----------------

    @Test
    void airHockeyAgainstTheCpuRunsUntilThePlayerWalksAway() {
        // The table sits two blocks north of the origin, and Alice clicks it from the south.
        BlockPos at = place(ModBlocks.AIR_HOCKEY, new BlockPos(0, 0, -2), Direction.NORTH);
        host.give(alice, new ItemStack(ModItems.ARCADE_TOKEN, 2));
        host.useBlock(alice, at, Direction.SOUTH);
        // Seat 0 is the first end taken.
        assertEquals(new AirHockeyNetworking.SeatPayload(at, 0), last(alice, AirHockeyNetworking.SeatPayload.class));
        assertEquals(0, count(alice, ModItems.ARCADE_TOKEN));
        AirHockeyBlockEntity be = (AirHockeyBlockEntity) level().getBlockEntity(at);
        assertEquals(AirHockeyBlockEntity.WAITING, be.phase());

        host.tick(200); // nobody takes the other end: the CPU does
        // After 200 ticks with no second player, the CPU fills side 1 and the countdown begins.
        assertEquals(List.of(AirHockeyBlockEntity.COUNTDOWN, 1), List.of(be.phase(), be.cpuSide()));
        // 80 more ticks outlast the countdown, so play is either running or paused on a goal.
        host.tick(80);
        assertTrue(be.phase() == AirHockeyBlockEntity.PLAY || be.phase() == AirHockeyBlockEntity.GOAL);
        List<AirHockeyNetworking.StatePayload> states = got(alice, AirHockeyNetworking.StatePayload.class);
        AirHockeyNetworking.StatePayload first = states.get(0), now = states.get(states.size() - 1);
        assertEquals(at, now.pos());
        // The first and latest state payloads differ in the puck's x or y.
        assertTrue(first.puck()[0] != now.puck()[0] || first.puck()[1] != now.puck()[1], "the puck moves");

        // 12 blocks from the table.
        alice.setPos(0, 0, 10); // walks away mid-match: it ends without a result
        host.tick(1);
        assertEquals(new AirHockeyNetworking.SeatPayload(at, -1), last(alice, AirHockeyNetworking.SeatPayload.class));
        assertEquals(AirHockeyBlockEntity.IDLE, be.phase());
        // Leaving mid-match pays no tickets and returns no tokens.
        assertEquals(List.of(0, 0), List.of(count(alice, ModItems.ARCADE_TOKEN), count(alice, ModItems.PRIZE_TICKET)));
    }

    @Test
    void airHockeyRefundsAWaitingPlayerAndPaysTheWinWhenTheOpponentLeaves() {
        BlockPos at = place(ModBlocks.AIR_HOCKEY, new BlockPos(0, 0, -2), Direction.NORTH);
        ServerPlayer bob = host.join("Bob");
        host.give(alice, new ItemStack(ModItems.ARCADE_TOKEN, 2));
        host.give(bob, new ItemStack(ModItems.ARCADE_TOKEN, 2));
        int pot = ArcadeJackpotSavedData.get(host.server()).pot();
        host.useBlock(alice, at, Direction.SOUTH);
        // Alice leaves while still waiting for an opponent.
        alice.setPos(0, 0, 10);
        host.tick(1);
        assertEquals(2, count(alice, ModItems.ARCADE_TOKEN));
        assertTrue(said(alice.chatMessages(), "minigamesarcade.session.refunded", 2));
        // The pot is checked against the value read before Alice sat down.
        assertEquals(pot, ArcadeJackpotSavedData.get(host.server()).pot()); // a refunded seat feeds no jackpot

        // Alice returns to the origin so she can sit again.
        alice.setPos(0, 0, 0);
        host.useBlock(alice, at, Direction.SOUTH);
        host.useBlock(bob, at, Direction.SOUTH);
        // Bob takes seat 1, and no CPU is set.
        assertEquals(new AirHockeyNetworking.SeatPayload(at, 1), last(bob, AirHockeyNetworking.SeatPayload.class));
        AirHockeyBlockEntity be = (AirHockeyBlockEntity) level().getBlockEntity(at);
        assertEquals(List.of(AirHockeyBlockEntity.COUNTDOWN, -1), List.of(be.phase(), be.cpuSide()));
        host.tick(70);
        // Bob leaves during the match, which ends it with side 0, Alice, as the winner.
        bob.setPos(0, 0, 10);
        host.tick(1);
        assertEquals(List.of(AirHockeyBlockEntity.OVER, 0), List.of(be.phase(), be.winner()));
        // Alice's tickets are her goals plus 15.
        assertEquals(be.score(0) + 15, count(alice, ModItems.PRIZE_TICKET));
        assertEquals(List.of(new ScoreEntry("Alice", 1)), ArcadeScoresSavedData.get(level()).top(at, "air_hockey"));
    }
}
