/*
 * Shows a paged book built from one server payload. init splits the payload's stat list and its
 * per-game rows into pages sized to the window, always making at least one stats page even when
 * there are no stats, and the render pass draws whichever page is current. Stat pages show a
 * translated stat name and a grouped number; row pages show each game's best and its three board
 * places in fixed columns. The buttons and the arrow, A/D and Page Up/Down keys all go through
 * flip, which clamps the page and refreshes the buttons.
 */
package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.network.StatsBookNetworking;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import org.lwjgl.glfw.GLFW;

/**
 * The stats book: the player's arcade stats, then per game their best and their places on
 * the server, world and daily boards, a page at a time.
 */
public class StatsBookScreen extends Screen {
    /**
     * W is the fixed book width in pixels; ROW_H is the height of one line, used both to space
     * lines and to count how many fit on a page.
     */
    private static final int W = 300, ROW_H = 11;
    /**
     * Colours for ranks 0, 1 and 2, that is first, second and third place; a rank below 3 indexes
     * this array directly.
     */
    private static final int[] PODIUM = {0xFFFFD54F, 0xFFCFD8DC, 0xFFE0915A};

    /**
     * The payload the whole book is drawn from; withData builds a new screen rather than changing
     * it.
     */
    private final StatsBookNetworking.BookPayload data;
    /** A page shows either stats or game lines. */
    private record Page(List<StatsBookNetworking.Stat> stats, List<StatsBookNetworking.Row> rows) {}
    /**
     * Rebuilt on every init, so resizing the window repaginates the book.
     */
    private final List<Page> pages = new ArrayList<>();
    /**
     * Index into pages, kept in range by init and flip; it can be out of range between withData
     * and the next init.
     */
    private int page;
    /**
     * The book rectangle, computed in init from the window size and read by both rendering and
     * button placement.
     */
    private int left, top, h;
    /**
     * Held so updatePager can grey out a button at either end of the book.
     */
    private NeonButton prev, next;

    public StatsBookScreen(StatsBookNetworking.BookPayload data) {
        super(Component.translatable("minigamesarcade.stats_book.title", data.player()));
        this.data = data;
    }

    /** The book with fresh data, open on the same page. */
    public Screen withData(StatsBookNetworking.BookPayload data) {
        StatsBookScreen screen = new StatsBookScreen(data);
        // The index is copied unchecked; init clamps it once the new data has given its own page
        // count.
        screen.page = page;
        return screen;
    }

