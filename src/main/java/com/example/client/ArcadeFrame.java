package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.ArcadeGame;
import com.example.arcade.ScoreEntry;

import java.awt.Color;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Shared arcade look: the clock, colour maths, glowing and scaled text, discs,
 * item icons, and the cabinet parts (marquee, bezel, CRT glass, control panel,
 * wallet, coin slot, score table and prize board).
 */
public final class ArcadeFrame {
    private static final int GOLD = 0xFFFFD54F;
    private static final int DIM = 0xFF8A93A8;

    private ArcadeFrame() {
    }

    /** The clock every arcade animation runs on, in ms. */
    public static long now() {
        return System.currentTimeMillis();
    }

    // ---- colours ----

    /** The colour's RGB with alpha {@code a}; any alpha already in it is dropped. */
    public static int withAlpha(int rgb, int a) {
        return PinballPaint.withAlpha(rgb, a);
    }

    /** Channel-wise blend of two ARGB colours, alpha included; t is clamped to 0..1. */
    public static int lerpColor(int a, int b, float t) {
        return PinballPaint.lerp(a, b, t);
    }

    /** Opaque colour from hue (0..1, wraps), saturation and value. */
    public static int hsv(float h, float s, float v) {
        return 0xFF000000 | Color.HSBtoRGB(h, s, v);
    }

    /** A hue that cycles every three seconds, shifted by {@code phase} turns. */
    public static int rainbow(long now, float phase) {
        return hsv((now % 3000L) / 3000f + phase, 0.7f, 1f);
    }

    // ---- text and shapes ----

    /** Text centred on cx, scaled about its top edge. */
    public static void scaledText(GuiGraphicsExtractor g, Font font, String text, float cx, float y, float scale,
                                  int color, boolean shadow) {
        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(cx - font.width(text) * scale / 2f, y);
        pose.scale(scale, scale);
        g.text(font, text, 0, 0, color, shadow);
        pose.popMatrix();
    }

    /** Text with a soft neon halo of the same colour. */
    public static void glowText(GuiGraphicsExtractor g, Font font, String text, int x, int y, int color,
                                int glowAlpha) {
        int glow = withAlpha(color, glowAlpha);
        g.text(font, text, x - 1, y, glow, false);
        g.text(font, text, x + 1, y, glow, false);
        g.text(font, text, x, y - 1, glow, false);
        g.text(font, text, x, y + 1, glow, false);
        g.text(font, text, x, y, color, false);
    }

    public static void glowTextCentered(GuiGraphicsExtractor g, Font font, String text, int cx, int y, int color,
                                        int glowAlpha) {
        glowText(g, font, text, cx - font.width(text) / 2, y, color, glowAlpha);
    }

    /** A neon sign title: pink and cyan tubes that drift in colour, with a rare flicker. */
    public static void neonTitle(GuiGraphicsExtractor g, Font font, String text, float cx, float y, float scale,
                                 long now) {
        int color = lerpColor(0xFFFF3EC8, 0xFF3EF0FF, (float) (0.5 + 0.5 * Math.sin(now / 900.0)));
        if ((now / 80) % 47 == 0) {
            color = lerpColor(color, 0xFF000000, 0.45f);
        }
        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(cx - font.width(text) * scale / 2f, y);
        pose.scale(scale, scale);
        glowText(g, font, text, 0, 0, color, 0x50);
        pose.popMatrix();
    }

    /** A filled circle, drawn as one span per pixel row. */
    public static void disc(GuiGraphicsExtractor g, float cx, float cy, float r, int color) {
        if (r <= 0) {
            return;
        }
        for (int y = (int) Math.floor(cy - r); y < Math.ceil(cy + r); y++) {
            float dy = y + 0.5f - cy;
            if (Math.abs(dy) > r) {
                continue;
            }
            float half = (float) Math.sqrt(r * r - dy * dy);
            int x0 = Math.round(cx - half), x1 = Math.round(cx + half);
            if (x1 > x0) {
                g.fill(x0, y, x1, y + 1, color);
            }
        }
    }

