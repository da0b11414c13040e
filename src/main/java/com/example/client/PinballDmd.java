/*
 * A software dot-matrix display. Callers compose a frame of intensities into a 128x32 byte buffer
 * through clear, dot, set, rect, frame, text, fit and sprite. draw then converts that buffer into
 * a dynamic texture and blits it stretched to any rectangle. Every write clamps its level to at
 * most 15. dot keeps the brighter of the old and new value, while set and rect overwrite it.
 * Uploads are throttled and skipped when the buffer matches the last uploaded copy. close releases
 * the texture, and a later draw registers it again.
 */
package com.example.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * The machine's dot-matrix display: a 128x32 grid of 3px cells drawn into one texture.
 * The backglass composes a frame of intensities 0-15; empty dots stay faintly lit.
 */
final class PinballDmd {
    static final int W = 128;
    static final int H = 32;
    /**
     * Each dot becomes a P x P texel cell, so the texture is 384x96.
     */
    private static final int P = 3;

    /** The DMD's own font: rows top-down, bit {@code 1 << (bits-1-col)} with 5 bits (big) or 3 (small); lowercase is drawn as uppercase. */
    private static final int[][] BIG = new int[128][];
    /**
     * Glyph tables are indexed by char code, so only chars below 128 can have a glyph. Unset
     * entries stay null and are drawn as a blank advance.
     */
    private static final int[] BIG_W = new int[128];
    private static final int[][] SMALL = new int[128][];
    private static final int[] SMALL_W = new int[128];

    /**
     * Stores the row array as given under char c, in the big or small table.
     */
    private static void glyph(boolean big, char c, int w, int... rows) {
        if (big) {
            BIG[c] = rows;
            BIG_W[c] = w;
        } else {
            SMALL[c] = rows;
            SMALL_W[c] = w;
        }
    }

    /**
     * Row-major, indexed y * W + x. It is package-visible, so it can also be written directly.
     */
    final byte[] buf = new byte[W * H];
    /**
     * Copy of buf as it was at the last upload, compared against buf to skip redundant uploads.
     */
    private final byte[] shown = new byte[W * H];
    private Identifier id;
    private DynamicTexture texture;
    /**
     * Uses the same clock as the now passed to draw; the throttle measures elapsed time from it.
     */
    private long lastUpload;
    /**
     * Forces the first upload even though the blank buf equals the all-zero shown array.
     */
    private boolean everUploaded;

