/*
 * Draws a bowling lane block entity on the client from a per-frame snapshot. extractRenderState
 * copies what it needs from the block entity into a State, and submit draws only from that State.
 * All lane and board geometry goes through quad() as coloured quads, laid out in lane-local space
 * centred on the block and turned to the lane's facing. Pins and the ball move by blending
 * recorded per-tick frames of the last roll, and the READY phase adds a dotted aim path from a
 * throwaway simulation. An overhead board shows a live scoresheet, a final-score screen, or
 * alternating attract pages.
 */
package com.example.client;

import com.example.arcade.BowlingScore;
import com.example.arcade.BowlingSim;
import com.example.arcade.ScoreEntry;
import com.example.block.entity.BowlingLaneBlockEntity;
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

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * Renders the bowling lane's pins, balls, aim guide and the overhead score
 * board from plain coloured quads.
 */
public class BowlingLaneRenderer
        implements BlockEntityRenderer<BowlingLaneBlockEntity, BowlingLaneRenderer.State> {

    /**
     * Texture for the custom geometry; every vertex samples UV (0,0), so each quad shows one texel
     * tinted by its vertex colour.
     */
    private static final Identifier TEX = Identifier.fromNamespaceAndPath(
            "minigamesarcade", "textures/misc/air_hockey_fx.png");

    /** Lane-local heights of the lane surface, the gutters and the pit. */
    private static final float SURF = 0.125f, GUTTER_Y = 1f / 32, PIT_Y = SURF - 2f / 32;

    /**
     * Top height of the pin's last segment; pin() stacks its boxes from 0 up to here in the pin's
     * own frame.
     */
    private static final float PIN_H = 4f / 16;
    private static final float BALL_R = 1.2f / 16;
    /**
     * Board rectangle in lane-local space: x from BX0 to BX1 and y from BY0 to BY1, in the plane z
     * = BZ; the poles, back plate, panel and frame in boardGeometry are all placed against these.
     */
    private static final float BX0 = -0.85f, BX1 = 0.85f, BY0 = 2.2f, BY1 = 2.86f, BZ = -1.8f;

    /**
     * PURPLE frames the board while a game runs; the two pin colours are the body and the band
     * drawn in pin().
     */
    private static final int PURPLE = 0xFF9B5CFF, PIN_WHITE = 0xFFF2F0EA, PIN_RED = 0xFFD8262A;
    /**
     * BALL is the rolling ball; BALL2 colours one of the two static balls beside the lane.
     */
    private static final int BALL = 0xFF6A2CE0, BALL2 = 0xFF22C48A;

    /**
     * Snapshot filled by extractRenderState and read by submit and every helper, which never touch
     * the block entity. t, sinceCallout and sinceFinish are ages in game ticks including the
     * partial tick; timeMs is wall-clock milliseconds for pulses, rainbow cycling and wobble.
     */
    public static class State extends BlockEntityRenderState {
        float yRot;
        Direction facing = Direction.NORTH;
        boolean active;
        String player = "";
        int[] rolls = new int[0];
        int standing, rollRack, phase, rollTicks;
        double t, sinceCallout, sinceFinish;
        /**
         * Flattened per-tick stream of the last roll, FRAME_W floats per tick: ball along, across
         * and roll at 0-2, then five floats per pin from offset 3 (along, across, state, lie
         * angle, wobble). Null outside ROLL, RESULT and SWEEP, or before any roll.
         */
        float @Nullable [] frames;
        int frameCount, callout, calloutValue, lastScore, lastTickets;
        long timeMs;
        /**
         * Set only in READY; lane() steps a throwaway simulation from it to dot the projected
         * path.
         */
        BowlingSim.@Nullable Throw aim;
        final List<ScoreEntry> top = new ArrayList<>();
    }

    /**
     * Used only to measure string widths, so textAt can shrink and align text.
     */
    private final Font font;

    public BowlingLaneRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.font();
    }

    @Override public State createRenderState() { return new State(); }

    @Override
    public void extractRenderState(BowlingLaneBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        s.facing = ClientBowling.facing(be.getBlockState());
        s.yRot = NeonSignRenderer.yRot(s.facing);
        // Game time plus partial tick, so phase, callout and finish ages advance smoothly between
        // ticks; with no level every age is measured from zero.
        double now = be.getLevel() == null ? 0 : be.getLevel().getGameTime() + partialTick;
        s.active = be.active();
        s.player = be.player();
        s.rolls = be.score().rolls();
        s.standing = be.standing();
        s.rollRack = be.rollRack();
        s.phase = be.phase();
        // Ticks since the current phase began; in ROLL its integer part indexes the recorded
        // frames.
        s.t = now - be.phaseTick();
        s.rollTicks = be.rollTicks();
        // Phases 1-3 play back the recorded frames of the last roll.
        if (be.hasRolled() && (s.phase == BowlingLaneBlockEntity.ROLL
                || s.phase == BowlingLaneBlockEntity.RESULT || s.phase == BowlingLaneBlockEntity.SWEEP)) {
            s.frames = be.frames();
            s.frameCount = be.frameCount();
        } else {
            s.frames = null;
            s.frameCount = 0;
        }
        s.callout = be.callout();
        s.calloutValue = be.calloutValue();
        s.sinceCallout = now - be.calloutTick();
        s.lastScore = be.lastScore();
        s.lastTickets = be.lastTickets();
        s.sinceFinish = now - be.finishTick();
        s.timeMs = System.currentTimeMillis();
        s.aim = s.phase == BowlingLaneBlockEntity.READY ? ClientBowling.aim(be.getBlockPos(), s.facing) : null;
        // The same list is reused every frame, so it is emptied before the copy.
        s.top.clear();
        s.top.addAll(be.top());
    }

    /**
     * The board and lane reach far outside the block's own cube (up to y 3.56, and z -4.98 in lane
     * space), so drawing is not tied to the block itself being in view.
     */
    public boolean shouldRenderOffScreen() { return true; }
    /**
     * Distance in blocks within which the lane is drawn.
     */
    public int getViewDistance() { return 48; }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        // Lane-local space: block centre, turned to the lane's facing.
        poseStack.translate(0.5f, 0.0f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(-s.yRot));
        // Light never falls below block level 9, so the lane and ball stay visible in the dark.
        int light = LightCoordsUtil.max(s.lightCoords, LightCoordsUtil.pack(9, 0));

        // Lane and board quads share one custom-geometry submission; text is submitted separately,
        // still under the pushed lane pose.
        collector.submitCustomGeometry(poseStack, RenderTypes.text(TEX), (pose, vc) -> {
            lane(s, pose, vc, light);
            boardGeometry(s, pose, vc);
        });
        boardText(s, poseStack, collector);
        poseStack.popPose();
    }

    /** Sample the flattened per-tick state stream, clamping past the end. */
    private static float frame(State s, int idx, int field) {
        // Needs frames non-null and frameCount > 0. Once playback runs past the end it holds the
        // final tick: with frameCount 30, idx 41 reads tick 29, and a negative idx reads tick 0.
        int i = Math.max(0, Math.min(s.frameCount - 1, idx));
        return s.frames[i * BowlingSim.FRAME_W + field];
    }

    /**
     * Draws two decor balls, then one of three pin layouts picked by phase, then the aim dots when
     * aim is set. m and v are scratch objects shared by every helper call; pin, ball and box reset
     * m to identity before use.
     */
    private void lane(State s, PoseStack.Pose pose, VertexConsumer vc, int light) {
        Matrix4f m = new Matrix4f();
        Vector3f v = new Vector3f();
        // Two static balls beside the lane.
        ball(pose, vc, m, v, 0.88f, 0.7625f, 0.18f, 0.4f, BALL2, light);
        ball(pose, vc, m, v, 1.1f, 0.7625f, -0.12f, 1.3f, 0xFFE83E8C, light);

        boolean animated = s.frames != null && s.frameCount > 0;
        if (s.phase == BowlingLaneBlockEntity.ROLL && animated) {
            // Negative ages clamp to 0. i0 is the tick reached and k the fraction toward the next
            // one: t = 7.3 gives i0 7, k 0.3, blending 30% from tick 7 toward tick 8.
            double ft = Math.max(0, s.t);
            int i0 = (int) Math.floor(ft);
            float k = (float) (ft - i0);
            for (int p = 0; p < BowlingSim.PINS; p++) {
                // State, lie and wobble come from the upcoming tick without blending; only
                // positions and the ball's roll are interpolated.
                int st = (int) frame(s, i0 + 1, 3 + p * 5 + 2);
                if (st == BowlingSim.ABSENT) continue;
                int o = 3 + p * 5;
                float a = lerp(frame(s, i0, o), frame(s, i0 + 1, o), k);
                float c = lerp(frame(s, i0, o + 1), frame(s, i0 + 1, o + 1), k);
                pin(pose, vc, m, v, st, a, c, frame(s, i0 + 1, o + 3),
                        frame(s, i0 + 1, o + 4), p, s.timeMs, 0, light);
            }
            // A negative roll value in the upcoming tick means no ball to draw.
            float roll = frame(s, i0 + 1, 2);
            if (roll >= 0) {
                float a = lerp(frame(s, i0, 0), frame(s, i0 + 1, 0), k);
                float c = lerp(frame(s, i0, 1), frame(s, i0 + 1, 1), k);
                // Beyond LANE_HALF across the lane the ball is drawn lower, at gutter height.
                float y = Math.abs(c) > BowlingSim.LANE_HALF
                        ? 0.10625f : 0.2f;
                // Along-lane distance maps to z = 0.5 - a, the same mapping pin() uses.
                ball(pose, vc, m, v, c, y, 0.5f - a, lerp(frame(s, i0, 2), roll, k), BALL, light);
            }
        } else if ((s.phase == BowlingLaneBlockEntity.RESULT || s.phase == BowlingLaneBlockEntity.SWEEP) && animated) {
            // RESULT and SWEEP use only the final recorded tick.
            int last = s.frameCount - 1;
            boolean sweep = s.phase == BowlingLaneBlockEntity.SWEEP;
            // u runs from 0 to 1 over the first 18 ticks of the sweep and stays 0 during RESULT.
            float u = sweep ? (float) Math.min(1, s.t / 18.0) : 0;
            // The bar holds at along 5.02 until u 0.25, slides to 6.15 (5.02 + 1.13) by u 0.70,
            // then holds.
            float barA = u < 0.25f ? 5.02f : (float) (5.02 + 1.1300000000000008 * Math.min(1, (u - 0.25) / 0.45));
            // Bar height drops from 0.725 to 0.225 over the first quarter, holds until u 0.70,
            // then rises to 0.825 by u 1.
            float barY = u < 0.25f ? 0.725f - 0.5f * (u / 0.25f)
                    : u < 0.70f ? 0.225f : 0.225f + 0.6f * ((u - 0.7f) / 0.3f);
            // In RESULT, standing decides which pins are up; during SWEEP this value is not read,
            // and up comes from the recorded state instead.
            int standingBefore = sweep ? -1 : s.standing;
            for (int p = 0; p < BowlingSim.PINS; p++) {
                // Pins that were not in the rack for this roll are skipped.
                if ((s.rollRack & 1 << p) == 0) continue;
                int o = 3 + p * 5;
                float a = frame(s, last, o), c = frame(s, last, o + 1);
                int st = (int) frame(s, last, o + 2);
                boolean up = sweep ? st == BowlingSim.UP : (standingBefore & 1 << p) != 0;
                if (up) {
                    // A pin counted as up but recorded in another state is snapped back to its
                    // rack spot.
                    if (st != 0) { a = (float) BowlingSim.RACK_A[p]; c = (float) BowlingSim.RACK_C[p]; }
                    // During the sweep, upright pins are drawn later on the rising rack, so they
                    // are skipped here.
                    if (!sweep) pin(pose, vc, m, v, BowlingSim.UP, a, c, 0, frame(s, last, o + 4), p, s.timeMs, 0, light);
                } else {
                    // A pin counted as down but recorded as UP is drawn lying.
                    if (st == BowlingSim.UP) st = BowlingSim.LYING;
                    if (sweep) {
                        // Once the bar moves, downed pins less than 0.08 ahead of it are pushed
                        // along with it; pins past PIT_A are no longer drawn.
                        if (u >= 0.25f && a < barA + 0.08f) a = barA + 0.08f;
                        if (a > BowlingSim.PIT_A) continue;
                    }
                    pin(pose, vc, m, v, st, a, c, frame(s, last, o + 3), 0, p, s.timeMs, 0, light);
                }
            }
            if (sweep) {
                // Bar, then the rack rising behind it.
                box(pose, vc, m, v, 0, barY, 0.5f - barA, 0.41f, 0.04f, 0.015f, 0xFF3A3A48, light);
                // Rack lift rises to 0.35 by u 0.2, holds until u 0.55, then falls back to 0 at u
                // 1.
                float lift = u < 0.20f ? 0.35f * (u / 0.2f)
                        : u < 0.55f ? 0.35f : 0.35f * (1 - (u - 0.55f) / 0.45f);
                for (int p = 0; p < BowlingSim.PINS; p++) {
                    // The rack carries the pins in standing, at their rack spots.
                    if ((s.standing & 1 << p) == 0) continue;
                    pin(pose, vc, m, v, BowlingSim.UP, (float) BowlingSim.RACK_A[p], (float) BowlingSim.RACK_C[p],
                            0, 0, p, s.timeMs, lift, light);
                }
                // The rack plate rides at 0.405 plus the same lift as its pins.
                float ty = 0.405f + lift;
                box(pose, vc, m, v, 0, ty, -4.98f, 0.40f, 0.02f, 0.38f, 0xFF262632, light);
            }
        } else {
            // Any other phase, or no recorded frames, shows the standing pins at their rack spots.
            for (int p = 0; p < BowlingSim.PINS; p++) {
                if ((s.standing & 1 << p) != 0) {
                    pin(pose, vc, m, v, BowlingSim.UP, (float) BowlingSim.RACK_A[p], (float) BowlingSim.RACK_C[p],
                            0, 0, p, s.timeMs, 0, light);
                }
            }
        }

        if (s.aim != null) {
            // Projected path: step a throwaway sim and dot every other step.
            BowlingSim sim = new BowlingSim(0, s.aim, 0, false);
            int full = 0x00F000F0;
            // Stops after 70 steps, when the ball is gone, or once it reaches HEAD_A.
            for (int i = 0; i < 70 && !sim.ballGone && sim.ba < BowlingSim.HEAD_A; i++) {
                sim.step();
                // Steps while the simulated ball is in the gutter get no dot.
                if (i % 2 == 1 && !sim.gutter) {
                    float a = (float) sim.ba, c = (float) sim.bc, r = 0.018f;
                    // Alpha fades from 200 at along 1 to 80 at 5.2 and beyond, floored at 40; a =
                    // 3.1 gives 200 - 120 * 0.5 = 140.
                    int alpha = (int) (200 - 120 * Math.min(1, (a - 1) / 4.2));
                    int col = ArcadeFrame.withAlpha(
                            ArcadeFrame.rainbow(s.timeMs, a * 0.1f) & 0xFFFFFF, Math.max(40, alpha));
                    // Square dot of half-width 0.018, laid flat just above the lane surface.
                    flat(pose, vc, c - r, 0.129f, 0.5f - a - r, c + r, 0.5f - a + r, col, full);
                }
            }
        }
    }

    /**
     * k = 0 gives a, k = 1 gives b; values outside 0-1 extrapolate.
     */
    private static float lerp(float a, float b, float k) { return a + (b - a) * k; }

    /** Single pin orientation used by every branch: state 0 = standing,
     *  otherwise lying at a horizontal {@code lie} angle. */
    private static void pin(PoseStack.Pose pose, VertexConsumer vc, Matrix4f m, Vector3f v,
                            int state, float a, float c, float lie, float wobble, int index,
                            long timeMs, float lift, int light) {
        // Lane coordinates: across becomes x, and along a becomes z = 0.5 - a.
        float x = c, z = 0.5f - a;
        if (state == BowlingSim.UP) {
            m.identity().translate(x, SURF + lift, z);
            // Wobble up to 0.02 leaves the pin straight; above that it rocks by a sine of wall
            // time, phase-shifted by pin index so neighbouring pins sway out of step.
            if (wobble > 0.02f) {
                float w = wobble * 0.22f * (float) Math.sin(timeMs / 45.0 + index * 1.7);
                m.rotateX(w).rotateZ(w * 0.6f);
            }
        } else {
            // A lying pin rests on the pit floor past PIT_A, in the gutter beyond 0.395 across,
            // and otherwise on the lane surface.
            float base = a > BowlingSim.PIT_A ? PIT_Y : Math.abs(c) > 0.395 ? GUTTER_Y : SURF;
            // The lie angle becomes a direction and then a yaw via atan2; the pin is turned to it,
            // tipped flat, and shifted 0.1125 along its own length.
            float dx = (float) Math.sin(lie), dz = (float) -Math.cos(lie);
            float yaw = (float) Math.atan2(dx, dz);
            m.identity().translate(x, base + 0.042f, z).rotateY(yaw)
                    .rotateX((float) (Math.PI / 2)).translate(0, -0.1125f, 0);
        }
        // Six stacked boxes, each given by half-width and bottom and top height in the pin's
        // frame; the fourth carries the band colour.
        mbox(pose, vc, m, v, 0.026f, 0, 0.03f, PIN_WHITE, light);
        mbox(pose, vc, m, v, 0.042f, 0.03f, 0.13f, PIN_WHITE, light);
        mbox(pose, vc, m, v, 0.024f, 0.13f, 0.15f, PIN_WHITE, light);
        mbox(pose, vc, m, v, 0.022f, 0.15f, 0.172f, PIN_RED, light);
        mbox(pose, vc, m, v, 0.02f, 0.172f, 0.19f, PIN_WHITE, light);
        mbox(pose, vc, m, v, 0.029f, 0.19f, PIN_H, PIN_WHITE, light);
    }

    /** Ball: a cube with crossing slabs, rotated about X by {@code roll}. */
    private static void ball(PoseStack.Pose pose, VertexConsumer vc, Matrix4f m, Vector3f v,
                             float x, float y, float z, float roll, int col, int light) {
        // m is reset first, so the ball ignores earlier transforms; roll turns it about the X
        // axis.
        m.identity().translate(x, y, z).rotateX(-roll);
        // Half-size of the core cube, which spans -h to h on every axis.
        float h = 0.064500004f;
        mbox(pose, vc, m, v, h, -h, h, col, light);
        // Crossing slabs round off the cube's silhouette.
        float e = 0.07350001f, i = 0.04125f;
        int c2 = NeonSignRenderer.scaleRgb(col, 0.85f);
        // Each slab is long (e) on one axis and thin (i) on the other two, so the three slabs
        // cross at the centre.
        mboxXYZ(pose, vc, m, v, -i, -e, -i, i, e, i, c2, light);
        mboxXYZ(pose, vc, m, v, -e, -i, -i, e, i, i, c2, light);
        mboxXYZ(pose, vc, m, v, -i, -i, -e, i, i, e, c2, light);
        // Finger holes on the top face, so rotation shows.
        int hole = 0xFF0C0814;
        // Holes sit 0.001 above the top face so they draw in front of it.
        float hy = h + 0.001f, hr = 0.011f;
        mquad(pose, vc, m, v, -0.03f - hr, hy, -0.02f - hr, -0.03f + hr, hy, -0.02f + hr, hole, light);
        mquad(pose, vc, m, v,  0.03f - hr, hy, -0.02f - hr,  0.03f + hr, hy, -0.02f + hr, hole, light);
        mquad(pose, vc, m, v, -hr, hy, 0.03f - hr, hr, hy, 0.03f + hr, hole, light);
    }

    /**
     * Square-footed box centred on the local y axis, half-width hw, from height y0 to y1, placed
     * through m.
     */
    private static void mbox(PoseStack.Pose pose, VertexConsumer vc, Matrix4f m, Vector3f v,
                             float hw, float y0, float y1, int col, int light) {
        mboxXYZ(pose, vc, m, v, -hw, y0, -hw, hw, y1, hw, col, light);
    }

    /**
     * Emits six faces through m with fixed per-face shading: top at full colour, bottom at 0.6,
     * the two z faces at 0.92, and the two x faces at 0.82.
     */
    private static void mboxXYZ(PoseStack.Pose pose, VertexConsumer vc, Matrix4f m, Vector3f v,
                                float x0, float y0, float z0, float x1, float y1, float z1,
                                int col, int light) {
        int top = col, side = NeonSignRenderer.scaleRgb(col, 0.82f),
            front = NeonSignRenderer.scaleRgb(col, 0.92f), bottom = NeonSignRenderer.scaleRgb(col, 0.6f);
        mq(pose, vc, m, v, x0, y1, z0, x1, y1, z0, x1, y1, z1, x0, y1, z1, top, light);
        mq(pose, vc, m, v, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, bottom, light);
        mq(pose, vc, m, v, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, front, light);
        mq(pose, vc, m, v, x0, y0, z0, x1, y0, z0, x1, y1, z0, x0, y1, z0, front, light);
        mq(pose, vc, m, v, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, side, light);
        mq(pose, vc, m, v, x1, y0, z0, x1, y0, z1, x1, y1, z1, x1, y1, z0, side, light);
    }

    /** Quad through m, with its z0 edge at height y and its z1 edge at y1. */
    private static void mquad(PoseStack.Pose pose, VertexConsumer vc, Matrix4f m, Vector3f v,
                              float x0, float y, float z0, float x1, float y1, float z1, int col, int light) {
        mq(pose, vc, m, v, x0, y, z0, x1, y, z0, x1, y1, z1, x0, y1, z1, col, light);
    }

    /**
     * Per-thread scratch corners, so mq allocates nothing per quad; they are overwritten on every
     * call.
     */
    private static final ThreadLocal<Vector3f[]> CORNERS = ThreadLocal.withInitial(() ->
            new Vector3f[] { new Vector3f(), new Vector3f(), new Vector3f(), new Vector3f() });

    /**
     * Heights of the scoresheet's top line, shot-box line and bottom line on the board.
     */
    private static final float SHEET_TOP = 2.6999998f;
    private static final float SHEET_MID = 2.57f;
    private static final float SHEET_BOT = 2.4199998f;

    /** Transforms the corners by m on the CPU, then emits them under the shared pose. */
    private static void mq(PoseStack.Pose pose, VertexConsumer vc, Matrix4f m, Vector3f v,
                           float x0, float y0, float z0, float x1, float y1, float z1,
                           float x2, float y2, float z2, float x3, float y3, float z3, int col, int light) {
        Vector3f[] p = CORNERS.get();
        m.transformPosition(p[0].set(x0, y0, z0));
        m.transformPosition(p[1].set(x1, y1, z1));
        m.transformPosition(p[2].set(x2, y2, z2));
        m.transformPosition(p[3].set(x3, y3, z3));
        quad(pose, vc, p[0].x, p[0].y, p[0].z, p[1].x, p[1].y, p[1].z,
                p[2].x, p[2].y, p[2].z, p[3].x, p[3].y, p[3].z, col, light);
    }

    /**
     * Resets m, so the centre and half-sizes are in plain lane-local space.
     */
    private static void box(PoseStack.Pose pose, VertexConsumer vc, Matrix4f m, Vector3f v,
                            float cx, float cy, float cz, float hx, float hy, float hz, int col, int light) {
        m.identity();
        mboxXYZ(pose, vc, m, v, cx - hx, cy - hy, cz - hz, cx + hx, cy + hy, cz + hz, col, light);
    }

    /**
     * Horizontal quad at height y, with no matrix applied.
     */
    private static void flat(PoseStack.Pose pose, VertexConsumer vc, float x0, float y, float z0,
                             float x1, float z1, int col, int light) {
        quad(pose, vc, x0, y, z0, x1, y, z0, x1, y, z1, x0, y, z1, col, light);
    }

    /** Emits the quad once per winding, so it shows from both sides. */
    private static void quad(PoseStack.Pose pose, VertexConsumer vc, float x0, float y0, float z0,
                             float x1, float y1, float z1, float x2, float y2, float z2,
                             float x3, float y3, float z3, int col, int light) {
        vc.addVertex(pose, x0, y0, z0).setColor(col).setUv(0, 0).setLight(light);
        vc.addVertex(pose, x1, y1, z1).setColor(col).setUv(0, 0).setLight(light);
        vc.addVertex(pose, x2, y2, z2).setColor(col).setUv(0, 0).setLight(light);
        vc.addVertex(pose, x3, y3, z3).setColor(col).setUv(0, 0).setLight(light);
        vc.addVertex(pose, x3, y3, z3).setColor(col).setUv(0, 0).setLight(light);
        vc.addVertex(pose, x2, y2, z2).setColor(col).setUv(0, 0).setLight(light);
        vc.addVertex(pose, x1, y1, z1).setColor(col).setUv(0, 0).setLight(light);
        vc.addVertex(pose, x0, y0, z0).setColor(col).setUv(0, 0).setLight(light);
    }

    // ===== large board =====

    /** Eleven column edges across the sheet: frames 1-9 get one unit each,
     *  the tenth one and a half. */
    private static float[] frameEdges() {
        // unit = 1.62 / 10.5 ≈ 0.154. Edges 0-9 step one unit each, and edge 10 adds 1.5 units to
        // edge 9, so it ends exactly at 0.81.
        float x0 = -0.81f, x1 = 0.81f, unit = (x1 - x0) / 10.5f;
        float[] e = new float[11];
        for (int i = 0; i <= 10; i++) e[i] = x0 + unit * Math.min(i, 9) + (i == 10 ? unit * 1.5f : 0);
        return e;
    }

    private static boolean calloutLive(State s) {
        // A callout shows for 44 ticks after its tick; a negative age, with the tick ahead of now,
        // counts as not live.
        return s.callout != BowlingLaneBlockEntity.CALL_NONE && s.sinceCallout >= 0 && s.sinceCallout < 44.0;
    }

    private static boolean justEnded(State s) {
        // The final screen shows for 200 ticks after finishTick, only with no game active and
        // lastTickets not negative.
        return !s.active && s.sinceFinish >= 0 && s.sinceFinish < 200.0
                && s.lastTickets >= 0;
    }

    /**
     * Always draws the poles, back plate, panel and frame, then returns unless a game is active;
     * only then come the grid, shot boxes, current-frame highlight and pin diagram. Poles and back
     * plate take the block's light, the rest a fixed light value.
     */
    private void boardGeometry(State s, PoseStack.Pose pose, VertexConsumer vc) {
        int full = 0x00F000F0;
        long t = s.timeMs;
        int frame = s.active ? (calloutLive(s) ? ArcadeFrame.rainbow(t, 0) : PURPLE)
                : justEnded(s) ? ArcadeFrame.rainbow(t, 0)
                : ArcadeFrame.withAlpha(0x9B5CFF, (int) (150 + 80 * Math.sin(t / 600.0)));
        // Two poles above the board and a dark back panel.
        int metal = 0xFF4A4E5C;
        for (float px : new float[]{-0.73f, 0.73f}) {
            quad(pose, vc, px - 0.012f, BY1, -1.81f, px + 0.012f, BY1, -1.81f,
                    px + 0.012f, 3.56f, -1.81f, px - 0.012f, 3.56f, -1.81f, metal, s.lightCoords);
        }
        // Back plate sits 0.02 behind the panel plane.
        quad(pose, vc, BX0, BY0, BZ - 0.02f, BX1, BY0, BZ - 0.02f, BX1, BY1, BZ - 0.02f,
                BX0, BY1, BZ - 0.02f, 0xFF16141E, s.lightCoords);
        // Panel
        quad(pose, vc, BX0, BY0, BZ, BX1, BY0, BZ,
                BX1, BY1, BZ, BX0, BY1, BZ, 0xF00A0A14, full);
        // Frame quads sit 0.002 in front of the panel and grid lines another 0.001, so each layer
        // draws in front of the one behind.
        float e = 0.020f, z = BZ + 0.002f;
        // Frame: purple while a game runs, rainbow on callouts and just after
        // a finish, a slow purple pulse when idle.
        quad(pose, vc, BX0, BY1 - e, z, BX1, BY1 - e, z, BX1, BY1, z, BX0, BY1, z, frame, full);
        quad(pose, vc, BX0, BY0, z, BX1, BY0, z, BX1, BY0 + e, z, BX0, BY0 + e, z, frame, full);
        quad(pose, vc, BX0, BY0, z, BX0 + e, BY0, z, BX0 + e, BY1, z, BX0, BY1, z, frame, full);
        quad(pose, vc, BX1 - e, BY0, z, BX1, BY0, z, BX1, BY1, z, BX1 - e, BY1, z, frame, full);
        // Idle and final screens stop here; boardText supplies their content.
        if (!s.active) return;
        float[] ed = frameEdges();
        int grid = 0xFF5A4A80;
        float lw = 0.004f, gz = z + 0.001f;
        // scoresheet rules
        quad(pose, vc, ed[0], SHEET_TOP - lw, gz, ed[10], SHEET_TOP - lw, gz, ed[10], SHEET_TOP + lw, gz, ed[0],
                SHEET_TOP + lw, gz, grid, full);
        quad(pose, vc, ed[0], SHEET_BOT - lw, gz, ed[10], SHEET_BOT - lw, gz, ed[10], SHEET_BOT + lw, gz, ed[0],
                SHEET_BOT + lw, gz, grid, full);
        // One vertical at each of the eleven frame edges.
        for (int i = 0; i <= 10; i++)
            quad(pose, vc, ed[i] - lw, SHEET_BOT, gz, ed[i] + lw, SHEET_BOT, gz, ed[i] + lw, SHEET_TOP, gz,
                    ed[i] - lw, SHEET_TOP, gz, grid, full);
        BowlingScore sc = new BowlingScore(s.rolls);
        int[] pos = sc.position();
        for (int f = 0; f < 10; f++) {
            // In frames 1-9 a single split at mid-cell, underlined only on the right, boxes the
            // right half. The tenth frame is cut into three boxes underlined across its full
            // width.
            int boxes = f == 9 ? 3 : 2;
            float bw = (ed[f + 1] - ed[f]) / (f == 9 ? 3f : 2f);
            for (int b = f == 9 ? 0 : 1; b < boxes; b++) { // vertical splits at the shot boxes
                float x0 = ed[f] + bw * b;
                quad(pose, vc, x0 - lw, SHEET_MID, gz, x0 + lw, SHEET_MID, gz, x0 + lw, SHEET_TOP, gz, x0 - lw,
                        SHEET_TOP, gz, grid, full);
            }
            // line under the shot boxes
            quad(pose, vc, ed[f] + (f == 9 ? 0 : bw), SHEET_MID - lw, gz, ed[f + 1], SHEET_MID - lw, gz, ed[f + 1],
                    SHEET_MID + lw, gz, ed[f] + (f == 9 ? 0 : bw), SHEET_MID + lw, gz, grid, full);
            // The current frame gets a pulsing translucent fill, 0.0005 behind the grid lines,
            // until the game is over.
            if (f == pos[0] && !sc.over()) {
                int hl = ArcadeFrame.withAlpha(0x9B5CFF, (int) (60 + 40 * Math.sin(t / 250.0)));
                quad(pose, vc, ed[f], SHEET_BOT, gz - 0.0005f, ed[f + 1], SHEET_BOT, gz - 0.0005f,
                        ed[f + 1], SHEET_TOP, gz - 0.0005f, ed[f], SHEET_TOP, gz - 0.0005f, hl, full);
            }
        }
        // Pin diagram, bottom right: lit dots for standing pins.
        float cx = 0.69000006f, cy = 2.275f, sp = 0.026f;
        // Rows of 1, 2, 3 and 4 dots, ten in all, with row 0 at the top; idx numbers them in that
        // order, so bit idx of standing lights dot idx.
        int idx = 0;
        for (int r = 0; r < 4; r++) for (int k = 0; k <= r; k++) {
            // Row dots are centred on cx: row 3 uses offsets -1.5, -0.5, 0.5 and 1.5 spacings.
            float px = cx + (k - r / 2f) * sp, py = cy + (3 - r) * sp * 0.85f - 0.035f;
            boolean up = (s.standing & 1 << idx) != 0;
            int col = up ? 0xFFF4F4F4 : 0xFF3A3448;
            float pr = 0.008f;
            quad(pose, vc, px - pr, py - pr, gz, px + pr, py - pr, gz, px + pr, py + pr, gz, px - pr, py + pr, gz, col, full);
            idx++;
        }
    }

    /**
     * Keeps at most max chars; shorter strings pass through unchanged.
     */
    private static String clip(String s, int max) { return s.length() > max ? s.substring(0, max) : s; }

    /**
     * Text sits at z -1.796, in front of the frame (-1.798) and grid (-1.797). It shows the live
     * scoresheet when active, the final score just after a game, and otherwise the attract pages.
     */
    private void boardText(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        long t = s.timeMs;
        poseStack.pushPose();
        poseStack.translate(0, 0, -1.796f);
        // Width limit for centred lines, just inside the frame.
        float w = 1.5640001f;
        if (s.active) {
            BowlingScore sc = new BowlingScore(s.rolls);
            float headY = 2.7749999f;
            // A live callout takes over the whole header, replacing the player name and running
            // total.
            if (calloutLive(s)) {
                int col = ClientBowling.calloutColor(s.callout);
                // When calloutColor returns this exact colour, the rainbow cycle is used instead.
                if (col == 0xFFFFD54F) col = ArcadeFrame.rainbow(t, 0);
                text(poseStack, collector, ClientBowling.calloutText(s.callout, s.calloutValue),
                        0, headY, 0.0105f, w, col);
            } else {
                // Names are cut to 16 chars and also shrunk to fit 0.9 wide.
                textLeft(poseStack, collector, clip(s.player, 16), -0.8f, headY, 0.0058f, 0.9f, 0xFFE0E0F0);
                String total = ClientBowling.tr("board_score", sc.runningTotal());
                textRight(poseStack, collector, total, 0.8f, headY, 0.0068f, 0.7f, 0xFFFFD54F);
            }
            // Shot boxes and totals, frame by frame across the sheet.
            float[] ed = frameEdges();
            String[][] marks = sc.marks();
            int[] totals = sc.frameTotals();
            for (int f = 0; f < 10; f++) {
                int boxes = f == 9 ? 3 : 2;
                // Here the cell splits evenly, so in frames 1-9 the first mark centres in the open
                // left half and the second in the boxed right half.
                float bw = (ed[f + 1] - ed[f]) / boxes;
                for (int b = 0; b < boxes; b++) {
                    String mk = marks[f][b];
                    if (mk.isEmpty()) continue;
                    // The marks "X", "/" and "-" each get their own colour; any other mark uses
                    // the default.
                    int col = "X".equals(mk) ? 0xFFFFD54F : "/".equals(mk) ? 0xFF39FF6A
                            : "-".equals(mk) ? 0xFFB0A8C8 : 0xFFE6ECFF;
                    text(poseStack, collector, mk, ed[f] + bw * (b + 0.5f), 2.6349998f,
                            0.0052f, bw * 0.9f, col);
                }
                // Frames whose total is negative are left blank.
                if (totals[f] >= 0)
                    text(poseStack, collector, String.valueOf(totals[f]), (ed[f] + ed[f + 1]) * 0.5f,
                            2.495f, 0.0058f, (ed[f + 1] - ed[f]) * 0.9f, 0xFFFFFFFF);
            }
            int[] pos = sc.position();
            // READY shows frame and shot, 1-based, with the frame capped at 10; any other phase
            // shows the rolling text.
            String foot = s.phase == BowlingLaneBlockEntity.READY
                    ? ClientBowling.tr("board_frame", Math.min(10, pos[0] + 1), pos[1] + 1)
                    : ClientBowling.tr("board_rolling");
            textLeft(poseStack, collector, foot, -0.8f, 2.27f, 0.005f, 1.1f, 0xFFB0B0C0);
        } else if (justEnded(s)) {
            text(poseStack, collector, ClientBowling.tr("board_final"), 0, 2.76f, 0.0065f, w, 0xFFE0E0F0);
            text(poseStack, collector, String.valueOf(s.lastScore), 0, 2.52f, 0.0200f, w,
                    s.lastScore >= 300 ? ArcadeFrame.rainbow(t, 0) : 0xFFFFD54F);
            // A positive ticket count is shown; zero shows the board_again line.
            text(poseStack, collector, s.lastTickets > 0
                            ? ClientBowling.tr("board_tickets", s.lastTickets)
                            : ClientBowling.tr("board_again"),
                    0, 2.29f, 0.0065f, w, s.lastTickets > 0 ? 0xFF39FF6A : 0xFFB0B0C0);
        } else {
            // Attract: alternate title and top boards.
            int page = (int) ((t / 4000) % 2);
            // The page flips every 4000 ms; the top page shows only when the list is non-empty,
            // else the title page stays.
            if (page == 1 && !s.top.isEmpty()) {
                text(poseStack, collector, ClientBowling.tr("board_top"), 0, 2.78f, 0.0062f, w, ArcadeFrame.rainbow(t, 0));
                // At most five entries, 0.09 apart, names cut to 12 chars; the first line gets its
                // own colour.
                for (int k = 0; k < Math.min(5, s.top.size()); k++) {
                    ScoreEntry e = s.top.get(k);
                    String line = (k + 1) + ". " + clip(e.name(), 12) + "  " + e.score();
                    text(poseStack, collector, line, 0, 2.6899998f - k * 0.09f, 0.0055f, w,
                            k == 0 ? 0xFFFFD54F : 0xFFE0E0F0);
                }
            } else {
                text(poseStack, collector, ClientBowling.tr("board_title"), 0, 2.6899998f, 0.0125f, w, ArcadeFrame.rainbow(t, 0));
                text(poseStack, collector, ClientBowling.tr("board_insert", 2), 0, 2.4f, 0.0068f, w, 0xFF39FF6A);
                text(poseStack, collector, ClientBowling.tr("board_hint"), 0, 2.29f, 0.0048f, w, 0xFFB0B0C0);
            }
        }
        poseStack.popPose();
    }

    private void text(PoseStack poseStack, SubmitNodeCollector collector, String s,
                      float x, float y, float scale, float maxW, int color) {
        textAt(poseStack, collector, s, x, y, scale, maxW, color, 0);
    }

    private void textLeft(PoseStack poseStack, SubmitNodeCollector collector, String s,
                          float x, float y, float scale, float maxW, int color) {
        textAt(poseStack, collector, s, x, y, scale, maxW, color, -1);
    }

    private void textRight(PoseStack poseStack, SubmitNodeCollector collector, String s,
                           float x, float y, float scale, float maxW, int color) {
        textAt(poseStack, collector, s, x, y, scale, maxW, color, 1);
    }

    private void textAt(PoseStack poseStack, SubmitNodeCollector collector, String s,
                        float x, float y, float scale, float maxW, int color, int align) {
        if (s.isEmpty()) return;
        // Width is at least 1, so the fit below never divides by zero.
        int width = Math.max(1, font.width(s));
        // Shrinks text to fit maxW: width 100, maxW 0.9 and scale 0.0058 keep 0.0058 (0.9 / 100 =
        // 0.009), while width 200 drops to 0.0045.
        float sc = Math.min(scale, maxW / width);
        poseStack.pushPose();
        poseStack.translate(x, y, 0);
        // y is negated because font coordinates grow downward while world y grows upward.
        poseStack.scale(sc, -sc, sc);
        FormattedCharSequence seq = Component.literal(s).getVisualOrderText();
        // Offsets are in unscaled font units: -1 starts at x, 1 ends at x, and 0 centres on x.
        float x0 = align < 0 ? 0 : align > 0 ? -width : -width / 2f;
        // The -4 font-unit offset places y near the vertical middle of a line.
        collector.submitText(poseStack, x0, -4, seq, false,
                Font.DisplayMode.POLYGON_OFFSET, 0x00F000F0, color, 0, NeonSignRenderer.scaleRgb(color, 0.3f));
        poseStack.popPose();
    }
}
