/*
 * A client screen for a ticket-muncher machine, built on ArcadeShopScreen. Four buttons send a
 * MunchPayload with an amount (10, 100, or -1 for all loose tickets) and a merge flag. At the same
 * moment the screen starts a chomp animation and queues flying-ticket sprites. The server's reply
 * comes back through onResult, which keeps only muncher results, records the printed amount and
 * schedules the voucher slide-out, chimes and status text. refresh runs from init, tick and
 * onResult and enables each button from the client-side ticket and voucher counts. drawContents
 * reads the timing fields that request and onResult set.
 */
package com.example.client;

import com.example.ModItems;
import com.example.arcade.ArcadeEconomy;
import com.example.item.TicketVoucherItem;
import com.example.network.ShopNetworking;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/**
 * Money muncher: throw loose tickets in and the machine prints a voucher for
 * the total, or merges tickets and vouchers together. Requests go to the
 * server; the print animation starts when the result arrives.
 */
public class MuncherScreen extends ArcadeShopScreen {

    /**
     * Kept in a fixed order (10, 100, all, merge), because refresh enables them by index.
     */
    private final List<NeonButton> buttons = new ArrayList<>();
    private ItemStack ticket;
    private ItemStack voucher;
    /**
     * Starts at -1, so the first request always passes the 200 ms debounce.
     */
    private long lastRequestMs = -1;
    private long chompUntilMs = -1;
    /**
     * A value of -1 means nothing has printed yet, and drawContents leaves the print slot empty.
     */
    private long printMs = -1;
    /**
     * The amount from the last successful result, shown on the voucher line.
     */
    private int printed;
    /** Tickets mid-air: {startTime, yJitter}. */
    private final List<float[]> feeding = new ArrayList<>();

    public MuncherScreen(BlockPos pos) {
        super(Component.translatable("minigamesarcade.muncher.title"), pos);
    }

    @Override
    protected void layout(int w, int h) {
        // The panel size is fixed at 220x130 whatever the window size.
        sw = 220;
        sh = 130;
    }

    @Override
    protected void init() {
        super.init();
        // The voucher icon shows a 100 preview until a real print replaces it.
        ticket = new ItemStack(ArcadeEconomy.prizeItem());
        voucher = TicketVoucherItem.of(ModItems.TICKET_VOUCHER, 100);

        // Cleared so a repeated init does not keep references to the old widgets.
        buttons.clear();
        int bw = 48;
        int gap = 4;
        // The row is centered: 4*48 + 3*4 = 204 px, so it starts 102 px left of the panel center.
        int bx = x0 + sw / 2 - (bw * 4 + gap * 3) / 2;
        int by = y0 + sh - 26 - 10;
        buttons.add(addRenderableWidget(new NeonButton(bx, by, bw, 16,
                Component.literal("10"), 0xFF39FF6A, () -> request(10, false))));
        buttons.add(addRenderableWidget(new NeonButton(bx + bw + gap, by, bw, 16,
                Component.literal("100"), 0xFF3EF0FF, () -> request(100, false))));
        buttons.add(addRenderableWidget(new NeonButton(bx + 2 * (bw + gap), by, bw, 16,
                Component.translatable("minigamesarcade.change.all"), 0xFFFF3EC8, () -> request(-1, false))));
        buttons.add(addRenderableWidget(new NeonButton(bx + 3 * (bw + gap), by, bw, 16,
                Component.translatable("minigamesarcade.muncher.merge"), 0xFFFFD54F, () -> request(-1, true))));
        refresh();
    }

    private void refresh() {
        int loose = ClientArcadeState.looseTickets();
        // Skips the update until init has built all four buttons.
        if (buttons.size() < 4) {
            return;
        }
        buttons.get(0).active = loose >= 10;
        buttons.get(1).active = loose >= 100;
        buttons.get(2).active = loose > 0;
        // A merge needs at least two items, and loose tickets count as one potential voucher. With
        // 1 voucher and some loose tickets the sum is 2 and the button is active; with 1 voucher
        // and none loose it stays off.
        buttons.get(3).active = ClientArcadeState.voucherCount() + (loose > 0 ? 1 : 0) >= 2;
    }