    static {
        // Any character not registered here draws as a blank of the default width. Lookups
        // upper-case first, so lowercase shares these entries.
        glyph(true, '!', 1, new int[]{16, 16, 16, 16, 16, 0, 16});
        glyph(true, '#', 5, new int[]{10, 31, 10, 10, 10, 31, 10});
        glyph(true, '%', 5, new int[]{25, 26, 2, 4, 8, 11, 19});
        glyph(true, '\'', 1, new int[]{16, 16, 0, 0, 0, 0, 0});
        glyph(true, '+', 5, new int[]{0, 4, 4, 31, 4, 4, 0});
        glyph(true, ',', 2, new int[]{0, 0, 0, 0, 8, 8, 16});
        glyph(true, '-', 4, new int[]{0, 0, 0, 30, 0, 0, 0});
        glyph(true, '.', 1, new int[]{0, 0, 0, 0, 0, 0, 16});
        glyph(true, '/', 5, new int[]{1, 2, 2, 4, 8, 8, 16});
        glyph(true, '0', 5, new int[]{14, 17, 19, 21, 25, 17, 14});
        glyph(true, '1', 3, new int[]{8, 24, 8, 8, 8, 8, 28});
        glyph(true, '2', 5, new int[]{14, 17, 1, 2, 4, 8, 31});
        glyph(true, '3', 5, new int[]{31, 2, 4, 2, 1, 17, 14});
        glyph(true, '4', 5, new int[]{2, 6, 10, 18, 31, 2, 2});
        glyph(true, '5', 5, new int[]{31, 16, 30, 1, 1, 17, 14});
        glyph(true, '6', 5, new int[]{6, 8, 16, 30, 17, 17, 14});
        glyph(true, '7', 5, new int[]{31, 1, 2, 4, 8, 8, 8});
        glyph(true, '8', 5, new int[]{14, 17, 17, 14, 17, 17, 14});
        glyph(true, '9', 5, new int[]{14, 17, 17, 15, 1, 2, 12});
        glyph(true, ':', 1, new int[]{0, 16, 16, 0, 16, 16, 0});
        glyph(true, '?', 5, new int[]{14, 17, 1, 2, 4, 0, 4});
        glyph(true, 'A', 5, new int[]{14, 17, 17, 31, 17, 17, 17});
        glyph(true, 'B', 5, new int[]{30, 17, 17, 30, 17, 17, 30});
        glyph(true, 'C', 5, new int[]{14, 17, 16, 16, 16, 17, 14});
        glyph(true, 'D', 5, new int[]{30, 17, 17, 17, 17, 17, 30});
        glyph(true, 'E', 5, new int[]{31, 16, 16, 30, 16, 16, 31});
        glyph(true, 'F', 5, new int[]{31, 16, 16, 30, 16, 16, 16});
        glyph(true, 'G', 5, new int[]{14, 17, 16, 23, 17, 17, 15});
        glyph(true, 'H', 5, new int[]{17, 17, 17, 31, 17, 17, 17});
        glyph(true, 'I', 3, new int[]{28, 8, 8, 8, 8, 8, 28});
        glyph(true, 'J', 5, new int[]{7, 2, 2, 2, 2, 18, 12});
        glyph(true, 'K', 5, new int[]{17, 18, 20, 24, 20, 18, 17});
        glyph(true, 'L', 5, new int[]{16, 16, 16, 16, 16, 16, 31});
        glyph(true, 'M', 5, new int[]{17, 27, 21, 21, 17, 17, 17});
        glyph(true, 'N', 5, new int[]{17, 17, 25, 21, 19, 17, 17});
        glyph(true, 'O', 5, new int[]{14, 17, 17, 17, 17, 17, 14});
        glyph(true, 'P', 5, new int[]{30, 17, 17, 30, 16, 16, 16});
        glyph(true, 'Q', 5, new int[]{14, 17, 17, 17, 21, 18, 13});
        glyph(true, 'R', 5, new int[]{30, 17, 17, 30, 20, 18, 17});
        glyph(true, 'S', 5, new int[]{15, 16, 16, 14, 1, 1, 30});
        glyph(true, 'T', 5, new int[]{31, 4, 4, 4, 4, 4, 4});
        glyph(true, 'U', 5, new int[]{17, 17, 17, 17, 17, 17, 14});
        glyph(true, 'V', 5, new int[]{17, 17, 17, 17, 17, 10, 4});
        glyph(true, 'W', 5, new int[]{17, 17, 17, 21, 21, 21, 10});
        glyph(true, 'X', 5, new int[]{17, 17, 10, 4, 10, 17, 17});
        glyph(true, 'Y', 5, new int[]{17, 17, 10, 4, 4, 4, 4});
        glyph(true, 'Z', 5, new int[]{31, 1, 2, 4, 8, 16, 31});
        glyph(false, '!', 1, new int[]{4, 4, 4, 0, 4});
        glyph(false, '#', 3, new int[]{5, 7, 5, 7, 5});
        glyph(false, '%', 3, new int[]{5, 1, 2, 4, 5});
        glyph(false, '\'', 1, new int[]{4, 4, 0, 0, 0});
        glyph(false, '+', 3, new int[]{0, 2, 7, 2, 0});
        glyph(false, ',', 2, new int[]{0, 0, 0, 2, 4});
        glyph(false, '-', 3, new int[]{0, 0, 7, 0, 0});
        glyph(false, '.', 1, new int[]{0, 0, 0, 0, 4});
        glyph(false, '/', 3, new int[]{1, 1, 2, 4, 4});
        glyph(false, '0', 3, new int[]{7, 5, 5, 5, 7});
        glyph(false, '1', 3, new int[]{2, 6, 2, 2, 7});
        glyph(false, '2', 3, new int[]{6, 1, 2, 4, 7});
        glyph(false, '3', 3, new int[]{6, 1, 2, 1, 6});
        glyph(false, '4', 3, new int[]{5, 5, 7, 1, 1});
        glyph(false, '5', 3, new int[]{7, 4, 6, 1, 6});
        glyph(false, '6', 3, new int[]{3, 4, 7, 5, 7});
        glyph(false, '7', 3, new int[]{7, 1, 2, 2, 2});
        glyph(false, '8', 3, new int[]{7, 5, 7, 5, 7});
        glyph(false, '9', 3, new int[]{7, 5, 7, 1, 6});
        glyph(false, ':', 1, new int[]{0, 4, 0, 4, 0});
        glyph(false, '?', 3, new int[]{6, 1, 2, 0, 2});
        glyph(false, 'A', 3, new int[]{2, 5, 7, 5, 5});
        glyph(false, 'B', 3, new int[]{6, 5, 6, 5, 6});
        glyph(false, 'C', 3, new int[]{3, 4, 4, 4, 3});
        glyph(false, 'D', 3, new int[]{6, 5, 5, 5, 6});
        glyph(false, 'E', 3, new int[]{7, 4, 6, 4, 7});
        glyph(false, 'F', 3, new int[]{7, 4, 6, 4, 4});
        glyph(false, 'G', 3, new int[]{3, 4, 5, 5, 3});
        glyph(false, 'H', 3, new int[]{5, 5, 7, 5, 5});
        glyph(false, 'I', 3, new int[]{7, 2, 2, 2, 7});
        glyph(false, 'J', 3, new int[]{1, 1, 1, 5, 2});
        glyph(false, 'K', 3, new int[]{5, 5, 6, 5, 5});
        glyph(false, 'L', 3, new int[]{4, 4, 4, 4, 7});
        glyph(false, 'M', 3, new int[]{5, 7, 7, 5, 5});
        glyph(false, 'N', 3, new int[]{6, 5, 5, 5, 5});
        glyph(false, 'O', 3, new int[]{2, 5, 5, 5, 2});
        glyph(false, 'P', 3, new int[]{6, 5, 6, 4, 4});
        glyph(false, 'Q', 3, new int[]{2, 5, 5, 6, 3});
        glyph(false, 'R', 3, new int[]{6, 5, 6, 5, 5});
        glyph(false, 'S', 3, new int[]{3, 4, 2, 1, 6});
        glyph(false, 'T', 3, new int[]{7, 2, 2, 2, 2});
        glyph(false, 'U', 3, new int[]{5, 5, 5, 5, 7});
        glyph(false, 'V', 3, new int[]{5, 5, 5, 5, 2});
        glyph(false, 'W', 3, new int[]{5, 5, 7, 7, 5});
        glyph(false, 'X', 3, new int[]{5, 5, 2, 5, 5});
        glyph(false, 'Y', 3, new int[]{5, 5, 2, 2, 2});
        glyph(false, 'Z', 3, new int[]{7, 1, 2, 4, 7});
    }

