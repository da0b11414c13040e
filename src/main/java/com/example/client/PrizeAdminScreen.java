/*
 * Lets an admin build and edit the custom prize pool from the client. Typed price, category and
 * stock plus the item in the main hand are validated and sent to the server as an add request. The
 * existing entries are listed in pages, each with a restock button and, for admin-made entries, a
 * remove button. Row layout, hit-testing and drawing all share rows, listY, page and the same
 * button geometry. A single send timestamp throttles every request, and server replies come back
 * through onResult.
 */
package com.example.client;

import com.example.arcade.CustomPrizes;
import com.example.network.PrizeAdminNetworking;
import com.example.network.ShopNetworking;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ItemStack;

/** Prize-counter admin UI for managing the custom prize pool. */
public class PrizeAdminScreen extends ArcadeShopScreen {
    /**
     * Vertical pitch of one list row; rows are drawn and hit-tested ROW_H - 2 tall, which leaves a
     * 2px gap.
     */
    private static final int ROW_H = 18;
    private EditBox price, category, stock;
    /**
     * rows is set by layout, listY by init, and page is clamped against the current entry count
     * whenever it is used.
     */
    private int listY, rows, page;
    private NeonButton prev, next;

    public PrizeAdminScreen(BlockPos pos) {
        super(Component.translatable("minigamesarcade.prize_admin.title"), pos);
    }

    @Override
    protected void layout(int width, int height) {
        // Fixes the panel width and derives how many rows fit.
        sw = Math.min(320, width - 20);
        int fixed = 70;
        // Reserves 70px outside the panel, a 62px header and a 22px footer; the remainder is
        // divided into rows.
        int avail = height - fixed - 62 - 22;
        // Clamped to 2..8. For example, height 300 gives avail 146, so 8 rows and sh 228; height
        // 200 gives avail 46, so 2 rows and sh 120.
        rows = Math.max(2, Math.min(8, avail / ROW_H));
        sh = 62 + rows * ROW_H + 22;
    }

    @Override
    protected void init() {
        super.init();
        int y = y0 + 30;
        int x = x0 + 14 + 12;
        // init can run again, for example on a window resize, and recreates every widget, so the
        // typed values are carried over. Price defaults to "100" only on the first build.
        String oldPrice = price == null ? "100" : price.getValue();
        String oldCat = category == null ? "" : category.getValue();
        String oldStock = stock == null ? "" : stock.getValue();
        price = addRenderableWidget(new EditBox(font, x, y, 50, 14,
                Component.translatable("minigamesarcade.prize_admin.price")));
        price.setMaxLength(7);
        price.setValue(oldPrice);
        category = addRenderableWidget(new EditBox(font, x + 56, y, 74, 14,
                Component.translatable("minigamesarcade.prize_admin.category")));
        category.setMaxLength(24);
        category.setValue(oldCat);
        category.setHint(Component.literal("custom"));
        stock = addRenderableWidget(new EditBox(font, x + 136, y, 40, 14,
                Component.translatable("minigamesarcade.prize_admin.stock")));
        stock.setMaxLength(5);
        stock.setValue(oldStock); // blank = unlimited
        stock.setHint(Component.literal("∞"));
        // The add button stretches from just after the stock box to 6px inside the panel's right
        // edge.
        addRenderableWidget(new NeonButton(x + 182, y - 1, x0 + sw - 6 - (x + 182), 16,
                Component.translatable("minigamesarcade.prize_admin.add"), 0xFF39FF6A, this::add));
        // Must match the row origin used by mouseClicked and drawContents.
        listY = y0 + 62;
        int by = y0 + sh - 18;
        prev = addRenderableWidget(new NeonButton(x0 + 4, by, 20, 14, Component.literal("<"),
                0xFF3EF0FF, () -> flip(-1)));
        next = addRenderableWidget(new NeonButton(x0 + sw - 24, by, 20, 14, Component.literal(">"),
                0xFF3EF0FF, () -> flip(1)));
        addRenderableWidget(new NeonButton(x0 + 28, by, 44, 14,
                Component.translatable("minigamesarcade.prize_admin.back"), 0xFFFFB74D,
                () -> minecraft.gui.setScreen(new PrizeCounterScreen(pos))));
    }

    private java.util.List<CustomPrizes.Entry> entries() {
        return CustomPrizes.clientEntries();
    }

    private int pages() {
        // Ceiling division with a floor of one page. For example, 17 entries with 8 rows gives
        // (17+7)/8 = 3 pages, and an empty list gives 1.
        return Math.max(1, (entries().size() + rows - 1) / rows);
    }

    private void flip(int dir) {
        // Keeps page within 0..pages()-1, so the arrows stop at the ends instead of wrapping.
        page = Math.max(0, Math.min(pages() - 1, page + dir));
    }

