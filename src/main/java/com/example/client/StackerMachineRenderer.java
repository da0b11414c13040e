/*
 * Renders the front of a stacker arcade cabinet block entity: a 7×15 lamp grid, two pulsing prize
 * lines with labels, and two spinning prize items on a shelf. Each frame, extractRenderState
 * copies the block entity's game data into a State snapshot. That data covers the placed tower
 * rows, the moving row's position from StackerRules.leftAt, the outcome age, and the prize stacks
 * and their light. submit then turns the pose to the block's facing and emits the grid, labels and
 * prizes in that order under one pose. Lamp colours are chosen per cell by lamp(), which gives an
 * outcome effect priority over a live game and a live game priority over the looping attract demo.
 * Game state is timed in game ticks plus partial tick, while most animation uses wall-clock
 * milliseconds kept in State.timeMs.
 */
package com.example.client;

import com.example.ModBlocks;
import com.example.arcade.ArcadeEconomy;
import com.example.arcade.StackerRules;
import com.example.block.StackerMachineBlock;
import com.example.block.entity.StackerMachineBlockEntity;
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
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws the stacker cabinet front: the lamp grid (live game, outcome effects or attract demo), the prize lines and
 * labels, and the spinning prize items on the shelf.
 */
public class StackerMachineRenderer implements BlockEntityRenderer<StackerMachineBlockEntity, StackerMachineRenderer.State> {

    /**
     * Snapshot written by extractRenderState and read only by submit and its helpers. movingRow of
     * -1 means no moving block is drawn. An outcomeAge of Long.MAX_VALUE means no outcome, so
     * lamp's outcome-effect test never passes.
     */
    public static class State extends BlockEntityRenderState {
        float yRot;
        long timeMs;
        boolean playing;
        final int[] lefts = new int[ROWS];
        final int[] widths = new int[ROWS];
        int movingRow = -1, movingLeft, movingWidth;
        boolean movingLive;
        int outcome;
        long outcomeAge = Long.MAX_VALUE;
        int itemLight;
        float spin;
        final ItemStackRenderState minorItem = new ItemStackRenderState();
        final ItemStackRenderState majorItem = new ItemStackRenderState();
    }

    /**
     * Every grid quad samples this texture through RenderTypes.text. rect uses one fixed UV point,
     * while dot spans a UV range to give a soft halo.
     */
    private static final Identifier GLOW = Identifier.fromNamespaceAndPath("minigamesarcade",
            "textures/misc/skee_glow.png");
    /**
     * Row 0 is the bottom row, since cy grows with r upward from GY0.
     */
    private static final int COLS = 7, ROWS = 15;
    private static final float FRONT_Z = 6.0F;
    private static final float GX0 = -0.4F, GX1 = 0.13F;
    private static final float GY0 = 0.75F, GY1 = 1.78F;
    /**
     * Each cell is about 0.53/7 ≈ 0.0757 wide and 1.03/15 ≈ 0.0687 tall in block units.
     */
    private static final float CW = (GX1 - GX0) / COLS, CH = (GY1 - GY0) / ROWS;
    private static final float SHELF_X = 0.284F;
    private static final float MINOR_SHELF_Y = 1.2875F;
    private static final float MAJOR_SHELF_Y = 1.6375F;
    private static final long OUTCOME_FX_TICKS = 120;
    /**
     * A game whose current row began more than this many ticks ago is drawn as idle, which shows
     * the attract demo instead of a frozen board.
     */
    private static final long STALE_TICKS = 1400;
    private static final long DEMO_SEED = 1592635660L;

    private final Font font;
    private final ItemModelResolver itemModelResolver;