    /** An item drawn size×size at (x, y). */
    public static void itemIcon(GuiGraphicsExtractor g, ItemStack stack, float x, float y, float size) {
        var pose = g.pose();
        pose.pushMatrix();
        pose.translate(x, y);
        pose.scale(size / 16f, size / 16f);
        g.item(stack, 0, 0);
        pose.popMatrix();
    }

    // ---- cabinet parts ----

    /**
     * The cabinet around the screen (x0, y0)-(x1, y1): the marquee with the title 28 px above it,
     * an 8 px bezel, the dark screen, and a control panel of panelH below it (none when 0).
     */
    public static void drawCabinet(GuiGraphicsExtractor g, Font font, int x0, int y0, int x1, int y1,
                                   String title, int panelH) {
        long now = now();
        int bottom = panelH > 0 ? y1 + 6 + panelH + 2 : y1 + 8;
        g.fillGradient(x0 - 8, y0 - 30, x1 + 8, bottom, 0xFF1C1230, 0xFF0B0716);
        g.outline(x0 - 8, y0 - 30, x1 - x0 + 16, bottom - y0 + 30,
                lerpColor(0xFFFF3EC8, 0xFF3EF0FF, (float) (0.5 + 0.5 * Math.sin(now / 1300.0))));
        // Marquee.
        g.fillGradient(x0 - 4, y0 - 27, x1 + 4, y0 - 6, 0xFF2C0F3E, 0xFF12061C);
        g.outline(x0 - 4, y0 - 27, x1 - x0 + 8, 21, 0xA0FF3EC8);
        for (int x = x0; x < x1; x += 12) {
            boolean lit = ((x - x0) / 12 + now / 250) % 3 == 0;
            g.fill(x + 4, y0 - 26, x + 6, y0 - 25, lit ? GOLD : 0xFF5A4A30);
        }
        neonTitle(g, font, title, (x0 + x1) / 2f, y0 - 20, Math.min(1f, (x1 - x0 - 4f) / Math.max(1, font.width(title))),
                now);
        // Bezel and screen.
        g.fill(x0 - 3, y0 - 3, x1 + 3, y1 + 3, 0xFF000000);
        g.outline(x0 - 3, y0 - 3, x1 - x0 + 6, y1 - y0 + 6, 0xFF2A2440);
        g.fill(x0, y0, x1, y1, 0xFF05050C);
        if (panelH > 0) {
            int pTop = y1 + 6;
            g.fillGradient(x0 - 4, pTop, x1 + 4, pTop + panelH, 0xFF2A1E40, 0xFF140E22);
            g.fill(x0 - 4, pTop, x1 + 4, pTop + 1, 0x60FFFFFF);
        }
    }

    /** CRT glass over the screen: scanlines and darker edges. */
    public static void drawCrt(GuiGraphicsExtractor g, int x0, int y0, int x1, int y1) {
        for (int y = y0 + 1; y < y1; y += 2) {
            g.fill(x0, y, x1, y + 1, 0x14000000);
        }
        int band = Math.min(8, (y1 - y0) / 4);
        g.fillGradient(x0, y0, x1, y0 + band, 0x50000000, 0x00000000);
        g.fillGradient(x0, y1 - band, x1, y1, 0x00000000, 0x50000000);
        g.fill(x0, y0, x0 + 2, y1, 0x30000000);
        g.fill(x1 - 2, y0, x1, y1, 0x30000000);
        g.fill(x0 + 4, y0 + 3, x0 + (x1 - x0) / 3, y0 + 4, 0x10FFFFFF);
    }

    /** A chip of width w showing the play coins carried, or the free tag. */
    public static void drawWallet(GuiGraphicsExtractor g, Font font, int x, int y, int w, int wallet, boolean free) {
        g.fillGradient(x, y, x + w, y + 20, 0xF0141428, 0xF0080810);
        g.outline(x, y, w, 20, withAlpha(GOLD, 0xA0));
        disc(g, x + 10, y + 10, 6, 0xFFB8860B);
        disc(g, x + 10, y + 10, 4.5f, GOLD);
        String text = free ? Component.translatable("minigamesarcade.coin.free_tag").getString()
                : String.valueOf(wallet);
        glowText(g, font, text, x + 20, y + 6, free ? 0xFF39FF6A : GOLD, 0x30);
    }

