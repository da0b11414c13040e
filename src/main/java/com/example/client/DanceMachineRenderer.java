/*
 * Copies the dance block entity's live game fields, last result and per-lane step times into a
 * State each frame, stamped with ArcadeFrame.now(), and submit draws only from that copy. Four pad
 * quads glow for FLASH_MS after their lane's step time. The screen sits one block forward along
 * FACING at height 1.5 and shows either the running game (player, score, a timed judgement, combo,
 * life bar) or the title and the last result. Text lines shrink to fit a fixed width.
 */
package com.example.client;

import com.example.arcade.DanceChart;
import com.example.arcade.DanceRules;
import com.example.block.DanceMachineBlock;
import com.example.block.entity.DanceMachineBlockEntity;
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
 * The Dance Dash machine, drawn from its pad: the four arrow panels on the pad, lit by the steps
 * {@link ClientDance} relays, and the screen on the TOP block facing the dancer, with score,
 * judgement, combo and life gauge while a song runs, else the title and the last result.
 */
public class DanceMachineRenderer implements BlockEntityRenderer<DanceMachineBlockEntity, DanceMachineRenderer.State> {
    /**
     * Every vertex samples UV (0,0), so only that texel of this texture is ever read.
     */
    private static final Identifier TEX = Identifier.fromNamespaceAndPath("minigamesarcade",
            "textures/misc/air_hockey_fx.png");
    /** Panel colours: left, down, up, right. */
    static final int[] ARROW = {0xFFFF4FA0, 0xFF3EF0FF, 0xFF6CFF6C, 0xFFFFD23C};
    /** Panel spots in the dancer's frame: {right, forward}. */
    private static final float[][] SPOT = {{-0.3f, 0f}, {0f, -0.3f}, {0f, 0.3f}, {0.3f, 0f}};
    /**
     * Indexed by State.judge: 0 perfect, 1 great, 2 good, 3 miss, matching JUDGE_KEY.
     */
    private static final int[] JUDGE_COLOR = {0xFF5CF5FF, 0xFF6CFF6C, 0xFFFFD23C, 0xFFFF4A4A};
    private static final String[] JUDGE_KEY = {"perfect", "great", "good", "miss"};
    /**
     * A panel stays lit 180 ms after its step; a judgement word stays 700 ms.
     */
    private static final long FLASH_MS = 180, JUDGE_MS = 700;
    /**
     * Light used for lit panels and all screen text and bars, while unlit panels take the world's
     * lightCoords.
     */
    private static final int FULL = 15728880;

    /**
     * Snapshot filled by extractRenderState, so submit never reads the block entity.
     */
    public static class State extends BlockEntityRenderState {
        Direction facing = Direction.NORTH;
        boolean active;
        String player = "", lastPlayer = "";
        int score, combo, life, judge, lastScore, lastGrade;
        long timeMs, judgeMs;
        /**
         * Last step time per lane, compared against timeMs to decide the glow.
         */
        final long[] panelMs = new long[DanceChart.LANES];
    }

    private final Font font;

    public DanceMachineRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.font();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(DanceMachineBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        // Fills the base fields first, among them lightCoords, which the unlit panels use.
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        // Falls back to NORTH when the state has no FACING.
        s.facing = be.getBlockState().hasProperty(DanceMachineBlock.FACING)
                ? be.getBlockState().getValue(DanceMachineBlock.FACING) : Direction.NORTH;
        s.active = be.active();
        s.player = be.player();
        s.score = be.liveScore;
        s.combo = be.liveCombo;
        s.life = be.liveLife;
        s.judge = be.liveJudge;
        s.judgeMs = be.liveJudgeMs;
        // Copies the timestamps into State's own array rather than sharing the entity's.
        System.arraycopy(be.panelMs, 0, s.panelMs, 0, DanceChart.LANES);
        s.lastPlayer = be.lastPlayer();
        s.lastScore = be.lastScore();
        s.lastGrade = be.lastGrade();
        // The single clock reading that every flash, judgement and blink test below compares with.
        s.timeMs = ArcadeFrame.now();
    }

    /**
     * The screen is drawn a block forward and above the pad, outside this block's own space.
     */
    @Override public boolean shouldRenderOffScreen() { return true; }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Maps the dancer's {right, forward} spots onto world x and z together with facing.
        Direction right = s.facing.getClockWise();
        collector.submitCustomGeometry(poseStack, RenderTypes.text(TEX), (pose, vc) -> {
            for (int lane = 0; lane < DanceChart.LANES; lane++) {
                // For example timeMs 1000 and panelMs 900 gives 100 < 180, so the panel is lit.
                boolean lit = s.timeMs - s.panelMs[lane] < FLASH_MS;
                float x = SPOT[lane][0], z = SPOT[lane][1], h = 0.12f;
                // The second four corners repeat the first four in reverse order.
                float[] xs = {x - h, x + h, x + h, x - h, x - h, x + h, x + h, x - h};
                float[] zs = {z - h, z - h, z + h, z + h, z + h, z + h, z - h, z - h};
                // Unlit panels keep their hue at 30% brightness.
                int color = lit ? ARROW[lane] : NeonSignRenderer.scaleRgb(ARROW[lane], 0.3f);
                for (int i = 0; i < 8; i++) {
                    // Both windings: the dancer's frame is mirrored against the block's.
                    vc.addVertex(pose, 0.5f + right.getStepX() * xs[i] + s.facing.getStepX() * zs[i], 3.05f / 16f,
                            0.5f + right.getStepZ() * xs[i] + s.facing.getStepZ() * zs[i])
                            .setColor(color).setUv(0, 0).setLight(lit ? FULL : s.lightCoords);
                }
            }
        });