    public StackerMachineRenderer(BlockEntityRendererProvider.Context context) {
        this.font = context.font();
        this.itemModelResolver = context.itemModelResolver();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    public boolean shouldRenderOffScreen() {
        return true;
    }

    public int getViewDistance() {
        return 80;
    }

    /**
     * Splits the plush blocks by price: the rare pool takes prices of 90 and up, the common pool
     * takes 79 and below. A plush priced 85 falls in neither pool.
     */
    private static List<Block> plushPool(boolean rare) {
        List<Block> pool = new ArrayList<>();
        for (Block b : ModBlocks.PLUSHIES) {
            int price = ArcadeEconomy.plushPrice(ArcadeEconomy.plushId(b));
            if (rare ? price >= 90 : price <= 79) pool.add(b);
        }
        return pool;
    }

    @Override
    public void extractRenderState(
            StackerMachineBlockEntity be,
            State state,
            float partialTick,
            Vec3 cameraPos,
            ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling
    ) {
        // Fills the base render-state fields before the cabinet-specific ones are set.
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumbling);

        // Falls back to NORTH when the block state has no FACING property.
        Direction f = be.getBlockState().hasProperty(StackerMachineBlock.FACING)
                ? be.getBlockState().getValue(StackerMachineBlock.FACING) : Direction.NORTH;
        state.yRot = NeonSignRenderer.yRot(f);
        long now = System.currentTimeMillis();
        state.timeMs = now;
        long gt = be.getLevel() != null ? be.getLevel().getGameTime() : 0;
        float time = gt + partialTick;                  // smooth ticks
        // Turns 2 degrees per tick. At time 200.5, 401 % 360 gives 41 degrees.
        state.spin = (time * 2.0F) % 360.0F;

        // The rowStartTick bound keeps values near Long.MAX_VALUE from counting as stale.
        boolean stale = be.playing() && gt - be.rowStartTick() > STALE_TICKS
                && be.rowStartTick() < Long.MAX_VALUE / 8;
        state.playing = be.playing() && !stale;
        for (int r = 0; r < ROWS; r++) {
            state.lefts[r] = be.towerLeft(r);
            state.widths[r] = be.towerWidth(r);
        }
        state.movingRow = -1;
        // A moving block is only shown when it has width and its row is still inside the grid.
        if (state.playing && be.width() > 0 && be.row() < ROWS) {
            // Converts elapsed ticks to milliseconds at 50 ms per tick, so 10.5 ticks gives 525
            // ms. A negative value means the row has not started yet. movingLive is then false and
            // leftAt is given 0.
            long tMs = (long) ((time - be.rowStartTick()) * 50.0F);
            state.movingRow = be.row();
            state.movingWidth = be.width();
            state.movingLive = tMs >= 0;
            state.movingLeft = StackerRules.leftAt(be.seed(), be.row(), be.width(), Math.max(0, tMs));
        }

        // ---- outcome beat --------------------------------------------------------------------------------------
        state.outcome = be.outcome();
        // Age is counted in game ticks and compared against OUTCOME_FX_TICKS in lamp.
        state.outcomeAge = be.outcome() != StackerMachineBlockEntity.OUTCOME_NONE ? gt - be.outcomeTick() : Long.MAX_VALUE;

        // ---- prize items + light -------------------------------------------------------------------------------
        if (be.getLevel() != null) {
            // Samples light at the block above and in front of the cabinet. It is then raised to
            // at least block light 13 so the prizes never render dark.
            int world = LightCoordsUtil.getLightCoords(be.getLevel(), be.getBlockPos().above().relative(f));
            state.itemLight = LightCoordsUtil.max(world, LightCoordsUtil.pack(13, 0));
        } else {
            state.itemLight = 15728880;
        }
        // Both pools are rebuilt every frame from the current price table.
        List<Block> common = plushPool(false), rare = plushPool(true);
        // The minor prize steps through the common pool every 3 s. With now/3000 = 7 and three
        // entries, index 1 is shown. A gold ingot is used when the pool is empty.
        ItemStack minor = common.isEmpty() ? new ItemStack(Items.GOLD_INGOT)
                : new ItemStack(common.get((int) ((now / 3000) % common.size())));
        // The major prize switches every 2.5 s between a diamond and a rare plush. The plush shown
        // advances every 5 s.
        ItemStack major = ((now / 2500) % 2 != 0 && !rare.isEmpty())
                ? new ItemStack(rare.get((int) ((now / 5000) % rare.size())))
                : new ItemStack(Items.DIAMOND);
        // Seeds from the block position, with the major item offset by 1, so each cabinet and each
        // slot get their own model seed.
        int seed = (int) be.getBlockPos().asLong();
        itemModelResolver.updateForTopItem(state.minorItem, minor, ItemDisplayContext.FIXED,
                be.getLevel(), null, seed);
        itemModelResolver.updateForTopItem(state.majorItem, major, ItemDisplayContext.FIXED,
                be.getLevel(), null, seed + 1);
    }