    /** A coin slot, lit green when the player can pay and red when not; showCost prints the price beside it. */
    public static void drawCoinSlot(GuiGraphicsExtractor g, Font font, int x, int y, boolean canPay, boolean free,
                                    boolean showCost, int cost) {
        long now = now();
        g.fill(x, y, x + 14, y + 20, 0xFF2A2A34);
        g.outline(x, y, 14, 20, 0xFF4A4A58);
        int light = canPay ? ((now / 400) % 2 == 0 ? 0xFF39FF6A : 0xFF1E8A3A) : 0xFFFF5252;
        g.fill(x + 6, y + 4, x + 8, y + 16, light);
        g.fill(x + 5, y + 3, x + 9, y + 17, withAlpha(light, 0x40));
        String label = free ? Component.translatable("minigamesarcade.coin.free_tag").getString()
                : showCost ? Component.translatable("minigamesarcade.coin.cost", cost).getString() : "";
        if (!label.isEmpty()) {
            g.text(font, label, x + 18, y + 6, free ? 0xFF39FF6A : canPay ? GOLD : 0xFFFF8A80, true);
        }
    }

    /** The top five, centred on x: gold, silver and bronze for the podium. */
    public static void drawScoreTable(GuiGraphicsExtractor g, Font font, List<ScoreEntry> scores, int x, int y,
                                      int color) {
        if (scores.isEmpty()) {
            g.centeredText(font, "- - -", x, y, DIM);
            return;
        }
        int[] podium = {GOLD, 0xFFCFD8DC, 0xFFE0915A};
        for (int i = 0; i < scores.size() && i < 5; i++) {
            ScoreEntry e = scores.get(i);
            int c = i < 3 ? podium[i] : color;
            String name = (i + 1) + ". " + font.plainSubstrByWidth(e.name(), 100);
            String value = String.format("%,d", e.score());
            g.text(font, name, x - 80, y + i * 10, c, true);
            g.text(font, value, x + 80 - font.width(value), y + i * 10, c, true);
        }
    }

    /** The game's payout ladder, top tier (the jackpot) first, in a panel w wide. */
    public static void drawPrizeBoard(GuiGraphicsExtractor g, Font font, ArcadeGame game, int x, int y, int w,
                                      int color, boolean free) {
        long now = now();
        List<ArcadeEconomy.Tier> tiers = game.tiers();
        int h = 16 + tiers.size() * 10 + (free ? 12 : 2);
        g.fillGradient(x, y, x + w, y + h, 0xF0141428, 0xF0080810);
        g.outline(x, y, w, h, withAlpha(game.accent(), 0xC0));
        glowTextCentered(g, font, Component.translatable("minigamesarcade.menu.prizes").getString(),
                x + w / 2, y + 4, game.accent(), 0x40);
        for (int i = 0; i < tiers.size(); i++) {
            ArcadeEconomy.Tier t = tiers.get(tiers.size() - 1 - i);
            int ry = y + 16 + i * 10;
            int c = i == 0 ? rainbow(now, 0f) : color;
            String min = String.format("%,d+", t.minScore());
            String tickets = String.valueOf(t.tickets());
            g.text(font, min, x + 4, ry, c, true);
            g.text(font, tickets, x + w - 12 - font.width(tickets), ry, c, true);
            // A little ticket stub.
            g.fill(x + w - 10, ry + 1, x + w - 4, ry + 6, 0xFFFF7AA8);
            g.fill(x + w - 8, ry + 3, x + w - 6, ry + 4, 0xFF8A1F48);
        }
        if (free) {
            g.centeredText(font, Component.translatable("minigamesarcade.coin.free_tag").getString(),
                    x + w / 2, y + h - 11, 0xFF39FF6A);
        }
    }
}
