/*
 * Each test boots a fresh host on its own temporary world, joins Alice and takes the client, then
 * places a machine or uses an item so that the server's payload opens a screen. The test drives
 * that screen with key presses, clicks and host ticks. It checks the outcome in three places:
 * Alice's inventory counts, the payloads the client sent or Alice's connection received, and the
 * strings drawn in the frame. The host, Alice and the client are per-test fields set in boot and
 * released in stop, so every helper assumes boot has run.
 */
package com.example.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.ModBlocks;
import com.example.ModItems;
import com.example.arcade.ArcadeDailySavedData;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ClawRules;
import com.example.arcade.CustomPrizes;
import com.example.arcade.GardenSim;
import com.example.arcade.PlinkoSim;
import com.example.arcade.PrizeWheel;
import com.example.block.entity.PrizeWheelBlockEntity;
import com.example.item.TicketVoucherItem;
import com.example.network.ArcadeNetworking;
import com.example.network.ClawNetworking;
import com.example.network.GardenNetworking;
import com.example.network.PinballNetworking;
import com.example.network.PlinkoNetworking;
import com.example.network.WheelNetworking;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

import standin.Host;

/** The shop and machine screens, opened by right-clicking the machine and played with keys and clicks. */
class MachineScreensTest {
    /**
     * Every test uses this spot. The prize wheel's centre is the block above it.
     */
    private static final BlockPos AT = new BlockPos(2, 0, 0);

    /**
     * JUnit injects a new directory for each test, so saved world data starts empty every time.
     */
    @TempDir
    Path world;
    private Host host;
    private ServerPlayer alice;
    private Minecraft mc;

