/*
 * Drives the change machine, prize counter and ticket muncher the way a joined player would: the
 * block is placed and used, the server answers with an OpenShopPayload, and the test sends client
 * payloads and reads the ShopResultPayload each one produces. Results are compared as whole
 * payloads of kind, result code, subject and amount, followed by inventory counts. Each test boots
 * its own host with one player, and every helper acts on that player. The send helper waits past
 * the shop's minimum gap between actions, so consecutive requests in a test are not refused as too
 * soon.
 */
package com.example;

import static com.example.PlayerChecks.last;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.arcade.CustomPrizes;
import com.example.item.TicketVoucherItem;
import com.example.network.ArcadeNetworking;
import com.example.network.PrizeAdminNetworking;
import com.example.network.ShopNetworking;
import com.example.network.ShopNetworking.ShopResultPayload;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The shop: change machine, prize counter (with its admin actions) and ticket muncher, as a player uses them. */
class ShopTest {
    @TempDir
    Path world;
    private Host host;
    private ServerPlayer alice;

    @BeforeEach
    void boot() {
        host = new Host(world).boot();
        // The only player in each test; place, send, count and vouchers all act on this one.
        alice = host.join("Alice");
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    /** Places a machine east of the player, its front towards them. */
    private BlockPos place(Block block, int z) {
        // Only z varies between calls, so a test with two machines puts them two blocks apart, at
        // z 0 and z 2.
        BlockPos at = new BlockPos(2, 0, z);
        host.give(alice, new ItemStack(block));
        host.place(alice, at, Direction.EAST);
        return at;
    }

    /** Sends a payload as the client and lets the server handle it; shop actions are at least 120 ms apart. */
    private ShopResultPayload send(CustomPacketPayload payload) {
        // The payload goes out through the host's client connection; the first tick lets the
        // server handle it.
        ClientPlayNetworking.send(payload);
        host.tick(1);
        // Ticks keep running until 130 ms of wall-clock time have passed, just over the 120 ms
        // gap, because the gap is measured in real time rather than ticks.
        for (long handled = System.currentTimeMillis(); System.currentTimeMillis() - handled < 130; ) {
            host.tick(1);
        }
        // Throws AssertionError if no ShopResultPayload has ever arrived for this player.
        return last(alice, ShopResultPayload.class);
    }

    private int count(Item item) {
        return ArcadeNetworking.countItems(alice, item);
    }

    /**
     * Amounts are gathered slot by slot in inventory order, so List.of(35) means exactly one
     * voucher, holding 35 tickets.
     */
    private List<Integer> vouchers() {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < alice.getInventory().getContainerSize(); i++) {
            ItemStack s = alice.getInventory().getItem(i);
            if (s.is(ModItems.TICKET_VOUCHER)) {
                out.add(TicketVoucherItem.amount(s));
            }
        }
        return out;
    }