    private void request(int amount, boolean merge) {
        long now = ArcadeFrame.now();
        // Clicks within 200 ms of the last accepted request are dropped.
        if (now - lastRequestMs < 200L) {
            return;
        }
        int loose = ClientArcadeState.looseTickets();
        // A non-merge request with no loose tickets buzzes and sends nothing; a merge still goes
        // to the server.
        if (loose <= 0 && !merge) {
            buzz();
            return;
        }
        // The timestamp is set only after the checks pass, so a buzzed click does not start the
        // debounce.
        lastRequestMs = now;
        chompUntilMs = now + 700L;
        // Feed a few visible tickets either way.
        int shown = Math.min(12, Math.max(1, (amount < 0 ? loose : Math.min(amount, loose)) / 8));
        for (int i = 0; i < shown; i++) {
            // Each sprite starts 50 ms after the previous one and gets a vertical jitter in [-0.5,
            // 0.5), which drawContents scales by 10 px.
            feeding.add(new float[] {now + i * 50L, (random.nextFloat() - 0.5f)});
        }
        ClientPlayNetworking.send(new ShopNetworking.MunchPayload(pos, amount, merge));
    }

    @Override
    public void onResult(ShopNetworking.ShopResultPayload payload) {
        long now = ArcadeFrame.now();
        // Results for other shop kinds are ignored.
        if (payload.kind() != ShopNetworking.KIND_MUNCHER) {
            return;
        }
        if (payload.result() == ShopNetworking.RESULT_OK) {
            printed = payload.amount();
            printMs = now + 500L;
            // Clamped to at least 1 so a zero result still builds a voucher icon.
            voucher = TicketVoucherItem.of(ModItems.TICKET_VOUCHER, Math.max(1, printed));
            for (int i = 0; i < 6; i++) {
                // Six chimes 60 ms apart, timed with the voucher's appearance, with pitch rising
                // from 1.2 to 1.7.
                queueChime(500L + i * 60L, 1, 1.2f + i * 0.1f);
            }
            ui(SoundEvents.UI_CARTOGRAPHY_TABLE_TAKE_RESULT, 1.1f, 0.7f);
            status(Component.translatable("minigamesarcade.muncher.printed", printed).getString(), 0xFF39FF6A);
            if (printed >= 500) {
                confetti(40);
            }
        } else if (payload.result() == ShopNetworking.RESULT_NO_FUNDS) {
            buzz();
            status(Component.translatable("minigamesarcade.muncher.empty").getString(), 0xFFFFB74D);
        } else {
            buzz();
            status(Component.translatable("minigamesarcade.shop.invalid").getString(), 0xFFFF5252);
        }
        // Re-evaluates the buttons after any outcome, including failures.
        refresh();
    }

    @Override
    public void tick() {
        super.tick();
        // Refreshing every tick lets the enabled state follow count changes that arrive outside
        // onResult.
        refresh();
    }

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int cx = x0 + sw / 2;
        ArcadeFrame.glowTextCentered(g, font,
                Component.translatable("minigamesarcade.muncher.hint").getString(),
                cx, y0 + 6, 0xFFFFD54F, 0x40);