    /**
     * Resolves a key under this screen's translation prefix to a plain string for drawing.
     */
    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.stats_book." + key, args).getString();
    }

    @Override
    protected void init() {
        // The book is at most 250 pixels tall and leaves a 4-pixel margin above and below on short
        // windows.
        h = Math.min(height - 8, 250);
        left = (width - W) / 2;
        top = (height - h) / 2;
        // 72 pixels are kept for the title, header and pager, so h = 250 gives (250 - 72) / 11 =
        // 16 lines per page; the floor of 1 keeps both paging loops advancing on tiny windows.
        int perPage = Math.max(1, (h - 72) / ROW_H);
        List<StatsBookNetworking.Stat> stats = data.stats();
        List<StatsBookNetworking.Row> rows = data.rows();
        // init runs again on resize, so the old pages are dropped before rebuilding.
        pages.clear();
        // The i == 0 clause runs the first pass even with no stats, so there is always a page for
        // pages.get(page); with 20 stats and 16 per page this yields pages of 16 and 4.
        for (int i = 0; i == 0 || i < stats.size(); i += perPage) {
            pages.add(new Page(stats.subList(i, Math.min(stats.size(), i + perPage)), List.of()));
        }
        // Game rows follow the stat pages and never share a page with stats.
        for (int i = 0; i < rows.size(); i += perPage) {
            pages.add(new Page(List.of(), rows.subList(i, Math.min(rows.size(), i + perPage))));
        }
        // Clamps a page carried over from withData or from an earlier window size into the new
        // range.
        page = Math.max(0, Math.min(pages.size() - 1, page));
        prev = addRenderableWidget(new NeonButton(left + 8, top + h - 24, 24, 16,
                Component.literal("<"), 0xFF3EF0FF, () -> flip(-1)));
        next = addRenderableWidget(new NeonButton(left + W - 32, top + h - 24, 24, 16,
                Component.literal(">"), 0xFF3EF0FF, () -> flip(1)));
        updatePager();
    }

    private void flip(int dir) {
        // Clamped to the first and last page, so a flip past either end leaves the page unchanged
        // and returns before the sound plays.
        int to = Math.max(0, Math.min(pages.size() - 1, page + dir));
        if (to == page) return;
        page = to;
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1f, 0.8f));
        updatePager();
    }

    private void updatePager() {
        // Each arrow is disabled at the end it cannot move past.
        prev.active = page > 0;
        next.active = page < pages.size() - 1;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        // The keys are consumed even at an end of the book, where flip does nothing.
        if (key == GLFW.GLFW_KEY_LEFT || key == GLFW.GLFW_KEY_A || key == GLFW.GLFW_KEY_PAGE_UP) {
            flip(-1);
            return true;
        }
        if (key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_D || key == GLFW.GLFW_KEY_PAGE_DOWN) {
            flip(1);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        long now = ArcadeFrame.now();
        g.fillGradient(left, top, left + W, top + h, 0xF0201030, 0xF00C0614);
        g.outline(left, top, W, h, ArcadeFrame.withAlpha(0xFF3EC8, 192));
        ArcadeFrame.neonTitle(g, font, title.getString(), left + W / 2f, top + 10, 1.2f, now);

        // A page holds either stats or rows, so a non-empty row list decides which layout is
        // drawn.
        Page p = pages.get(page);
        boolean bests = !p.rows().isEmpty();
        int y = top + 32;
        ArcadeFrame.glowText(g, font, tr(bests ? "bests" : "stats"), left + 10, y, 0xFFFFD54F, 0x40);
        if (bests) {
            // The four header labels line up through colRight with the four values drawn on each
            // row.
            String[] heads = {tr("best"), tr("server"), tr("world"), tr("daily")};
            for (int c = 0; c < 4; c++) {
                right(g, heads[c], colRight(c), y, 0xFF8A93A8);
            }
        }
        y += 14;
        int n = bests ? p.rows().size() : p.stats().size();
        for (int i = 0; i < n; i++) {
            int ly = y + i * ROW_H;
            // Every other line gets a faint translucent band.
            if (i % 2 == 0) g.fill(left + 6, ly - 2, left + W - 6, ly + ROW_H - 2, 0x14FFFFFF);
            if (!bests) {
                StatsBookNetworking.Stat s = p.stats().get(i);
                // Names are cut to 200 pixels so they stay clear of the right-aligned value.
                g.text(font, font.plainSubstrByWidth(Component.translatable("stat.minigamesarcade." + s.key())
                        .getString(), 200), left + 10, ly, 0xFFE6ECFF, false);
                right(g, String.format("%,d", s.value()), left + W - 10, ly, 0xFF3EF0FF);
                continue;
            }
            StatsBookNetworking.Row r = p.rows().get(i);
            // Titles are cut to 112 pixels, ending 48 pixels short of the best column's right
            // edge.
            g.text(font, font.plainSubstrByWidth(Component.translatable(r.titleKey()).getString(), 112),
                    left + 10, ly, 0xFFE6ECFF, false);
            // A negative best means no score and shows a dash; format 1 goes through the
            // race-score formatter, and any other format prints as a grouped integer.
            String best = r.best() < 0 ? "-"
                    : r.format() == 1 ? ArcadeEconomy.formatRaceScore(r.best()) : String.format("%,d", r.best());
            right(g, best, colRight(0), ly, r.best() < 0 ? 0xFF5A6070 : 0xFF3EF0FF);
            // Ranks are 0-based: rank 0 prints #1 in the first podium colour, rank 5 prints #6 in
            // plain white, and -1 prints a grey dash.
            int[] ranks = {r.rank(), r.worldRank(), r.dailyRank()};
            for (int c = 0; c < 3; c++) {
                int rank = ranks[c];
                right(g, rank < 0 ? "-" : "#" + (rank + 1), colRight(c + 1), ly,
                        rank < 0 ? 0xFF5A6070 : rank < 3 ? PODIUM[rank] : 0xFFE6ECFF);
            }
        }
        // The footer counts from 1, so page index 0 of 3 pages reads as page 1 of 3.
        ArcadeFrame.scaledText(g, font, tr("page", page + 1, pages.size()), left + W / 2f, top + h - 20, 0.8f,
                0xFF8A93A8, false);
        // Called last so the pager buttons draw over the book background.
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    /** Right edge of a bests column: the best, then the server, world and daily places. */
    private int colRight(int c) {
        // Right edges fall at left + 170, 210, 250 and 290, the last 10 pixels inside the
        // 300-pixel book.
        return left + 170 + c * 40;
    }

    private void right(GuiGraphicsExtractor g, String text, int x, int y, int color) {
        // Right-aligns by starting the text its own width to the left of x.
        g.text(font, text, x - font.width(text), y, color, false);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the book is open.
        return false;
    }
}