    @Override
    public void submit(State s, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        // Centres on the block, turns to face the FACING direction, then pushes 0.135 toward the
        // front face. Every later coordinate is in this front-face space.
        poseStack.pushPose();
        poseStack.translate(0.5F, 0.0F, 0.5F);
        poseStack.mulPose(Axis.YP.rotationDegrees(-s.yRot + 180.0F));
        poseStack.translate(0.0F, 0.0F, 0.135F);

        grid(s, poseStack, collector);
        labels(s, poseStack, collector);
        prizes(s, poseStack, collector);
        poseStack.popPose();
    }

    // =======================================================================================================
    // Geometry
    // =======================================================================================================

    private static void rect(PoseStack.Pose pose, VertexConsumer vc, float x0, float y0, float x1, float y1, int color, float z) {
        // Draws an axis-aligned quad at depth z. Because UV is fixed, the colour comes from one
        // texel tinted by the vertex colour.
        int light = 15728880;
        vc.addVertex(pose, x0, y0, z).setColor(color).setUv(0.25F, 0.5F).setLight(light);
        vc.addVertex(pose, x1, y0, z).setColor(color).setUv(0.25F, 0.5F).setLight(light);
        vc.addVertex(pose, x1, y1, z).setColor(color).setUv(0.25F, 0.5F).setLight(light);
        vc.addVertex(pose, x0, y1, z).setColor(color).setUv(0.25F, 0.5F).setLight(light);
    }

    /**
     * Draws a quad centred on cx, cy with half-sizes rx and ry. Its UV spans part of the glow
     * texture, so it reads as a soft blob rather than a flat square.
     */
    private static void dot(PoseStack.Pose pose, VertexConsumer vc, float cx, float cy, float rx, float ry, int color,
                            float z) {
        int light = 15728880;
        vc.addVertex(pose, cx - rx, cy - ry, z).setColor(color).setUv(0.5F, 1.0F).setLight(light);
        vc.addVertex(pose, cx + rx, cy - ry, z).setColor(color).setUv(1.0F, 1.0F).setLight(light);
        vc.addVertex(pose, cx + rx, cy + ry, z).setColor(color).setUv(1.0F, 0.0F).setLight(light);
        vc.addVertex(pose, cx - rx, cy + ry, z).setColor(color).setUv(0.5F, 0.0F).setLight(light);
    }

    /**
     * Gives the centre of a column. For c = 0 this is -0.4 + 0.5 × 0.0757 ≈ -0.362.
     */
    private static float cx(int c) {
        return GX0 + (c + 0.5F) * CW;
    }

    private static float cy(int r) {
        return GY0 + (r + 0.5F) * CH;
    }

    /** Lamp colour for one grid square, or 0 = dark. */
    private static int lamp(State s, int r, int c) {
        long t = s.timeMs;
        int base = StackerScreen.GLOW[r];
        if (s.outcomeAge < OUTCOME_FX_TICKS) {
            boolean onTower = s.widths[r] > 0 && c >= s.lefts[r] && c < s.lefts[r] + s.widths[r];
            return switch (s.outcome) {
                case StackerMachineBlockEntity.OUTCOME_MINOR -> (r < 10 && (t / 200) % 2 == 0) ? 0xFFFFD54F
                        : (onTower ? base : 0);
                case StackerMachineBlockEntity.OUTCOME_MAJOR -> ((t / 90 + r + c) % 3 == 0)
                        ? ArcadeFrame.hsv(((t / 8 + r * 20) % 360) / 360.0F, 0.6F, 1.0F) : (onTower ? base : 0);
                default -> (onTower && (t / 250) % 2 == 0) ? 0xFFFF3030 : 0;
            };
        }
        if (s.playing) {
            // A placed row is checked before the moving block, so it wins wherever both cover a
            // cell.
            if (s.widths[r] > 0 && c >= s.lefts[r] && c < s.lefts[r] + s.widths[r]) return base;
            if (r == s.movingRow && c >= s.movingLeft && c < s.movingLeft + s.movingWidth) {
                return (!s.movingLive && (t / 120) % 2 != 0) ? 0 : 0xFFFFFFFF;   // blink until the row starts moving
            }
            return 0;
        }
        // The demo builds one row every 500 ms from 0 to 7.5 s. It then strobes the full tower
        // until 9 s and wipes it away until 12 s.
        long cycle = t % 12000;                 // 12 s attract cycle
        int built = (int) Math.min(ROWS, cycle / 500);   // one row every 500 ms
        if (cycle >= 9000) {                    // rainbow sweep clears the tower from the top
            // wipe counts cleared rows at one per 120 ms. Rows from ROWS-wipe up to six rows
            // higher glow in rainbow colours, rows below keep the demo tower, and rows above go
            // dark. With wipe = 5, rows 10–14 are rainbow and rows 0–9 are tower.
            int wipe = (int) ((cycle - 9000) / 120);
            return (r < ROWS - wipe + 6) && (r >= ROWS - wipe)
                    ? ArcadeFrame.hsv(((r * 24L + t / 6) % 360) / 360.0F, 0.7F, 1.0F)
                    : (r < ROWS - wipe ? demoLamp(r, c, base) : 0);
        }
        if (cycle >= 7500) {                    // strobe the finished tower
            return ((t / 150) % 2 == 0) ? demoLamp(r, c, 0xFFFFD54F) : demoLamp(r, c, base);
        }
        if (r < built) return demoLamp(r, c, base);          // built rows
        if (r == built) {                       // moving block
            int w = demoWidth(r);
            // Time inside the current 500 ms slot, tripled, drives the demo block's side-to-side
            // position.
            int l = StackerRules.leftAt(DEMO_SEED, r, w, (cycle % 500) * 3);
            return (c >= l && c < l + w) ? 0xFFFFFFFF : 0;
        }
        return 0;
    }

