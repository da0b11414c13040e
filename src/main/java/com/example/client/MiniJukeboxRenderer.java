package com.example.client;

import com.example.block.entity.MiniJukeboxBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Renders a tiny jukebox shell that bops and tilts while it is playing
 *  ({@link ClientJukebox} drives the envelope). Drawn as custom quads:
 *  four sides in one batch and the top in another. */
public class MiniJukeboxRenderer
        implements BlockEntityRenderer<MiniJukeboxBlockEntity, MiniJukeboxRenderer.State> {

    /**
     * Both textures are sampled in 1/16 steps, so the UV fractions below select pixel ranges of a
     * 16×16 sheet.
     */
    private static final Identifier SIDE = Identifier.withDefaultNamespace("textures/block/jukebox_side.png");
    private static final Identifier TOP = Identifier.withDefaultNamespace("textures/block/jukebox_top.png");

    // Shell footprint and height, in block units.
    private static final float X0 = 3.0f / 16.0f, X1 = 13.0f / 16.0f;
    /**
     * The shell spans 10 pixels across (3..13) and 8 pixels high (1..9), lifted one pixel off the
     * block floor.
     */
    private static final float Y0 = 1.0f / 16.0f, Y1 = 9.0f / 16.0f;

    public static class State extends BlockEntityRenderState {
        boolean playing;
        float env;
        long beat;
    }

    public MiniJukeboxRenderer(BlockEntityRendererProvider.Context ignored) {}

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(MiniJukeboxBlockEntity be, State state, float partialTick,
                                   Vec3 cameraPos, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumbling);
        state.playing = be.isPlaying();
        // Read the envelope once here so every face of the cube animates as
        // one object.
        state.env = state.playing ? ClientJukebox.envelope(be.getBlockPos()) : 0f;
        // Beat is forced to 0 while idle, which only matters if submit stops skipping idle states.
        state.beat = state.playing ? ClientJukebox.beat(be.getBlockPos()) : 0;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        if (!state.playing) return; // nothing drawn while idle

        float e = state.env;
        // Bop: stretch up with the envelope, tilt alternates with the beat.
        float sy = 1.0f + 0.14f * e;
        float sxz = 1.0f - 0.06f * e;
        // Even beats tilt by +5·e degrees and odd beats by −5·e, so the lean flips on every beat.
        float tilt = ((state.beat & 1L) == 0 ? 1f : -1f) * 5.0f * e;

        int light = state.lightCoords;

        poseStack.pushPose();
        // Scale/tilt about the bottom-center so the box grows UP off its feet.
        poseStack.translate(0.5f, Y0, 0.5f);
        // Pose operations apply to vertices in reverse order: shift to the bottom-center, scale,
        // tilt, then shift back.
        poseStack.mulPose(Axis.ZP.rotationDegrees(tilt));
        poseStack.scale(sxz, sy, sxz);
        poseStack.translate(-0.5f, -Y0, -0.5f);

        collector.submitCustomGeometry(poseStack, RenderTypes.text(SIDE), (pose, vc) -> {
            // U covers 10 pixels and V covers 8 pixels, matching the shell's width and height so
            // texels map one-to-one.
            float hU0 = 3.0f / 16.0f, hU1 = 13.0f / 16.0f;
            float vV0 = 8.0f / 16.0f, vV1 = 16.0f / 16.0f;
            // Opaque grey tints fake directional light: north/south faces at 80% brightness,
            // east/west at 60%.
            int ns = shade(0.8f), ew = shade(0.6f);
            // N and S
            quad(pose, vc, X1,Y1,X0,  X1,Y0,X0,  X0,Y0,X0,  X0,Y1,X0, hU0,vV0, hU1,vV1, ns, light);
            quad(pose, vc, X0,Y1,X1,  X0,Y0,X1,  X1,Y0,X1,  X1,Y1,X1, hU0,vV0, hU1,vV1, ns, light);
            // W and E
            quad(pose, vc, X0,Y1,X0,  X0,Y0,X0,  X0,Y0,X1,  X0,Y1,X1, hU0,vV0, hU1,vV1, ew, light);
            quad(pose, vc, X1,Y1,X1,  X1,Y0,X1,  X1,Y0,X0,  X1,Y1,X0, hU0,vV0, hU1,vV1, ew, light);
        });

        collector.submitCustomGeometry(poseStack, RenderTypes.text(TOP), (pose, vc) -> {
            float hU0 = 3.0f / 16.0f, hU1 = 13.0f / 16.0f;
            // A color of -1 is 0xFFFFFFFF, so the top is untinted; the UV is the square
            // 3/16..13/16 patch.
            quad(pose, vc, X0,Y1,X0,  X0,Y1,X1,  X1,Y1,X1,  X1,Y1,X0, hU0,hU0, hU1,hU1, -1, light);
        });

        poseStack.popPose();
    }

    private static int shade(float f) {
        int c = Math.round(255f * f);
        // Example: 0.8 rounds to 204, giving 0xFFCCCCCC; 0.6 gives 153, 0xFF999999.
        return 0xFF000000 | (c << 16) | (c << 8) | c;
    }

    /** Emits one textured quad a-b-c-d: a and d take v0, b and c take v1;
     *  a and b take u0, c and d take u1. */
    private static void quad(PoseStack.Pose pose, VertexConsumer vc,
                             float ax, float ay, float az,
                             float bx, float by, float bz,
                             float cx, float cy, float cz,
                             float dx, float dy, float dz,
                             float u0, float v0, float u1, float v1,
                             int color, int light) {
        vc.addVertex(pose, ax, ay, az).setColor(color).setUv(u0, v0).setLight(light);
        vc.addVertex(pose, bx, by, bz).setColor(color).setUv(u0, v1).setLight(light);
        vc.addVertex(pose, cx, cy, cz).setColor(color).setUv(u1, v1).setLight(light);
        vc.addVertex(pose, dx, dy, dz).setColor(color).setUv(u1, v0).setLight(light);
    }
}
