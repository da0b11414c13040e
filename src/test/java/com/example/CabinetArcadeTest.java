/*
 * Tests for the arcade cabinet that boot a real host, make a named player act, advance ticks, and
 * then check the replies, inventories, saved boards, jackpot pot, daily challenge and stats.
 * Payloads are written as if they came from another player's client, and each one is followed by
 * one tick so the server has handled it before anything is read back. Each test gets a fresh host
 * in its own temporary folder and stops it afterwards. The paid-run and jackpot tests first pin
 * whether today's challenge is Snake, so a daily bonus can't change their ticket counts. The daily
 * test pins the opposite.
 */
package com.example;

import static com.example.PlayerChecks.count;
import static com.example.PlayerChecks.done;
import static com.example.PlayerChecks.got;
import static com.example.PlayerChecks.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.arcade.ArcadeDailySavedData;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeGlobalScoresSavedData;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeProgress;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.ScoreEntry;
import com.example.block.ArcadeCabinetBlock;
import com.example.block.CabinetSkin;
import com.example.block.entity.ArcadeCabinetBlockEntity;
import com.example.duel.DuelManager;
import com.example.duel.DuelRules;
import com.example.item.TicketVoucherItem;
import com.example.network.ArcadeNetworking;
import com.example.network.DuelNetworking;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The arcade cabinet: its menu, paid runs, the jackpot, the daily challenge, duels and skins. */
class CabinetArcadeTest {
    /**
     * Every test places its cabinet here and clicks the block above it, which the skin test shows
     * is the cabinet's upper half.
     */
    private static final BlockPos CABINET = new BlockPos(2, 0, 0);

    @TempDir
    Path world;
    private Host host;