        poseStack.pushPose();
        // Moves the origin to the centre of the block one step along facing, 1.5 blocks up.
        poseStack.translate(0.5f + s.facing.getStepX(), 1.5f, 0.5f + s.facing.getStepZ());
        poseStack.mulPose(Axis.YP.rotationDegrees(180f - NeonSignRenderer.yRot(s.facing.getOpposite())));
        // Pushes the text plane 0.51 out along the turned z, just past the half block from centre
        // to face.
        poseStack.translate(0f, 0f, 0.51f);
        if (s.active) {
            text(poseStack, collector, s.player, 0.34f, 0.006f, 0xFFE0E0F0);
            text(poseStack, collector, String.valueOf(s.score), 0.13f, 0.02f, 0xFFFFD54F);
            // A negative judge means none yet; otherwise the word shows only within JUDGE_MS.
            if (s.judge >= 0 && s.timeMs - s.judgeMs < JUDGE_MS) {
                text(poseStack, collector, tr("judge." + JUDGE_KEY[s.judge]), -0.07f, 0.012f, JUDGE_COLOR[s.judge]);
            }
            // A combo of 0 or 1 is not shown.
            if (s.combo >= 2) text(poseStack, collector, tr("combo", s.combo), -0.22f, 0.008f, 0xFFFFD54F);
            // Life runs 0..1000, so 450 fills 0.45 of the bar; values outside are clamped.
            float fill = Math.max(0f, Math.min(1f, s.life / 1000f));
            // Below 30% life the bar alternates red and green every 150 ms.
            int bar = fill < 0.3f && s.timeMs / 150 % 2 == 0 ? 0xFFFF4A4A : 0xFF6CFF6C;
            collector.submitCustomGeometry(poseStack, RenderTypes.text(TEX), (pose, vc) -> {
                rect(pose, vc, -0.4f, -0.4f, 0.4f, -0.34f, 0f, 0xFF101018);
                // The fill spans at most 0.78 wide at z 0.001, in front of the backing; fill 0.5
                // ends at x 0.
                rect(pose, vc, -0.39f, -0.39f, -0.39f + 0.78f * fill, -0.35f, 0.001f, bar);
            });
        } else {
            text(poseStack, collector, tr("title"), 0.2f, 0.014f, ArcadeFrame.rainbow(s.timeMs, 0f));
            // Grades of -2 and below mean no result to show; -1 is drawn red.
            if (s.lastGrade > -2) {
                text(poseStack, collector, s.lastPlayer + "  " + s.lastScore, -0.05f, 0.008f, 0xFFE0E0F0);
                text(poseStack, collector, DanceRules.grade(s.lastGrade), -0.22f, 0.012f,
                        s.lastGrade < 0 ? 0xFFFF4A4A : 0xFFFFD54F);
            }
        }
        poseStack.popPose();
    }

    private static String tr(String key, Object... args) {
        return Component.translatable("minigamesarcade.dance." + key, args).getString();
    }

    private void text(PoseStack poseStack, SubmitNodeCollector collector, String text, float y, float scale,
                      int color) {
        // Empty lines are skipped so width never falls to the clamp of 1.
        if (text.isEmpty()) return;
        int width = Math.max(1, font.width(text));
        // Caps the line at 0.84 blocks: width 100 with scale 0.02 gives 0.84/100 = 0.0084.
        float sc = Math.min(scale, 0.84f / width);
        poseStack.pushPose();
        poseStack.translate(0f, y, 0.002f);
        // Negative y scale turns the font's downward rows into world up.
        poseStack.scale(sc, -sc, sc);
        FormattedCharSequence seq = Component.literal(text).getVisualOrderText();
        // Centred by half the width; -4 lifts it so y marks roughly the line's middle, and the
        // last colour is the text dimmed to 30%.
        collector.submitText(poseStack, -width / 2f, -4f, seq, false, Font.DisplayMode.POLYGON_OFFSET,
                FULL, color, 0, NeonSignRenderer.scaleRgb(color, 0.3f));
        poseStack.popPose();
    }

    private static void rect(PoseStack.Pose pose, VertexConsumer vc, float x0, float y0, float x1, float y1, float z,
                             int color) {
        // One single-winding quad, corners (x0,y0), (x1,y0), (x1,y1), (x0,y1).
        vc.addVertex(pose, x0, y0, z).setColor(color).setUv(0, 0).setLight(FULL);
        vc.addVertex(pose, x1, y0, z).setColor(color).setUv(0, 0).setLight(FULL);
        vc.addVertex(pose, x1, y1, z).setColor(color).setUv(0, 0).setLight(FULL);
        vc.addVertex(pose, x0, y1, z).setColor(color).setUv(0, 0).setLight(FULL);
    }
}