    /**
     * Zeroing every dot makes upload render each cell at its faint unlit brightness.
     */
    void clear() {
        Arrays.fill(buf, (byte) 0);
    }

    /**
     * Out-of-range positions are dropped silently. A level below the current value changes
     * nothing, so overlapping drawings keep the brighter dot; level 20 stores 15.
     */
    void dot(int x, int y, int level) {
        if (x < 0 || y < 0 || x >= W || y >= H) return;
        int i = y * W + x;
        buf[i] = (byte) Math.max(buf[i], Math.min(15, level));
    }

    /**
     * Unlike dot, this overwrites the stored level and can darken it. The level is clamped to
     * 0-15.
     */
    void set(int x, int y, int level) {
        if (x < 0 || y < 0 || x >= W || y >= H) return;
        buf[y * W + x] = (byte) Math.max(0, Math.min(15, level));
    }

    /**
     * Built on set, so it erases whatever was underneath. A zero or negative w or h draws nothing.
     */
    void rect(int x, int y, int w, int h, int level) {
        for (int yy = y; yy < y + h; yy++)
            for (int xx = x; xx < x + w; xx++) set(xx, yy, level);
    }

    /**
     * Built on dot, so the outline never darkens existing dots. With h = 1 both horizontal passes
     * hit the same row.
     */
    void frame(int x, int y, int w, int h, int level) {
        for (int xx = x; xx < x + w; xx++) {
            dot(xx, y, level);
            dot(xx, y + h - 1, level);
        }
        for (int yy = y; yy < y + h; yy++) {
            dot(x, yy, level);
            dot(x + w - 1, yy, level);
        }
    }

