package com.example.client;

import com.example.block.entity.AirHockeyBlockEntity;
import com.example.block.entity.BowlingLaneBlockEntity;
import com.example.block.entity.HoopMachineBlockEntity;
import com.example.block.entity.SkeeLaneBlockEntity;
import com.example.block.entity.WhackMachineBlockEntity;
import com.example.network.SessionNetworking;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * The single client-side source of truth for what session the local player is in, and how they
 * leave it.
 */
public final class ClientSessionGuard {

    /** Sneak-hold ticks required to leave a session (≈1.5 s). */
    public static final int HOLD_TICKS = 30;
    /** Held this many ticks → the HUD progress bar shows. */
    private static final int SHOW_AFTER = 5;

    private static int sneakTicks;
    private static boolean sneakLatched; // a quit already fired for this hold — swallow until release
    private static boolean wasPaused;
    private static boolean wasActive;
    private static long activeSinceMs;   // when a session last became active
    /**
     * Counts ticks spent out of reach in steps of 10, because the check only runs every 10th tick.
     */
    private static int farTicks;
    private static @Nullable ResourceKey<Level> lastDim;

    /**
     * Position of the Whack machine the local player is active on, found by a nearby scan, or null.
     */
    private static @Nullable BlockPos whackPos;

    /** Background near-scan cadence counter (every 10 ticks). */
    private static int whackScan;

