package com.example.client;

import com.example.arcade.ArcadeEconomy;
import com.example.arcade.SkeeMeter;
import com.example.block.SkeeBallBlock;
import com.example.block.entity.SkeeLaneBlockEntity;
import com.example.network.SkeeNetworking;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.jspecify.annotations.Nullable;

/**
 * Client half of skee-ball: holding Use while looking at the lane charges a power meter, and
 * releasing it throws the ball, with the player's yaw relative to the lane as aim. State, FX and
 * throw animations arrive from the server via {@link SkeeNetworking}; the client sends the charge
 * state and the throw (lane + hold + aim).
 */
public final class ClientSkee {
    /** Player status from the server — lane block position, or null if not playing. */
    private static @Nullable BlockPos lane;
    private static boolean active;
    /**
     * thrown drives the nine ball pips and the throw gate below; a tenth throw is never started
     * once thrown reaches 9.
     */
    private static int thrown, resolved, score;
    private static boolean inFlight;
    private static boolean charging;
    /** Power meter spec derived from the server's ball seed. */
    private static SkeeMeter.Spec spec = SkeeMeter.spec(0L);
    private static long chargeStartMs, lastThrowMs;
    /** Last ring result of our own throw, shown on the HUD card. */
    private static long lastFxMs;
    private static int lastPoints;
    private static String lastRing = "";
    /** Client-clock stamp and result for the brief post-game summary: set when the server reports
     *  that an active game has ended. */
    private static long endShownMs;
    private static int endScore;
    private static int endTickets;
    /** Last half-sweep of the power meter that ticked a sound; reset to -1 when a charge starts. */
    private static int lastHalfSweep = -1;

    private ClientSkee() {}

    /** The lane block the player is currently playing at, or null. */
    public static @Nullable BlockPos playingAt() {
        // lane can stay set after a game ends, so callers get null unless the server still reports
        // the game as active.
        return active ? lane : null;
    }

    /**
     * Sets charging false directly instead of calling stopCharging, so no charge-off packet is
     * sent. releasedMeter -1 hides the meter ghost, and endShownMs 0 hides the summary card.
     */
    public static void reset() {
        SkeeThrowAnim.clear();
        active = false;
        lane = null;
        charging = false;
        inFlight = false;
        endShownMs = 0;
        releasedMeter = -1.0;
    }