    /** Scales every lit dot by {@code k}. */
    void dim(float k) {
        // Rounds rather than truncates: level 15 at k = 0.5 becomes 8 (7.5 rounded).
        for (int i = 0; i < buf.length; i++) buf[i] = (byte) Math.round(buf[i] * k);
    }

    /**
     * Each char advances by its glyph width plus a one-dot gap, times scale, and the trailing gap
     * is removed. "A1" big at scale 2 gives (5+1)*2 + (3+1)*2 - 2 = 18. Spaces and unknown chars
     * count 3 (big) or 2 (small), and an empty string gives 0.
     */
    static int width(String s, boolean big, int scale) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = Character.toUpperCase(s.charAt(i));
            int gw = c == ' ' ? (big ? 3 : 2)
                    : (c < 128 && (big ? BIG[c] : SMALL[c]) != null ? (big ? BIG_W[c] : SMALL_W[c]) : (big ? 3 : 2));
            w += (gw + 1) * scale;
        }
        return Math.max(0, w - scale);
    }

    /** @return the x after the drawn string */
    int text(String s, int x, int y, boolean big, int scale, int level) {
        // Big glyphs are 7 rows of 5-bit patterns; small ones are 5 rows of 3-bit patterns.
        int rowsN = big ? 7 : 5;
        int bits = big ? 5 : 3;
        for (int i = 0; i < s.length(); i++) {
            char c = Character.toUpperCase(s.charAt(i));
            int[] rows = c < 128 ? (big ? BIG[c] : SMALL[c]) : null;
            int gw = rows == null ? (big ? 3 : 2) : (big ? BIG_W[c] : SMALL_W[c]);
            if (rows != null) {
                for (int r = 0; r < rowsN; r++)
                    for (int col = 0; col < gw; col++) {
                        // Column 0 reads the highest of the bits used, so each glyph is
                        // left-aligned within its pattern.
                        if (((rows[r] >> (bits - 1 - col)) & 1) == 0) continue;
                        for (int sy = 0; sy < scale; sy++)
                            for (int sx = 0; sx < scale; sx++)
                                dot(x + col * scale + sx, y + r * scale + sy, level);
                    }
            }
            // This advance matches width(), so the returned x equals start + width + scale for
            // non-empty text.
            x += (gw + 1) * scale;
        }
        return x;
    }

    void center(String s, int cx, int y, boolean big, int scale, int level) {
        // Integer halving means odd widths sit one dot to the left of true centre.
        text(s, cx - width(s, big, scale) / 2, y, big, scale, level);
    }

    /** Centres on cx, scaling down until the text fits maxW. @return the line height used */
    int fit(String s, int cx, int y, int maxW, int level) {
        // Tries big at scale 2 (14 dots tall), then big at scale 1 (7), then falls back to small
        // (5) even if that still exceeds maxW. The returned height is rows times scale of the
        // chosen size.
        if (width(s, true, 2) <= maxW) {
            center(s, cx, y, true, 2, level);
            return 14;
        }
        if (width(s, true, 1) <= maxW) {
            center(s, cx, y, true, 1, level);
            return 7;
        }
        center(s, cx, y, false, 1, level);
        return 5;
    }

    /** Pixel-art sprite, '1-9' intensities, 'a-f' hex intensities 10-15. */
    void sprite(String[] rows, int x, int y, int scale, int boost) {
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < rows[r].length(); c++) {
                char ch = rows[r].charAt(c);
                // '1'-'9' give 1-9 and 'a'-'f' give 10-15. Every other character, including '0'
                // and '.', is transparent. With boost 5, 'c' (12) is capped at 15.
                int v = ch >= '1' && ch <= '9' ? ch - '0' : ch >= 'a' && ch <= 'f' ? 10 + ch - 'a' : 0;
                if (v == 0) continue;
                for (int sy = 0; sy < scale; sy++)
                    for (int sx = 0; sx < scale; sx++)
                        dot(x + c * scale + sx, y + r * scale + sy, Math.min(15, v + boost));
            }
    }

    private void upload(long now) {
        // The texture is created lazily on the first draw, sized 384x96, and registered under a
        // fixed id.
        if (texture == null) {
            id = Identifier.fromNamespaceAndPath("minigamesarcade", "dynamic/pinball_dmd");
            texture = new DynamicTexture(() -> "Creeper Pinball DMD", W * P, H * P, true);
            Minecraft.getInstance().getTextureManager().register(id, texture);
        }
        // After the first upload, a new image is pushed only when at least 30 clock units have
        // passed and the buffer has changed. Changes made inside that window appear on a later
        // draw.
        if (everUploaded && (now - lastUpload < 30 || Arrays.equals(buf, shown))) return;
        NativeImage img = texture.getPixels();
        // Returns before shown and everUploaded are updated, so a missing pixel buffer leads to a
        // retry on the next draw.
        if (img == null) return;
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                int v = buf[y * W + x];
                // Unlit dots stay at grey 30. Lit levels map linearly: 1 becomes 82 and 15 becomes
                // 250, with 255 as a ceiling.
                int lit = v == 0 ? 30 : Math.min(255, 70 + v * 12);
                int c = 0xFF000000 | (lit << 16) | (lit << 8) | lit;
                // Three quarters of the lit value, used for the shaded core pixel; 250 gives 187.
                int c2 = 0xFF000000 | ((lit * 3 / 4) << 16) | ((lit * 3 / 4) << 8) | (lit * 3 / 4);
                int bx = x * P;
                int by = y * P;
                // 2x2 lit core with a darker lower-right corner, then a dark one-pixel gap
                // on the right and bottom edges of the cell.
                img.setPixel(bx, by, c);
                img.setPixel(bx + 1, by, c);
                img.setPixel(bx, by + 1, c);
                img.setPixel(bx + 1, by + 1, c2);
                // Writes the right column and bottom row of the cell; their shared corner is
                // overwritten just after with an even darker value.
                for (int s = 0; s < P; s++) {
                    img.setPixel(bx + P - 1, by + s, 0xFF080808);
                    img.setPixel(bx + s, by + P - 1, 0xFF080808);
                }
                img.setPixel(bx + P - 1, by + P - 1, 0xFF050505);
            }
        texture.upload();
        // Records the uploaded frame so the next draw can detect an unchanged buffer.
        System.arraycopy(buf, 0, shown, 0, buf.length);
        lastUpload = now;
        everUploaded = true;
    }

    /**
     * Refreshes the texture if the throttle allows, then stretches the whole 384x96 image over w x
     * h, multiplied by the ARGB tint.
     */
    void draw(GuiGraphicsExtractor g, int x, int y, int w, int h, int tint, long now) {
        upload(now);
        g.blit(RenderPipelines.GUI_TEXTURED, id, x, y, 0f, 0f, w, h, W * P, H * P, W * P, H * P, tint);
    }

    /**
     * Releases the registered texture and drops the reference; the next draw creates and registers
     * a new one under the same id.
     */
    void close() {
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(id);
            texture = null;
        }
    }

}