    /** The local client plays through its screens; these players are other clients, whose payloads the tests write. */
    @BeforeEach
    void boot() {
        // Every test starts on a new world in the JUnit temporary folder, so boards, pot, daily
        // state and inventories never carry over between tests.
        host = new Host(world).boot();
        host.join("Watcher");
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    /** Restarts on worlds (the seed is the folder's name) until today's challenge is Snake, or is not. */
    private void dailySnake(boolean snake) {
        // Loops while the test for Snake differs from the wanted answer, using a new subfolder
        // each pass (w0, w1, ...). The loop has no bound and ends only when some folder gives the
        // wanted daily game.
        for (int i = 0; (ArcadeDailySavedData.challenge(host.server()).game() == ArcadeGame.SNAKE) != snake; i++) {
            host.stop();
            host = new Host(world.resolve("w" + i)).boot();
            // The rejoin keeps each restarted host with the same first player that boot() gives
            // it.
            host.join("Watcher");
        }
    }

    private ServerPlayer playerWithCabinet(String name, int tokens) {
        ServerPlayer p = host.join(name);
        host.give(p, new ItemStack(ModBlocks.ARCADE_CABINET));
        host.place(p, CABINET, Direction.NORTH);
        // A zero count gives no tokens at all, which the menu and skin tests rely on.
        if (tokens > 0) {
            host.give(p, new ItemStack(ModItems.ARCADE_TOKEN, tokens));
        }
        return p;
    }

    private void send(ServerPlayer p, CustomPacketPayload payload) {
        // The payload is handed to the server as if p's client sent it. The single tick lets the
        // handler run before the caller reads the reply with last().
        ServerPlayNetworking.receive(p, payload);
        host.tick(1);
    }

    /** Starts a Snake run and returns its token. */
    private long start(ServerPlayer p) {
        send(p, new ArcadeNetworking.StartRunPayload(CABINET, "snake"));
        ArcadeNetworking.RunStartedPayload started = last(p, ArcadeNetworking.RunStartedPayload.class);
        // A refused start would still send a RunStartedPayload, so ok and a non-zero token are
        // both checked before the token is used.
        assertTrue(started.ok());
        assertNotEquals(0L, started.token());
        return started.token();
    }

    private ArcadeNetworking.ScoresPayload submit(ServerPlayer p, long token, int score, long elapsedMs) {
        send(p, new ArcadeNetworking.SubmitScorePayload(CABINET, token, score, elapsedMs));
        return last(p, ArcadeNetworking.ScoresPayload.class);
    }

    @Test
    void rightClickOpensTheMenuWithEveryBoardThePotAndTheDailyLine() {
        ServerPlayer p = playerWithCabinet("Alice", 0);
        // Clicking the upper half opens the menu, which lists one board per game.
        host.useBlock(p, CABINET.above(), Direction.NORTH);
        ArcadeNetworking.OpenArcadePayload menu = last(p, ArcadeNetworking.OpenArcadePayload.class);
        assertEquals(CABINET, menu.pos());
        assertEquals(ArcadeGame.values().length, menu.boards().size());
        // 100 is the pot on a fresh world before anyone has paid.
        assertEquals(100, menu.pot());
        ArcadeDailySavedData.Challenge daily = ArcadeDailySavedData.challenge(host.server());
        ArcadeNetworking.DailyPayload line = last(p, ArcadeNetworking.DailyPayload.class);
        assertEquals(daily.game().id(), line.game());
        assertEquals(daily.target(), line.target());
        assertFalse(line.justCompleted());
    }

    @Test
    void paidRunPaysByTierOnceAndBooksTheBoards() {
        dailySnake(false);
        ServerPlayer p = playerWithCabinet("Alice", 3);
        long token = start(p);
        assertEquals(102, last(p, ArcadeNetworking.RunStartedPayload.class).pot()); // the pot grew by twice the cost
        // Alice began with 3 tokens, and one start cost exactly one.
        assertEquals(2, count(p, ModItems.ARCADE_TOKEN));
        ArcadeCabinetBlockEntity be = (ArcadeCabinetBlockEntity) host.server().overworld().getBlockEntity(CABINET);
        assertTrue(be.busy());

        host.tick(14); // 300 points are 10 apples: 585 ms at the fastest
        // The claimed 700 ms matches the 14 ticks of 50 ms each and clears the 585 ms floor, so
        // the score is accepted.
        ArcadeNetworking.ScoresPayload result = submit(p, token, 300, 700);
        assertTrue(result.accepted());
        assertEquals(4, result.tickets()); // the third tier
        assertEquals(4, count(p, ModItems.PRIZE_TICKET));
        // The same score lands on this cabinet's board and on the server-wide board.
        assertEquals(List.of(new ScoreEntry("Alice", 300)), ArcadeScoresSavedData.get(host.server().overworld()).top(CABINET, "snake"));
        assertEquals(List.of(new ScoreEntry("Alice", 300)), ArcadeGlobalScoresSavedData.get(host.server()).top("snake"));
        assertFalse(be.busy());
        // The token is spent.
        assertFalse(submit(p, token, 300, 700).accepted());
        assertEquals(4, count(p, ModItems.PRIZE_TICKET));

        host.tick(20); // the start cooldown
        // A new start after the cooldown, claiming 1500 points in 100 ms, is refused. No tickets
        // are paid, but the cabinet is still freed.
        assertFalse(submit(p, start(p), 1500, 100).accepted()); // 50 apples in 100 ms
        assertEquals(4, count(p, ModItems.PRIZE_TICKET));
        assertFalse(be.busy());

        host.tick(20);
        token = start(p);
        assertTrue(be.busy());
        send(p, new ArcadeNetworking.ForfeitRunPayload(CABINET, token));
        assertFalse(be.busy());
        // Three starts took all 3 tokens. That includes the refused run and the forfeited run, and
        // none of them was refunded.
        assertEquals(0, count(p, ModItems.ARCADE_TOKEN));
        // Games played counts all three runs, while tickets won only holds the 4 from the one
        // accepted score.
        assertEquals(3, ArcadeProgress.stat(p, ArcadeProgress.GAMES_PLAYED));
        assertEquals(4, ArcadeProgress.stat(p, ArcadeProgress.TICKETS_WON));
        assertTrue(done(p, "insert_coin"));
    }

    @Test
    void jackpotPaysThePotAndTellsEveryPlayer() {
        dailySnake(false);
        ServerPlayer alice = playerWithCabinet("Alice", 1);
        ServerPlayer bob = host.join("Bob");
        long token = start(alice);
        // 70 ticks are 3500 ms, the elapsed time the submit claims.
        host.tick(70); // 1500 points are 50 apples: 3185 ms at the fastest
        ArcadeNetworking.ScoresPayload result = submit(alice, token, 1500, 3500);
        assertEquals(25, result.tickets());
        // The jackpot paid is the pot as it stood: 100 plus the 2 added by Alice's start.
        // Afterwards the pot is back to 100.
        assertEquals(102, result.jackpot());
        assertEquals(100, result.pot());
        // 127 is the 25 tier tickets plus the 102 jackpot tickets.
        assertEquals(127, count(alice, ModItems.PRIZE_TICKET));
        ArcadeNetworking.JackpotWonPayload won = new ArcadeNetworking.JackpotWonPayload("Alice", 102, "snake");
        assertEquals(List.of(won), got(alice, ArcadeNetworking.JackpotWonPayload.class));
        // Bob played nothing, yet he gets the same announcement exactly once.
        assertEquals(List.of(won), got(bob, ArcadeNetworking.JackpotWonPayload.class));
        assertEquals(100, ArcadeJackpotSavedData.get(host.server()).pot());
        assertEquals(1, ArcadeProgress.stat(alice, ArcadeProgress.JACKPOTS_WON));
    }

    @Test
    void beatingTheDailyChallengePaysTheStreakBonusOnce() {
        dailySnake(true);
        ServerPlayer p = playerWithCabinet("Alice", 2);
        int target = ArcadeDailySavedData.challenge(host.server()).target();
        // The expected tier tickets for hitting the target exactly, worked out from the game's own
        // payout table.
        int tickets = ArcadeGame.SNAKE.payoutFor(target);
        long token = start(p);
        // 20 ticks are 1000 ms, the elapsed time both submits claim.
        host.tick(20);
        submit(p, token, target, 1000);
        ArcadeNetworking.DailyPayload daily = last(p, ArcadeNetworking.DailyPayload.class);
        // The daily line reports that the challenge is done, along with a 1 and a 10. The ticket
        // count below shows that the 10 is paid on top of the tier tickets.
        assertEquals(new ArcadeNetworking.DailyPayload("snake", target, true, 1, 10, true), daily);
        assertEquals(tickets + 10, count(p, ModItems.PRIZE_TICKET));

        token = start(p);
        host.tick(20);
        // A second run at the same target is still accepted. It adds only the tier tickets, and no
        // new daily line is sent.
        assertTrue(submit(p, token, target, 1000).accepted());
        assertEquals(2 * tickets + 10, count(p, ModItems.PRIZE_TICKET));
        assertEquals(daily, last(p, ArcadeNetworking.DailyPayload.class));
    }

    @Test
    void duelIsAcceptedPlayedToTheEndAndPaysTheWinnerOrIsDenied() {
        ServerPlayer alice = playerWithCabinet("Alice", 2);
        ServerPlayer bob = host.join("Bob");
        host.give(bob, new ItemStack(ModItems.ARCADE_TOKEN));
        send(alice, new DuelNetworking.ChallengePayload(CABINET, DuelRules.SNAKE, bob.getUUID()));
        // The challenge is held for Bob under its rules until he answers with a command.
        assertEquals(DuelRules.SNAKE, DuelManager.pendingFrom(bob));
        host.runCommand(bob, "/arcade duel accept");
        DuelNetworking.StartPayload start = last(bob, DuelNetworking.StartPayload.class);
        // Bob, the challenged player, plays side 1. Accepting took one token from each player.
        assertEquals(1, start.side());
        assertEquals(1, count(alice, ModItems.ARCADE_TOKEN));
        assertEquals(0, count(bob, ModItems.ARCADE_TOKEN));

        // Inputs only count once the countdown has run out.
        host.tick(DuelRules.COUNTDOWN_TICKS);
        // Alice's snake turns up into the wall eight steps away.
        send(alice, new DuelNetworking.InputPayload(start.match(), DuelRules.IN_UP, 0));
        // Within 30 ticks Alice's snake hits the wall, so side 1 (Bob) wins and only he is paid
        // the 12 tickets.
        host.tick(30);
        DuelNetworking.EndPayload end = last(bob, DuelNetworking.EndPayload.class);
        assertEquals(1, end.winner());
        assertEquals(12, end.payout());
        assertEquals(12, count(bob, ModItems.PRIZE_TICKET));
        assertEquals(0, count(alice, ModItems.PRIZE_TICKET));
        assertEquals(1, ArcadeProgress.stat(bob, ArcadeProgress.DUELS_WON));
        // The finished match no longer holds Alice, so she can challenge again.
        assertFalse(DuelManager.inMatch(alice));

        send(alice, new DuelNetworking.ChallengePayload(CABINET, DuelRules.SNAKE, bob.getUUID()));
        host.runCommand(bob, "/arcade duel deny");
        assertNull(DuelManager.pendingFrom(bob));
        // After a deny the pending challenge is gone and Alice is told the short denial. She still
        // holds her last token.
        assertEquals("minigamesarcade.duel.denied_short", last(alice, DuelNetworking.NoticePayload.class).key());
        assertEquals(1, count(alice, ModItems.ARCADE_TOKEN));
    }

    @Test
    void skinRepaintsBothHalves() {
        ServerPlayer p = playerWithCabinet("Alice", 0);
        host.give(p, new ItemStack(ModItems.SKIN_NEON));
        // Using a skin item on the cabinet repaints both halves and uses up the item.
        host.useBlock(p, CABINET.above(), Direction.NORTH);
        assertEquals(CabinetSkin.NEON, host.server().overworld().getBlockState(CABINET).getValue(ArcadeCabinetBlock.SKIN));
        assertEquals(CabinetSkin.NEON, host.server().overworld().getBlockState(CABINET.above()).getValue(ArcadeCabinetBlock.SKIN));
        assertEquals(0, count(p, ModItems.SKIN_NEON));
        assertTrue(done(p, "fresh_paint"));
    }

    @Test
    void ticketsSplitIntoStacksAndTakesAreAllOrNothing() {
        ServerPlayer p = host.join("Alice");
        ArcadeNetworking.giveTickets(p, 250);
        host.give(p, TicketVoucherItem.of(ModItems.TICKET_VOUCHER, 100));
        // The balance is 250 loose tickets plus the 100 on the voucher.
        assertEquals(350, ArcadeNetworking.ticketBalance(p));
        // Both takes ask for one more than is there. Each fails without removing anything, as the
        // unchanged counts below show.
        assertFalse(ArcadeNetworking.takeTickets(p, 351));
        assertFalse(ArcadeNetworking.takeItems(p, ModItems.PRIZE_TICKET, 251));
        assertEquals(250, count(p, ModItems.PRIZE_TICKET));
        assertEquals(1, count(p, ModItems.TICKET_VOUCHER));

        // Loose tickets go first, then the voucher, whose rest comes back as a new one.
        assertTrue(ArcadeNetworking.takeTickets(p, 290));
        assertEquals(0, count(p, ModItems.PRIZE_TICKET));
        assertEquals(60, ArcadeNetworking.ticketBalance(p));
        assertEquals(1, count(p, ModItems.TICKET_VOUCHER));

        // With the inventory full they fall at the player's feet, still in stacks.
        host.give(p, new ItemStack(ModItems.ARCADE_TOKEN, 35 * 64));
        ArcadeNetworking.giveTickets(p, 250);
        // The 250 dropped tickets split into stacks of at most 99: 99 + 99 + 52 = 250.
        assertEquals(List.of(99, 99, 52), p.level().getEntitiesOfClass(ItemEntity.class, p.getBoundingBox().inflate(2))
                .stream().map(e -> e.getItem().getCount()).toList());
    }
}
