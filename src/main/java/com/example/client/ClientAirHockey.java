package com.example.client;

import com.example.arcade.AirHockeySim;
import com.example.block.AirHockeyBlock;
import com.example.block.entity.AirHockeyBlockEntity;
import com.example.network.AirHockeyNetworking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/**
 * Client side of the air hockey table: state feed, puck extrapolation, mallet aiming,
 * player HUD and seat tracking. Between server snapshots the client extrapolates the
 * puck with AirHockeySim and eases out any correction instead of snapping.
 */
public final class ClientAirHockey {
    /** A feed silent this long is no longer extrapolated. */
    private static final long STALE_MS = 1000L;
    /** Puck prediction correction decays with this time constant. */
    private static final double EASE_MS = 70.0;

    /**
     * A seatSide of -1 means not seated; seatPos is null whenever the side is negative.
     */
    private static @Nullable BlockPos seatPos;
    private static int seatSide = -1;

    private ClientAirHockey() {}

    public static @Nullable BlockPos playingAt() { return seatPos; }

    public static void reset() { seatPos = null; seatSide = -1; }

    public static void register() {
        // Payloads are handled on the client thread, so the static state and block entity fields
        // are only touched there.
        ClientPlayNetworking.registerGlobalReceiver(AirHockeyNetworking.StatePayload.TYPE,
                (payload, ctx) -> ctx.client().execute(() -> onState(payload)));
        ClientPlayNetworking.registerGlobalReceiver(AirHockeyNetworking.SeatPayload.TYPE,
                (payload, ctx) -> ctx.client().execute(() -> {
                    seatSide = payload.side();
                    seatPos = payload.side() >= 0 ? payload.pos() : null;
                }));
        HudElementRegistry.addLast(Identifier.fromNamespaceAndPath("minigamesarcade", "air_hockey_hud"),
                ClientAirHockey::hud);
    }

    public static int seatAt(net.minecraft.core.BlockPos pos) {
        return seatPos != null && seatPos.equals(pos) ? seatSide : -1;
    }