        // The machine: a mouth that opens and closes while chomping, with the
        // print slot below.
        int mx = cx - 40;
        int my = y0 + 22;
        boolean chomping = now < chompUntilMs;
        // While chomping, the half-height swings between 4 and 8 as |sin(now/45)|, about a 141 ms
        // cycle; when idle it rests at 6.
        int open = chomping ? (int) (4 + 4 * Math.abs(Math.sin(now / 45.0))) : 6;
        g.fill(mx, my, mx + 80, my + 30, 0xFF141024);
        g.outline(mx - 1, my - 1, 82, 32, ArcadeFrame.withAlpha(0xFFFFD54F, 0x90));
        // Mouth aperture.
        g.fill(mx + 6, my + 15 - open, mx + 74, my + 15 + open, 0xFF000000);
        // Teeth.
        for (int t = 0; t < 8; t++) {
            // Eight teeth 8 px apart. The upper row sits just above the mouth's top edge and the
            // lower row just below its bottom edge, so they part as open grows.
            int tx = mx + 8 + t * 8;
            g.fill(tx, my + 15 - open - 3, tx + 6, my + 15 - open + 1, 0xFFEDEDED);
            g.fill(tx + 1, my + 15 + open - 1, tx + 7, my + 15 + open + 3, 0xFFEDEDED);
        }
        // Eyes: occasional blink, different color while chomping.
        boolean blink = (now / 1800) % 5 == 0 && (now % 1800) < 140;
        int eye = chomping ? 0xFFFF3EC8 : 0xFF3EF0FF;
        g.fill(mx + 14, my + 3, mx + 22, my + (blink ? 4 : 8), eye);
        g.fill(mx + 58, my + 3, mx + 66, my + (blink ? 4 : 8), eye);

        // Tickets flying into the mouth.
        Iterator<float[]> it = feeding.iterator();
        while (it.hasNext()) {
            float[] f = it.next();
            long age = now - (long) f[0];
            // A negative age means a staggered start that has not come yet, so the sprite waits
            // undrawn.
            if (age < 0) {
                continue;
            }
            // After its 420 ms flight the sprite is removed and bursts at the mouth center.
            if (age > 420) {
                it.remove();
                burst(cx, my + 15, 2, 0xFFFFD54F, 0.04f);
                continue;
            }
            float p = age / 420f;
            // x moves linearly from the panel's left inset to just left of center.
            float x = x0 + 8 + (cx - 6 - (x0 + 8)) * p;
            // A sine arc: the sprite starts at the mouth's bottom plus jitter, peaks 22 px higher
            // at p = 0.5 and comes back down.
            float y = (my + 30) + f[1] * 10f - (float) Math.sin(p * Math.PI) * 22f;
            ArcadeFrame.itemIcon(g, ticket, x, y, 12f);
        }

        // Print slot + voucher sliding out.
        int slotY = my + 40;
        g.fill(cx - 22, slotY, cx + 22, slotY + 3, 0xFF000000);
        g.fill(cx - 22, slotY, cx + 22, slotY + 1, ArcadeFrame.withAlpha(0xFFFFD54F, 0x80));
        if (printMs >= 0 && now >= printMs) {
            // The voucher slides 10 px down over 500 ms; the amount line appears only when p
            // reaches 1.
            float p = Math.min(1f, (now - printMs) / 500f);
            ArcadeFrame.itemIcon(g, voucher, cx - 8, (slotY - 6) + p * 10f, 16f);
            if (p >= 1f) {
                String amt = Component.translatable("minigamesarcade.muncher.voucher_line", printed).getString();
                ArcadeFrame.scaledText(g, font, amt, cx, slotY + 24, 0.8f, 0xFFFFD54F, true);
            }
        }
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        // The ticket chip turns a duller amber when the loose count is zero.
        int loose = ClientArcadeState.looseTickets();
        int vouchers = ClientArcadeState.voucherTotal();
        chip(g, x0, panelTop + 2, 80, ticket, "x " + loose, loose > 0 ? 0xFFFFD54F : 0xFFFFB74D, now);
        chip(g, x0 + sw - 80, panelTop + 2, 80,
                TicketVoucherItem.of(ModItems.TICKET_VOUCHER, 1), String.valueOf(vouchers), 0xFF3EF0FF, now);
        String hint = Component.translatable("minigamesarcade.menu.esc").getString();
        ArcadeFrame.scaledText(g, font, hint, x0 + sw / 2f, panelTop + 9, 0.75f, 0xFF8A93A8, false);
    }
}
