/*
 * Client renderer for the air hockey table. extractRenderState copies the block entity's game
 * state and ClientAirHockey's puck, mallet and aim positions into a State, and submit draws only
 * from that State. Table points are given as x across the table and z along it, measured from the
 * table centre. quad turns them into block-local vertices using the centre offset and the facing
 * and clockwise step vectors. Flat coloured quads at the surface height form the centre line, goal
 * mouths, mallets, aim marker and puck. Board text is then placed above the centre, once facing
 * each end.
 */
package com.example.client;

import com.example.arcade.AirHockeySim;
import com.example.block.AirHockeyBlock;
import com.example.block.entity.AirHockeyBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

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
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The air hockey table's live parts, drawn from the master block in the table's frame (x along
 * FACING's clockwise side, z along FACING, from {@link AirHockeyBlock#centre}): centre line and
 * goal mouths, the puck and both mallets from {@link ClientAirHockey}'s feed, the seated viewer's
 * aim, and a score board over the table facing each end.
 */
public class AirHockeyRenderer implements BlockEntityRenderer<AirHockeyBlockEntity, AirHockeyRenderer.State> {
    /**
     * Every vertex uses UV (0, 0), so colour comes from the vertex colour rather than from the
     * texture's layout.
     */
    private static final Identifier TEX = Identifier.fromNamespaceAndPath("minigamesarcade",
            "textures/misc/air_hockey_fx.png");
    static final int PUCK = 0xFF1A1A22;
    static final int[] SIDE = {0xFFFF3B4E, 0xFF3B8BFF};
    private static final float SURF = (float) AirHockeySim.SURFACE_Y;
    /**
     * Used as the light value instead of the block's own lightCoords for the goal mouths, the aim
     * marker and all board text.
     */
    private static final int FULL = 15728880;

    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        /**
         * Table centre relative to the block's origin, in blocks.
         */
        float cx, cz;
        /**
         * fx/fz are FACING's step and rx/rz its clockwise side's step; quad maps table x along r
         * and table z along f.
         */
        int fx, fz, rx, rz;
        int phase, goalSide, winner;
        long timeMs, ticksLeft;
        boolean suddenDeath;
        final String[] names = {"", ""};
        final int[] score = new int[2];
        double @Nullable [] puck;
        /**
         * x and z per side, at indices side * 2 and side * 2 + 1.
         */
        final double[] mallets = new double[4];
        double @Nullable [] aim;
        int aimSide;
    }

    private final Font font;

    public AirHockeyRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.font();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(AirHockeyBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        // Falls back to NORTH when the state has no FACING property.
        s.facing = be.getBlockState().hasProperty(AirHockeyBlock.FACING)
                ? be.getBlockState().getValue(AirHockeyBlock.FACING) : Direction.NORTH;
        Vec3 c = AirHockeyBlock.centre(be.getBlockPos(), s.facing);
        s.cx = (float) (c.x - be.getBlockPos().getX());
        s.cz = (float) (c.z - be.getBlockPos().getZ());
        Direction right = s.facing.getClockWise();
        s.fx = s.facing.getStepX();
        s.fz = s.facing.getStepZ();
        s.rx = right.getStepX();
        s.rz = right.getStepZ();
        s.phase = be.phase();
        s.goalSide = be.goalSide();
        s.winner = be.winner();
        s.suddenDeath = be.suddenDeath();
        // Ticks until the phase ends; 0 without a level, and negative once phaseEnd has passed.
        s.ticksLeft = be.getLevel() == null ? 0 : be.phaseEnd() - be.getLevel().getGameTime();
        s.timeMs = ArcadeFrame.now();
        // When the feed is not fresh, mallets sit at x 0 and z home(side), and the puck and aim
        // are hidden.
        boolean fresh = ClientAirHockey.fresh(be, s.timeMs);
        for (int side = 0; side < 2; side++) {
            s.names[side] = be.name(side);
            s.score[side] = be.score(side);
            double[] m = fresh ? ClientAirHockey.mallet(be, side, s.timeMs) : new double[] {0, AirHockeySim.home(side)};
            s.mallets[side * 2] = m[0];
            s.mallets[side * 2 + 1] = m[1];
        }
        s.puck = fresh && be.puckLive ? ClientAirHockey.puck(be, s.timeMs) : null;
        s.aimSide = ClientAirHockey.seatAt(be.getBlockPos());
        // A seat below 0 means the viewer is not seated here, so no aim marker is drawn.
        s.aim = fresh && s.aimSide >= 0 ? ClientAirHockey.localAim(be, s.aimSide, partialTick) : null;
    }

    @Override public boolean shouldRenderOffScreen() { return true; }
    @Override public int getViewDistance() { return 48; }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        collector.submitCustomGeometry(poseStack, RenderTypes.text(TEX), (pose, vc) -> {
            float w = (float) AirHockeySim.HALF_W, l = (float) AirHockeySim.HALF_L, g = (float) AirHockeySim.GOAL_HALF;
            // Centre line: a 0.02-deep strip across the full width at z 0, lifted 0.001 above the
            // surface.
            rect(pose, vc, s, -w, -0.01f, w, 0.01f, 0.001f, 0x80FFFFFF, s.lightCoords);
            for (int side = 0; side < 2; side++) {
                float z = side == 0 ? -l : l;
                // A side's mouth flashes when goalSide is the other side, toggling every 120 ms:
                // e.g. timeMs 0–119 white, 120–239 the side colour.
                boolean flash = s.phase == AirHockeyBlockEntity.GOAL && s.goalSide == 1 - side && s.timeMs / 120 % 2 == 0;
                rect(pose, vc, s, -g, z - 0.02f, g, z + 0.02f, 0.002f, flash ? 0xFFFFFFFF : SIDE[side], FULL);
                disc(pose, vc, s, s.mallets[side * 2], s.mallets[side * 2 + 1], AirHockeySim.MALLET_R, 0.03f,
                        SIDE[side], s.lightCoords);
                // A smaller cap, raised from 0.03 to 0.07 above the surface, in the side colour
                // dimmed to 0.6.
                disc(pose, vc, s, s.mallets[side * 2], s.mallets[side * 2 + 1], 0.045, 0.07f,
                        NeonSignRenderer.scaleRgb(SIDE[side], 0.6f), s.lightCoords);
            }
            if (s.aim != null) {
                disc(pose, vc, s, s.aim[0], s.aim[1], 0.03, 0.004f, ArcadeFrame.withAlpha(SIDE[s.aimSide], 120), FULL);
            }
            if (s.puck != null) {
                disc(pose, vc, s, s.puck[0], s.puck[1], AirHockeySim.PUCK_R, 0.015f, PUCK, s.lightCoords);
            }
        });
        board(s, poseStack, collector);
    }

    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.air_hockey." + key, args).getString();
    }

    /** Two lines over the table's middle, one face towards each end. */
    private void board(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        String top, bottom;
        int color = 0xFFE6ECFF;
        if (s.phase == AirHockeyBlockEntity.IDLE) {
            top = tr("board_title");
            bottom = tr("board_insert", 2);
            color = ArcadeFrame.rainbow(s.timeMs, 0f);
        } else {
            top = s.score[0] + " : " + s.score[1];
            bottom = switch (s.phase) {
                case AirHockeyBlockEntity.WAITING -> tr("board_waiting");
                // Seconds left rounded up, never below 1: 21 ticks gives 40 / 20 = 2, 20 ticks
                // gives 39 / 20 = 1, and 0 or negative gives 1.
                case AirHockeyBlockEntity.COUNTDOWN -> String.valueOf(Math.max(1, (s.ticksLeft + 19) / 20));
                case AirHockeyBlockEntity.GOAL -> tr("board_goal");
                // With no winner (below 0), the winner line gets an empty name.
                case AirHockeyBlockEntity.OVER -> tr("board_winner", s.winner >= 0 ? s.names[s.winner] : "");
                default -> s.suddenDeath ? tr("board_sudden") : s.names[0] + " vs " + s.names[1];
            };
            // During a goal the lower line takes goalSide's colour.
            if (s.phase == AirHockeyBlockEntity.GOAL && s.goalSide >= 0) color = SIDE[s.goalSide];
        }
        for (int side = 0; side < 2; side++) {
            // Side 0 faces against FACING and side 1 along it, so each end of the table sees one
            // board face.
            Direction towards = side == 0 ? s.facing.getOpposite() : s.facing;
            poseStack.pushPose();
            poseStack.translate(s.cx, 1.55f, s.cz);
            poseStack.mulPose(Axis.YP.rotationDegrees(180f - NeonSignRenderer.yRot(towards)));
            text(poseStack, collector, top, 0.12f, 0.02f, 0xFFFFD54F);
            text(poseStack, collector, bottom, -0.08f, 0.01f, color);
            poseStack.popPose();
        }
    }

    private void text(PoseStack poseStack, SubmitNodeCollector collector, String text, float y, float scale,
                      int color) {
        if (text.isEmpty()) return;
        int width = Math.max(1, font.width(text));
        // Caps the size so a line spans at most 1.4 blocks: width 100 gives min(0.02, 0.014) =
        // 0.014, while width 50 keeps 0.02.
        float sc = Math.min(scale, 1.4f / width);
        poseStack.pushPose();
        poseStack.translate(0f, y, 0f);
        // The y scale is negated because font coordinates grow downwards.
        poseStack.scale(sc, -sc, sc);
        FormattedCharSequence seq = Component.literal(text).getVisualOrderText();
        collector.submitText(poseStack, -width / 2f, -4f, seq, false, Font.DisplayMode.POLYGON_OFFSET,
                FULL, color, 0, NeonSignRenderer.scaleRgb(color, 0.3f));
        poseStack.popPose();
    }

    /** An octagon at table point (x, z), y above the surface. */
    private static void disc(PoseStack.Pose pose, VertexConsumer vc, State s, double x, double z, double r, float y,
                             int color, int light) {
        // k takes the values 0, 2, 4 and 6. Each pass draws a quad from the centre across two
        // eighths of the circle, so four passes cover the eight outer edges.
        for (int k = 0; k < 8; k += 2) {
            double a0 = Math.PI / 4 * k, a1 = a0 + Math.PI / 4, a2 = a1 + Math.PI / 4;
            quad(pose, vc, s, x, z, x + r * Math.cos(a0), z + r * Math.sin(a0), x + r * Math.cos(a1),
                    z + r * Math.sin(a1), x + r * Math.cos(a2), z + r * Math.sin(a2), y, color, light);
        }
    }

    private static void rect(PoseStack.Pose pose, VertexConsumer vc, State s, double x0, double z0, double x1,
                             double z1, float y, int color, int light) {
        quad(pose, vc, s, x0, z0, x1, z0, x1, z1, x0, z1, y, color, light);
    }

    /** A flat quad of table points, both windings (the table frame is mirrored against the block's). */
    private static void quad(PoseStack.Pose pose, VertexConsumer vc, State s, double ax, double az, double bx,
                             double bz, double cx, double cz, double dx, double dz, float y, int color, int light) {
        // Vertices run a, b, c, d, then d, c, b, a, giving both windings so the face shows from
        // either side.
        double[] xs = {ax, bx, cx, dx, dx, cx, bx, ax}, zs = {az, bz, cz, dz, dz, cz, bz, az};
        for (int i = 0; i < 8; i++) {
            // Block-local position = centre + right * x + facing * z; facing NORTH (f = (0, -1))
            // with right EAST (r = (1, 0)) maps table (0.2, 0.5) to (cx + 0.2, cz - 0.5).
            vc.addVertex(pose, s.cx + (float) (s.rx * xs[i] + s.fx * zs[i]), SURF + y,
                    s.cz + (float) (s.rz * xs[i] + s.fz * zs[i])).setColor(color).setUv(0, 0).setLight(light);
        }
    }
}
