/*
 * Draws each cabinet's screen on the block's front face, turned to face the block's facing
 * direction. extractRenderState copies what one frame needs into a State, and submit draws only
 * from that State. A busy cabinet shows a playing label and the game in use. An idle cabinet
 * within range runs its attract loop: POWERED records when it first entered attract, and the time
 * since then drives a short power-up and a page per game with that game's best score. tickCleanup
 * drops cabinets that are gone, busy or out of range, so their power-up runs again next time.
 */
package com.example.client;

import com.example.arcade.ArcadeGame;
import com.example.block.ArcadeCabinetBlock;
import com.example.block.entity.ArcadeCabinetBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The cabinet's screen on the front of its upper half. A run in progress shows the game being
 * played. An idle cabinet within {@link ArcadeClientConfig#attractDistance} runs its attract loop
 * (when {@link ArcadeClientConfig#attractMode} is on): it powers up, then pages through the games
 * with each record and a blinking insert-coin line. Out of range it stays dark.
 */
public class CabinetScreenRenderer implements BlockEntityRenderer<ArcadeCabinetBlockEntity, CabinetScreenRenderer.State> {
    /**
     * rect sets every vertex's UV to (0,0).
     */
    private static final Identifier TEX = Identifier.fromNamespaceAndPath("minigamesarcade",
            "textures/misc/air_hockey_fx.png");
    private static final ArcadeGame[] GAMES = ArcadeGame.cabinetGames();
    /**
     * Power-up length, and how long each game's page stays up in the attract loop.
     */
    private static final long BOOT_MS = 400, PAGE_MS = 3000;
    /**
     * Half sizes of the screen in block units, so the glass is 0.72 by 0.54.
     */
    private static final float HALF_W = 0.36f, HALF_H = 0.27f;
    private static final int FULL = 15728880;
    /** Cabinets running their attract loop, with when each powered up; tickCleanup drops those left. */
    private static final Map<BlockPos, Long> POWERED = new HashMap<>();

    /**
     * Filled by extractRenderState and read by submit.
     */
    public static class State extends BlockEntityRenderState {
        float yRot;
        boolean busy, attract;
        @Nullable ArcadeGame game;
        ArcadeCabinetBlockEntity.@Nullable Best best;
        long timeMs;
        float boot;
    }

    private final Font font = Minecraft.getInstance().font;

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(ArcadeCabinetBlockEntity be, State s, float partialTick, Vec3 cameraPos,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, partialTick, cameraPos, crumbling);
        s.yRot = NeonSignRenderer.yRot(be.getBlockState().hasProperty(ArcadeCabinetBlock.FACING)
                ? be.getBlockState().getValue(ArcadeCabinetBlock.FACING) : Direction.NORTH);
        s.timeMs = ArcadeFrame.now();
        s.busy = be.busy();
        // Attract needs an idle cabinet, attract mode on, and the camera in range.
        s.attract = !s.busy && ArcadeClientConfig.attractMode && inRange(be.getBlockPos(), cameraPos);
        s.game = s.busy ? be.busyGame() : null;
        s.best = null;
        s.boot = 1f;
        if (s.attract) {
            // The first frame in attract stores its own time, so age counts from power-up. With 4
            // games, age 7000 ms gives boot 1 and page 7000/3000 = 2, so index 2.
            long age = s.timeMs - POWERED.computeIfAbsent(be.getBlockPos().immutable(), p -> s.timeMs);
            s.boot = Math.min(1f, age / (float) BOOT_MS);
            s.game = GAMES[(int) (age / PAGE_MS % GAMES.length)];
            s.best = be.best(s.game);
        }
    }

    private static boolean inRange(BlockPos pos, Vec3 viewer) {
        double d = ArcadeClientConfig.attractDistance;
        // Squared distances avoid a square root: a distance of 16 compares against 256.
        return Vec3.atCenterOf(pos).distanceToSqr(viewer) <= d * d;
    }

    /** Each client tick: cabinets that are gone, busy or out of range power down. */
    public static void tickCleanup(Minecraft mc) {
        // Returns early with nothing powered, skipping the level lookups.
        if (POWERED.isEmpty()) return;
        // With no world or player, or attract mode off, every cabinet powers down, so each boots
        // again later.
        if (mc.level == null || mc.player == null || !ArcadeClientConfig.attractMode) {
            POWERED.clear();
            return;
        }
        Vec3 eye = mc.player.getEyePosition();
        // Any cabinet removed here gets a fresh power-up the next time it enters attract.
        POWERED.keySet().removeIf(pos -> !(mc.level.getBlockEntity(pos) instanceof ArcadeCabinetBlockEntity be)
                || be.busy() || !inRange(pos, eye));
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        // Moves to the block's centre, 1.42 up, turns to face the block's facing, then goes 0.51
        // forward, just past the face at 0.5.
        poseStack.translate(0.5f, 1.42f, 0.5f);
        poseStack.mulPose(Axis.YP.rotationDegrees(180f - s.yRot));
        poseStack.translate(0f, 0f, 0.51f);
        // Powering up, the picture opens from a bright line.
        float h = Math.max(0.01f, HALF_H * s.boot);
        // Glass goes from white to near-black as boot reaches 1. Busy cabinets have boot 1 and so
        // are dark, as are out-of-range ones.
        int glass = s.busy || s.attract ? ArcadeFrame.lerpColor(0xFFFFFFFF, 0xFF06040C, s.boot) : 0xFF06040C;
        int trim = s.game != null ? s.game.accent() : 0xFF2A2440;
        collector.submitCustomGeometry(poseStack, RenderTypes.text(TEX), (pose, vc) -> {
            // The trim rectangle is 0.02 larger on each side and lies behind the glass, which sits
            // 0.001 further out.
            rect(pose, vc, -HALF_W - 0.02f, -HALF_H - 0.02f, HALF_W + 0.02f, HALF_H + 0.02f, 0f, trim);
            rect(pose, vc, -HALF_W, -h, HALF_W, h, 0.001f, glass);
        });
        if (s.busy) {
            text(poseStack, collector, Component.translatable("minigamesarcade.cabinet.playing").getString(),
                    0.12f, 0.006f, 0xFFB0B0C0);
            if (s.game != null) {
                text(poseStack, collector, Component.translatable(s.game.titleKey()).getString(), -0.02f, 0.012f,
                        s.game.accent());
            }
        } else if (s.attract && s.boot >= 1f && s.game != null) {
            text(poseStack, collector, Component.translatable(s.game.titleKey()).getString(), 0.14f, 0.012f,
                    s.game.accent());
            if (s.best != null) {
                text(poseStack, collector, s.best.name() + "  " + s.best.score(), -0.01f, 0.008f, 0xFFFFD54F);
            }
            // The insert-coin line blinks, on for 500 ms and off for 500 ms.
            if (s.timeMs / 500 % 2 == 0) {
                text(poseStack, collector, Component.translatable("minigamesarcade.cabinet.insert_coin").getString(),
                        -0.16f, 0.006f, ArcadeFrame.rainbow(s.timeMs, 0f));
            }
        }
        poseStack.popPose();
    }

    private void text(PoseStack poseStack, SubmitNodeCollector collector, String text, float y, float scale,
                      int color) {
        int width = Math.max(1, font.width(text));
        // Shrinks text to fit 1.8·HALF_W = 0.648 blocks, 90% of the glass width.
        float sc = Math.min(scale, HALF_W * 1.8f / width);
        poseStack.pushPose();
        // Text sits 0.002 out, in front of the glass.
        poseStack.translate(0f, y, 0.002f);
        // Negative y scale flips the font's downward y so text reads upright.
        poseStack.scale(sc, -sc, sc);
        FormattedCharSequence seq = Component.literal(text).getVisualOrderText();
        collector.submitText(poseStack, -width / 2f, -4f, seq, false, Font.DisplayMode.POLYGON_OFFSET,
                FULL, color, 0, NeonSignRenderer.scaleRgb(color, 0.3f));
        poseStack.popPose();
    }

    private static void rect(PoseStack.Pose pose, VertexConsumer vc, float x0, float y0,
                             float x1, float y1, float z, int color) {
        vc.addVertex(pose, x0, y0, z).setColor(color).setUv(0, 0).setLight(FULL);
        vc.addVertex(pose, x1, y0, z).setColor(color).setUv(0, 0).setLight(FULL);
        vc.addVertex(pose, x1, y1, z).setColor(color).setUv(0, 0).setLight(FULL);
        vc.addVertex(pose, x0, y1, z).setColor(color).setUv(0, 0).setLight(FULL);
    }
}