    private static Item item(String path) {
        return BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("minigamesarcade", path));
    }

    private static ShopResultPayload result(int kind, int result, String what, int amount) {
        return new ShopResultPayload(kind, result, what, amount);
    }

    @Test
    void changeMachineTradesEmeraldsForTokens() {
        BlockPos at = place(ModBlocks.CHANGE_MACHINE, 0);
        host.give(alice, new ItemStack(Items.EMERALD, 5));
        host.useBlock(alice, at, Direction.WEST);
        assertEquals(ShopNetworking.KIND_CHANGE, last(alice, ShopNetworking.OpenShopPayload.class).kind());

        // Three emeralds give 12 tokens, four per emerald, and the 5 emeralds held drop to 2.
        assertEquals(result(ShopNetworking.KIND_CHANGE, ShopNetworking.RESULT_OK, "tokens", 12),
                send(new ShopNetworking.ChangePayload(at, 3)));
        assertEquals(2, count(Items.EMERALD));
        assertEquals(12, count(ModItems.ARCADE_TOKEN));
    }

    @Test
    void prizeCounterSellsForTicketsCountsStockDownAndRefusesTooFew() {
        BlockPos at = place(ModBlocks.PRIZE_COUNTER, 0);
        host.useBlock(alice, at, Direction.WEST);
        assertEquals(ShopNetworking.KIND_PRIZE, last(alice, ShopNetworking.OpenShopPayload.class).kind());
        // The test resource shelf gives this entry a price of 10 tickets and a stock of 2.
        String diamonds = "dp:minigamesarcade:test_shelf#0"; // src/test/resources: 10 tickets, 2 in stock
        // Opening the counter also sends the prize list; the single custom entry reports its stock
        // of 2.
        assertEquals(List.of(2), last(alice, PrizeAdminNetworking.SyncPayload.class).entries().stream()
                .map(CustomPrizes.Entry::stock).toList());
        host.give(alice, new ItemStack(ModItems.PRIZE_TICKET, 70));

        int kind = ShopNetworking.KIND_PRIZE;
        // The plush costs 45 tickets, so 70 drop to 25.
        assertEquals(result(kind, ShopNetworking.RESULT_OK, "pig_plush", 45), send(new ShopNetworking.BuyPrizePayload(at, "pig_plush")));
        assertEquals(1, count(item("pig_plush")));
        assertEquals(25, count(ModItems.PRIZE_TICKET));

        // The diamonds cost 10 tickets, 25 down to 15, and the resent list shows stock falling
        // from 2 to 1.
        assertEquals(result(kind, ShopNetworking.RESULT_OK, diamonds, 10), send(new ShopNetworking.BuyPrizePayload(at, diamonds)));
        assertEquals(List.of(1), last(alice, PrizeAdminNetworking.SyncPayload.class).entries().stream()
                .map(CustomPrizes.Entry::stock).toList());
        // This buy takes the last unit (15 down to 5 tickets), so the next one is SOLD_OUT with
        // amount 0, takes nothing, and leaves 2 diamonds.
        send(new ShopNetworking.BuyPrizePayload(at, diamonds));
        assertEquals(result(kind, ShopNetworking.RESULT_SOLD_OUT, diamonds, 0), send(new ShopNetworking.BuyPrizePayload(at, diamonds)));
        assertEquals(2, count(Items.DIAMOND));

        // 5 tickets left: a 60-ticket plush is refused and nothing is taken.
        assertEquals(result(kind, ShopNetworking.RESULT_NO_FUNDS, "creeper_plush", 60),
                send(new ShopNetworking.BuyPrizePayload(at, "creeper_plush")));
        assertEquals(5, count(ModItems.PRIZE_TICKET));
        assertEquals(0, count(item("creeper_plush")));
    }

    @Test
    void opsAddRemoveAndRestockPrizesOthersAreRefused() {
        BlockPos at = place(ModBlocks.PRIZE_COUNTER, 0);
        host.give(alice, new ItemStack(Items.EMERALD, 3));
        int kind = PrizeAdminNetworking.KIND_ADMIN;
        PrizeAdminNetworking.AdminPayload add = new PrizeAdminNetworking.AdminPayload(at, PrizeAdminNetworking.ACTION_ADD, "", 7, "Gems!", 1);
        // Before being made an operator the player gets result code 2 with "no_permission", and
        // the prize is not added.
        assertEquals(result(kind, 2, "no_permission", 0), send(add));

        host.op(alice, true);
        // Added as entry "op:0" after the one resource entry; the category "Gems!" is stored as
        // "gems", with price 7, stock 1 and a stack of the 3 emeralds held.
        assertEquals(result(kind, 0, "added", 7), send(add));
        CustomPrizes.Entry entry = last(alice, PrizeAdminNetworking.SyncPayload.class).entries().get(1);
        assertEquals(List.of("op:0", "gems", 7, 1, 3), List.of(entry.id(), entry.category(), entry.price(), entry.stock(),
                entry.stack().getCount()));
        assertTrue(entry.stack().is(Items.EMERALD) && last(alice, PrizeAdminNetworking.SyncPayload.class).admin());

        // Tickets: 20, less 7 for the first buy and 7 for the buy after restocking, leaves 6.
        host.give(alice, new ItemStack(ModItems.PRIZE_TICKET, 20));
        ShopNetworking.BuyPrizePayload buy = new ShopNetworking.BuyPrizePayload(at, "op:0");
        assertEquals(ShopNetworking.RESULT_OK, send(buy).result());
        assertEquals(ShopNetworking.RESULT_SOLD_OUT, send(buy).result());
        // Restocking sets the sold-out entry back in stock, so the third buy succeeds.
        assertEquals(result(kind, 0, "restocked", 0),
                send(new PrizeAdminNetworking.AdminPayload(at, PrizeAdminNetworking.ACTION_RESTOCK, "op:0", 0, "", 0)));
        assertEquals(ShopNetworking.RESULT_OK, send(buy).result());
        assertEquals(6, count(ModItems.PRIZE_TICKET));
        // The 3 emeralds held plus 3 from each of the two purchases make 9, so adding the prize
        // did not take them from the inventory.
        assertEquals(9, count(Items.EMERALD));

        assertEquals(result(kind, 0, "removed", 0),
                send(new PrizeAdminNetworking.AdminPayload(at, PrizeAdminNetworking.ACTION_REMOVE, "op:0", 0, "", 0)));
        assertEquals(1, last(alice, PrizeAdminNetworking.SyncPayload.class).entries().size());
        // After removal only the resource entry is listed, and buying the removed id is INVALID
        // rather than SOLD_OUT.
        assertEquals(ShopNetworking.RESULT_INVALID, send(buy).result());
    }

    @Test
    void muncherPrintsAndMergesVouchersThatPayAtTheCounter() {
        BlockPos muncher = place(ModBlocks.TICKET_MUNCHER, 0);
        BlockPos counter = place(ModBlocks.PRIZE_COUNTER, 2);
        host.useBlock(alice, muncher, Direction.WEST);
        assertEquals(ShopNetworking.KIND_MUNCHER, last(alice, ShopNetworking.OpenShopPayload.class).kind());
        host.give(alice, new ItemStack(ModItems.PRIZE_TICKET, 30));

        int kind = ShopNetworking.KIND_MUNCHER;
        // Amount -1 without merging munches every loose ticket, here all 30, into one new voucher.
        assertEquals(result(kind, ShopNetworking.RESULT_OK, "voucher", 30), send(new ShopNetworking.MunchPayload(muncher, -1, false)));
        assertEquals(List.of(30), vouchers());
        assertEquals(0, count(ModItems.PRIZE_TICKET));

        host.give(alice, new ItemStack(ModItems.PRIZE_TICKET, 20));
        // Amount 5 with merging munches 5 of the 20 loose tickets into the existing voucher, 30 +
        // 5 = 35, leaving 15 loose.
        assertEquals(result(kind, ShopNetworking.RESULT_OK, "voucher", 35), send(new ShopNetworking.MunchPayload(muncher, 5, true)));
        assertEquals(List.of(35), vouchers());
        assertEquals(15, count(ModItems.PRIZE_TICKET));

        // 15 loose tickets and the 35-ticket voucher buy a 45-ticket plush; the change comes back as a voucher.
        assertEquals(ShopNetworking.RESULT_OK, send(new ShopNetworking.BuyPrizePayload(counter, "pig_plush")).result());
        assertEquals(0, count(ModItems.PRIZE_TICKET));
        assertEquals(List.of(5), vouchers());
        assertEquals(1, count(item("pig_plush")));
    }

    @Test
    void shopRequestsOutsideTheRulesAreRefused() {
        BlockPos change = place(ModBlocks.CHANGE_MACHINE, 0);
        BlockPos muncher = place(ModBlocks.TICKET_MUNCHER, 2);
        int c = ShopNetworking.KIND_CHANGE, m = ShopNetworking.KIND_MUNCHER;
        // With no emeralds the trade is NO_FUNDS with amount 0.
        assertEquals(result(c, ShopNetworking.RESULT_NO_FUNDS, "tokens", 0), send(new ShopNetworking.ChangePayload(change, 1)));
        host.give(alice, new ItemStack(Items.EMERALD, 20));
        // Seventeen is refused as INVALID although 20 emeralds are held, while trades of 1 and 3
        // pass, so the per-trade limit lies between 3 and 16.
        assertEquals(result(c, ShopNetworking.RESULT_INVALID, "tokens", 0), send(new ShopNetworking.ChangePayload(change, 17)));
        // A change request aimed at the muncher's position is INVALID: the block at the position
        // has to be a change machine.
        assertEquals(result(c, ShopNetworking.RESULT_INVALID, "tokens", 0), send(new ShopNetworking.ChangePayload(muncher, 1)));
        // Two trades in the same tick: the second is too soon.
        ClientPlayNetworking.send(new ShopNetworking.ChangePayload(change, 1));
        // The first of the two trades, sent raw without a tick, goes through, and this one falls
        // within the gap.
        assertEquals(result(c, ShopNetworking.RESULT_SLOW_DOWN, "tokens", 0), send(new ShopNetworking.ChangePayload(change, 1)));
        // Only the first one-emerald trade paid out, giving 4 tokens.
        assertEquals(4, count(ModItems.ARCADE_TOKEN));

        // A lone voucher with no tickets is not reprinted; nor is a munch of nothing.
        host.give(alice, TicketVoucherItem.of(ModItems.TICKET_VOUCHER, 50));
        // Munching all with merging while holding only the 50-ticket voucher and no loose tickets
        // is NO_FUNDS.
        assertEquals(result(m, ShopNetworking.RESULT_NO_FUNDS, "voucher", 0), send(new ShopNetworking.MunchPayload(muncher, -1, true)));
        // An amount of 0 is INVALID.
        assertEquals(result(m, ShopNetworking.RESULT_INVALID, "voucher", 0), send(new ShopNetworking.MunchPayload(muncher, 0, false)));
        // At x 20 the player is out of the muncher's reach, so even with 5 loose tickets the munch
        // is INVALID and the voucher stays at 50.
        alice.setPos(20, 0, 0);
        host.give(alice, new ItemStack(ModItems.PRIZE_TICKET, 5));
        assertEquals(result(m, ShopNetworking.RESULT_INVALID, "voucher", 0), send(new ShopNetworking.MunchPayload(muncher, -1, true)));
        assertEquals(List.of(50), vouchers());
    }
}