    /** Block width of a demo row. */
    private static int demoWidth(int r) {
        return StackerRules.width(r, 3);
    }

    private static int demoLamp(int r, int c, int color) {
        int w = demoWidth(r);
        // per-row offset from the demo seed, clamped so the tower stays inside the grid
        int l = Math.max(0, Math.min(COLS - w, 2 + StackerRules.phase0(DEMO_SEED, r) % 3 - 1));
        // Example: with w = 3 and phase0 % 3 = 2, l = 2 + 2 - 1 = 3. Columns 3–5 are lit, and the
        // clamp caps l at COLS - w = 4.
        return (c >= l && c < l + w) ? color : 0;
    }

    private void grid(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        // evaluate every lamp once before submitting the geometry
        int[][] lamps = new int[ROWS][COLS];
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) lamps[r][c] = lamp(s, r, c);
        }
        long t = s.timeMs;
        // The lambda captures only the precomputed lamps array and t. All quads share one render
        // type, so they form a single geometry submission.
        collector.submitCustomGeometry(poseStack, RenderTypes.text(GLOW), (pose, vc) -> {
            // board plate behind the grid
            rect(pose, vc, -0.42000002F, 0.73F, 0.14999999F, 1.8F, 0xFF05030A, 0.000F);

            // Each lamp is inset by these margins on every side, leaving a dark gap between
            // neighbours.
            final float px = 0.009085714F;
            final float py = 0.008239999F;
            for (int r = 0; r < ROWS; r++) {
                for (int c = 0; c < COLS; c++) {
                    float x = GX0 + c * CW, y = GY0 + r * CH;
                    int on = lamps[r][c];
                    // A dark lamp still shows its row's colour at 16% brightness, so the grid
                    // stays visible when idle.
                    if (on == 0) {
                        // dark lamp: dimmed row colour
                        int dim = NeonSignRenderer.scaleRgb(StackerScreen.GLOW[r], 0.16F);
                        rect(pose, vc, x + px, y + py, x + CW - px, y + CH - py, dim, 0.002F);
                        continue;
                    }
                    // A lit lamp is stacked in three layers at rising depths: the body at z 0.003,
                    // a pale highlight strip near its top at 0.004, and a translucent halo at
                    // 0.005. The rising z keeps each layer in front of the one below.
                    rect(pose, vc, x + px, y + py, x + CW - px, y + CH - py, on, 0.003F);
                    rect(pose, vc, x + px * 2, y + CH - py * 3, x + CW - px * 2, y + CH - py * 2, 0x80FFFFFF, 0.004F);
                    dot(pose, vc, cx(c), cy(r), 0.07192857F, 0.065233335F, ArcadeFrame.withAlpha(on & 0xFFFFFF, 96), 0.005F);
                }
            }

            // prize lines + glow
            float pulse = 0.6F + 0.4F * (float) Math.sin(t / 240.0);
            // minorY equals GY0 + 10 × CH = 0.75 + 0.6867, which is the boundary above row 9. This
            // matches the minor effect lighting rows below 10. majorY is the top edge of the grid.
            float minorY = 1.4366667F, majorY = GY1;
            int gold = ArcadeFrame.withAlpha(0xFFD54F, (int) (255 * pulse));
            int pink = ArcadeFrame.withAlpha(0xFF3EC8, (int) (255 * pulse));
            rect(pose, vc, -0.42000002F, minorY - 0.004F, 0.14999999F, minorY + 0.004F, gold, 0.006F);
            rect(pose, vc, -0.42000002F, majorY - 0.004F, 0.14999999F, majorY + 0.004F, pink, 0.006F);
            dot(pose, vc, (GX0 + GX1) / 2, minorY, 0.318F, 0.03F,
                    ArcadeFrame.withAlpha(0xFFD54F, 64), 0.005F);
            dot(pose, vc, (GX0 + GX1) / 2, majorY, 0.318F, 0.03F,
                    ArcadeFrame.withAlpha(0xFF3EC8, 64), 0.005F);
            // The shelf glows sit 0.01 below the item positions used in prizes, behind the
            // spinning items.
            dot(pose, vc, SHELF_X, 1.3675001F, 0.14F, 0.12F,
                    ArcadeFrame.withAlpha(0xFFD54F, 48), 0.001F);
            dot(pose, vc, SHELF_X, 1.7175001F, 0.14F, 0.12F,
                    ArcadeFrame.withAlpha(0xFF3EC8, 64), 0.001F);
        });
    }

    private void labels(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        // Labels sit on the shelf column, below each prize item.
        label(poseStack, collector, Component.translatable("minigamesarcade.stacker.minor").getString(),
                SHELF_X, 1.2125F, 0xFFFFD54F);
        label(poseStack, collector, Component.translatable("minigamesarcade.stacker.major").getString(),
                SHELF_X, 1.5625F, 0xFFFF3EC8);
    }

    private void label(PoseStack poseStack, SubmitNodeCollector collector, String text, float x, float y, int color) {
        // A minimum width of 1 avoids dividing by zero for empty text. The scale is capped at
        // 0.006 and shrinks so the label spans at most 0.20 blocks. A 50-unit label gets 0.004,
        // and a 20-unit one is capped at 0.006.
        int width = Math.max(1, font.width(text));
        float sc = Math.min(0.006F, 0.20F / width);
        poseStack.pushPose();
        poseStack.translate(x, y, 0.030F);
        // The negative y scale flips the font's downward y axis into the world's upward y.
        poseStack.scale(sc, -sc, sc);
        FormattedCharSequence seq = Component.literal(text).getVisualOrderText();
        // The x offset centres the text horizontally on the given point.
        collector.submitText(poseStack, -width / 2.0F, -4.0F, seq, false,
                Font.DisplayMode.POLYGON_OFFSET, 15728880, color, 0, 0xFF000000);
        poseStack.popPose();
    }

    private void prizes(State s, PoseStack poseStack, SubmitNodeCollector collector) {
        // The minor item spins with spin.
        if (!s.minorItem.isEmpty()) {
            poseStack.pushPose();
            poseStack.translate(SHELF_X, 1.3775F, 0.060F);
            poseStack.mulPose(Axis.YP.rotationDegrees(s.spin));
            poseStack.scale(0.18F, 0.18F, 0.18F);
            s.minorItem.submit(poseStack, collector, s.itemLight, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }
        if (!s.majorItem.isEmpty()) {
            poseStack.pushPose();
            // The major item counter-rotates and bobs by ±0.008, with a period of about 2π × 500 ≈
            // 3.1 s.
            float bob = (float) Math.sin(s.timeMs / 500.0) * 0.008F;
            poseStack.translate(SHELF_X, 1.7275001F + bob, 0.060F);
            poseStack.mulPose(Axis.YP.rotationDegrees(-s.spin));
            poseStack.scale(0.18F, 0.18F, 0.18F);
            s.majorItem.submit(poseStack, collector, s.itemLight, OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }
    }
}
