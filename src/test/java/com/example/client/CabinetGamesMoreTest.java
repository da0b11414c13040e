package com.example.client;

import static com.example.PlayerChecks.dailyBonus;
import static com.example.PlayerChecks.got;
import static com.example.PlayerChecks.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeDailySavedData;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ArcadeJackpotSavedData;
import com.example.arcade.ArcadeScoresSavedData;
import com.example.arcade.ScoreEntry;
import com.example.arcade.StackerRules;
import com.example.block.entity.ArcadeCabinetBlockEntity;
import com.example.network.ArcadeNetworking;
import com.example.network.StackerNetworking;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Host;

/**
 * Creeper Defuse, Minecart Rush, Pearl Pong, Flappy Phantom and Block Stacker opened from a cabinet's menu and
 * played by keys and the mouse to a score the server books; the jackpot and daily toasts on the client.
 * The test looks at the field through the screen's own state, as a player looks at the screen.
 */
class CabinetGamesMoreTest {
    private static final BlockPos CABINET = new BlockPos(2, 0, 0);

    @TempDir
    Path world;
    private Host host;
    private Minecraft mc;
    private ServerPlayer alice;

    @BeforeEach
    void boot() {
        host = new Host(world).boot();
        mc = host.client();
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    /** Alice, the local player, places a cabinet and carries one token. */
    private void aliceAtACabinet() {
        alice = host.join("Alice");
        host.give(alice, new ItemStack(ModBlocks.ARCADE_CABINET));
        host.place(alice, CABINET, Direction.NORTH);
        host.give(alice, new ItemStack(ModItems.ARCADE_TOKEN));
    }

    /** Right-clicks the cabinet and picks the game's button in the menu the server opened. */
    private Screen open(ArcadeGame game) {
        host.useBlock(alice, CABINET.above(), Direction.NORTH);
        host.tick(2);
        String label = Component.translatable(game.titleKey() + ".short").getString();
        AbstractWidget button = mc.gui.screen().children().stream()
                .filter(w -> w.getMessage().getString().equals(label)).findFirst().orElseThrow();
        mc.click(button.getX() + button.getWidth() / 2.0, button.getY() + button.getHeight() / 2.0);
        return mc.gui.screen();
    }

    /** Pays the start with Space and waits for the server's token. */
    private <S extends ArcadeGameScreen> S play(ArcadeGame game, Class<S> type) {
        S s = assertInstanceOf(type, open(game));
        press(GLFW.GLFW_KEY_SPACE);
        host.tick(2);
        assertTrue(last(alice, ArcadeNetworking.RunStartedPayload.class).ok());
        assertEquals(ArcadeGameScreen.State.PLAYING, s.state);
        return s;
    }

    private void press(int key) {
        mc.keyPress(key);
        mc.keyRelease(key);
    }

    /** Whether the payload is still awaited; a minute of ticks at most. */
    private boolean awaiting(Class<?> payload) {
        // Fails after 1200 server ticks, a minute at 20 ticks a second, so a loop whose payload
        // never comes fails instead of spinning.
        assertTrue(host.server().getTickCount() < 1200, "no " + payload.getSimpleName());
        return got(alice, payload).isEmpty();
    }

    private int count(Item item) {
        return ArcadeNetworking.countItems(alice, item);
    }

    /** What one of the screen's fields holds: what the field on screen shows the player. */
    private static Object peek(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The run's score was accepted and booked: the tier's tickets (plus any daily bonus), the boards, the token spent. */
    private void booked(ArcadeGameScreen s) {
        host.tick(1); // the client takes the answer in on its next tick
        ArcadeNetworking.ScoresPayload r = last(alice, ArcadeNetworking.ScoresPayload.class);
        assertEquals(ArcadeGameScreen.State.OVER, s.state);
        assertTrue(r.accepted());
        assertTrue(s.score > 0);
        assertEquals(s.game.payoutFor(s.score), r.tickets());
        // With no jackpot in play here, the prize tickets are the tier's payout plus the daily
        // bonus.
        assertEquals(r.tickets() + dailyBonus(alice), count(ModItems.PRIZE_TICKET));
        assertEquals(0, count(ModItems.ARCADE_TOKEN));
        // A fresh world with one run, so the board holds Alice's score alone.
        List<ScoreEntry> board = List.of(new ScoreEntry("Alice", s.score));
        assertEquals(board, ArcadeScoresSavedData.get(host.server().overworld()).top(CABINET, s.game.id()));
        assertEquals(board, ClientArcadeState.scores(CABINET, s.game));
    }

    @Test
    void creeperDefuseCutsTheCluedWiresPastTodaysTargetAndToastsTheDaily() {
        // Boots a fresh world in a new folder until today's challenge is Creeper Defuse; the loop
        // has no cap.
        for (int i = 0; ArcadeDailySavedData.challenge(host.server()).game() != ArcadeGame.CREEPER_DEFUSE; i++) {
            host.stop();
            host = new Host(world.resolve("w" + i)).boot();
        }
        aliceAtACabinet();
        int target = ArcadeDailySavedData.challenge(host.server()).target();
        CreeperDefuseScreen s = play(ArcadeGame.CREEPER_DEFUSE, CreeperDefuseScreen.class);
        // Cut the wire the clue names (the screen ignores cuts in a bomb's first 250 ms) until the target is beaten,
        // then a wrong one on each bomb till the three lives are gone.
        while (awaiting(ArcadeNetworking.ScoresPayload.class)) {
            host.tick(1);
            int answer = (int) peek(s, "answer");
            // Keys 1 to 3 cut wires 0 to 2; (answer + 1) % 3 is always a different wire, so answer
            // 2 cuts wire 0.
            press(GLFW.GLFW_KEY_1 + (s.score < target ? answer : (answer + 1) % 3));
        }
        ArcadeNetworking.DailyPayload daily = last(alice, ArcadeNetworking.DailyPayload.class);
        assertTrue(daily.justCompleted());
        booked(s);
        // The newest toast is the last one in the list.
        SystemToast toast = mc.gui.toastManager().shown().get(mc.gui.toastManager().shown().size() - 1);
        assertEquals("Daily challenge beaten!", toast.title().getString());
        assertEquals("+10 tickets, streak 1 (Creeper Defuse)", toast.message().getString());
        assertTrue(ClientArcadeState.dailyDone());
    }

    @Test
    void minecartRushRunsTillItCrashesAndBooksTheDistance() {
        aliceAtACabinet();
        MinecartRushScreen s = play(ArcadeGame.MINECART_RUSH, MinecartRushScreen.class);
        while (awaiting(ArcadeNetworking.ScoresPayload.class)) {
            host.tick(1); // the middle lane meets an obstacle within a few rows
        }
        booked(s);
    }

    @Test
    void pearlPongReturnsOneServeThenLosesTheMatch() {
        aliceAtACabinet();
        PearlPongScreen s = play(ArcadeGame.PEARL_PONG, PearlPongScreen.class);
        // The mouse follows the pearl till the paddle returns it, then parks at the top, where no serve comes.
        while (awaiting(ArcadeNetworking.ScoresPayload.class)) {
            float by = (float) peek(s, "by");
            // The pearl's height is in field units out of 140 and is scaled to the field's pixel
            // height; by 70 on a 200-pixel field is 100 pixels down.
            mc.mouseMove(s.gx0 + 10, s.score == 0 ? s.gy0 + by / 140f * s.fh : s.gy0 + 1);
            host.tick(1);
        }
        booked(s);
        // The match ends when the AI reaches 7 points.
        assertEquals(7, (int) peek(s, "aiPts"));
    }

    @Test
    void flappyPhantomFlapsThroughTheFirstPillarThenFalls() {
        aliceAtACabinet();
        FlappyPhantomScreen s = play(ArcadeGame.FLAPPY_PHANTOM, FlappyPhantomScreen.class);
        press(GLFW.GLFW_KEY_SPACE); // the first flap takes off
        // Flap whenever the phantom sinks below the first gap's centre; after that pillar, let it fall.
        while (awaiting(ArcadeNetworking.ScoresPayload.class)) {
            host.tick(1);
            List<?> pillars = (List<?>) peek(s, "pillars");
            // Screen y grows downward, so this flaps once the phantom is more than 6 units below
            // the gap's centre, and only before the first point.
            if (s.score == 0 && !pillars.isEmpty() && (float) peek(s, "y") > (float) peek(pillars.get(0), "gapCenter") + 6) {
                press(GLFW.GLFW_KEY_SPACE);
            }
        }
        booked(s);
        assertEquals(1, s.score);
    }

    @Test
    void blockStackerFromTheCabinetLosesOnTheSecondRowThroughItsProtocol() {
        aliceAtACabinet();
        StackerScreen s = assertInstanceOf(StackerScreen.class, open(ArcadeGame.BLOCK_STACKER));
        press(GLFW.GLFW_KEY_SPACE);
        host.tick(2);
        long seed = last(alice, StackerNetworking.BeginPayload.class).seed();
        assertTrue(((ArcadeCabinetBlockEntity) host.server().overworld().getBlockEntity(CABINET)).busy());
        // Stop the first row at an edge, the second where it misses the first; early in a hop, so that the server,
        // which hears the stop a little after the screen's clock, places it in the same cell.
        int row = 0;
        int below = -1;
        while (awaiting(StackerNetworking.EndPayload.class)) {
            host.tick(1);
            // Once the server answers for the current row, note where the kept block lies and go
            // on to the next row.
            if (!got(alice, StackerNetworking.ResultPayload.class).isEmpty()
                    && last(alice, StackerNetworking.ResultPayload.class).row() == row) {
                below = last(alice, StackerNetworking.ResultPayload.class).keptLeft();
                row++;
                continue;
            }
            // Time on the screen's own clock since the current row began sliding.
            long t = ArcadeFrame.now() - (long) peek(s, "rowStartMs");
            int left = StackerRules.leftAt(seed, row, 3, t);
            // Only in the first 100 ms of a hop. On row 0, left % 4 == 0 means cell 0 or 4, both
            // edges for width 3. On row 1, a gap of 3 or more shares no cell with the 3-wide block
            // below.
            if (t >= 0 && t % StackerRules.stepMs(row) < 100 && (row == 0 ? left % 4 == 0 : Math.abs(left - below) >= 3)) {
                press(GLFW.GLFW_KEY_SPACE);
            }
        }
        StackerNetworking.EndPayload end = last(alice, StackerNetworking.EndPayload.class);
        assertEquals(StackerNetworking.END_LOST, end.outcome());
        // One row kept is 1000 points, which pays no tickets.
        assertEquals(1, end.rows());
        assertEquals(1000, end.score());
        assertEquals(0, end.tickets());
        // The token is spent even on a loss.
        assertEquals(0, count(ModItems.ARCADE_TOKEN));
        assertEquals(List.of(new ScoreEntry("Alice", 1000)),
                ArcadeScoresSavedData.get(host.server().overworld()).top(CABINET, ArcadeGame.BLOCK_STACKER.id()));
        // The cabinet is free again once the run ends.
        assertFalse(((ArcadeCabinetBlockEntity) host.server().overworld().getBlockEntity(CABINET)).busy());
        // The run went through the Stacker's protocol only.
        assertEquals(List.of(StackerNetworking.StartPayload.class, StackerNetworking.ReadyPayload.class,
                StackerNetworking.StopPayload.class, StackerNetworking.StopPayload.class),
                mc.getConnection().sent().stream().map(Object::getClass).filter(c -> c.getEnclosingClass() == StackerNetworking.class
                        || c.getEnclosingClass() == ArcadeNetworking.class).toList());
    }

    @Test
    void jackpotWonByAnyMachineToastsAndResetsTheClientPot() {
        aliceAtACabinet();
        // The client learns the pot when the menu opens: 100 plus the 20 added. Claiming it drops
        // it back to 100.
        ArcadeJackpotSavedData.get(host.server()).add(20);
        host.useBlock(alice, CABINET.above(), Direction.NORTH);
        host.tick(2);
        assertEquals(120, ClientArcadeState.pot());
        // A claim made for a different machine's game still reaches this client.
        ArcadeNetworking.claimJackpot(alice, "bowling", "minigamesarcade.game.bowling");
        host.tick(2);
        SystemToast toast = mc.gui.toastManager().shown().get(mc.gui.toastManager().shown().size() - 1);
        assertEquals("JACKPOT!", toast.title().getString());
        assertEquals("Alice won 120 tickets at Bowling", toast.message().getString());
        assertEquals(100, ClientArcadeState.pot());
    }
}
