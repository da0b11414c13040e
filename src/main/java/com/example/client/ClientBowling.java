package com.example.client;

import com.example.ModItems;
import com.example.arcade.BowlingScore;
import com.example.arcade.BowlingSim;
import com.example.block.BowlingAlleyBlock;
import com.example.block.entity.BowlingLaneBlockEntity;
import com.example.network.BowlingNetworking;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The ten-pin game's client side: remembers which lane you're playing (from
 * the server's state packets, which also drive the HUD), and turns your
 * charge+aim+spin into a {@link BowlingSim.Throw}.
 *
 * <p><b>The aim model:</b> your <b>line</b> is your sideways offset from the
 * lane's centre, taken fresh each time. Your <b>angle</b> is the heading you had
 * the moment you started the draw, relative to the lane. Your <b>spin</b> is how
 * far the view turned during the draw.
 */
public final class ClientBowling {
    private ClientBowling() {}

    /** The lane you're at, while you're playing. */
    private static @Nullable BlockPos machine;
    private static boolean active;
    private static int score;
    private static long endShownMs;
    private static int endScore, endTickets, endStrikes;
    private static int endRank = -1;

    /**
     * Only reports the lane while a game is on; machine keeps the last lane after a game ends so
     * the summary still has it.
     */
    public static @Nullable BlockPos playingAt() { return active ? machine : null; }

    /**
     * Resetting seenCalloutTick to its sentinel makes the next callout seen count as "first", so
     * it is recorded but not announced; endShownMs = 0 hides the end summary.
     */
    public static void reset() { active = false; machine = null; charging = false; endShownMs = 0; calloutMs = 0; seenCalloutTick = Long.MIN_VALUE; }

    public static void register() {
        // The packet is handled on the client thread, the same thread that reads these plain
        // statics in tick() and the HUD.
        ClientPlayNetworking.registerGlobalReceiver(BowlingNetworking.StatePayload.TYPE, (payload, context) ->
                context.client().execute(() -> onState(payload)));

        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("minigamesarcade", "bowling_hud"), ClientBowling::hud);
        ClientTickEvents.END_CLIENT_TICK.register(ClientBowling::tick);
    }

    /** One translated string under the bowling key prefix. */
    static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.bowling." + key, args).getString();
    }

    private static void onState(BowlingNetworking.StatePayload p) {
        // The old flag is read before it is overwritten, so the summary fields are set only on the
        // active-to-inactive edge, once per game.
        boolean was = active;
        machine = p.pos();
        active = p.active();
        score = p.score();
        if (was && !active) { // just finished — linger on the summary
            endShownMs = System.currentTimeMillis();
            endScore = p.score();
            endTickets = p.tickets();
            endStrikes = p.strikes();
            endRank = p.rank();
        }
    }

    // --- charging + spin tracking -----------------------------------------

    /** Yaw at the instant the draw started — the spin is how far you turn from it. */
    private static float chargeYaw;
    private static boolean charging;

    private static void tick(Minecraft mc) {
        boolean using = mc.player != null && mc.player.isUsingItem()
                && mc.player.getUseItem().is(ModItems.BOWLING_BALL);
        // The yaw is latched only on the tick the draw begins; this must run before charging is
        // updated, or the edge is never seen.
        if (using && !charging) chargeYaw = mc.player.getYRot(); // starting the draw: zero the spin
        charging = using;

        trackCallout(mc);
    }

    /** Callouts (strike / spare / gutter ...) get a big short-lived announcement. */
    private static long seenCalloutTick = Long.MIN_VALUE, calloutMs;
    private static String calloutText = "";
    private static int calloutColor;

    private static void trackCallout(Minecraft mc) {
        if (!active || machine == null || mc.level == null) return;
        if (!(mc.level.getBlockEntity(machine) instanceof BowlingLaneBlockEntity be)) return;
        // A callout is known by its tick; the same tick seen again is the same roll.
        if (be.calloutTick() == seenCalloutTick) return;
        // The first callout seen after a reset is only recorded, so a roll from before you joined
        // is not announced.
        boolean first = seenCalloutTick == Long.MIN_VALUE;
        seenCalloutTick = be.calloutTick();
        // Only announce a fresh, recent roll — not the first one seen or a stale one.
        if (first || be.callout() == BowlingLaneBlockEntity.CALL_NONE
                || mc.level.getGameTime() - be.calloutTick() >= 40) return;
        calloutMs = System.currentTimeMillis();
        calloutText = calloutText(be.callout(), be.calloutValue());
        calloutColor = calloutColor(be.callout());
    }

    /**
     * The translated callout for a roll: a strike streak names its length,
     * a plain count names the pins.
     */
    public static String calloutText(int call, int value) {
        return switch (call) {
            case BowlingLaneBlockEntity.CALL_GUTTER -> tr("call.gutter");
            case BowlingLaneBlockEntity.CALL_SPLIT -> tr("call.split");
            case BowlingLaneBlockEntity.CALL_MISS -> tr("call.miss");
            case BowlingLaneBlockEntity.CALL_DOUBLE -> tr("call.double");
            case BowlingLaneBlockEntity.CALL_SPARE -> tr("call.spare");
            // A streak of 5 or more names its length, for example 6 gives "call.in_a_row" with 6;
            // exactly 4 has its own name; anything lower is a turkey.
            case BowlingLaneBlockEntity.CALL_TURKEY -> value >= 5 ? tr("call.in_a_row", value) : value == 4 ? tr("call.hambone") : tr("call.turkey");
            case BowlingLaneBlockEntity.CALL_STRIKE -> tr("call.strike");
            case BowlingLaneBlockEntity.CALL_PINS -> tr(value == 1 ? "call.pin" : "call.pins", value);
            default -> "";
        };
    }

    /**
     * Colours are ARGB. The gold returned for strike, double and turkey is also matched in hud()
     * to switch to rainbow text, so changing it here changes that test.
     */
    public static int calloutColor(int call) {
        if (call == BowlingLaneBlockEntity.CALL_STRIKE || call == BowlingLaneBlockEntity.CALL_DOUBLE
                || call == BowlingLaneBlockEntity.CALL_TURKEY) return 0xFFFFD54F;
        if (call == BowlingLaneBlockEntity.CALL_GUTTER || call == BowlingLaneBlockEntity.CALL_MISS) return 0xFFFF5252;
        if (call == BowlingLaneBlockEntity.CALL_SPARE) return 0xFF39FF6A;
        if (call == BowlingLaneBlockEntity.CALL_SPLIT) return 0xFFFFB74D;
        return 0xFF3EF0FF;
    }

    /**
     * Charge in [0,1] while the bowling ball is being drawn, or -1 when not charging.
     */
    public static float charge() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.player.isUsingItem() || !mc.player.getUseItem().is(ModItems.BOWLING_BALL)) {
            return -1f;
        }
        // Full charge at 30 ticks (1.5 s).
        return Math.min(1f, mc.player.getTicksUsingItem() / 30f);
    }

    /**
     * The throw you're lining up this instant, or {@code null} if you aren't
     * charging as the bowler at this lane. The line is taken live; the angle
     * and spin come from the draw.
     */
    public static BowlingSim.@Nullable Throw aim(BlockPos pos, Direction f) {
        Minecraft mc = Minecraft.getInstance();
        float c = charge();
        // Null unless you are drawing the ball, the lane asked about is the one you play, and the
        // game is active.
        if (c < 0 || mc.player == null || !pos.equals(machine) || !active) return null;

        // The line: the player's sideways offset from the lane's centre.
        Direction right = f.getClockWise();
        double rx = mc.player.getX() - (pos.getX() + 0.5);
        double rz = mc.player.getZ() - (pos.getZ() + 0.5);
        // Projects your offset onto the lane's right-hand axis, so positive means right of centre.
        // For example, facing north the right is east, and standing 1.2 blocks east of the block
        // centre gives a line of 1.2.
        double line = rx * right.getStepX() + rz * right.getStepZ();

        // The angle: the heading at the start of the draw, relative to the lane.
        double aim = Mth.wrapDegrees(chargeYaw - f.toYRot());
        // The starting heading is held to within 9 degrees either side of straight down the lane.
        aim = Mth.clamp(aim, -9.0, 9.0);

        // The spin: how far the view turned during the draw, signed, 30 degrees = full.
        double spin = Mth.clamp(Mth.wrapDegrees(mc.player.getYRot() - chargeYaw) / 30.0, -1.0, 1.0);

        // Speed grows with the charge.
        double speed = 2.4 + (5.6 - 2.4) * c;
        return new BowlingSim.Throw(line, Math.toRadians(aim), speed, spin).clamp();
    }

    // --- the power+spin meter ---------------------------------------------

    private static String spinLabel(double spin) {
        // Below 0.08 either way counts as no spin; otherwise it is shown as a percentage, for
        // example 0.42 gives 42.
        if (Math.abs(spin) < 0.08) return tr("spin_none");
        return tr(spin > 0 ? "spin_right" : "spin_left", Math.round(Math.abs(spin) * 100));
    }

    private static double spinNow(Minecraft mc) {
        // Same formula as the spin in aim(), so the meter shows the spin that would be thrown.
        return mc.player == null ? 0 : Mth.clamp(Mth.wrapDegrees(mc.player.getYRot() - chargeYaw) / 30.0, -1.0, 1.0);
    }

    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        long now = System.currentTimeMillis();
        Font font = mc.font;

        // The end summary stays up for 6 s after the game ends.
        boolean showEnd = !active && endShownMs > 0 && now - endShownMs < 6000;
        if (!active && !showEnd) return;

        int w = 180, h = 30;
        int x0 = (g.guiWidth() - w) / 2;
        int y0 = g.guiHeight() - 59 - h - 10;
        int accent = 0xFF9B5CFF;
        g.fill(x0, y0, x0 + w, y0 + h, 0xC0080614);
        g.outline(x0, y0, w, h, accent);

        g.text(font, tr("hud_title"), x0 + 5, y0 + 4, ArcadeFrame.rainbow(now, 0f), true);

        if (showEnd) {
            String sc = String.valueOf(endScore);
            g.text(font, sc, x0 + w - 5 - font.width(sc), y0 + 4, 0xFFFFD54F, true);
            String t = tr("hud_end", endTickets, endStrikes);
            g.centeredText(font, t, x0 + w / 2, y0 + 17, endTickets > 0 ? ArcadeFrame.rainbow(now, 0.3f) : 0xFF8A93A8);
            if (endRank == 0) ArcadeFrame.scaledText(g, font, tr("high_score"),
                    g.guiWidth() / 2f, y0 - 14, 1f, ArcadeFrame.rainbow(now, 0.6f), true);
            return;
        }

        int sc = score;
        String status = tr("hud_hint");
        int statusColor = 0xFF8A93A8;
        // Once the lane's block entity is loaded, its running total and frame replace the packet
        // score; until then the packet score and the generic hint are shown.
        if (machine != null && mc.level.getBlockEntity(machine) instanceof BowlingLaneBlockEntity be) {
            BowlingScore s = be.score();
            sc = s.runningTotal();
            int[] p = s.position();
            // Frame and roll are zero-based here; the frame shown never goes past 10.
            status = tr("hud_frame", Math.min(10, p[0] + 1), p[1] + 1);
            // While the lane is not READY, the status shows the wait message in the dim grey.
            if (be.phase() != BowlingLaneBlockEntity.READY) status = tr("hud_wait");
            else statusColor = 0xFFE6ECFF;
        }
        String scs = String.valueOf(sc);
        g.text(font, scs, x0 + w - 5 - font.width(scs), y0 + 4, 0xFFFFD54F, true);
        g.text(font, status, x0 + 5, y0 + 17, statusColor, false);
        // Controls gloss on the status row's right.
        String hint = tr("hud_controls");
        g.text(font, hint, x0 + w - 5 - font.width(hint), y0 + 17, 0xFF8A93A8, false);

        // Power + spin meters while charging.
        float c = charge();
        if (c >= 0) {
            int mw = 90, mh = 5;
            int mx = (g.guiWidth() - mw) / 2, my = g.guiHeight() / 2 + 12;
            g.fill(mx - 1, my - 1, mx + mw + 1, my + mh + 1, 0xC0000000);
            // For example, half charge fills 45 of the 90 px.
            int fillW = Math.round(mw * c);
            // Green fades to gold over the first half of the charge, then gold to red; at 0.75 the
            // colour is halfway from gold to red.
            int col = c < 0.5f ? ArcadeFrame.lerpColor(0xFF39FF6A, 0xFFFFD54F, c * 2f)
                    : ArcadeFrame.lerpColor(0xFFFFD54F, 0xFFFF5252, (c - 0.5f) * 2f);
            g.fill(mx, my, mx + fillW, my + mh, col);
            g.fill(mx, my, mx + fillW, my + 1, 0x60FFFFFF);

            // The spin row: a slider centred on no spin, filling toward
            // the side the view is turning.
            int sy = my + mh + 4;
            g.fill(mx - 1, sy - 1, mx + mw + 1, sy + 4, 0xC0000000);
            g.fill(mx + mw / 2, sy - 2, mx + mw / 2 + 1, sy + 5, 0xFFFFFFFF); // centre
            double spin = spinNow(mc);
            // Each side of the centre line is 45 px, so full spin one way fills one whole half.
            int sw = (int) Math.round(spin * mw / 2.0);
            int scol = ArcadeFrame.lerpColor(0xFF3EF0FF, 0xFFFF3EC8, (float) Math.abs(spin));
            if (sw > 0) g.fill(mx + mw / 2 + 1, sy, mx + mw / 2 + 1 + sw, sy + 3, scol);
            else if (sw < 0) g.fill(mx + mw / 2 + sw, sy, mx + mw / 2, sy + 3, scol);
            String label = tr("power_spin", Math.round(c * 100), spinLabel(spin));
            g.centeredText(font, label, g.guiWidth() / 2, sy + 7, 0xFFFFFFFF);
        }

        // The callout: a big announcement over the lane for 1.6 s, fading out in the last 0.4 s.
        long age = now - calloutMs;
        // A calloutMs of 0 means no callout yet, since reset() zeroes it.
        if (calloutMs > 0 && age < 1600) {
            // The scale starts at 2.5 and eases down to 2.0 over the first 300 ms.
            float pulse = 2.0f + 0.5f * (float) Math.max(0, 1.0 - age / 300.0);
            // Alpha falls from 255 at 1200 ms to 0 at 1600 ms; at 1400 ms it is 127. It is later
            // held at no less than 8.
            int alpha = age > 1200 ? (int) (255 * (1.0f - (age - 1200) / 400f)) : 255;
            // Gold callouts (strike, double, turkey) are drawn in the rainbow instead.
            int color = calloutColor == 0xFFFFD54F ? ArcadeFrame.rainbow(now, 0f) : calloutColor;
            ArcadeFrame.scaledText(g, font, calloutText,
                    g.guiWidth() / 2f, g.guiHeight() / 2f - 46, pulse,
                    ArcadeFrame.withAlpha(color & 0xFFFFFF, Math.max(8, alpha)), true);
        }
    }

    /**
     * A state without FACING is treated as facing north.
     */
    static Direction facing(BlockState state) {
        return state.hasProperty(BowlingAlleyBlock.FACING)
                ? state.getValue(BowlingAlleyBlock.FACING) : Direction.NORTH;
    }
}
