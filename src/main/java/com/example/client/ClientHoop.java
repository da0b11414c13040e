/*
 * Holds the client-side state of a hoop-shooting minigame and draws a HUD panel from it. State
 * payloads set the machine position, the active flag and the score. On the change from active to
 * inactive they also store the final results, which the panel shows for 5 seconds. Effect payloads
 * put flash text, colour and points popups on the machine's block entity, and show a centred
 * result banner when the machine is the one being played. Each frame, the HUD combines these
 * fields with the block entity's timer, streak and move start, and draws a shot-power meter while
 * the basketball item is being used.
 */
package com.example.client;

import com.example.ModItems;
import com.example.block.entity.HoopMachineBlockEntity;
import com.example.network.HoopNetworking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public final class ClientHoop {
    private ClientHoop() {}

    /**
     * Last position sent by a state payload; it is kept after play ends, and playingAt hides it
     * while inactive.
     */
    private static @Nullable BlockPos machine;
    private static boolean active;
    private static int score;

    /**
     * Time the banner was last set; 0 means no banner, and the HUD draws it for 1200 ms after
     * this.
     */
    private static long resultMs;
    private static String resultText = "";
    private static int resultColor;

    /**
     * Time the last game ended; 0 means the end panel has never been shown. endRank starts at -1,
     * and only rank 0 adds the high-score line.
     */
    private static long endShownMs;
    private static int endScore, endTickets, endRank = -1, endBaskets, endThrows;

    /** The machine being played at, or null when not playing. */
    public static @Nullable BlockPos playingAt() {
        return active ? machine : null;
    }

    /**
     * Zeroing both timestamps hides the end panel and the banner; the stored end values are left
     * alone, but nothing draws them while their timestamps are 0.
     */
    public static void reset() {
        active = false;
        machine = null;
        endShownMs = 0L;
        resultMs = 0L;
    }

    public static void register() {
        // Each receiver hands the update to client.execute, so the static fields are written from
        // the client's main thread only.
        ClientPlayNetworking.registerGlobalReceiver(HoopNetworking.StatePayload.TYPE, (p, ctx) -> ctx.client().execute(() -> onState(p)));
        ClientPlayNetworking.registerGlobalReceiver(HoopNetworking.FxPayload.TYPE, (p, ctx) -> ctx.client().execute(() -> onFx(p)));
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("minigamesarcade", "hoop_hud"), ClientHoop::hud);
    }

    /**
     * Resolves the key under the hoop prefix to a plain string at once, so callers get text they
     * can join and measure.
     */
    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.hoop." + key, args).getString();
    }

    private static void onState(HoopNetworking.StatePayload p) {
        // The old flag is captured before it is overwritten, so the true-to-false edge can be
        // detected below.
        boolean was = active;
        machine = p.pos();
        active = p.active();
        score = p.score();
        // End values are stored only on that edge, so further inactive payloads do not restart the
        // 5-second end panel.
        if (was && !active) {
            endShownMs = System.currentTimeMillis();
            endScore = p.score();
            endTickets = p.tickets();
            endRank = p.rank();
            endBaskets = p.baskets();
            endThrows = p.throwsMade();
        }
    }

    /**
     * Flash values are chosen by effect kind, and kinds not listed leave flash at 0. Example: a
     * swish worth 3 at the player's own machine gives a gold banner reading the swish text
     * followed by "  +3".
     */
    private static void onFx(HoopNetworking.FxPayload p) {
        Minecraft mc = Minecraft.getInstance();
        // The block entity lookup needs a loaded level, so effects that arrive without one are
        // dropped.
        if (mc.level == null) return;
        long now = System.currentTimeMillis();
        boolean mine = p.pos().equals(machine) && active;
        String text = "";
        int color = 0xFFFFFFFF;
        long flash = 0L;
        switch (p.kind()) {
            case HoopNetworking.FX_SWISH -> { text = tr("swish"); color = 0xFFFFD54F; flash = 1400L; }
            case HoopNetworking.FX_BANK -> { text = tr("basket"); color = 0xFF39FF6A; flash = 900L; }
            case HoopNetworking.FX_MOVING -> { text = tr("board_moving", 2); color = 0xFFFF3EC8; flash = 1600L; }
            case HoopNetworking.FX_BUZZER -> { text = tr("board_buzzer"); color = 0xFFFF5252; flash = 1500L; }
            case HoopNetworking.FX_ON_FIRE -> { text = tr("board_on_fire"); color = 0xFFFF8A1A; flash = 1800L; }
            default -> {}
        }
        // Block entity visuals update for any loaded machine, not only the one this player is
        // using.
        if (mc.level.getBlockEntity(p.pos()) instanceof HoopMachineBlockEntity be) {
            // An end effect sets only the end timer, because its kind has no flash text.
            if (p.kind() == HoopNetworking.FX_END) be.endUntilMs = now + 5000L;
            else if (flash > 0L) { be.flashUntilMs = now + flash; be.flashColor = color; be.flashText = text; }
            if (p.kind() == HoopNetworking.FX_SWISH || p.kind() == HoopNetworking.FX_BANK) {
                be.swishMs = now;
                be.popups.add(new HoopMachineBlockEntity.Popup("+" + p.points(), color, now));
                // The popup list keeps the newest 6 by dropping the oldest.
                if (be.popups.size() > 6) be.popups.remove(0);
            }
        }
        if (mine && (p.kind() == HoopNetworking.FX_SWISH || p.kind() == HoopNetworking.FX_BANK)) {
            resultMs = now;
            resultText = text + "  +" + p.points();
            resultColor = color;
        } else if (mine && (p.kind() == HoopNetworking.FX_MOVING || p.kind() == HoopNetworking.FX_ON_FIRE)) {
            resultMs = now;
            resultText = text;
            resultColor = color;
        }
    }

    /** 0..1 shot-power charge while charging an Arcade Basketball, else -1. */
    private static float charge(Minecraft mc) {
        // Charge is ticks of use divided by 24, capped at 1: 12 ticks gives 0.5, and 30 ticks
        // gives 1.0.
        if (mc.player != null && mc.player.isUsingItem()
                && mc.player.getUseItem().is(ModItems.ARCADE_BASKETBALL)) {
            return Math.min(1.0f, mc.player.getTicksUsingItem() / 24.0f);
        }
        return -1.0f;
    }

    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        long now = System.currentTimeMillis();
        Font font = mc.font;

        // The end panel needs endShownMs above 0, so it cannot appear before the first game has
        // ended.
        boolean showEnd = !active && endShownMs > 0L && now - endShownMs < 5000L;
        if (!active && !showEnd) return;

        int w = 170, h = 30;
        int x0 = (g.guiWidth() - w) / 2;
        // The panel sits 59 + h + 10 pixels above the bottom of the screen.
        int y0 = g.guiHeight() - 59 - h - 10;
        g.fill(x0, y0, x0 + w, y0 + h, 0xC0080614);
        g.outline(x0, y0, w, h, ArcadeFrame.withAlpha(0xFF6A1A, 255));
        g.text(font, tr("hud_title"), x0 + 5, y0 + 4, ArcadeFrame.rainbow(now, 0), true);

        if (showEnd) {
            String sc = String.valueOf(endScore);
            g.text(font, sc, x0 + w - 5 - font.width(sc), y0 + 4, 0xFFFFD54F, true);
            String t = tr("hud_end", endTickets, endBaskets, endThrows);
            g.centeredText(font, t, x0 + w / 2, y0 + 17, endTickets > 0 ? ArcadeFrame.rainbow(now, 0.3f) : 0xFF8A93A8);
            if (endRank == 0) ArcadeFrame.scaledText(g, font, tr("high_score"), g.guiWidth() / 2f, y0 - 14, 1.0f, ArcadeFrame.rainbow(now, 0.6f), true);
            return;
        }

        int sc = score;
        long left = 0L;
        int streak = 0;
        boolean moving = false;
        if (machine != null && mc.level.getBlockEntity(machine) instanceof HoopMachineBlockEntity be) {
            // Takes the larger of the payload score and the block entity score, so a newer value
            // from either source wins.
            sc = Math.max(sc, be.score());
            // Remaining time is in game ticks, and can be zero or negative once the clock has run
            // out.
            left = be.endTime() - mc.level.getGameTime();
            streak = be.streak();
            moving = mc.level.getGameTime() >= be.moveStart();
        }
        String scs = String.valueOf(sc);
        g.text(font, scs, x0 + w - 5 - font.width(scs), y0 + 4, 0xFFFFD54F, true);

        // Ticks become whole seconds, rounded up: 250 ticks is 12.5 s, shown as "0:13"; 1300 ticks
        // shows "1:05". With no time left, the buzzer text replaces the clock.
        int secs = (int) Math.ceil(Math.max(0L, left) / 20.0);
        String clock = left > 0L ? (secs / 60) + ":" + (secs % 60 < 10 ? "0" : "") + (secs % 60) : tr("board_buzzer");
        // The last 100 ticks (5 s) count as hurry time, and the clock blinks red every 250 ms.
        boolean hurry = left > 0L && left <= 100L;
        g.text(font, clock, x0 + 5, y0 + 17, (hurry && (now / 250L) % 2L == 0L) ? 0xFFFF5252 : 0xFFFFFFFF, true);
        // Priority: a streak of 5 or more beats the moving-board tag, which also needs time left;
        // otherwise the hint is shown.
        String tag = streak >= 5 ? tr("board_on_fire") : moving && left > 0L ? tr("board_moving", 2) : tr("hud_hint");
        int tagColor = streak >= 5 ? 0xFFFF8A1A : moving ? ArcadeFrame.rainbow(now, 0.2f) : 0xFF8A93A8;
        g.text(font, tag, x0 + w - 5 - font.width(tag), y0 + 17, tagColor, false);

        // Shot-power charge meter below the crosshair while charging a throw.
        float c = charge(mc);
        if (c >= 0.0f) {
            int mw = 80, mh = 5;
            int mx = (g.guiWidth() - mw) / 2, my = g.guiHeight() / 2 + 12;
            g.fill(mx - 1, my - 1, mx + mw + 1, my + mh + 1, 0xC0000000);
            int fillW = Math.round(mw * c);
            // Colour goes green to yellow over the first half of the charge, then yellow to red: c
            // = 0.75 lands halfway between yellow and red.
            int col = c < 0.5f ? ArcadeFrame.lerpColor(0xFF39FF6A, 0xFFFFD54F, c * 2.0f)
                    : ArcadeFrame.lerpColor(0xFFFFD54F, 0xFFFF5252, (c - 0.5f) * 2.0f);
            g.fill(mx, my, mx + fillW, my + mh, col);
            g.fill(mx, my, mx + fillW, my + 1, 0x60FFFFFF);
            // Three dark ticks mark the 25, 50 and 75 percent points of the meter.
            for (int i = 1; i < 4; i++) {
                g.fill(mx + mw * i / 4, my, mx + mw * i / 4 + 1, my + mh, 0x80000000);
            }
            String pct = tr("power", Math.round(c * 100));
            g.centeredText(font, pct, g.guiWidth() / 2, my + mh + 3, 0xFFFFFFFF);
        }

        long age = now - resultMs;
        if (resultMs > 0L && age < 1200L) {
            // Scale starts at 2.0 and shrinks to 1.6 by 300 ms (1.8 at 150 ms). Alpha fades
            // linearly from 900 to 1200 ms (about 127 at 1050 ms) and never drops below 8.
            float pulse = 1.6f + 0.4f * (float) Math.max(0, 1.0 - age / 300.0);
            int alpha = age > 900L ? (int) (255 * (1.0f - (age - 900L) / 300.0f)) : 255;
            ArcadeFrame.scaledText(g, font, resultText, g.guiWidth() / 2f, g.guiHeight() / 2f - 40f,
                    pulse, ArcadeFrame.withAlpha(resultColor & 0xFFFFFF, Math.max(8, alpha)), true);
        }
    }
}