    private static void onState(AirHockeyNetworking.StatePayload payload) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.level == null || !(mc.level.getBlockEntity(payload.pos()) instanceof AirHockeyBlockEntity be)) return;
        long now = System.currentTimeMillis();
        // Same test as fresh().
        boolean fresh = be.hasFeed && now - be.recvMs < STALE_MS;
        // extrapolate the puck's current spot with the local sim, then ease towards the
        // server's arriving snapshot from there instead of snapping
        double[] cur = fresh ? puck(be, now) : null;
        // The mallets as shown now become the next blend's start, so a new snapshot never makes
        // them jump. On a stale feed start equals target, so nothing blends.
        double[] malletNow = {0, 0, 0, 0}; // mallets as currently shown, start of the next blend
        if (fresh) {
            for (int side = 0; side < 2; side++) {
                double[] m = mallet(be, side, now);
                malletNow[side * 2] = m[0];
                malletNow[side * 2 + 1] = m[1];
            }
        } else {
            for (int i = 0; i < 4; i++) malletNow[i] = payload.mallets()[i];
        }
        System.arraycopy(malletNow, 0, be.prevMallets, 0, 4);
        for (int i = 0; i < 4; i++) { be.puck[i] = payload.puck()[i]; be.mallets[i] = payload.mallets()[i]; }
        be.recvMs = now;
        // Cleared here, and set again only when the prediction landed close.
        be.offX = 0; be.offZ = 0;
        if (cur != null && be.puckLive && payload.showPuck()) {
            double ox = cur[0] - be.puck[0];
            double oz = cur[1] - be.puck[1];
            // a gap this wide is a hit, a bend or a reset: show the server truth, no smear
            if (ox * ox + oz * oz < 0.35 * 0.35) { be.offX = ox; be.offZ = oz; }
        }
        // Updated after the check, so a correction needs the puck live in both the old and the new
        // snapshot.
        be.puckLive = payload.showPuck();
        be.hasFeed = true;
    }

    /** True while a board's feed is recent enough to extrapolate from. */
    public static boolean fresh(AirHockeyBlockEntity be, long now) {
        return be.hasFeed && now - be.recvMs < STALE_MS;
    }

    /** Puck extrapolated to now: last snapshot forward through the local sim (at most
     *  2.5 server ticks), plus a correction offset decaying to zero. */
    public static double[] puck(AirHockeyBlockEntity be, long now) {
        double age = Math.max(0.0, now - be.recvMs);
        // Milliseconds become server ticks at 50 ms each. 80 ms gives 1.6 ticks; anything past 125
        // ms is held at 2.5.
        double dt = Math.min(2.5, age / 50.0);
        double[] p = AirHockeySim.predict(be.puck[0], be.puck[1], be.puck[2], be.puck[3], dt);
        // At 70 ms about 37% of the offset remains; at 210 ms about 5%.
        double k = Math.exp(-age / EASE_MS);
        return new double[] { p[0] + be.offX * k, p[1] + be.offZ * k };
    }

    /** Mallet of one side, blended from the previous to the latest snapshot over one server tick. */
    public static double[] mallet(AirHockeyBlockEntity be, int side, long now) {
        // Goes from 0 to 1 over 50 ms; at 25 ms the mallet is halfway between snapshots.
        double k = Math.max(0.0, Math.min(1.0, (now - be.recvMs) / 50.0));
        int i = side * 2;
        return new double[] { be.prevMallets[i] + (be.mallets[i] - be.prevMallets[i]) * k,
                be.prevMallets[i + 1] + (be.mallets[i + 1] - be.prevMallets[i + 1]) * k };
    }

    /** Where this viewer's stick should go: eye ray onto the mallet plane, mapped into the
     *  table's frame and clamped to the player's half. Null: not looking at the table surface. */
    public static double @Nullable [] localAim(AirHockeyBlockEntity be, int side, float partialTick) {
        Player player = net.minecraft.client.Minecraft.getInstance().player;
        if (player == null) return null;
        net.minecraft.world.level.block.state.BlockState state = be.getBlockState();
        net.minecraft.core.Direction facing = state.hasProperty(AirHockeyBlock.FACING)
                ? state.getValue(AirHockeyBlock.FACING) : net.minecraft.core.Direction.NORTH;
        net.minecraft.world.phys.Vec3 eye = player.getEyePosition(partialTick);
        net.minecraft.world.phys.Vec3 look = player.getViewVector(partialTick);
        double planeY = be.getBlockPos().getY() + AirHockeySim.SURFACE_Y + 0.02;
        // Only a clearly downward look can hit the plane; this also keeps the division below away
        // from near-zero look.y.
        if (look.y > -0.02) return null;
        double t = (planeY - eye.y) / look.y;
        // The hit must be in front of the eye and within 12 blocks.
        if (t < 0 || t > 12.0) return null;
        net.minecraft.world.phys.Vec3 centre = AirHockeyBlock.centre(be.getBlockPos(), facing);
        double hx = eye.x + look.x * t - centre.x;
        double hz = eye.z + look.z * t - centre.z;
        net.minecraft.core.Direction right = facing.getClockWise();
        // Projects the hit onto the table axes: lateral along the facing's clockwise side, forward
        // along the facing.
        double lateral = hx * right.getStepX() + hz * right.getStepZ();
        double forward = hx * facing.getStepX() + hz * facing.getStepZ();
        return new double[] { AirHockeySim.clampX(lateral), AirHockeySim.clampZ(side, forward) };
    }

    private static String tr(String key, Object... args) {
        return net.minecraft.network.chat.Component.translatable("minigamesarcade.air_hockey." + key, args).getString();
    }

    private static void hud(net.minecraft.client.gui.GuiGraphicsExtractor g, net.minecraft.client.DeltaTracker delta) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null || mc.level == null || seatPos == null || seatSide < 0) return;
        if (!(mc.level.getBlockEntity(seatPos) instanceof AirHockeyBlockEntity be)) return;
        long now = System.currentTimeMillis();
        long ticksLeft = be.phaseEnd() - mc.level.getGameTime();
        net.minecraft.client.gui.Font font = mc.font;

        // a status pill with both player names and the score, pinned just above the hotbar
        int w = 180, h = 30;
        int x0 = (g.guiWidth() - w) / 2;
        // The pill's bottom sits 69 px above the screen bottom.
        int y0 = g.guiHeight() - 59 - h - 10;
        g.fill(x0, y0, x0 + w, y0 + h, 0xC0080614);
        int mine = seatSide == 0 ? AirHockeyRenderer.SIDE[0] : AirHockeyRenderer.SIDE[1];
        g.outline(x0, y0, w, h, mine);
        // names truncated so they leave room for the score in the middle
        String name0 = shorten(font, be.name(0), 62);
        String name1 = shorten(font, be.name(1), 62);
        g.text(font, name0, x0 + 5, y0 + 4, AirHockeyRenderer.SIDE[0], true);
        g.text(font, name1, x0 + w - 5 - font.width(name1), y0 + 4, AirHockeyRenderer.SIDE[1], true);
        String score = be.score(0) + " : " + be.score(1);
        // Flashes on a 240 ms period during a goal.
        boolean flashing = be.phase() == AirHockeyBlockEntity.GOAL && now / 120 % 2 == 0;
        g.centeredText(font, score, x0 + w / 2, y0 + 4, flashing ? 0xFFFFFFFF : 0xFFFFD54F);
        int line2Color = 0xFF8A93A8; // neutral unless the phase calls for a color
        String line2 = switch (be.phase()) {
            case AirHockeyBlockEntity.WAITING -> {
                line2Color = 0xFF3EF0FF;
                yield tr("hud_waiting",
                        Math.max(0, (ticksLeft + 19) / 20), tr("difficulty." + be.difficulty()));
            }
            case AirHockeyBlockEntity.COUNTDOWN -> { line2Color = 0xFFFFD54F; yield tr("hud_ready"); }
            case AirHockeyBlockEntity.GOAL -> {
                line2Color = be.goalSide() == 0 ? AirHockeyRenderer.SIDE[0] : AirHockeyRenderer.SIDE[1];
                yield tr("board_goal");
            }
            default -> be.suddenDeath() ? tr("board_sudden") : tr("hud_hint");
        };
        g.centeredText(font, line2, x0 + w / 2, y0 + 17, line2Color);

        // big countdown in the middle of the screen during the kickoff lock
        if (be.phase() == AirHockeyBlockEntity.COUNTDOWN && ticksLeft > 0) {
            String num = String.valueOf((ticksLeft + 19) / 20);
            // The number grows from about 2.53 to 3.1 across each second.
            float s = 2.5f + 0.6f * (1f - (ticksLeft % 20) / 20f);
            ArcadeFrame.scaledText(g, font, num, g.guiWidth() / 2f, g.guiHeight() / 2f - 40f,
                    s, 0xFFFFD54F, true);
        } else if (be.phase() == AirHockeyBlockEntity.GOAL) {
            ArcadeFrame.scaledText(g, font, tr("board_goal"), g.guiWidth() / 2f, g.guiHeight() / 2f - 40f,
                    2.4f, be.goalSide() == 0 ? AirHockeyRenderer.SIDE[0] : AirHockeyRenderer.SIDE[1], true);
        }
        if (be.phase() == AirHockeyBlockEntity.WAITING) {
            ArcadeFrame.scaledText(g, font, tr("hud_waiting_hint"), g.guiWidth() / 2f, y0 - 11f,
                    0.75f, 0xFFE6ECFF, false);
        }
    }

    /** Truncates to a pixel width with a trailing ellipsis. */
    private static String shorten(net.minecraft.client.gui.Font font, String name, int maxW) {
        if (font.width(name) <= maxW) return name;
        // The cut leaves room for the two-dot ellipsis within maxW.
        return font.plainSubstrByWidth(name, maxW - font.width("..")) + "..";
    }

    /** Goals needed to win a match. */
    static int winScore() { return 7; }
}