    /**
     * Returns the fallback for any text that isn't an integer, including blank text and values
     * beyond int range.
     */
    private static int parse(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static final long THROTTLE_MS = 250;
    private long lastSendMs;

    /**
     * Returns true, meaning drop the send, when the last accepted send was under 250ms ago. The
     * timestamp only moves on accepted sends, so held-down clicking still gets one request through
     * every 250ms. Add, remove and restock all share this window.
     */
    private boolean throttle() {
        long now = ArcadeFrame.now();
        if (now - lastSendMs < THROTTLE_MS) return true;
        lastSendMs = now;
        return false;
    }

    private void add() {
        var held = minecraft.player == null ? ItemStack.EMPTY : minecraft.player.getMainHandItem();
        if (held.isEmpty()) {
            buzz();
            status(Component.translatable("minigamesarcade.prize_admin.empty_hand").getString(), 0xFFFFB74D);
            return;
        }
        // A fallback of -1 makes non-numeric input fail the same check as a negative price; 0 and
        // MAX_PRICE are both accepted.
        int p = parse(price.getValue(), -1);
        if (p < 0 || p > CustomPrizes.MAX_PRICE) {
            buzz();
            status(Component.translatable("minigamesarcade.prize_admin.bad_price").getString(), 0xFFFFB74D);
            return;
        }
        // A blank or unparseable stock becomes -1, which the list shows as unlimited; a typed
        // negative number is sent as is.
        int s = stock.getValue().isBlank() ? -1 : parse(stock.getValue(), -1);
        // Runs after validation, so rejected input does not use up the throttle window.
        if (throttle()) return;
        // Only price, category text and stock travel in the payload; the id is empty and the held
        // item itself is not included.
        ClientPlayNetworking.send(new PrizeAdminNetworking.AdminPayload(pos,
                PrizeAdminNetworking.ACTION_ADD, "", p, category.getValue(), s));
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Left clicks only. The loop repeats the row and button geometry of drawContents, so the
        // two must change together.
        if (event.button() == 0) {
            var list = entries();
            for (int r = 0; r < rows; r++) {
                int i = page * rows + r;
                if (i >= list.size()) break;
                int ry = listY + r * ROW_H;
                if (event.y() < ry || event.y() >= ry + ROW_H - 2) continue;
                var e = list.get(i);
                int bx = x0 + sw - 6;
                // Remove zone is the 16px just inside bx, and only entries flagged admin have it.
                if (e.admin() && event.x() >= bx - 16 && event.x() < bx) {
                    if (!throttle()) {
                        ui(SoundEvents.NOTE_BLOCK_BASS.value(), 1.0f, 0.5f);
                        ClientPlayNetworking.send(new PrizeAdminNetworking.AdminPayload(pos,
                                PrizeAdminNetworking.ACTION_REMOVE, e.id(), 0, "", 0));
                    }
                    // The click is consumed even when throttled, so it never falls through to
                    // widgets underneath.
                    return true;
                }
                // Restock zone is 16px wide with a 2px gap before the remove zone, and only
                // limited-stock entries (stock >= 0) have it.
                if (e.stock() >= 0 && event.x() >= bx - 34 && event.x() < bx - 18) {
                    if (!throttle()) {
                        ui(SoundEvents.NOTE_BLOCK_HAT.value(), 1.4f, 0.5f);
                        ClientPlayNetworking.send(new PrizeAdminNetworking.AdminPayload(pos,
                                PrizeAdminNetworking.ACTION_RESTOCK, e.id(), 0, "", 0));
                    }
                    return true;
                }
            }
        }
        // Clicks outside the row buttons go to the normal widget handling.
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void onResult(ShopNetworking.ShopResultPayload payload) {
        // Shop results arrive through the same callback, so replies that are not of the admin kind
        // are ignored.
        if (payload.kind() != PrizeAdminNetworking.KIND_ADMIN) return;
        // Each reply's what value selects its own message key; on success the amount is passed as
        // the message argument.
        String key = "minigamesarcade.prize_admin.result." + payload.what();
        if (payload.result() == ShopNetworking.RESULT_OK) {
            queueChime(0L, 1, 1.5f);
            confetti(16);
            status(Component.translatable(key, payload.amount()).getString(), 0xFF39FF6A);
            if ("added".equals(payload.what())) page = pages() - 1; // show what you made
        } else {
            buzz();
            status(Component.translatable(key).getString(), 0xFFFF5252);
        }
    }

    @Override
    protected void drawContents(GuiGraphicsExtractor g, long now, int mouseX, int mouseY) {
        int cx = x0 + sw / 2;
        ArcadeFrame.glowTextCentered(g, font,
                Component.translatable("minigamesarcade.prize_admin.header").getString(),
                cx, y0 + 4, 0xFFFFB74D, 64);
        // Held item + labels.
        var held = minecraft.player == null ? ItemStack.EMPTY : minecraft.player.getMainHandItem();
        int x = x0 + 14 + 12;
        ArcadeFrame.itemIcon(g, held, x0 + 6, y0 + 30 - 1, 16);
        String heldName = held.isEmpty()
                ? Component.translatable("minigamesarcade.prize_admin.hold").getString()
                : held.getHoverName().getString() + (held.getCount() > 1 ? " x" + held.getCount() : "");
        ArcadeFrame.scaledText(g, font, heldName, cx, y0 + 14, 0.7f,
                held.isEmpty() ? 0xFF8A93A8 : 0xFFE6ECFF, false);
        g.text(font, Component.translatable("minigamesarcade.prize_admin.price"), x, y0 + 21, 0xFF8A93A8, false);
        g.text(font, Component.translatable("minigamesarcade.prize_admin.category"), x + 56, y0 + 21, 0xFF8A93A8, false);
        g.text(font, Component.translatable("minigamesarcade.prize_admin.stock"), x + 136, y0 + 21, 0xFF8A93A8, false);
        g.fill(x0 + 4, listY - 5, x0 + sw - 4, listY - 4, ArcadeFrame.withAlpha(0xFF3EF0FF, 96));
        // Rows.
        var list = entries();
        // Removals can shrink the list, which would leave page past the last page, so it is
        // clamped before any row is drawn.
        page = Math.min(page, pages() - 1);
        if (list.isEmpty()) {
            ArcadeFrame.scaledText(g, font,
                    Component.translatable("minigamesarcade.prize_admin.none").getString(),
                    cx, listY + 10, 0.75f, 0xFF8A93A8, false);
        }
        int bx = x0 + sw - 6;
        for (int r = 0; r < rows; r++) {
            int i = page * rows + r;
            if (i >= list.size()) break;
            var e = list.get(i);
            int ry = listY + r * ROW_H;
            // The whole row area is highlighted on hover, and the button hover checks below also
            // require it.
            boolean hot = mouseY >= ry && mouseY < ry + ROW_H - 2 && mouseX >= x0 + 4 && mouseX < x0 + sw - 4;
            g.fill(x0 + 4, ry, x0 + sw - 4, ry + ROW_H - 2,
                    hot ? 0xC0201A38 : 0xA0100C1C);
            ArcadeFrame.itemIcon(g, e.stack(), x0 + 6, ry, 16);
            String name = e.stack().getHoverName().getString()
                    + (e.stack().getCount() > 1 ? " x" + e.stack().getCount() : "");
            // The name is drawn at 0.7 scale, so 120 scaled px is about 171 raw px. Longer names
            // are cut to 165 raw px, about 115 scaled, and ".." is appended.
            if (font.width(name) * 0.7f > 120) name = font.plainSubstrByWidth(name, 165) + "..";
            // Push and pop keep the translate and scale to the name and sub lines only.
            g.pose().pushMatrix();
            g.pose().translate(x0 + 25, ry + 2);
            g.pose().scale(0.7f, 0.7f);
            g.text(font, name, 0, 0, 0xFFE6ECFF, true);
            String sub = Component.translatable(e.admin()
                    ? "minigamesarcade.prize_admin.src_admin" : "minigamesarcade.prize_admin.src_pack",
                    e.category()).getString();
            g.text(font, sub, 0, 10, 0xFF8A93A8, false); // category or pack name
            g.pose().popMatrix();
            g.text(font, e.price() + "t", x0 + 150, ry + 4, 0xFFFFD54F, true);
            String st = e.stock() < 0 ? "∞" : String.valueOf(e.stock());
            // A stock of zero is drawn red to mark a sold-out limited entry.
            g.text(font, st, x0 + 190, ry + 4, e.stock() == 0 ? 0xFFFF5252 : 0xFF3EF0FF, true);
            if (e.stock() >= 0) {
                boolean h = hot && mouseX >= bx - 34 && mouseX < bx - 18;
                g.fill(bx - 34, ry + 1, bx - 18, ry + ROW_H - 3,
                        h ? 0xFF1E5A6A : 0xFF14303A);
                g.centeredText(font, "↻", bx - 26, ry + 4, 0xFF3EF0FF);
            }
            if (e.admin()) {
                boolean h = hot && mouseX >= bx - 16 && mouseX < bx;
                g.fill(bx - 16, ry + 1, bx, ry + ROW_H - 3,
                        h ? 0xFF7A2030 : 0xFF3A1018);
                g.centeredText(font, "✕", bx - 8, ry + 4, 0xFFFF5252);
            }
        }
        // Arrow visibility is reset every frame, so it follows the list as entries are added or
        // removed.
        boolean many = pages() > 1;
        prev.visible = many;
        next.visible = many;
        if (many) ArcadeFrame.scaledText(g, font, (page + 1) + " / " + pages(),
                cx, y0 + sh - 14, 0.75f, 0xFF8A93A8, false);
    }

    @Override
    protected void drawPanel(GuiGraphicsExtractor g, long now, int panelTop) {
        // Draws two hint lines in the panel area below the main frame, centred on the panel.
        String hint = Component.translatable("minigamesarcade.prize_admin.hint").getString();
        ArcadeFrame.scaledText(g, font, hint, x0 + sw / 2f, panelTop + 6, 0.7f, 0xFF8A93A8, false);
        String hint2 = Component.translatable("minigamesarcade.prize_admin.hint2").getString();
        ArcadeFrame.scaledText(g, font, hint2, x0 + sw / 2f, panelTop + 16, 0.7f, 0xFF8A93A8, false);
    }
}