    private ClientSessionGuard() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(ClientSessionGuard::tick);
        // Start clean on both disconnect and join.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetAll(client));
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> resetAll(client));
        HudElementRegistry.addLast(
                Identifier.fromNamespaceAndPath("minigamesarcade", "session_guard"),
                ClientSessionGuard::hud);
    }

    /** Clear every client session handler without notifying the server. */
    public static void resetAll(Minecraft mc) {
        ClientBowling.reset();
        ClientHoop.reset();
        ClientSkee.reset();
        ClientAirHockey.reset();
        PhotoSession.reset(mc);
        whackPos = null;
        sneakTicks = 0;
        sneakLatched = false;
        farTicks = 0;
        wasActive = false;
        lastDim = null;
    }

    /** The machine the local player is bound to, or null. */
    private static @Nullable BlockPos sessionPos() {
        // The order decides which position wins if more than one handler reports one, and whackPos
        // is checked last.
        BlockPos p = ClientBowling.playingAt();
        if (p == null) p = ClientHoop.playingAt();
        if (p == null) p = ClientSkee.playingAt();
        if (p == null) p = ClientAirHockey.playingAt();
        if (p == null) p = whackPos;
        return p;
    }

    private static boolean sessionActive() {
        // A photo session counts as active without a machine position, so sneak-hold applies to it
        // but the pause quit and the reach guard do not.
        return sessionPos() != null || PhotoSession.active();
    }

    /**
     * Looks for a nearby active Whack machine bound to the local player, keeping the last one found
     * while it stays valid.
     */
    private static void scanWhack(Minecraft mc) {
        if (mc.player == null || mc.level == null) {
            whackPos = null;
            return;
        }
        // A machine is matched to the local player by plain-text name against be.player().
        String me = mc.player.getPlainTextName();
        if (whackPos != null) {
            // Still valid if that BE is present, active, and bound to us.
            if (mc.level.getBlockEntity(whackPos) instanceof WhackMachineBlockEntity be
                    && be.active() && me.equals(be.player())) {
                return;
            }
            whackPos = null;
        }
        BlockPos c = mc.player.blockPosition();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Scans a 9×9 area over 4 layers (dy -2..1), 324 positions, and keeps the first match in
        // loop order.
        for (int dy = -2; dy <= 1; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                for (int dz = -4; dz <= 4; dz++) {
                    m.set(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
                    if (mc.level.getBlockEntity(m) instanceof WhackMachineBlockEntity be
                            && be.active() && me.equals(be.player())) {
                        // immutable() is needed because m is reused for every probe.
                        whackPos = m.immutable();
                        return;
                    }
                }
            }
        }
    }

    private static void send(int reason) {
        // Nothing is sent when the server has no receiver for QuitPayload.
        if (ClientPlayNetworking.canSend(SessionNetworking.QuitPayload.TYPE)) {
            ClientPlayNetworking.send(new SessionNetworking.QuitPayload(reason));
        }
    }

    /** Leave whatever's active (client handlers + bound server state + a photo session). */
    private static void leave(Minecraft mc, int reason) {
        boolean photo = PhotoSession.active();
        // sessionPos() is read before the handlers and whackPos are cleared below, so a bound
        // machine still sends the quit.
        if (sessionPos() != null) send(reason);
        if (photo) PhotoSession.cancel(mc, "cancelled");
        ClientBowling.reset();
        ClientHoop.reset();
        ClientSkee.reset();
        ClientAirHockey.reset();
        whackPos = null;
    }

    private static boolean machineMissing(Minecraft mc, BlockPos pos) {
        // A missing level or an unloaded chunk counts as present, so the guard does not release on
        // blocks it cannot see.
        if (mc.level == null || !mc.level.isLoaded(pos)) return false;
        BlockEntity be = mc.level.getBlockEntity(pos);
        // Each handler's position must still hold its own block-entity type. A Whack position
        // falls through to false because scanWhack already drops a stale one.
        if (pos.equals(ClientBowling.playingAt())) return !(be instanceof BowlingLaneBlockEntity);
        if (pos.equals(ClientHoop.playingAt())) return !(be instanceof HoopMachineBlockEntity);
        if (pos.equals(ClientSkee.playingAt())) return !(be instanceof SkeeLaneBlockEntity);
        if (pos.equals(ClientAirHockey.playingAt())) return !(be instanceof AirHockeyBlockEntity);
        return false;
    }

    private static void tick(Minecraft mc) {
        if (mc.player == null || mc.level == null) return;
        // Changing dimension ends the session.
        ResourceKey<Level> dim = mc.level.dimension();
        // lastDim is null after a reset, so the first tick after a join is not treated as a
        // dimension change.
        if (lastDim != null && !lastDim.equals(dim)) leave(mc, SessionNetworking.REASON_FAILSAFE);
        lastDim = dim;
        // Refresh the Whack machine handle every 10 ticks.
        if (++whackScan % 10 == 0) scanWhack(mc);
        boolean active = sessionActive();
        // Marks the false-to-true edge, and the HUD shows the hold-sneak hint for 5 s from then.
        if (active && !wasActive) activeSinceMs = System.currentTimeMillis();
        wasActive = active;
        boolean paused = mc.gui.screen() instanceof PauseScreen;
        if (!active) {
            sneakTicks = 0;
            farTicks = 0;
            wasPaused = paused;
            // sneak free again only after physical release
            sneakLatched = sneakLatched && mc.options.keyShift.isDown();
            return;
        }
        // Opening the pause menu leaves a bound session when the config allows it.
        if (paused && !wasPaused && ArcadeClientConfig.escQuitsSessions && sessionPos() != null) {
            leave(mc, SessionNetworking.REASON_MENU);
            // Recording the pause here keeps the same open pause screen from firing again on the
            // next tick.
            wasPaused = true;
            return;
        }
        wasPaused = paused;
        // Holding sneak leaves the session, but not while a screen is open or an item is in use.
        boolean sneak = mc.gui.screen() == null && mc.options.keyShift.isDown()
                && !mc.player.isUsingItem();
        if (!sneak) {
            sneakLatched = false;
            sneakTicks = 0;
        } else if (!sneakLatched && ++sneakTicks >= HOLD_TICKS) {
            sneakLatched = true;
            sneakTicks = 0;
            leave(mc, SessionNetworking.REASON_SNEAK);
            return;
        }
        // Soft reach guard: too far for several seconds, or the machine is gone → release.
        BlockPos pos = sessionPos();
        // Distance is squared against 12 × 12 = 144 from the block centre. Six consecutive
        // out-of-range checks bring farTicks to 60, about 3 s at 20 tps.
        if (pos != null && mc.player.tickCount % 10 == 0) {
            double far = 12.0;
            boolean away = mc.player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)
                    > far * far;
            farTicks = away ? farTicks + 10 : 0;
            if (machineMissing(mc, pos) || farTicks >= 60) leave(mc, SessionNetworking.REASON_FAILSAFE);
        }
    }

    // --- HUD: the sneak-hold progress bar ---

    private static void hud(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        // This uses wasActive from the last tick rather than recomputing the session state.
        if (mc.player == null || !wasActive || mc.gui.screen() != null) return;
        int cx = g.guiWidth() / 2;
        int y = g.guiHeight() / 2 + 34;
        if (sneakTicks >= SHOW_AFTER) {
            // t starts at 5/30 ≈ 0.17 when the bar appears and reaches 1 at 30 ticks. The same
            // value drives the yellow-to-red blend.
            float t = Math.min(1f, sneakTicks / (float) HOLD_TICKS);
            int w = 80;
            // The backdrop extends one pixel past the 80×3 fill on every side.
            g.fill(cx - w / 2 - 1, y - 1, cx + w / 2 + 1, y + 4, 0xC0000000);
            g.fill(cx - w / 2, y, cx - w / 2 + Math.round(w * t), y + 3,
                    ArcadeFrame.lerpColor(0xFFFFD54F, 0xFFFF5252, t));
            g.centeredText(mc.font, Component.translatable("minigamesarcade.session.leaving").getString(), cx, y + 7, 0xFFFFFFFF);
        } else if (System.currentTimeMillis() - activeSinceMs < 5_000L) {
            g.centeredText(mc.font, Component.translatable("minigamesarcade.session.hold_sneak").getString(),
                    cx, y + 7, ArcadeFrame.withAlpha(0xFFFFFF, 176));
        }
    }
}