    /** Wire the FX/state receivers and the tick/HUD hooks. */
    public static void register() {
        // Payloads arrive off the client thread; each handler hops onto it with execute, so these
        // static fields are only touched from the client thread.
        ClientPlayNetworking.registerGlobalReceiver(SkeeNetworking.StatePayload.TYPE, (payload, context) ->
                context.client().execute(() -> onState(payload)));
        ClientPlayNetworking.registerGlobalReceiver(SkeeNetworking.FxPayload.TYPE, (payload, context) ->
                context.client().execute(() -> onFx(payload)));
        ClientPlayNetworking.registerGlobalReceiver(SkeeNetworking.AnimPayload.TYPE, (payload, context) ->
                context.client().execute(() -> SkeeThrowAnim.set(payload.entityId(), payload.phase())));
        ClientTickEvents.END_CLIENT_TICK.register(ClientSkee::tick);
        // addLast draws the card after the HUD elements registered before it.
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("minigamesarcade", "skee_hud"),
                ClientSkee::hud);
    }

    private static void onState(SkeeNetworking.StatePayload payload) {
        // Captured before the overwrite so the summary is stamped only on an active-to-inactive
        // change, not on every inactive update.
        boolean wasActive = active;
        lane = payload.lane();
        active = payload.active();
        thrown = payload.thrown();
        resolved = payload.resolved();
        score = payload.score();
        inFlight = payload.inFlight();
        // Rebuilt on every state update, so a charge in progress continues on the new curve.
        spec = SkeeMeter.spec(payload.ballSeed());
        if (!active) {
            stopCharging();
            // A finished game: stamp summary time for the post-game hud glance.
            if (wasActive) {
                endShownMs = System.currentTimeMillis();
                endScore = score;
                // Tickets for the summary are computed locally from the final score.
                endTickets = ArcadeEconomy.skeeTickets(score);
            }
        }
    }

    private static void onFx(SkeeNetworking.FxPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        long now = System.currentTimeMillis();
        // False when lane is null, so observers with no game of their own never touch the HUD
        // card.
        boolean mine = payload.lane().equals(lane);
        // Lane overlays update for every observer; a payload with tickets >= 0 marks the game end,
        // anything else is a ring result (flash + popup).
        if (mc.level.getBlockEntity(payload.lane()) instanceof SkeeLaneBlockEntity be) {
            if (payload.tickets() >= 0) {
                // The end overlay lasts 4.5 s from receipt on this client's clock.
                be.endUntilMs = now + 4500L;
                be.endTickets = payload.tickets();
            } else {
                // Big results of 50 points or more flash for 1.6 s, all others for 0.9 s.
                be.flashUntilMs = now + (payload.points() >= 50 ? 1600L : 900L);
                be.flashColor = ringColor(payload.ring());
                // A zero-point ring shows its translated name instead of "+0".
                String text = payload.points() > 0
                        ? "+" + payload.points()
                        : Component.translatable("minigamesarcade.skee.ring." + payload.ring()).getString();
                be.popups.add(new SkeeLaneBlockEntity.Popup(text, ringColor(payload.ring()),
                        payload.x(), payload.z(), now));
                // Keeps at most six popups by dropping the oldest; list order is arrival order.
                if (be.popups.size() > 6) be.popups.remove(0);
            }
        }
        // Only ring results of our own lane feed the HUD card.
        if (mine && payload.tickets() < 0) {
            lastFxMs = now;
            lastPoints = payload.points();
            lastRing = payload.ring();
        }
    }

    /** Flash color for a ring id — pocket/bullseye/10/20/30/40 keep SkeeMeter.ringColor's
     *  palette; any other id falls back to grey. */
    public static int ringColor(String ring) {
        return switch (ring) {
            // Any id not listed, such as a new ring, renders grey instead of reaching
            // SkeeMeter.ringColor.
            case "pocket", "bullseye", "40", "30", "20", "10" -> SkeeMeter.ringColor(ring);
            default -> 0xFF8A93A8;
        };
    }

    /** Whether the crosshair is on a block of our lane — gate the charge so a stray right-click
     *  elsewhere doesn't start one. */
    private static boolean lookingAtLane(Minecraft mc) {
        // Misses and entity hits never count; only a block hit does.
        if (lane == null || mc.level == null || !(mc.hitResult instanceof BlockHitResult bhr)
                || bhr.getType() != HitResult.Type.BLOCK) return false;
        BlockState state = mc.level.getBlockState(bhr.getBlockPos());
        // Any block whose start position maps to our lane counts, not just the block at lane
        // itself.
        return state.getBlock() instanceof SkeeBallBlock
                && SkeeBallBlock.startPos(state, bhr.getBlockPos()).equals(lane);
    }

    /** Meter value of the current charge at the given client-clock {@code nowMs}. */
    public static float power(long nowMs) {
        // Only meaningful while charging; chargeStartMs is stale otherwise.
        return (float) SkeeMeter.meter(spec, nowMs - chargeStartMs);
    }

    /** Aim from the player's yaw relative to the lane's facing, clamped to ±12 degrees and
     *  returned in radians; 0 when there is no lane to aim at. */
    private static float aimRadians(Minecraft mc) {
        if (lane == null || mc.level == null || mc.player == null) return 0f;
        BlockState state = mc.level.getBlockState(lane);
        if (!(state.getBlock() instanceof SkeeBallBlock)) return 0f;
        Direction f = state.getValue(SkeeBallBlock.FACING);
        // wrapDegrees folds the difference into -180..180, so yaw -170 against facing 180 gives
        // 10, not -350. Yaw 110 against 90 gives 20, clamped to 12, about 0.209 rad.
        float deg = Mth.wrapDegrees(mc.player.getYRot() - f.toYRot());
        deg = Mth.clamp(deg, -12.0f, 12.0f);
        return (float) Math.toRadians(deg);
    }

    /** Meter value at the last release for the HUD ghost — {@code -1} = nothing thrown. */
    private static double releasedMeter = -1.0;
    private static long releasedMs;
    /** The spec charged with and the aim/hold locked at release, so the ghost replays the same curve. */
    private static SkeeMeter.Spec releasedSpec = spec;
    private static double releasedAim;
    private static long releasedHold;

    /** Size of the HUD power meter in pixels. */
    private static final int METER_H = 92;
    private static final int METER_W = 10;

    private static void stopCharging() {
        // Makes repeated calls free: the pose reset and the charge-off packet go out once per
        // charge.
        if (!charging) return;
        charging = false;
        // Back to walking — clear our own charge pose and tell the server.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) SkeeThrowAnim.set(mc.player.getId(), SkeeNetworking.ANIM_IDLE);
        if (lane != null && mc.getConnection() != null) {
            ClientPlayNetworking.send(new SkeeNetworking.ChargePayload(lane, false));
        }
    }

    private static void tick(Minecraft mc) {
        // Leaving or losing the game cancels any charge every tick.
        if (!active || lane == null || mc.player == null) { stopCharging(); return; }
        long now = System.currentTimeMillis();
        boolean down = mc.options.keyUse.isDown();
        // A throw needs no open screen, no ball rolling, under nine balls thrown and 600 ms since
        // the last release.
        boolean ready = mc.gui.screen() == null && !inFlight
                && thrown < 9 && now - lastThrowMs >= 600L;
        // --- holding Use while looking at the lane starts the charge ---
        if (!charging && down && ready && lookingAtLane(mc)) {
            charging = true;
            chargeStartMs = now;
            lastHalfSweep = -1;
            // Show our own charge pose right away.
            SkeeThrowAnim.set(mc.player.getId(), SkeeNetworking.ANIM_CHARGE);
            ClientPlayNetworking.send(new SkeeNetworking.ChargePayload(lane, true));
        }
        // Once started, looking away does not cancel the charge; only a screen or release ends it.
        if (!charging) return;
        // --- a screen opened mid-charge: cancel the charge ---
        if (mc.gui.screen() != null) { stopCharging(); return; }
        // Tick a soft hat each time the meter crosses into a new half-sweep so the cadence is audible.
        {
            // Pitch alternates 1.2 and 1.8 between even and odd half-sweeps at volume 0.25.
            int half = SkeeMeter.halfSweep(spec, now - chargeStartMs);
            if (half != lastHalfSweep) {
                lastHalfSweep = half;
                mc.getSoundManager().play(SimpleSoundInstance.forUI(
                        SoundEvents.NOTE_BLOCK_HAT.value(), half % 2 == 0 ? 1.2f : 1.8f, 0.25f));
            }
        }
        // --- released: roll it ---
        if (!down) {
            // Clamped to 60..20000 ms, so a 25 s hold is sent as 20000 and fits the int cast
            // below.
            long hold = Math.max(60L, Math.min(20000L, now - chargeStartMs));
            // A press shorter than the minimum hold doesn't count as a throw: cancel the charge.
            if (now - chargeStartMs < 60L) {
                stopCharging();
                return;
            }
            charging = false;
            // Starts the 600 ms cooldown checked by ready.
            lastThrowMs = now;
            // Uses the clamped hold that is also sent, so the ghost needle shows the value
            // actually thrown.
            releasedMeter = SkeeMeter.meter(spec, hold);
            releasedMs = now;
            releasedSpec = spec;
            releasedAim = SkeeMeter.clampAim(aimRadians(mc));
            releasedHold = hold;
            // Set locally so no second charge can start before the server's next state update.
            inFlight = true;
            // Throw pose and arm swing right away.
            SkeeThrowAnim.set(mc.player.getId(), SkeeNetworking.ANIM_THROW);
            mc.player.swing(InteractionHand.MAIN_HAND);
            ClientPlayNetworking.send(new SkeeNetworking.ThrowPayload(lane, (int) hold, aimRadians(mc)));
        }
    }

    // ===================================================================================
    // HUD — a card above the hotbar: title + score header, balls-left pips + next-tier call in
    // the body, and (while charging or just after a throw) the power meter.
    // ===================================================================================

    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        long now = System.currentTimeMillis();
        // Post-game: keep the card up for a beat (tickets + "play again") instead of popping.
        boolean showEnd = !active && now - endShownMs < 5_000;
        if ((!active && !showEnd) || mc.player == null) return;
        Font font = mc.font;
        int w = 168, h = 46;
        // Centered: a 320-wide GUI gives x0 = 76.
        int x0 = (g.guiWidth() - w) / 2;
        // Sits above the hotbar area at the bottom of the screen.
        int y0 = g.guiHeight() - 59 - h - 10;
        int accent = 0xFFFF3EC8;

        g.fill(x0, y0, x0 + w, y0 + h, 0xC0080614);
        g.outline(x0, y0, w, h, ArcadeFrame.withAlpha(accent, 0xFF));
        g.outline(x0 + 1, y0 + 1, w - 2, h - 2, ArcadeFrame.withAlpha(accent, 0x55));

        // Header: rainbow title + live score top-right.
        String title = Component.translatable("minigamesarcade.skee.hud_title").getString();
        g.text(font, title, x0 + 5, y0 + 4, ArcadeFrame.rainbow(now, 0f), true);
        String sc = String.valueOf(showEnd ? endScore : score);
        g.text(font, sc, x0 + w - 5 - font.width(sc), y0 + 4, 0xFFFFD54F, true);

        if (showEnd) {
            String t = Component.translatable("minigamesarcade.skee.hud_end", endTickets).getString();
            g.centeredText(font, t, x0 + w / 2, y0 + 19,
                    endTickets > 0 ? ArcadeFrame.rainbow(now, 0.3f) : 0xFF8A93A8);
            g.centeredText(font, Component.translatable("minigamesarcade.skee.hud_again").getString(),
                    x0 + w / 2, y0 + 32, 0xFF8A93A8);
            return;
        }

        // Balls-left pips: a bright disc with a highlight = still to throw, a dark disc = thrown.
        for (int i = 0; i < 9; i++) {
            // Pip centers sit 9 px apart from x0+9; the ninth lands at x0+81.
            float cx = x0 + 9 + i * 9;
            boolean left = i >= thrown;
            ArcadeFrame.disc(g, cx, y0 + 18.5f, 3.5f, left ? 0xFFFFE082 : 0xFF3A3550);
            if (left) ArcadeFrame.disc(g, cx - 1f, y0 + 17.5f, 1.2f, 0xFFFFFFFF);
        }

        // Next payout tier, right-aligned.
        String next = nextTier(score);
        g.text(font, next, x0 + w - 5 - font.width(next), y0 + 15, 0xFF8A93A8, true);

        int my = y0 + 28;
        // The meter draws while charging, and briefly after a release, fading out.
        boolean showRelease = !charging && releasedMeter >= 0
                && now - releasedMs < 900L;
        if (charging || showRelease) drawThrowHud(g, mc, font, now);
        if (charging) {
            // While charging, the zone legend.
            String hint = Component.translatable("minigamesarcade.skee.hud_zones").getString();
            g.centeredText(font, hint, x0 + w / 2, my + 2, 0xFF8A93A8);
        } else if (now - lastFxMs < 1800 && lastFxMs > 0) {
            String r = Component.translatable("minigamesarcade.skee.ring." + lastRing).getString()
                    + (lastPoints > 0 ? "  +" + lastPoints : "");
            // Scale starts at 1.15 and eases to 1.0 over 400 ms; 200 ms in gives 1.075.
            float pop = 1.0f + 0.15f * (float) Math.max(0, 1.0 - (now - lastFxMs) / 400.0);
            ArcadeFrame.scaledText(g, font, r, x0 + w / 2f, my + 2, pop, ringColor(lastRing), true);
        } else {
            String key = inFlight ? "minigamesarcade.skee.hud_rolling" : "minigamesarcade.skee.hud_hint";
            String hint = Component.translatable(key).getString();
            g.centeredText(font, hint, x0 + w / 2, my + 2,
                    inFlight ? 0xFF8A93A8 : ArcadeFrame.withAlpha(0xFF3EF0FF, 0xFF));
        }
    }

    /** The power meter beside the crosshair: uses the live charge while charging, otherwise the
     *  values locked at release, fading out after the throw. */
    private static void drawThrowHud(GuiGraphicsExtractor g, Minecraft mc, Font font, long now) {
        int cx = g.guiWidth() / 2;
        int cy = g.guiHeight() / 2;
        // A vertical bar colored by the ring each meter value would land in for the current aim;
        // pocket and bullseye zones stay bright, the rest are dimmed. A needle marks the meter value.
        SkeeMeter.Spec sp = charging ? spec : releasedSpec;
        long hold = charging ? now - chargeStartMs : releasedHold;
        double aim = charging ? SkeeMeter.clampAim(aimRadians(mc)) : releasedAim;
        float m = charging ? power(now) : (float) releasedMeter;
        // Fades linearly over 900 ms; at 450 ms alpha is 127, and later values clamp to 0.
        float fade = charging ? 1f : 1f - (now - releasedMs) / 900f;
        int alpha = (int) (255 * Math.max(0f, fade));
        // The bar sits 34 px right of the crosshair and is vertically centered; row 0 is the
        // bottom.
        int mx = cx + 34, top = cy - METER_H / 2, bottom = top + METER_H;
        // Dark backing, fading with the released ghost.
        g.fill(mx - 2, top - 2, mx + METER_W + 2, bottom + 2, ArcadeFrame.withAlpha(0x000000, (int) (0xC0 * fade)));
        // Colored bar, drawn as one fill per run of equal color; also track the highlighted band.
        int runStart = 0, runColor = 0; // row where the current run starts; its color (0 = none)
        int bandLo = -1, bandHi = -1, bandColor = 0;
        // Runs one row past the bar so the final color run is flushed.
        for (int row = 0; row <= METER_H; row++) {
            int color = 0;
            if (row < METER_H) {
                // Samples the middle of each row: row 0 is 0.5/92, about 0.005.
                double mv = (row + 0.5) / METER_H;
                // Rings depend on aim, so the bar recolors as the player turns.
                String ring = SkeeMeter.ringFor(aim, SkeeMeter.curve(sp, mv, hold));
                int c = SkeeMeter.ringColor(ring);
                // Pocket and bullseye keep full color; other rings are darkened halfway.
                color = ArcadeFrame.lerpColor(c, 0xFF101018, "bullseye".equals(ring) || "pocket".equals(ring) ? 0.0f : 0.5f);
                if ("pocket".equals(ring) || ("bullseye".equals(ring) && bandColor != 0xFFFF4FD8)) {
                    // The band restarts when its color changes, so the glow spans from the latest
                    // change to the last highlighted row.
                    if (bandLo < 0 || color != bandColor) {
                        bandLo = row;
                        bandColor = SkeeMeter.ringColor(ring);
                    }
                    bandHi = row;
                }
            }
            // Runs with color 0 are skipped. The run's own alpha is replaced by the fade alpha.
            if (row == METER_H || color != runColor) {
                if (row > runStart && runColor != 0) g.fill(mx, bottom - row, mx + METER_W,
                        bottom - runStart, ArcadeFrame.withAlpha(runColor & 0xFFFFFF, alpha));
                runStart = row;
                runColor = color;
            }
        }
        // Pulsing glow on both sides of the highlighted band.
        if (bandLo >= 0) {
            // Pulse swings 0..1 with a period of about 942 ms, putting glow alpha between 0x50 and
            // 0xC0 before fading.
            float pulse = 0.5f + 0.5f * (float) Math.sin(now / 150.0);
            int glow = ArcadeFrame.withAlpha(bandColor & 0xFFFFFF, (int) ((0x50 + 0x70 * pulse) * fade));
            g.fill(mx - 2, bottom - bandHi - 1, mx, bottom - bandLo + 1, glow);
            g.fill(mx + METER_W, bottom - bandHi - 1, mx + METER_W + 2, bottom - bandLo + 1, glow);
        }
        // Faint highlight strip along the left edge of the bar.
        g.fill(mx, top, mx + 2, bottom, ArcadeFrame.withAlpha(0xFFFFFF, (int) (0x30 * fade)));
        // The needle with end marks, and the percentage next to it.
        int ny = bottom - Math.round(m * METER_H);
        int needle = ArcadeFrame.withAlpha(0xFFFFFF, alpha);
        g.fill(mx - 4, ny - 1, mx + METER_W + 4, ny + 1, needle);
        g.fill(mx - 6, ny - 2, mx - 4, ny + 2, needle);
        g.fill(mx + METER_W + 4, ny - 2, mx + METER_W + 6, ny + 2, needle);
        String pct = Math.round(m * 100) + "%";
        g.text(font, pct, mx + METER_W + 8, ny - 4, ArcadeFrame.withAlpha(0xFFFFFF, alpha), true);
        // %+.0f always prints a sign, e.g. +7° or -12°.
        String aimText = String.format("%s %+.0f°", Component.translatable("minigamesarcade.skee.aim").getString(), Math.toDegrees(aim));
        g.centeredText(font, aimText, mx + METER_W / 2, bottom + 5, ArcadeFrame.withAlpha(0xDDDDDD, alpha));
    }

    /** The score to hit for the next payout tier and its tickets, or the top-tier call. */
    private static String nextTier(int s) {
        // Returns the first tier in list order whose minimum exceeds s; past every tier, the
        // top-tier line.
        for (ArcadeEconomy.Tier t : ArcadeEconomy.SKEE_TIERS) {
            if (s < t.minScore()) return Component.translatable("minigamesarcade.skee.hud_next", t.minScore(), t.tickets()).getString();
        }
        return Component.translatable("minigamesarcade.skee.hud_max").getString();
    }
}
