package com.example.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Pixel art for Creeper Pinball. The table background is one 440x830 texture built
 * once from the table, drawn at two texture pixels per GUI unit. Ramps are a second
 * texture; balls, lamps and a glow sprite are stamped from one small sprite atlas.
 */
final class PinballArt {
    static final int S = PinballPaint.S;
    static final int BW = PinballPaint.BW;
    static final int BH = PinballPaint.BH;

    private PinballArt() {
    }

    private static Identifier bgId;
    private static Identifier overId;
    private static Identifier atlasId;

    /**
     * px is row-major and must hold at least w*h entries.
     */
    private static Identifier register(String name, int w, int h, int[] px) {
        Identifier id = Identifier.fromNamespaceAndPath("minigamesarcade", "dynamic/pinball_" + name);
        NativeImage img = new NativeImage(w, h, false);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setPixel(x, y, px[y * w + x]);
            }
        }
        DynamicTexture tex = new DynamicTexture(() -> "Creeper Pinball " + name, img);
        Minecraft.getInstance().getTextureManager().register(id, tex);
        return id;
    }

    /**
     * Builds all three textures on the first call only. Later calls ignore their table, so a
     * different table keeps the first background. The draw methods need this to have run, or their
     * ids are null.
     */
    static void ensure(PinballTable table) {
        if (bgId != null) return;
        bgId = register("playfield", BW, BH, PinballPaint.paintPlayfield(table));
        overId = register("ramps", BW, BH, PinballPaint.paintOverlay());
        atlasId = register("sprites", AW, AH, PinballPaint.paintAtlas());
    }

    // ------------------------------------------------------------------ atlas cells (x, y, size)

    /** Soft round glow. */
    static final int[] GLOW = {0, 0, 32};
    /**
     * Cells are square: sprite() uses the size entry for both width and height.
     */
    static final int[] BALL = {32, 0, 32};
    static final int[] RING = {64, 0, 32};
    static final int[] ARROW = {96, 0, 16};
    static final int[] LAMP = {112, 0, 16};
    static final int[] STAR = {96, 16, 16};
    static final int[] SHADOW = {112, 16, 16};
    /** Creeper head (closed/open) and an ore block. */
    static final int[] CREEPER = {0, 32, 32};
    static final int[] CREEPER_HOT = {32, 32, 32};
    static final int[] ORE = {64, 32, 16};

    static final int AW = PinballPaint.AW;
    static final int AH = PinballPaint.AH;

    // The playfield is 220x415 GUI units, sampled from the full-size texture.
    static void drawPlayfield(GuiGraphicsExtractor g) {
        // Draws BW/S by BH/S GUI units from the whole BW by BH texture, so S texture pixels fold
        // into each unit, e.g. 440/2 = 220.
        g.blit(RenderPipelines.GUI_TEXTURED, bgId, 0, 0, 0, 0, BW / S, BH / S,
                BW, BH, BW, BH, 0xFFFFFFFF);
    }

    /** Ramp layer, faded by {@code alpha}. */
    static void drawOverlay(GuiGraphicsExtractor g, int alpha) {
        // Alpha is shifted straight into the top byte without clamping, so callers must pass
        // 0-255. glow() clamps; this does not.
        g.blit(RenderPipelines.GUI_TEXTURED, overId, 0, 0, 0, 0, BW / S, BH / S,
                BW, BH, BW, BH, (alpha << 24) | 0xFFFFFF);
    }

    /** Stamps one sprite cell centred on (cx, cy) at {@code size} px square. */
    static void sprite(GuiGraphicsExtractor g, int[] cell, float cx, float cy, float size, int argb) {
        sprite(g, cell, cell[0], cx, cy, size, argb);
    }

    /** Stamps a sprite cell using an explicit atlas x offset {@code u}; fully transparent tints draw nothing. */
    static void sprite(GuiGraphicsExtractor g, int[] cell, int u, float cx, float cy, float size, int argb) {
        if (argb >>> 24 == 0) return;
        int n = cell[2];
        // Translate, then scale: the cell is blitted at -n/2 in atlas pixels and scaled so n
        // pixels span size GUI units. For example, GLOW (n=32) at size 20 scales by 0.625. The
        // push and pop keep the transform from leaking into later draws.
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        g.pose().scale(size / n, size / n);
        g.blit(RenderPipelines.GUI_TEXTURED, atlasId, -n / 2, -n / 2, u, cell[1], n, n, n, n,
                AW, AH, argb);
        g.pose().popMatrix();
    }

    /** Stamps a sprite rotated by {@code angle} radians about its centre (cx, cy). */
    static void spriteRot(GuiGraphicsExtractor g, int[] cell, float cx, float cy, float size, float angle, int argb) {
        int n = cell[2];
        g.pose().pushMatrix();
        g.pose().translate(cx, cy);
        // Rotating before scaling turns the sprite about (cx, cy) rather than about its corner.
        g.pose().rotate(angle);
        g.pose().scale(size / n, size / n);
        g.blit(RenderPipelines.GUI_TEXTURED, atlasId, -n / 2, -n / 2, cell[0], cell[1], n, n, n, n, AW, AH, argb);
        g.pose().popMatrix();
    }

    /** Soft coloured glow disc, strength set by alpha. */
    static void glow(GuiGraphicsExtractor g, float cx, float cy, float radius, int rgb, int alpha) {
        // The diameter is twice the radius. Alpha is clamped to 0-255 and rgb is masked to 24
        // bits, so stray high bits cannot change the alpha.
        sprite(g, GLOW, cx, cy, radius * 2, (Math.max(0, Math.min(255, alpha)) << 24) | (rgb & 0xFFFFFF));
    }
}
