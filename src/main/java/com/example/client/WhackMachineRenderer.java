/*
 * Draws a whack-a-mole arcade machine block entity on the client. extractRenderState copies the
 * block entity's game, per-hole and leaderboard data into a reused State each frame. submit moves
 * the pose to the block centre at play-surface height, turns it to the block's facing, and draws
 * two things. The first is the table: trim, rising and sinking moles, hit bursts and score popups.
 * The second is the backglass board: posts, backing, frame, timer bar and one of several text
 * screens. Shapes are two-sided coloured quads in a text render type, and labels go through
 * submitText shrunk to fit the board.
 */
package com.example.client;

import com.example.arcade.ScoreEntry;
import com.example.block.WhackMachineBlock;
import com.example.block.entity.WhackMachineBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class WhackMachineRenderer implements BlockEntityRenderer<WhackMachineBlockEntity, WhackMachineRenderer.State> {

    /**
     * Every vertex uses UV (0,0), so each quad takes its colour from the vertex colour times that
     * single texel of this texture.
     */
    private static final Identifier TEX =
        Identifier.fromNamespaceAndPath("minigamesarcade",
            "textures/misc/air_hockey_fx.png");

    /** Play-surface height above the block base. */
    private static final float SURF = 0.6875F;
    /** Depth a fully hidden mole sinks below the surface. */
    private static final float MOLE_H = 0.17F;
    /**
     * Board bounds in the local space set up by submit, which is centred on the block at surface
     * height. The board spans x from -0.47 to 1.47, a width of 1.94, so it reaches into the
     * neighbouring block on the +x side.
     */
    private static final float BOARD_Y0 = 0.3325F;
    private static final float BOARD_Y1 = 0.85249996F;
    private static final float BOARD_Z  = -0.47F;
    private static final float BOARD_X0 = -0.47F;
    private static final float BOARD_X1 = 1.47F;
    /**
     * Frame and accent colours: PURPLE is used while idle, and LIME for an active game, the timer
     * bar and the ticket text.
     */
    private static final int PURPLE    = 0xFFB57BFF;
    private static final int LIME      = 0xFF7CFF4C;

    private final Font font;

    /**
     * Per-frame snapshot filled by extractRenderState, so submit never reads the block entity. The
     * arrays are indexed by hole 0 to 7. now, startTick and endTick are in game ticks, while
     * timeMs is wall-clock milliseconds used for colour cycling and blinking.
     */
    public static class State extends BlockEntityRenderState {
        float yRot;
        boolean active;
        String player = "";
        int score;
        int combo;
        int smashed;
        double now;
        long startTick;
        long endTick;
        final int[] kind = new int[8];
        final long[] up = new long[8];
        final long[] down = new long[8];
        /**
         * A negative value means the hole's mole has not been hit, and every hit check in the
         * drawing code tests for this.
         */
        final long[] hit = new long[8];
        final int[] points = new int[8];
        int lastScore, lastTickets;
        /**
         * Ticks since finishTick; board shows the results screen while this lies in [0, 120).
         */
        double sinceFinish;
        long timeMs;
        final List<ScoreEntry> top = new ArrayList<>();
    }

    public WhackMachineRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.font();
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(WhackMachineBlockEntity be, State s, float partialTick,
                                   Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        // Falls back to NORTH when the block state has no FACING property.
        Direction f = be.getBlockState().hasProperty(WhackMachineBlock.FACING)
            ? be.getBlockState().getValue(WhackMachineBlock.FACING) : Direction.NORTH;
        // Adds 180 degrees to the sign renderer's angle; submit applies the negated value.
        s.yRot = NeonSignRenderer.yRot(f) + 180F;
        // Adding partialTick lets moles and timers move smoothly between server ticks. Without a
        // level, now is 0.
        s.now = be.getLevel() == null ? 0 : be.getLevel().getGameTime() + partialTick;
        s.active = be.active();
        s.player = be.player();
        s.score = be.score();
        s.combo = be.combo();
        s.smashed = be.smashed();
        s.startTick = be.startTick();
        s.endTick = be.endTick();
        // Copies all eight holes, which matches the fixed size of the State arrays.
        for (int i = 0; i < 8; i++) {
            s.kind[i] = be.kind(i);
            s.up[i] = be.up(i);
            s.down[i] = be.down(i);
            s.hit[i] = be.hit(i);
            s.points[i] = be.points(i);
        }
        s.lastScore = be.lastScore();
        s.lastTickets = be.lastTickets();
        s.sinceFinish = s.now - be.finishTick();
        s.timeMs = System.currentTimeMillis();
        // State is reused across frames, so the list must be cleared before refilling or entries
        // would pile up.
        s.top.clear();
        s.top.addAll(be.top());
    }

    /**
     * Keeps drawing when the block's own box is out of view, since the board and trim reach beyond
     * it.
     */
    @Override public boolean shouldRenderOffScreen() { return true; }
    @Override public int getViewDistance() { return 48; }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        // The translation comes before the rotation so the machine turns about the block centre at
        // surface height.
        poseStack.pushPose();
        poseStack.translate(0.5F, SURF, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees(-s.yRot));
        table(s, poseStack, collector);
        board(s, poseStack, collector);
        poseStack.popPose();
    }

    private static float clamp01(double v) {
        return (float) Math.max(0D, Math.min(1D, v));
    }

    // =====================================================================
    //  Table: frame, moles rising/sinking, hit pops.
    // =====================================================================

    private void table(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        // Moles are never lit darker than block light 9. full is the maximum packed light, used
        // for self-lit parts.
        int light = LightCoordsUtil.max(s.lightCoords, LightCoordsUtil.pack(9, 0));
        int full = 15728880;

        collector.submitCustomGeometry(poseStack, RenderTypes.text(TEX), (pose, vc) -> {
            // Trim cycles rainbow colours during play. When idle it is purple with alpha 150 +
            // 80·sin(ms/600), pulsing between 70 and 230.
            int trim = s.active
                ? ArcadeFrame.rainbow(s.timeMs, 0F)
                : ArcadeFrame.withAlpha(0xB57BFF,
                    (int) (150 + 80 * Math.sin((double) s.timeMs / 600D)));
            // Slight lift above the surface plane so the trim is not hidden inside it.
            float y = 0.004F;
            // Frame: front/left/right bands.
            float e = 0.025F;
            // Three thin horizontal bands 0.025 wide: one along the front edge (z 0.475 to 0.5),
            // and two on the left and right edges from z -0.375 to the front.
            flat(pose, vc, -0.5F, y, 0.5F - e, 1.5F, y, 0.5F, trim, full);
            flat(pose, vc, -0.5F, y, -0.375F, -0.5F + e, y, 0.5F, trim, full);
            flat(pose, vc, 1.5F - e, y, -0.375F, 1.5F, y, 0.5F, trim, full);

            for (int i = 0; i < 8; i++) {
                if (s.kind[i] == WhackMachineBlockEntity.NONE) continue;
                // Converts the hole position into this local space: x shifts by -0.5, and z counts
                // back from the front edge at 0.5.
                float cx = (float) WhackMachineBlock.holeA(i) - 0.5F;
                float cz = 0.5F - (float) WhackMachineBlock.holeD(i);

                float rise;
                float squash = 1F;
                // A hit mole stays fully up for 4 ticks while squash grows from 0.45 to 0.55. It
                // then sinks over 3 ticks at squash 0.55; for example, since = 5.5 gives rise 1 -
                // 1.5/3 = 0.5.
                if (s.hit[i] >= 0) {
                    double since = s.now - s.hit[i];
                    if (since < 4D) { rise = 1F; squash = 0.45F + 0.1F * (float) (since / 4D); }
                    else { rise = 1F - clamp01((since - 4D) / 3D); squash = 0.55F; }
                    // Pop burst above the hole.
                    if (since < 3D) {
                        // The burst grows from radius 0.07 toward 0.22 over its 3 ticks, in purple
                        // for decoys and yellow for other kinds.
                        float r = 0.07F + 0.05F * (float) since;
                        int col = s.kind[i] == WhackMachineBlockEntity.DECOY
                            ? 0xFFC060FF : 0xFFFFF27A;
                        star(pose, vc, cx, cz, r, 0.006F, col, full);
                    }
                } else {
                    // An unhit mole rises over RISE_TICKS from its up tick. Once now reaches its
                    // down tick, the sink formula replaces the rise value.
                    rise = clamp01((s.now - s.up[i]) / WhackMachineBlockEntity.RISE_TICKS);
                    if (s.now >= s.down[i]) rise = 1F - clamp01((s.now - s.down[i]) / WhackMachineBlockEntity.SINK_TICKS);
                }
                // A fully sunk mole draws nothing.
                if (rise <= 0F) continue;

                // Only unhit moles wobble sideways by up to 0.012. The i*7 phase offset keeps the
                // holes out of step.
                float wobble = s.hit[i] < 0
                    ? (float) Math.sin((s.now + i * 7) * 0.9D) * 0.012F : 0F;
                // The base sits MOLE_H*(1-rise) below the surface plus 0.005. For example, rise 0
                // gives -0.175 and rise 1 gives -0.005.
                mole(pose, vc, s.kind[i], cx + wobble, cz, -MOLE_H * (1F - rise) - 0.005F,
                    squash, s.timeMs, light);
            }
        });

        // Floating score popups, drawn above the moles (text pass, per hole).
        for (int i = 0; i < 8; i++) {
            // Popups are drawn in a separate text pass, only for holes with a recorded hit.
            if (s.kind[i] == WhackMachineBlockEntity.NONE || s.hit[i] < 0) continue;
            double since = s.now - s.hit[i];
            // Shown from the hit tick until HIT_SHOW_TICKS later.
            if (since < 0D || since > WhackMachineBlockEntity.HIT_SHOW_TICKS) continue;
            int pts = s.points[i];
            // Negative points are red, golden moles gold, and everything else cyan.
            int col = pts < 0 ? 0xFFFF5A5A
                : s.kind[i] == WhackMachineBlockEntity.GOLDEN ? 0xFFFFD54F : 0xFF7CFFEA;
            // A negative value already carries its minus sign, so only positive values get a "+".
            String txt = pts < 0 ? String.valueOf(pts) : "+" + pts;
            poseStack.pushPose();
            poseStack.translate((float) WhackMachineBlock.holeA(i) - 0.5F, 0F,
                0.5F - (float) WhackMachineBlock.holeD(i));
            // The popup floats upward 0.03 per tick from a height of 0.23.
            text(poseStack, collector, txt, 0F, 0.23F + 0.03F * (float) since, 0.009F, 0.4F, col);
            poseStack.popPose();
        }
    }

    /** A mole in its kind's colors; squash < 1 flattens it like a whack. */
    private static void mole(PoseStack.Pose pose, VertexConsumer vc, int kind,
                             float cx, float cz, float y0, float squash, long timeMs, int light) {
        // c0, c1 and c2 colour the bottom, middle and head boxes.
        int c0, c1, c2, eye;
        switch (kind) {
            case WhackMachineBlockEntity.DECOY -> {
                c0 = 0xFF21142E; c1 = 0xFF34204A; c2 = 0xFF2A1A3C; eye = 0xFFC060FF;
            }
            case WhackMachineBlockEntity.GOLDEN -> {
                // Golden moles flash white for one 90 ms step out of every six, which is once per
                // 540 ms.
                boolean glint = (timeMs / 90L) % 6L == 0L;
                c0 = 0xFFE0A800; c1 = glint ? 0xFFFFFFFF : 0xFFFFD54F; c2 = 0xFFFFE98A;
                // Overrides the passed-in light so golden moles always glow at full brightness.
                eye = 0xFF5A3A00; light = 15728880;
            }
            default -> {
                c0 = 0xFF6E7884; c1 = 0xFF8E9AA6; c2 = 0xFFA9B4BE; eye = 0xFF101014;
            }
        }
        // Squashing widens the body. For example, squash 0.45 gives wide = 1 + 0.55*0.6 = 1.33.
        float wide = squash < 1F ? 1F + (1F - squash) * 0.6F : 1F;
        // The three stacked box heights shrink with squash, so the whole mole flattens.
        float h0 = 0.065F * squash, h1 = 0.055F * squash, h2 = 0.05F * squash;
        float y = y0;
        box(pose, vc, cx, cz, 0.068F * wide, 0.050F * wide, y, y + h0, c0, light);
        y += h0;
        box(pose, vc, cx, cz, 0.058F * wide, 0.045F * wide, y, y + h1, c1, light);
        y += h1;
        float hw = 0.047F * wide, hd = 0.042F * wide;
        box(pose, vc, cx, cz, hw, hd, y, y + h2, c2, light);

        // Eyes.
        int eyeLight = kind == WhackMachineBlockEntity.DECOY
            ? 15728880 : light;
        // Eyes sit on the +z face of the head, 0.002 in front of it, between 45% and 80% of the
        // head's height.
        float ez = cz + hd + 0.002F, ey0 = y + h2 * 0.45F, ey1 = y + h2 * 0.8F;
        quad(pose, vc, cx - hw * 0.75F, ey0, ez, cx - hw * 0.3F, ey0, ez,
            cx - hw * 0.3F, ey1, ez, cx - hw * 0.75F, ey1, ez, eye, eyeLight);
        quad(pose, vc, cx + hw * 0.3F, ey0, ez, cx + hw * 0.75F, ey0, ez,
            cx + hw * 0.75F, ey1, ez, cx + hw * 0.3F, ey1, ez, eye, eyeLight);

        // Antennae appear only on non-decoy moles that are not squashed, so a hit mole loses them.
        if (kind != WhackMachineBlockEntity.DECOY && squash >= 1F) {
            // Antennae.
            float top = y + h2;
            int ant = NeonSignRenderer.scaleRgb(c0, 0.8F);
            quad(pose, vc, cx - hw * 0.6F, top, cz + hd * 0.6F,
                cx - hw * 0.45F, top, cz + hd * 0.6F,
                cx - hw * 0.9F, top + 0.035F, cz + hd,
                cx - hw * 1.05F, top + 0.035F, cz + hd, ant, light);
            quad(pose, vc, cx + hw * 0.45F, top, cz + hd * 0.6F,
                cx + hw * 0.6F, top, cz + hd * 0.6F,
                cx + hw * 1.05F, top + 0.035F, cz + hd,
                cx + hw * 0.9F, top + 0.035F, cz + hd, ant, light);
        }
    }

    /**
     * Draws the top face and four sides, with no bottom. The top uses full colour, the +z face 90%
     * and the other sides 75% for simple shading.
     */
    private static void box(PoseStack.Pose pose, VertexConsumer vc, float cx, float cz,
                            float hw, float hd, float y0, float y1, int col, int light) {
        float x0 = cx - hw, x1 = cx + hw, z0 = cz - hd, z1 = cz + hd;
        quad(pose, vc, x0, y1, z0, x1, y1, z0, x1, y1, z1, x0, y1, z1, col, light);
        int front = NeonSignRenderer.scaleRgb(col, 0.9F);
        int side = NeonSignRenderer.scaleRgb(col, 0.75F);
        quad(pose, vc, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, front, light);
        quad(pose, vc, x0, y0, z0, x1, y0, z0, x1, y1, z0, x0, y1, z0, side, light);
        quad(pose, vc, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, side, light);
        quad(pose, vc, x1, y0, z0, x1, y0, z1, x1, y1, z1, x1, y1, z0, side, light);
    }

    /**
     * Two crossed thin diamonds, one along x and one along z, each 28% of r wide, lying flat at
     * height y.
     */
    private static void star(PoseStack.Pose pose, VertexConsumer vc, float cx, float cz,
                             float r, float y, int col, int light) {
        float w = r * 0.28F;
        quad(pose, vc, cx - r, y, cz, cx, y, cz - w, cx + r, y, cz, cx, y, cz + w, col, light);
        quad(pose, vc, cx, y, cz - r, cx + w, y, cz, cx, y, cz + r, cx - w, y, cz, col, light);
    }

    /**
     * Spans (x0,y,z0) to (x1,y1,z1). With y equal to y1, as in every call here, this gives a
     * horizontal rectangle.
     */
    private static void flat(PoseStack.Pose pose, VertexConsumer vc, float x0, float y, float z0,
                             float x1, float y1, float z1, int color, int light) {
        quad(pose, vc, x0, y, z0, x1, y, z0, x1, y1, z1, x0, y1, z1, color, light);
    }

    /**
     * Emits the four corners and then the same four in reverse, giving both windings so each face
     * shows from either side.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer vc,
                             float ax, float ay, float az, float bx, float by, float bz,
                             float cx, float cy, float cz, float dx, float dy, float dz,
                             int color, int light) {
        vc.addVertex(pose, ax, ay, az).setColor(color).setUv(0, 0).setLight(light);
        vc.addVertex(pose, bx, by, bz).setColor(color).setUv(0, 0).setLight(light);
        vc.addVertex(pose, cx, cy, cz).setColor(color).setUv(0, 0).setLight(light);
        vc.addVertex(pose, dx, dy, dz).setColor(color).setUv(0, 0).setLight(light);
        vc.addVertex(pose, dx, dy, dz).setColor(color).setUv(0, 0).setLight(light);
        vc.addVertex(pose, cx, cy, cz).setColor(color).setUv(0, 0).setLight(light);
        vc.addVertex(pose, bx, by, bz).setColor(color).setUv(0, 0).setLight(light);
        vc.addVertex(pose, ax, ay, az).setColor(color).setUv(0, 0).setLight(light);
    }

    // =====================================================================
    //  Backglass: idle / live HUD / final score / leaderboard.
    // =====================================================================

    private static String tr(String key, Object... args) {
        // Resolves a key under this game's prefix to a plain string, filling in the arguments.
        return Component.translatable("minigamesarcade.silverfish_smash." + key, args).getString();
    }

    /**
     * Cuts the string to max characters without adding any marker.
     */
    private static String clip(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    private void board(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        int full = 15728880;
        long t = s.timeMs;
        // Shows the results screen for 120 ticks after a finish, and only when lastTickets is not
        // negative.
        boolean justEnded = !s.active && s.sinceFinish >= 0 && s.sinceFinish < 120D && s.lastTickets >= 0;
        // The frame is lime during play, rainbow on the results screen and purple when idle.
        int frame = s.active ? LIME : justEnded ? ArcadeFrame.rainbow(t, 0F) : PURPLE;

        collector.submitCustomGeometry(poseStack, RenderTypes.text(TEX), (pose, vc) -> {
            // Scoreboard posts, backing and frame.
            int metal = 0xFF6A6F80;
            float pw = 0.03F;
            // Two metal posts at x = ±0.41 about the board's middle, running from y 0.3025 up to
            // the board's bottom edge.
            for (float px : new float[]{-0.41F, 1.4100001F}) {
                quad(pose, vc, px - pw, 0.3025F, -0.48F, px + pw, 0.3025F, -0.48F,
                    px + pw, BOARD_Y0, -0.48F, px - pw, BOARD_Y0, -0.48F, metal, s.lightCoords);
            }
            // Dark backing with alpha 0xF0, drawn at full brightness.
            quad(pose, vc, BOARD_X0, BOARD_Y0, BOARD_Z, BOARD_X1, BOARD_Y0, BOARD_Z,
                BOARD_X1, BOARD_Y1, BOARD_Z, BOARD_X0, BOARD_Y1, BOARD_Z, 0xF00A0A14, full);
            // Frame strips sit at z = -0.468, just in front of the backing at -0.47, so they draw
            // on top of it.
            float e = 0.022F, z = -0.468F;
            quad(pose, vc, BOARD_X0, BOARD_Y1 - e, z, BOARD_X1, BOARD_Y1 - e, z,
                BOARD_X1, BOARD_Y1, z, BOARD_X0, BOARD_Y1, z, frame, full);
            quad(pose, vc, BOARD_X0, BOARD_Y0, z, BOARD_X1, BOARD_Y0, z,
                BOARD_X1, BOARD_Y0 + e, z, BOARD_X0, BOARD_Y0 + e, z, frame, full);
            quad(pose, vc, BOARD_X0, BOARD_Y0, z, BOARD_X0 + e, BOARD_Y0, z,
                BOARD_X0 + e, BOARD_Y1, z, BOARD_X0, BOARD_Y1, z, frame, full);
            quad(pose, vc, BOARD_X1 - e, BOARD_Y0, z, BOARD_X1, BOARD_Y0, z,
                BOARD_X1, BOARD_Y1, z, BOARD_X1 - e, BOARD_Y1, z, frame, full);

            if (s.active) {
                // The bar's length is the remaining share of a 600-tick span. For example, 300
                // ticks left gives left = 0.5 and x1 = 0.5. Under 17% of the span, it blinks red
                // every 150 ms.
                float left = clamp01((s.endTick - s.now) / 600D);
                int bar = left < 0.17F && (t / 150L) % 2L == 0 ? 0xFFFF4040 : LIME;
                float x1 = -0.42F + 1.84F * left;
                quad(pose, vc, -0.42F, 0.3725F, z + 0.001F, x1, 0.3725F, z + 0.001F,
                    x1, 0.3975F, z + 0.001F, -0.42F, 0.3975F, z + 0.001F, bar, full);
            }
        });

        poseStack.pushPose();
        // Text origin at the board's horizontal centre, just in front of the frame.
        poseStack.translate(0.5F, 0F, -0.466F);
        // Widest any label may get; text() shrinks longer strings to fit.
        float w = 1.7848F;
        float midY = 0.5925F;
        if (s.active) {
            double sinceStart = s.now - s.startTick;
            // Rounds remaining ticks up to whole seconds. For example, 41 ticks gives 3, and it
            // never goes below 0.
            int secs = Math.max(0, (int) Math.ceil((s.endTick - s.now) / 20.0));
            // A ready banner fills the first 20 ticks of a game.
            if (sinceStart < 20D) {
                text(poseStack, collector, tr("board_ready"), 0F, midY,
                    0.016F, w, ArcadeFrame.rainbow(t, 0F));
            } else {
                text(poseStack, collector, String.valueOf(s.score), 0F, midY + 0.02F,
                    0.020F, w, 0xFFFFD54F);
                // The multiplier rises by one every 5 combo, capped at 4. For example, combo 12
                // gives 3. When above 1 it replaces the hit count in the status line.
                int mult = Math.min(4, 1 + s.combo / 5);
                String status = tr("board_time", secs) + "   "
                    + (mult > 1 ? tr("board_combo", mult) : tr("board_hits", s.smashed));
                text(poseStack, collector, status, 0F, 0.4425F,
                    0.0065F, w, mult > 1 ? ArcadeFrame.rainbow(t, 0.4F) : 0xFFE0E0F0);
            }
            text(poseStack, collector, clip(s.player, 16), 0F, 0.7775F,
                0.0055F, w, 0xFFE0E0F0);
        } else if (justEnded) {
            text(poseStack, collector, tr("board_final"), 0F, 0.7725F,
                0.0065F, w, 0xFFE0E0F0);
            text(poseStack, collector, String.valueOf(s.lastScore), 0F, midY,
                0.020F, w, 0xFFFFD54F);
            text(poseStack, collector,
                s.lastTickets > 0 ? tr("board_tickets", s.lastTickets) : tr("board_again"),
                0F, 0.4225F, 0.0065F, w,
                s.lastTickets > 0 ? LIME : 0xFFB0B0C0);
        } else {
            // The idle screen switches every 4000 ms. Page 1 shows the leaderboard only when it
            // has entries; otherwise the title screen is shown.
            int page = (int) ((t / 4000L) % 2L);
            if (page == 1 && !s.top.isEmpty()) {
                text(poseStack, collector, tr("board_top"), 0F, 0.78249997F,
                    0.0062F, w, ArcadeFrame.rainbow(t, 0F));
                // Up to five entries, 0.07 apart going down, with first place in gold.
                for (int k = 0; k < Math.min(5, s.top.size()); k++) {
                    ScoreEntry en = s.top.get(k);
                    String line = (k + 1) + ". " + clip(en.name(), 12) + "  " + en.score();
                    text(poseStack, collector, line, 0F, 0.7025F - k * 0.07F,
                        0.0052F, w, k == 0 ? 0xFFFFD54F : 0xFFE0E0F0);
                }
            } else {
                text(poseStack, collector, tr("board_title"), 0F, 0.73249996F,
                    0.011F, w, ArcadeFrame.rainbow(t, 0F));
                text(poseStack, collector, tr("board_insert", 2),
                    0F, midY - 0.06F, 0.0065F, w, LIME);
                text(poseStack, collector, tr("board_hint"), 0F, 0.41250002F,
                    0.005F, w, 0xFFB0B0C0);
            }
        }
        poseStack.popPose();
    }

    private void text(PoseStack poseStack, SubmitNodeCollector collector, String s,
                      float x, float y, float scale, float maxW, int color) {
        // Empty strings draw nothing.
        if (s.isEmpty()) return;
        // A floor of 1 keeps the fit division below from dividing by zero.
        int width = Math.max(1, font.width(s));
        // Uses the requested scale unless the text would be wider than maxW. For example, width
        // 400 with maxW 1.7848 gives 0.00446 instead of 0.0065.
        float sc = Math.min(scale, maxW / width);
        poseStack.pushPose();
        poseStack.translate(x, y, 0F);
        // Negative y flips the font's downward axis so text reads upright.
        poseStack.scale(sc, -sc, sc);
        FormattedCharSequence seq = Component.literal(s).getVisualOrderText();
        // Centres the string on x, and a -4 font-unit offset roughly centres the line on y. It is
        // drawn full bright, with the last argument a copy of the colour darkened to 30%.
        collector.submitText(poseStack, -width / 2F, -4F, seq, false, Font.DisplayMode.POLYGON_OFFSET,
            15728880, color, 0, NeonSignRenderer.scaleRgb(color, 0.3F));
        poseStack.popPose();
    }
}