    @BeforeEach
    void boot() {
        // The host must boot before a player can join or the client can be taken.
        host = new Host(world).boot();
        alice = host.join("Alice");
        mc = host.client();
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    /** Places the machine east of Alice, gives her the stacks and right-clicks it; returns the screen that opened. */
    private <T extends Screen> T open(Block block, Class<T> screen, ItemStack... stacks) {
        // The block is given first so that place can put it at AT. The extra stacks are given only
        // after the machine stands.
        host.give(alice, new ItemStack(block));
        host.place(alice, AT, Direction.EAST);
        for (ItemStack s : stacks) {
            host.give(alice, s);
        }
        // Two ticks let the right-click reach the server and its open payload come back before the
        // screen is checked.
        host.useBlock(alice, AT, Direction.WEST);
        host.tick(2);
        // assertInstanceOf returns the screen already cast, so callers can read its own fields
        // such as x0, y0, width and height.
        return assertInstanceOf(screen, mc.gui.screen());
    }

    private static String tr(String key, Object... args) {
        // Resolving through the client's translations yields the same string the screen draws, so
        // the tests can compare against the frame's text.
        return Component.translatable("minigamesarcade." + key, args).getString();
    }

    private boolean shows(String text) {
        // This is an exact match against whole drawn strings, not a substring search.
        return mc.texts().contains(text);
    }

    private AbstractWidget widget(String label) {
        // Labels must match in full here, so two buttons sharing a prefix cannot be confused.
        return mc.gui.screen().children().stream().filter(w -> w.getMessage().getString().equals(label)).findFirst()
                .orElseThrow(() -> new AssertionError("no button " + label));
    }

    private void click(String label) {
        AbstractWidget w = widget(label);
        // Clicks the widget's centre in unscaled screen coordinates.
        mc.click(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0);
    }

    private void press(int key) {
        mc.keyPress(key);
        mc.keyRelease(key);
    }

    private <T> T last(List<?> payloads, Class<T> type) {
        // Scans from the end so that the newest payload of the type wins; for A1, B, A2 it returns
        // A2. Having none fails the test.
        for (int i = payloads.size() - 1; i >= 0; i--) {
            if (type.isInstance(payloads.get(i))) {
                return type.cast(payloads.get(i));
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private <T> T received(Class<T> type) {
        // The server's answers to Alice are looked up in her connection's received list.
        return last(alice.connection.received(), type);
    }

    private <T extends CustomPacketPayload> T sent(Class<T> type) {
        // The requests the client made are looked up in its connection's sent list.
        return last(mc.getConnection().sent(), type);
    }

    private int count(Item item) {
        return ArcadeNetworking.countItems(alice, item);
    }

    /** Ticks until the frame shows the text, failing after {@code ticks}. */
    private void tickUntilShown(String text, int ticks) {
        // The check comes before each tick, so text already shown passes with no ticks. The loop
        // fails once i reaches the limit, after at most that many ticks.
        for (int i = 0; !shows(text); i++) {
            assertTrue(i < ticks, "never shown: " + text);
            host.tick(1);
        }
    }

    // ---------------- shop ----------------

    @Test
    void changeMachineScreenChangesAllTheEmeralds() {
        open(ModBlocks.CHANGE_MACHINE, ChangeMachineScreen.class, new ItemStack(Items.EMERALD, 5));
        // Five emeralds are expected to become twenty tokens, and the one-at-a-time button is
        // expected to go inactive once none are left.
        click(tr("change.all"));
        host.tick(3);
        assertEquals(List.of(0, 20), List.of(count(Items.EMERALD), count(ModItems.ARCADE_TOKEN)));
        assertTrue(shows(tr("change.got", 20)));
        assertFalse(widget(tr("change.n", 1)).active);
    }

    @Test
    void prizeCounterScreenBuysTheClickedPrizeWithAVouchersHelp() {
        // Six loose tickets plus a 64-ticket voucher make a balance of 70. The first prize must
        // cost more than 6, so only the voucher makes it affordable.
        PrizeCounterScreen s = open(ModBlocks.PRIZE_COUNTER, PrizeCounterScreen.class, new ItemStack(ModItems.PRIZE_TICKET, 6),
                TicketVoucherItem.of(ModItems.TICKET_VOUCHER, 64));
        ArcadeEconomy.Prize first = CustomPrizes.clientShelf().get(0);
        assertTrue(first.price() > 6 && first.price() <= 70);
        mc.click(s.x0 + 10, s.y0 + 32); // the first card
        host.tick(3);
        // For a first prize priced 20, the balance left would be 50.
        assertEquals(70 - first.price(), ArcadeNetworking.ticketBalance(alice));
        assertEquals(1, count(first.icon().getItem()));
        assertTrue(shows(tr("prize_counter.bought", first.displayName())));
    }

    @Test
    void muncherScreenPrintsAVoucherForAllTheTickets() {
        open(ModBlocks.TICKET_MUNCHER, MuncherScreen.class, new ItemStack(ModItems.PRIZE_TICKET, 30));
        click(tr("change.all"));
        host.tick(3);
        assertEquals(0, count(ModItems.PRIZE_TICKET));
        // Sums the amounts of vouchers in every slot, so the total still counts if it is printed
        // as several vouchers.
        assertEquals(30, IntStream.range(0, alice.getInventory().getContainerSize()).mapToObj(alice.getInventory()::getItem)
                .filter(v -> v.is(ModItems.TICKET_VOUCHER)).mapToInt(TicketVoucherItem::amount).sum());
        assertTrue(shows(tr("muncher.printed", 30)));
    }

    @Test
    void prizeAdminScreenAddsTheHeldItemForAnOp() {
        // The admin button is expected only for an operator.
        host.op(alice, true);
        open(ModBlocks.PRIZE_COUNTER, PrizeCounterScreen.class, new ItemStack(Items.EMERALD, 3));
        click(tr("prize_admin.button"));
        assertInstanceOf(PrizeAdminScreen.class, mc.gui.screen());
        click(tr("prize_admin.price"));
        // The price field is edited with two backspaces and a typed 7. The test then expects the
        // added entry's price to read 17.
        press(GLFW.GLFW_KEY_BACKSPACE);
        press(GLFW.GLFW_KEY_BACKSPACE);
        mc.type("7");
        click(tr("prize_admin.category"));
        mc.type("Gems");
        click(tr("prize_admin.add"));
        host.tick(3);
        assertTrue(shows(tr("prize_admin.result.added", 17)));
        CustomPrizes.Entry e = CustomPrizes.clientEntries().get(CustomPrizes.clientEntries().size() - 1);
        // The category is expected back lowercased, and the stack keeps the whole held count of
        // three emeralds.
        assertEquals(List.of(17, "gems", 3), List.of(e.price(), e.category(), e.stack().getCount()));
        assertTrue(e.stack().is(Items.EMERALD));
    }

    // ---------------- machines ----------------

    @Test
    void clawScreenSteersToAPrizeDropsAndShowsTheOutcome() {
        open(ModBlocks.CLAW_MACHINE, ClawScreen.class, new ItemStack(ModItems.ARCADE_TOKEN, 4));
        // Entries 1 and 2 of the layout are the first prize's x and z in tenths, as the division
        // by ten and the drop's x10 and z10 show.
        List<Integer> layout = received(ClawNetworking.OpenClawPayload.class).layout();
        // Space pays for a play; four tokens going to two means it costs two.
        press(GLFW.GLFW_KEY_SPACE);
        host.tick(3);
        assertEquals(2, count(ModItems.ARCADE_TOKEN));

        // Held keys move the claw 1.6 units a tick: steer to the first prize, both axes at once.
        float dx = layout.get(1) / 10f - ClawRules.START_X, dz = layout.get(2) / 10f - ClawRules.START_Z;
        // The key for each axis is chosen by the sign of the distance; for example, a negative dz
        // means W.
        int xKey = dx > 0 ? GLFW.GLFW_KEY_D : GLFW.GLFW_KEY_A, zKey = dz > 0 ? GLFW.GLFW_KEY_S : GLFW.GLFW_KEY_W;
        // For example, dx = 4.0 gives 2.5, which Math.round takes to 3 ticks of D.
        int xTicks = Math.round(Math.abs(dx) / 1.6f), zTicks = Math.round(Math.abs(dz) / 1.6f);
        mc.keyPress(xKey);
        mc.keyPress(zKey);
        // The loop runs one pass past the larger count so that both keys are released. A zero
        // count releases its key before the first tick.
        for (int t = 0; t <= Math.max(xTicks, zTicks); t++) {
            if (t == xTicks) {
                mc.keyRelease(xKey);
            }
            if (t == zTicks) {
                mc.keyRelease(zKey);
            }
            host.tick(1);
        }
        press(GLFW.GLFW_KEY_SPACE);
        ClawNetworking.ClawDropPayload drop = sent(ClawNetworking.ClawDropPayload.class);
        // A tolerance of 40 tenths allows four units of rounding drift on each axis.
        assertEquals(layout.get(1), drop.x10(), 40);
        assertEquals(layout.get(2), drop.z10(), 40);

        // Thirty-five ticks cover the drop and the lift before the server's result is read.
        host.tick(35); // the drop and the lift
        ClawNetworking.ClawResultPayload r = received(ClawNetworking.ClawResultPayload.class);
        assertTrue(r.accepted());
        // A negative grabbed index means a miss, then slipped is checked. Otherwise the prize
        // index is mapped to its claw prize's translated name.
        String outcome = r.grabbed() < 0 ? tr("claw.missed") : r.slipped() ? tr("claw.slipped")
                : tr("claw.won", Component.translatable(ArcadeEconomy.clawPrizes()
                        .get(ArcadeEconomy.clawPrizeIndex(r.prize())).nameKey()).getString());
        assertTrue(shows(outcome), outcome);
    }

    @Test
    void pinballScreenPlaysAGameOnTheKeysAndTheServerTakesTheScore() {
        open(ModBlocks.PINBALL_MACHINE, PinballScreen.class, new ItemStack(ModItems.ARCADE_TOKEN, 2));
        press(GLFW.GLFW_KEY_SPACE);
        host.tick(3);
        assertTrue(shows(tr("pinball.ball", 1, 3)));

        // Each round pulls and lets go of the plunger and nudges the table: it tilts, and every ball drains.
        for (int i = 0; !mc.getConnection().sent().stream().anyMatch(PinballNetworking.SubmitPayload.class::isInstance); i++) {
            assertTrue(i < 200, "the game never ended");
            mc.keyPress(GLFW.GLFW_KEY_DOWN);
            host.tick(4);
            mc.keyRelease(GLFW.GLFW_KEY_DOWN);
            press(GLFW.GLFW_KEY_UP);
            host.tick(4);
        }
        host.tick(3);
        PinballNetworking.SubmitPayload game = sent(PinballNetworking.SubmitPayload.class);
        PinballNetworking.ResultPayload r = received(PinballNetworking.ResultPayload.class);
        // The server must accept the run and report the same score the client submitted.
        assertEquals(List.of(PinballNetworking.OK, (int) game.score()), List.of(r.status(), r.score()));
        // Alice starts with no tickets, so her count equals the award.
        assertEquals(r.tickets(), count(ModItems.PRIZE_TICKET));
        assertTrue(shows(tr("pinball.tickets", r.tickets())));
    }

    @Test
    void plinkoScreenDropsWhereItAimsAndReplaysTheSlotThatWasPaid() {
        open(ModBlocks.PLINKO_MACHINE, PlinkoScreen.class, new ItemStack(ModItems.ARCADE_TOKEN, 3));
        // Two A presses are expected to move the drop point from the middle to W/2 - 8.
        press(GLFW.GLFW_KEY_A);
        press(GLFW.GLFW_KEY_A);
        press(GLFW.GLFW_KEY_SPACE);
        host.tick(3);
        PlinkoNetworking.ResultPayload r = received(PlinkoNetworking.ResultPayload.class);
        assertEquals(PlinkoSim.W / 2 - 8, r.xs()[0]);
        // Replaying the server's start x and seed in a local simulation must land in the slot the
        // server paid, which keeps the sim deterministic on both sides.
        PlinkoSim ball = new PlinkoSim(r.xs()[0], r.seeds()[0]);
        while (!ball.done) {
            ball.step();
        }
        assertEquals(r.slots()[0], ball.slot);
        // One of the three tokens is spent, and the tickets held equal the award.
        assertEquals(List.of(2, r.tickets()), List.of(count(ModItems.ARCADE_TOKEN), count(ModItems.PRIZE_TICKET)));
        tickUntilShown(r.tickets() > 0 ? tr("plinko.won", r.tickets()) : tr("plinko.nothing"), 120);
    }

    @Test
    void prizeWheelScreenSpinsThePickedTierAndLandsOnTheServersSegment() {
        // The pointer is parked in the corner so a hovered button cannot change which tier the
        // keys pick.
        mc.mouseMove(0, 0); // no button hovered
        open(ModBlocks.PRIZE_WHEEL, PrizeWheelScreen.class, new ItemStack(ModItems.PRIZE_TICKET, 30));
        // Key 2 picks the second tier, index 1 in the spin payload and in WHEEL_COSTS.
        press(GLFW.GLFW_KEY_2);
        press(GLFW.GLFW_KEY_SPACE);
        host.tick(2);
        BlockPos centre = AT.above();
        assertEquals(new WheelNetworking.SpinPayload(centre, 1), sent(WheelNetworking.SpinPayload.class));
        assertEquals(30 - ArcadeEconomy.WHEEL_COSTS[1], count(ModItems.PRIZE_TICKET));

        // The screen follows the wheel's client copy until it stops.
        PrizeWheelBlockEntity be = (PrizeWheelBlockEntity) host.server().overworld().getBlockEntity(centre);
        ArcadeEconomy.WheelSegment s = PrizeWheel.segments().get(be.result());
        // The segment amount scales with the tier cost. For example, amount 10 with costs of 5 and
        // 15 gives 30.
        int amount = s.amount() * ArcadeEconomy.WHEEL_COSTS[1] / ArcadeEconomy.WHEEL_COSTS[0];
        String landed = tr("prize_wheel.seg." + s.kind().name().toLowerCase(Locale.ROOT), amount);
        // The result line is drawn just before the first tier button's label.
        for (int i = 0; !landed.equals(mc.texts().get(mc.texts().indexOf(tr("prize_wheel.tier", 1)) - 1)); i++) {
            assertTrue(i < 400, "the wheel never landed on " + landed);
            host.tick(1);
        }
    }

    @Test
    void gardenDefenseScreenPlantsGivesUpAndTheServerReplaysTheLog() {
        GardenDefenseScreen s = open(ModBlocks.GARDEN_DEFENSE, GardenDefenseScreen.class, new ItemStack(ModItems.ARCADE_TOKEN, 1));
        // Enter starts the first level, confirmed by level 0 in the server's started payload.
        press(GLFW.GLFW_KEY_ENTER); // the first level
        host.tick(3);
        assertEquals(0, received(GardenNetworking.StartedPayload.class).level());

        // The first card on the lawn's middle row, first column.
        press(GLFW.GLFW_KEY_1);
        // Recomputes the screen's own fit: the virtual board is scaled to the smaller of the width
        // and height ratios after an 8-pixel margin, and never below 0.5. It is then centred.
        float scale = Math.max(0.5f, Math.min((s.width - 8) / GardenSim.VW, (s.height - 8) / GardenSim.VH));
        int x0 = (int) ((s.width - GardenSim.VW * scale) / 2), y0 = (int) ((s.height - GardenSim.VH * scale) / 2);
        // Targets the middle of column 0, and at GY + 2.5 row heights the centre of row index 2.
        mc.click(x0 + (GardenSim.GX + GardenSim.CW / 2) * scale, y0 + (GardenSim.GY + 2.5f * GardenSim.CH) * scale);
        host.tick(20);
        press(GLFW.GLFW_KEY_ESCAPE);
        // A single Esc does not end the game; the second gives up and sends the action log.
        press(GLFW.GLFW_KEY_ESCAPE); // twice: give up
        host.tick(3);

        GardenNetworking.SubmitPayload log = sent(GardenNetworking.SubmitPayload.class);
        // The planting is expected as the log's second action, encoded as plant(0, 2, 0).
        assertEquals(GardenSim.plant(0, 2, 0), log.actions()[1]);
        GardenNetworking.ResultPayload r = received(GardenNetworking.ResultPayload.class);
        // The server's replay must accept the log as valid and report a loss.
        assertTrue(r.valid() && !r.won());
        assertEquals(r.tickets(), count(ModItems.PRIZE_TICKET));
        assertTrue(shows(tr("garden.lost")));
    }

    @Test
    void statsBookOpensOnUseAndPagesToTheBests() {
        // a game other than today's challenge, so that no daily bonus joins the tickets
        ArcadeGame game = ArcadeDailySavedData.challenge(host.server()).game() == ArcadeGame.SNAKE
                ? ArcadeGame.BLOCK_DROP : ArcadeGame.SNAKE;
        ArcadeNetworking.finishExternalRun(alice, AT, game, 300, 5, 0, false);
        host.give(alice, new ItemStack(ModItems.STATS_BOOK));
        host.useItem(alice, InteractionHand.MAIN_HAND);
        host.tick(2);
        assertInstanceOf(StatsBookScreen.class, mc.gui.screen());
        List<String> texts = mc.texts();
        // The stat's value is drawn right after its label, so the next string must be 5.
        assertEquals("5", texts.get(texts.indexOf(Component.translatable("stat.minigamesarcade.tickets_won").getString()) + 1));
        // Pages right at most five times until the bests heading is drawn.
        for (int i = 0; i < 5 && !shows(tr("stats_book.bests")); i++) {
            press(GLFW.GLFW_KEY_RIGHT);
            host.tick(1);
        }
        texts = mc.texts();
        int row = texts.indexOf(Component.translatable(game.titleKey()).getString());
        assertTrue(row >= 0, "no row for the game");
        // The four strings after the game's title are the score of 300 and three first-place
        // ranks.
        assertEquals(List.of("300", "#1", "#1", "#1"), texts.subList(row + 1, row + 5));
    }
}
