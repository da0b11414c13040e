/*
 * Paints the pinball table's static textures and a sprite sheet into ARGB int arrays, one per
 * call. Each paint method creates its own Canvas, draws shapes in back-to-front order through the
 * Canvas primitives, and returns the pixel array. paintPlayfield layers a procedural floor,
 * decals, inserts, ramp shadows, walls and bumpers, with wall and bumper positions read from a
 * PinballTable. paintOverlay draws only the ramp rails on a transparent canvas so they can be
 * drawn on top of the playfield. paintAtlas packs small sprites into fixed regions of a 128x64
 * sheet. hash makes every noise pattern deterministic, so repeated calls return identical pixels.
 */
package com.example.client;

/** Rasterizes the pinball table (playfield, static ramp shadows, ramp overlay)
 *  and the sprite atlas into ARGB int arrays. */
final class PinballPaint {
    private PinballPaint() {}

    static final int S = 2; // playfield texture pixels per logical unit
    /**
     * BW and BH are the playfield and overlay canvas size in texels; AW and AH are the atlas size
     * in pixels, drawn at scale 1.
     */
    static final int BW = 440;
    static final int BH = 830;
    static final int AW = 128;
    static final int AH = 64;

    /** Tiny software rasterizer. Coordinates in logical units, scaled by {@code s}. */
    static final class Canvas {
        /**
         * w and h are the size in texels and s is texels per logical unit; px is row-major, index
         * y * w + x.
         */
        final int w, h, s;
        final int[] px;
        /**
         * A new int array is all zeros, so every canvas starts fully transparent and can serve as
         * an overlay.
         */
        Canvas(int w, int h, int s) { this.w = w; this.h = h; this.s = s; px = new int[w * h]; }

        /** Source-over blend with non-premultiplied alpha */
        void blend(int x, int y, int argb) {
            // Out-of-bounds writes are dropped, so shapes may extend past the edges of the canvas.
            if (x < 0 || y < 0 || x >= w || y >= h) return;
            int a = argb >>> 24;
            if (a == 0) return;
            int i = y * w + x;
            int d = px[i];
            // An opaque source replaces the pixel outright, which skips the division and keeps
            // rounding from darkening solid fills.
            if (a == 255) { px[i] = argb; return; }
            int da = d >>> 24;
            // Output alpha is a + da(1 - a). Example: a = 128 over an opaque pixel gives oa = 128
            // + 127 = 255.
            int oa = a + da * (255 - a) / 255;
            if (oa == 0) return;
            // Each channel is weighted by its effective alpha and divided by oa. With a = 128 and
            // da = 255, red 255 over red 0 gives (255*128 + 0)/255 = 128. Over a transparent pixel
            // (da = 0) the source colour is kept unchanged.
            int r = ((argb >> 16 & 255) * a + (d >> 16 & 255) * da * (255 - a) / 255) / oa;
            int g = ((argb >> 8 & 255) * a + (d >> 8 & 255) * da * (255 - a) / 255) / oa;
            int b = ((argb & 255) * a + (d & 255) * da * (255 - a) / 255) / oa;
            px[i] = oa << 24 | r << 16 | g << 8 | b;
        }

        /** Axis rect in logical units */
        void rect(float x0, float y0, float x1, float y1, int argb) {
            // Corners are rounded to texels, and the loop runs to the exclusive end, so a rect
            // from 0 to 1 at s = 2 covers two texels.
            for (int y = Math.round(y0 * s); y < Math.round(y1 * s); y++)
                for (int x = Math.round(x0 * s); x < Math.round(x1 * s); x++) blend(x, y, argb);
        }

        /** Anti-aliased disc in logical units with a 1px soft edge */
        void disc(float cx, float cy, float r, int argb) {
            // The loop covers the bounding square plus one texel of margin for the soft edge.
            // Example: r = 4.4 at s = 2 gives sr = 8.8 texels.
            float scx = cx * s, scy = cy * s, sr = r * s;
            int a = argb >>> 24;
            for (int y = (int) (scy - sr - 1); y <= (int) (scy + sr + 1); y++)
                for (int x = (int) (scx - sr - 1); x <= (int) (scx + sr + 1); x++) {
                    float d = (float) Math.hypot(x + 0.5f - scx, y + 0.5f - scy);
                    // Coverage is 1 inside sr - 0.5, 0.5 at a pixel centre exactly on the radius,
                    // and 0 beyond sr + 0.5, which makes a one-texel anti-aliased rim.
                    float cov = Math.max(0f, Math.min(1f, sr - d + 0.5f));
                    if (cov > 0) blend(x, y, (int) (a * cov) << 24 | argb & 0xFFFFFF);
                }
        }

        /** Radial gradient disc: gradient centered slightly up-left (light source) */
        void radial(float cx, float cy, float r, int inner, int outer) {
            float scx = cx * s, scy = cy * s, sr = r * s;
            for (int y = (int) (scy - sr - 1); y <= (int) (scy + sr + 1); y++)
                for (int x = (int) (scx - sr - 1); x <= (int) (scx + sr + 1); x++) {
                    float d = (float) Math.hypot(x + 0.5f - scx, y + 0.5f - scy);
                    float cov = Math.max(0f, Math.min(1f, sr - d + 0.5f));
                    if (cov <= 0) continue;
                    // Colour depends on the distance from a point offset 30% of the radius up and
                    // left, normalised by 1.3 radii. lerp clamps t, so the far edge reaches outer
                    // and the offset point gets inner.
                    float hd = (float) Math.hypot(x + 0.5f - (scx - sr * 0.3f), y + 0.5f - (scy - sr * 0.3f)) / (sr * 1.3f);
                    int c = lerp(inner, outer, hd);
                    blend(x, y, (int) ((c >>> 24) * cov) << 24 | c & 0xFFFFFF);
                }
        }

        /** Capsule line (thick segment with round ends) in logical units */
        void line(float x0, float y0, float x1, float y1, float hw, int argb) {
            float ax = x0 * s, ay = y0 * s, bx = x1 * s, by = y1 * s, sh = hw * s;
            int a = argb >>> 24;
            // The squared length is floored so a zero-length segment does not divide by zero; t
            // then becomes 0 and the capsule draws as a disc.
            float dx = bx - ax, dy = by - ay, l2 = Math.max(1e-6f, dx * dx + dy * dy);
            for (int y = (int) (Math.min(ay, by) - sh - 2); y <= (int) (Math.max(ay, by) + sh + 2); y++)
                for (int x = (int) (Math.min(ax, bx) - sh - 2); x <= (int) (Math.max(ax, bx) + sh + 2); x++) {
                    float px = x + 0.5f, py = y + 0.5f;
                    // Projecting the pixel centre onto the segment and clamping t to [0,1]
                    // measures distance to the nearest end point beyond the ends, which gives the
                    // round caps.
                    float t = Math.max(0f, Math.min(1f, ((px - ax) * dx + (py - ay) * dy) / l2));
                    float d = (float) Math.hypot(px - ax - t * dx, py - ay - t * dy);
                    float cov = Math.max(0f, Math.min(1f, sh - d + 0.5f));
                    if (cov > 0) blend(x, y, (int) (a * cov) << 24 | argb & 0xFFFFFF);
                }
        }

        /** Triangle fill in logical units, edge-function AA-less solid */
        void tri(float ax, float ay, float bx, float by, float cx, float cy, int argb) {
            triGrad(ax, ay, bx, by, cx, cy, argb, argb, 0f, 1f);
        }

        /** Triangle with vertical linear gradient top->bottom between gy0..gy1 (logical y) */
        void triGrad(float ax, float ay, float bx, float by, float cx, float cy, int top, int bottom, float gy0, float gy1) {
            // The bounding box is in texels and extended by one texel, but the inside test below
            // runs in logical units on pixel centres divided by s.
            int minX = (int) (Math.min(ax, Math.min(bx, cx)) * s), maxX = (int) (Math.max(ax, Math.max(bx, cx)) * s) + 1;
            int minY = (int) (Math.min(ay, Math.min(by, cy)) * s), maxY = (int) (Math.max(ay, Math.max(by, cy)) * s) + 1;
            for (int y = minY; y <= maxY; y++)
                for (int x = minX; x <= maxX; x++) {
                    float px = (x + 0.5f) / s, py = (y + 0.5f) / s;
                    // These are the three edge functions. Their signs give the side of each edge,
                    // so the test works for either vertex winding.
                    float d1 = (px - bx) * (ay - by) - (ax - bx) * (py - by);
                    float d2 = (px - cx) * (by - cy) - (bx - cx) * (py - cy);
                    float d3 = (px - ax) * (cy - ay) - (cx - ax) * (py - ay);
                    // A pixel is skipped only when edges disagree in sign; zero values count as
                    // inside, so pixels exactly on an edge are filled. There is no partial
                    // coverage.
                    boolean neg = d1 < 0 || d2 < 0 || d3 < 0, pos = d1 > 0 || d2 > 0 || d3 > 0;
                    if (neg && pos) continue;
                    // t is the pixel's logical y between gy0 and gy1, clamped by lerp. The span is
                    // floored at 0.001 so equal gy0 and gy1 cannot divide by zero.
                    int c = top == bottom ? top : lerp(top, bottom, (py - gy0) / Math.max(0.001f, gy1 - gy0));
                    blend(x, y, c);
                }
        }

        /** PAL: '1'-'9' palette index, anything else transparent */
        void art(String[] rows, float x0, float y0, float cell, int[] pal) {
            // Each cell is a square of cell logical units. pal must hold an entry for the highest
            // digit used, since '1' selects pal[0].
            for (int r = 0; r < rows.length; r++) for (int c = 0; c < rows[r].length(); c++) {
                char ch = rows[r].charAt(c);
                if (ch >= '1' && ch <= '9')
                    rect(x0 + c * cell, y0 + r * cell, x0 + (c + 1) * cell, y0 + (r + 1) * cell, pal[ch - '1']);
            }
        }
    }

    /**
     * Interpolates all four channels linearly after clamping t to [0,1], truncating toward zero.
     * Example: t = 0.5 between alpha 0 and 255 gives 127.
     */
    static int lerp(int a, int b, float t) {
        t = Math.max(0, Math.min(1, t));
        int aa = a >>> 24, ar = a >> 16 & 255, ag = a >> 8 & 255, ab = a & 255;
        int ba = b >>> 24, br = b >> 16 & 255, bg = b >> 8 & 255, bb = b & 255;
        return (int) (aa + (ba - aa) * t) << 24 | (int) (ar + (br - ar) * t) << 16
                | (int) (ag + (bg - ag) * t) << 8 | (int) (ab + (bb - ab) * t);
    }

    /**
     * Alpha is clamped to 0..255 before shifting, so negative or oversized values cannot spill
     * into other bits.
     */
    static int withAlpha(int rgb, int a) {
        return Math.max(0, Math.min(255, a)) << 24 | rgb & 0xFFFFFF;
    }

    /**
     * Scales RGB by f and keeps alpha. Values of f above 1 brighten, with each channel capped at
     * 255.
     */
    static int shade(int c, float f) {
        int r = Math.min(255, (int) ((c >> 16 & 255) * f)), g = Math.min(255, (int) ((c >> 8 & 255) * f)), b = Math.min(255, (int) ((c & 255) * f));
        return c & 0xFF000000 | r << 16 | g << 8 | b;
    }

    /** Deterministic integer hash of a cell */
    static int hash(int x, int y) {
        // The multiplications wrap on int overflow, and the xor-shifts mix high bits into low
        // bits. Callers mask low bits, and they clear the sign bit before using %.
        int h = x * 374761393 + y * 668265263;
        h = (h ^ h >>> 13) * 1274126177;
        return h ^ h >>> 16;
    }

    /**
     * An 8x8 mask in which '1' marks painted cells. The playfield draws it as a decal, and the
     * atlas scales it 4x into 32x32 heads.
     */
    private static final String[] CREEPER_FACE = {
            "........",
            ".11..11.",
            ".11..11.",
            "...11...",
            "..1111..",
            "..1111..",
            "..1..1..",
            "........"
    };

    /**
     * Takes texel coordinates and returns an opaque floor colour. Bands are chosen by logical y:
     * cobblestone, then grass, then slate tiles.
     */
    private static int ground(int x, int y /* texel */) {
        float ty = y / (float) S;
        int ux = x / S, uy = y / S;
        // The jitter is -3..4 units and is fixed per logical column, so the band boundaries are
        // ragged but stable across calls.
        int jitter = (hash(ux, 91) & 7) - 3;
        if (ty < 148 + jitter) { // cobblestone
            int row = (int) (ty / 7f);
            // Odd rows shift by half a 9-unit stone. Example: x = 20 texels (10 units) in row 1
            // gives 14.5, so col 1 with lx = 5.5.
            float off = (row & 1) * 4.5f;
            int col = (int) ((x / (float) S + off) / 9f);
            float lx = x / (float) S + off - col * 9, ly = ty - row * 7;
            int h = hash(col * 3 + 11, row * 5 + 7);
            // The first 0.6 units of each stone on x and y form the mortar line.
            if (lx < 0.6f || ly < 0.6f) return 0xFF15171A;
            int[] stone = {0xFF2B2E34, 0xFF25282D, 0xFF31353B, 0xFF282B31};
            int c = stone[h & 3];
            // Per-texel noise brightens values 0-1 and darkens values 14-15, about 1 texel in 8
            // each.
            int n = hash(x, y) & 15;
            return n < 2 ? shade(c, 1.12f) : n > 13 ? shade(c, 0.88f) : c;
        }
        if (ty < 302 + jitter) { // dark grass band
            int[] grass = {0xFF1E3B20, 0xFF234525, 0xFF1A331C, 0xFF27492A, 0xFF1F3F22};
            int c = grass[(hash(ux, uy) & 0x7FFFFFFF) % 5];
            // About 1 unit cell in 32 gets the highlight blade colour instead of the palette
            // colour.
            return (hash(ux + 7, uy * 3) & 31) == 0 ? 0xFF2F5A2F : c;
        }
        // Slate tiles are 12x8 units, with odd rows offset by half a tile (6 units); the first 0.5
        // unit of each tile is the grout line.
        int row = (int) (ty / 8f);
        int col = (int) ((x / (float) S + (row & 1) * 6) / 12f);
        float lx = x / (float) S + (row & 1) * 6 - col * 12, ly = ty - row * 8;
        if (lx < 0.5f || ly < 0.5f) return 0xFF101014;
        int[] slate = {0xFF202128, 0xFF1C1D23, 0xFF24252C};
        int c = slate[(hash(col, row) & 0x7FFFFFFF) % 3];
        return (hash(x, y) & 15) == 0 ? shade(c, 1.15f) : c;
    }

    /**
     * Draws, in order, a down-right drop shadow, a dark rim, a radial body from 62% to 16%
     * brightness of rgb, and a small top-left glint. Each layer blends over the one before it.
     */
    private static void insert(Canvas c, float cx, float cy, float r, int rgb) {
        c.disc(cx + 0.4f, cy + 0.6f, r + 1f, 0x70000000);
        c.disc(cx, cy, r + 0.8f, 0xFF0A0A0C);
        c.radial(cx, cy, r, shade(0xFF000000 | rgb, 0.62f), shade(0xFF000000 | rgb, 0.16f));
        c.disc(cx - r * 0.35f, cy - r * 0.4f, r * 0.25f, 0x60FFFFFF);
    }

    /** Triangular insert pointing up, with a dark rim and a highlight stroke */
    private static void arrowInsert(Canvas c, float x, float y, int rgb) {
        // The dark triangle is larger than the gradient triangle drawn on top, so about a unit of
        // it shows as the rim.
        c.tri(x, y - 8.2f, x - 6.3f, y + 3.8f, x + 6.3f, y + 3.8f, 0xFF0A0A0C);
        c.triGrad(x, y - 7f, x - 5.2f, y + 3f, x + 5.2f, y + 3f,
                shade(0xFF000000 | rgb, 0.7f), shade(0xFF000000 | rgb, 0.15f), y - 7f, y + 3f);
        c.line(x, y - 5f, x - 2.2f, y + 0.5f, 0.35f, 0x50FFFFFF);
    }

    /**
     * Draws two capsules meeting at (x, y); the arms drop 0.6w, so the chevron points up.
     */
    private static void chevron(Canvas c, float x, float y, float w, int argb) {
        c.line(x - w, y + w * 0.6f, x, y, 0.7f, argb);
        c.line(x, y, x + w, y + w * 0.6f, 0.7f, argb);
    }

    /**
     * Uses BW x BH texels at S per unit. Later steps blend over earlier ones, so this order sets
     * what covers what.
     */
    static int[] paintPlayfield(PinballTable t) {
        Canvas c = new Canvas(BW, BH, S);
        float W = PinballTable.W, H = PinballTable.H;

        // ground texture with vignette shading
        for (int y = 0; y < BH; y++) {
            // Vertical factor example: at y = 0, (0.45*1.6)^2 = 0.518, so 1 - 0.114 = 0.886.
            // Combined with the horizontal term at x = 0 (vx = 0.94, factor 0.779), the corner is
            // shaded to about 69%.
            float vig = 1f - 0.22f * (float) Math.pow(Math.abs(y / (float) BH - 0.45f) * 1.6f, 2);
            for (int x = 0; x < BW; x++) {
                float vx = Math.abs(x / (float) BW - 0.47f) * 2f;
                c.px[y * BW + x] = shade(ground(x, y), vig * (1f - 0.25f * vx * vx));
            }
        }
        // soft green ground glows
        for (float[] p : new float[][]{{101, 105, 60}, {101, 230, 70}})
            for (int y = (int) ((p[1] - p[2]) * S); y < (p[1] + p[2]) * S; y++)
                for (int x = (int) ((p[0] - p[2]) * S); x < (p[0] + p[2]) * S; x++) {
                    float d = (float) Math.hypot(x / (float) S - p[0], y / (float) S - p[1]) / p[2];
                    // Alpha peaks at 26 in the centre and falls off with the square of distance to
                    // 0 at the radius; pixels in the bounding square corners are skipped.
                    if (d < 1) c.blend(x, y, withAlpha(0x9CFF7A, (int) (26 * (1 - d) * (1 - d))));
                }
        // faint creeper face decal
        c.art(CREEPER_FACE, 83, 168, 4.5f, new int[]{0x30000000});
        // The second pass, half a unit up and left with lower alpha, softens the decal edges.
        c.art(CREEPER_FACE, 82.5f, 167.5f, 4.5f, new int[]{0x14000000});

        // lava strip along the bottom
        c.rect(0, H - 24f, W, H, 0xFFB03000);
        for (int y = (int) ((H - 24f) * S); y < BH; y++) {
            // The gradient spans 48 texels, which is 24 logical units at S = 2. Noise on 3x3-texel
            // blocks picks a brighter or darker variant about 1 in 8 each time, and the rows are
            // written directly rather than blended.
            int col = lerp(0xFFFF7A10, 0xFF8A1A00, (y - (H - 24f) * S) / 48f);
            for (int x = 0; x < BW; x++) {
                int n = hash(x / 3, y / 3) & 15;
                int cn = n < 2 ? lerp(col, 0xFFFFD060, 0.5f) : n > 13 ? shade(col, 0.75f) : col;
                c.px[y * BW + x] = cn;
            }
        }
        c.rect(0, H - 25.2f, W, H - 24f, 0xFF2A0A04);
        // Fills the launch-lane floor from y = 150 to the bottom, with a faint one-unit highlight
        // at its left edge.
        c.rect(194, 150, 212, H, 0xFF141519);
        c.rect(195, 150, 196, H, 0x20FFFFFF);

        // launch lane chevrons
        for (float y = 360; y > 165; y -= 22) chevron(c, 203f, y, 4.5f, 0x50FFC940);
        // side lanes with chevrons
        c.rect(8, 112, 26, 214, 0x16FFFFFF);
        c.rect(176, 112, 194, 214, 0x16FFFFFF);
        for (float y : new float[]{205, 160, 130}) chevron(c, 17f, y, 4f, 0x603EF0FF);
        for (float y : new float[]{205, 172, 140}) chevron(c, 185f, y, 4f, 0x6039FF6A);
        // lamp panel and inserts
        c.rect(59, 34, 143, 62, 0x18FFFFFF);
        // Three inserts at x = 73, 101 and 129; the loop below places five at a 20-unit pitch
        // starting at 61.
        for (int i = 0; i < 3; i++) insert(c, 73 + i * 28, 49f, 4.4f, 0xFF3A2A);
        for (int m = 0; m < 5; m++) insert(c, 61 + m * 20, 290f, 4.6f, 0xFFC940);
        // arrow inserts
        arrowInsert(c, 17f, 236f, 0x3EF0FF);
        arrowInsert(c, 38f, 214f, 0xB04DFF);
        arrowInsert(c, 164f, 214f, 0xFFB74D);
        arrowInsert(c, 185f, 236f, 0x39FF6A);
        // four posts, each topped by a small lamp
        for (int i = 0; i < 4; i++) {
            // Posts sit at x = 79.5, 94.5, 109.5 and 124.5. Each post has a lighter left strip,
            // and its lamp sits just above its top.
            float x = 79.5f + i * 15f;
            c.rect(x - 1.1f, 261, x + 1.1f, 270, 0xFF5A3A1E);
            c.rect(x - 1.1f, 261, x - 0.4f, 270, 0xFF7A5230);
            insert(c, x, 259.5f, 2.6f, 0xFFB03A);
        }
        insert(c, 38f, 230f, 4.4f, 0xB04DFF);
        insert(c, 38f, 242f, 4.4f, 0xB04DFF);
        insert(c, 185f, 254f, 4.8f, 0x39FF6A);
        insert(c, 164f, 230f, 4.4f, 0xFFB74D);
        insert(c, 101f, 386f, 5.4f, 0x39FF6A);
        arrowInsert(c, 36f, 308f, 0xE0E0E0);
        arrowInsert(c, 166f, 308f, 0xE0E0E0);
        insert(c, 18f, 318f, 3.6f, 0xFF3030);
        insert(c, 184f, 318f, 3.6f, 0xFF3030);
        // tiled block with a slanted top edge
        for (float y = 140; y < 196; y += 4f)
            for (float x = 26; x < 50; x += 4f) {
                int h = hash((int) x, (int) y) & 3;
                // Cells are 4 units wide. Each cell's top is clipped to a line rising 10 units
                // across the 24-unit width, and the hash picks one of three shades per cell (two
                // hash values share the last).
                c.rect(x, Math.max(y, 140 + (x - 26) * 10f / 24f), x + 4f, y + 4f, h == 0 ? 0xFF241634 : h == 1 ? 0xFF120A1C : 0xFF180E26);
            }
        for (int y = 304; y < 388; y++) { // glowing vertical strip
            // Unlike rect, these loops use raw texel coordinates. The colour peaks at logical y =
            // 174 (texel 348) and reaches the dark end 22 units away; the fully opaque colour
            // replaces the floor.
            int col = lerp(0xFF2A0A4A, 0xFF8A3AE0, 1f - Math.abs(y / 2f - 174f) / 22f);
            for (int x = 60; x < 92; x++) c.blend(x, y, col);
        }
        for (float y = 147; y < 196; y += 1f) { // wall block with a slanted top-left corner
            // Above y = 150 the left edge moves right by 2.4 units per unit up, so at y = 147 it
            // starts at 159.2.
            float x0 = y < 150 ? 152 + (150 - y) * 2.4f : 152;
            c.rect(x0, y, 176, y + 1f, 0xFF2A1E14);
        }
        for (float y = 154; y < 196; y += 5f) {
            c.rect(155, y, 173, y + 2f, 0xFF6D4C41);
            c.rect(155, y, 173, y + 0.6f, 0xFF8D6E63);
        }
        c.line(158, 150, 158, 196, 0.8f, 0xFFB0BEC5);
        c.line(170, 150, 170, 196, 0.8f, 0xFFB0BEC5);

        // plate with rivets
        c.rect(67, 217, 135, 239, 0xFF0A0A0C);
        c.rect(68, 218, 134, 238, 0xFF3A3F46);
        c.rect(68, 218, 134, 219, 0xFF6A737C);
        for (float bx : new float[]{71f, 131f}) {
            c.disc(bx, 221.5f, 1f, 0xFFB0BEC5);
            c.disc(bx, 234.5f, 1f, 0xFFB0BEC5);
        }
        // slingshots
        c.triGrad(46, 285, 46, 316, 57.5f, 324.5f, 0xFF6BE04A, 0xFF1E5A1A, 285, 325);
        c.triGrad(156, 285, 156, 316, 144.5f, 324.5f, 0xFF6BE04A, 0xFF1E5A1A, 285, 325);
        c.disc(50, 306, 2.2f, 0x90FFFFFF);
        c.disc(152, 306, 2.2f, 0x90FFFFFF);

        // static transit ramp shadows (offset down-right)
        rampShadows(c);

        // wall shadows (id 4 walls cast none)
        for (PinballTable.Seg s : t.walls) if (s.id() != PinballTable.GATE)
            c.line(s.x0() + 0.8f, s.y0() + 1.2f, s.x1() + 0.8f, s.y1() + 1.2f, 2f, 0x60000000);
        // Each wall is drawn as a wide dark outline under a narrower body; some kinds add a thin
        // highlight offset up-left.
        for (PinballTable.Seg s : t.walls) {
            switch (s.id()) {
                case PinballTable.RUBBER -> {
                    c.line(s.x0(), s.y0(), s.x1(), s.y1(), 1.35f, 0xFF0E2A0E);
                    c.line(s.x0(), s.y0(), s.x1(), s.y1(), 0.95f, 0xFF56C23A);
                    c.line(s.x0() - 0.25f, s.y0() - 0.25f, s.x1() - 0.25f, s.y1() - 0.25f, 0.3f, 0xB0C8F5A8);
                }
                case PinballTable.SLING_L, PinballTable.SLING_R -> {
                    c.line(s.x0(), s.y0(), s.x1(), s.y1(), 1.35f, 0xFF202020);
                    c.line(s.x0(), s.y0(), s.x1(), s.y1(), 0.95f, 0xFFF2F2F2);
                }
                case PinballTable.GATE -> c.line(s.x0(), s.y0(), s.x1(), s.y1(), 0.55f, 0xB0C8D0D8);
                default -> {
                    c.line(s.x0(), s.y0(), s.x1(), s.y1(), 1.3f, 0xFF4A535B);
                    c.line(s.x0(), s.y0(), s.x1(), s.y1(), 0.95f, 0xFFA7B3BC);
                    c.line(s.x0() - 0.3f, s.y0() - 0.3f, s.x1() - 0.3f, s.y1() - 0.3f, 0.35f, 0xFFEFF5F8);
                }
            }
        }
        // end caps for walls with ids 1..3
        for (PinballTable.Seg s : t.walls)
            if (s.id() == PinballTable.SLING_L || s.id() == PinballTable.SLING_R || s.id() == PinballTable.RUBBER)
                for (float[] p : new float[][]{{s.x0(), s.y0()}, {s.x1(), s.y1()}}) {
                    c.disc(p[0], p[1], 1.9f, 0xFF151515);
                    c.radial(p[0], p[1], 1.3f, 0xFFFFFFFF, 0xFF7A8890);
                }
        // bumper rings with studs
        for (PinballTable.Circle b : t.bumpers) {
            // The shadow is offset and grows by 4.5 units past the bumper radius, so it shows
            // below and right of the dark rim drawn next.
            c.disc(b.x() + 1f, b.y() + 2f, b.r() + 4.5f, 0x60000000);
            c.disc(b.x(), b.y(), b.r() + 4f, 0xFF0F1A10);
            c.radial(b.x(), b.y(), b.r() + 3f, 0xFF3A6A3A, 0xFF132A14);
            // Eight studs at 45-degree steps sit 2 units outside the bumper radius, on the radial
            // ring.
            for (int k = 0; k < 8; k++) {
                double a = k * Math.PI / 4;
                c.disc(b.x() + (float) Math.cos(a) * (b.r() + 2f), b.y() + (float) Math.sin(a) * (b.r() + 2f), 0.7f, 0xFFB0BEC5);
            }
        }
        // shadows under the flipper pivots
        c.disc(t.left.px + 1f, t.left.py + 2f, 7f, 0x50000000);
        c.disc(t.right.px + 1f, t.right.py + 2f, 7f, 0x50000000);
        return c.px;
    }

    /**
     * Receives each path segment, the sample index of its end point, and the left-hand unit
     * normal.
     */
    private interface WireFn {
        void seg(float x0, float y0, float x1, float y1, int step, float nx, float ny); // nx,ny = unit normal
    }

    /** Samples a transit path from u0 to 1 and passes each segment with its unit normal. */
    private static void ramp(int kind, float u0, WireFn fn) {
        // 73 samples give 72 segments, so i passed to seg runs from 1 to 72.
        final int STEPS = 72;
        float[] prev = null;
        for (int i = 0; i <= STEPS; i++) {
            // u goes linearly from u0 to exactly 1. A u0 above 0 skips the start of the path.
            float u = u0 + (1 - u0) * i / STEPS;
            float[] p = PinballTable.transitPath(kind, u);
            if (prev != null) {
                float dx = p[0] - prev[0], dy = p[1] - prev[1];
                float l = (float) Math.max(0.001, Math.hypot(dx, dy));
                // (-dy, dx)/l is the segment direction rotated 90 degrees. The length is floored
                // at 0.001 so repeated points do not divide by zero.
                fn.seg(prev[0], prev[1], p[0], p[1], i, -dy / l, dx / l);
            }
            prev = p;
        }
    }

    private static void rampShadows(Canvas c) {
        for (int kind = PinballTable.TR_PORTAL; kind <= PinballTable.TR_MINECART; kind++) {
            // The kind loop runs over every integer from TR_PORTAL to TR_MINECART. The minecart
            // track is wider (5.5 vs 4.5 units half-width), matching paintOverlay.
            float half = kind == PinballTable.TR_MINECART ? 5.5f : 4.5f;
            ramp(kind, kind == PinballTable.TR_PORTAL ? 0.12f : 0f, (ax, ay, bx, by, i, nx, ny) -> {
                for (int sgn = -1; sgn <= 1; sgn += 2) {
                    // Each rail is offset half a track width along the normal, then moved 2.5
                    // right and 3.5 down to fall as a shadow.
                    float ox = nx * half * sgn + 2.5f, oy = ny * half * sgn + 3.5f;
                    c.line(ax + ox, ay + oy, bx + ox, by + oy, 1.4f, 0x30000000);
                }
            });
        }
    }

    /** Overlay: transit ramp rails and crossties, plus the bar at the start of the cart track. */
    static int[] paintOverlay() {
        // Starts transparent and draws only ramps, so the result can be drawn above the playfield
        // and moving sprites.
        Canvas c = new Canvas(BW, BH, S);
        for (int kind = PinballTable.TR_PORTAL; kind <= PinballTable.TR_MINECART; kind++) {
            boolean cart = kind == PinballTable.TR_MINECART;
            float half = cart ? 5.5f : 4.5f;
            int body = cart ? 0xFFC9D3DA : 0xFFB48CFF;
            int hi = cart ? 0xFFFFFFFF : 0xFFEBDDFF;
            float u0 = cart ? 0f : 0.12f;
            // translucent glow under the non-cart ramp
            if (!cart) ramp(kind, u0,
                    (ax, ay, bx, by, i, nx, ny) -> c.line(ax, ay, bx, by, half + 1.5f, 0x1C7A2AD0));
            // crossties on every fifth step
            ramp(kind, u0,
                    (ax, ay, bx, by, i, nx, ny) -> { if (i % 5 == 0) {
                        // Ties span one unit past each rail on both sides and are drawn at the
                        // segment start point. With i = 5, 10 up to 70 this gives 14 ties per
                        // path.
                        c.line(ax + nx * (half + 1f), ay + ny * (half + 1f), ax - nx * (half + 1f), ay - ny * (half + 1f), 0.75f, 0xE0101418);
                        c.line(ax + nx * (half + 1f), ay + ny * (half + 1f), ax - nx * (half + 1f), ay - ny * (half + 1f), 0.4f, cart ? 0xFF7D8890 : 0xFF6A3AA0);
                    } });
            // rails: dark outline, body, highlight
            for (int pass = 0; pass < 3; pass++) {
                // Each pass runs over the whole path before the next starts, so an outline from a
                // later segment never covers the body of an earlier one. p copies the loop
                // variable because the lambda needs an effectively final value.
                int p = pass;
                ramp(kind, u0,
                        (ax, ay, bx, by, i, nx, ny) -> {
                            for (int sgn = -1; sgn <= 1; sgn += 2) {
                                float ox = nx * half * sgn, oy = ny * half * sgn;
                                if (p == 0) c.line(ax + ox, ay + oy, bx + ox, by + oy, 1.05f, 0xE0101418);
                                else if (p == 1) c.line(ax + ox, ay + oy, bx + ox, by + oy, 0.62f, body);
                                else c.line(ax + ox - 0.2f, ay + oy - 0.25f, bx + ox - 0.2f, by + oy - 0.25f, 0.2f, hi);
                            }
                        });
            }
        }
        // bar at the start of the cart track
        float[] e = PinballTable.transitPath(PinballTable.TR_MINECART, 0f);
        // The bar is 16 units wide and centred on the cart path's u = 0 point. It has a dark
        // outline, a 15-unit body, and a half-unit highlight along its top.
        c.rect(e[0] - 8, e[1] - 1f, e[0] + 8, e[1] + 2f, 0xE0101418);
        c.rect(e[0] - 7.5f, e[1] - 0.5f, e[0] + 7.5f, e[1] + 1.5f, 0xFFA7B3BC);
        c.rect(e[0] - 7.5f, e[1] - 0.5f, e[0] + 7.5f, e[1], 0xFFEFF5F8);
        return c.px;
    }

    /** Sprite sheet (128x64): soft glow, marble sphere, ring, triangle, disc, star, shadow blob, creeper heads, ores */
    static int[] paintAtlas() {
        // Layout at scale 1: the top 32 rows hold the glow, sphere and ring in 32x32 slots, with
        // 16x16 sprites at u 96..127. The bottom 32 rows hold the two heads (u 0..63) and the ores
        // (u 64..127, rows 32..47).
        Canvas c = new Canvas(AW, AH, 1);
        // u=0 soft glow
        for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) {
            // d is distance from the centre over the 16-pixel radius; alpha is 255(1-d)^2 on
            // white, so it is 0 at the slot edge.
            float d = (float) Math.hypot(x + 0.5f - 16, y + 0.5f - 16) / 16f;
            float a = Math.max(0, 1 - d);
            c.px[y * AW + x] = (int) (255 * a * a) << 24 | 0xFFFFFF;
        }
        // u=32 3D marble sphere: directional light + specular + fake environment
        for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) {
            float dx = (x + 0.5f - 16) / 15f, dy = (y + 0.5f - 16) / 15f;
            // The sphere radius is 15 pixels. Scaling (1 - d) by 15 turns it back into pixels, so
            // the edge gets about one pixel of anti-aliasing.
            float d = (float) Math.hypot(dx, dy), cov = Math.max(0, Math.min(1, (1 - d) * 15f + 0.5f));
            if (cov <= 0) continue;
            float nz = (float) Math.sqrt(Math.max(0, 1 - d * d));
            // nz is the hemisphere normal's depth. Dotting with a light from the upper left and
            // clamping at 0 leaves the lower-right side unlit.
            float light = Math.max(0, -0.45f * dx - 0.55f * dy + 0.7f * nz);
            float spec = (float) Math.pow(Math.max(0, -0.35f * dx - 0.45f * dy + 0.82f * nz), 24);
            float env = 0.5f + 0.5f * (float) Math.sin(dy * 4f + 1.2f); // fake environment stripes
            int v = (int) Math.min(255, 50 + 120 * light + 50 * env * nz + 255 * spec);
            int r = Math.min(255, v + 6), gg = Math.min(255, v + 8), b = Math.min(255, v + 14);
            // The specular term with exponent 24 gives a tight highlight; adding 6, 8 and 14 to
            // RGB tints the grey slightly blue.
            c.px[y * AW + 32 + x] = (int) (255 * cov) << 24 | r << 16 | gg << 8 | b;
        }
        // u=64 ring
        for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) {
            float d = (float) Math.hypot(x + 0.5f - 16, y + 0.5f - 16);
            // Alpha is 1 at radius 13 and falls linearly to 0 at 2.5 pixels either side, so the
            // ring is about 5 pixels wide.
            float a = Math.max(0, 1 - Math.abs(d - 13) / 2.5f);
            c.px[y * AW + 64 + x] = (int) (255 * a) << 24 | 0xFFFFFF;
        }
        // u=96 triangle, u=112 disc
        Canvas a = new Canvas(16, 16, 1);
        // Small sprites are drawn on their own 16x16 canvases so their edges cannot spill into
        // neighbouring slots.
        a.tri(8, 1, 1.5f, 13, 14.5f, 13, 0xFFFFFFFF);
        copy(a, c, 96, 0);
        Canvas l = new Canvas(16, 16, 1);
        l.disc(8, 8, 7.2f, 0xFFFFFFFF);
        copy(l, c, 112, 0);
        // v=16: eight-point star
        Canvas st = new Canvas(16, 16, 1);
        st.line(8, 1, 8, 15, 0.8f, 0xFFFFFFFF);
        st.line(1, 8, 15, 8, 0.8f, 0xFFFFFFFF);
        st.line(4, 4, 12, 12, 0.5f, 0xA0FFFFFF);
        st.line(12, 4, 4, 12, 0.5f, 0xA0FFFFFF);
        st.disc(8, 8, 2, 0xFFFFFFFF);
        copy(st, c, 96, 16);
        // u=112, v=16: soft black shadow blob
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
            float d = (float) Math.hypot(x + 0.5f - 8, y + 0.5f - 8) / 8f;
            float al = Math.max(0, Math.min(1, (1f - d) * 2.2f));
            // Colour is black and alpha peaks at 150. Because of the factor 2.2, full strength
            // holds out to about 55% of the radius, then fades to 0 at the edge.
            c.px[(16 + y) * AW + 112 + x] = (int) (150 * al) << 24;
        }
        // creeper heads 32x32: green variant and pale variant
        for (int v = 0; v < 2; v++) for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) {
            // Each mask cell becomes a 4x4 pixel block, and the hash picks one of four skin tones
            // per block, so the colour noise is blocky.
            int fx = x / 4, fy = y / 4;
            boolean face = CREEPER_FACE[fy].charAt(fx) == '1';
            int h = hash(fx * 7 + v, fy * 13) & 3;
            int skin = v == 0
                    ? new int[]{0xFF4CAF50, 0xFF43A047, 0xFF66BB6A, 0xFF388E3C}[h]
                    : new int[]{0xFFF1FFF1, 0xFFE0FFE0, 0xFFFFFFFF, 0xFFD0F5D0}[h];
            int col = face ? v == 0 ? 0xFF0B1F0B : 0xFF3A0000 : skin;
            // The outermost pixel ring is darkened 45% to outline each head.
            if (x == 0 || y == 0 || x == 31 || y == 31) col = lerp(col, 0xFF000000, 0.45f);
            c.px[(32 + y) * AW + v * 32 + x] = col;
        }
        // ore blocks at u=64..127
        int[][] ore = {{0xFFD8AF93, 0xFFB08060}, {0xFFFCEE4B, 0xFFE0A526}, {0xFF4DE8E1, 0xFF1AA7A0}, {0xFF151515, 0xFF0A0A0A}};
        for (int i = 0; i < 4; i++) for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) {
            int h = hash(x / 2 + i * 11, y / 2) & 7;
            // Stone shades vary per 2x2 pixel block; i = 3 stays a flat dark stone with no ore
            // flecks.
            int stone = i == 3 ? 0xFF101010 : h < 3 ? 0xFF7D7D7D : h < 6 ? 0xFF8F8F8F : 0xFF6A6A6A;
            int col = stone;
            if (i < 3) {
                int k = hash(x / 3 + 5, y / 3 + i) & 7;
                // Ore appears where a 3x3 block hashes to 0 or 3 (2 values of 8). Addition binds
                // tighter than &, so the index is (x + y) & 1, giving a checker of the two ore
                // shades.
                if (k == 0 || k == 3) col = ore[i][x + y & 1];
            }
            // Lightening the top row and darkening the bottom row and right column gives each
            // 16x16 block a bevel.
            if (y == 0) col = lerp(col, 0xFFFFFFFF, 0.3f);
            if (y == 15 || x == 15) col = lerp(col, 0xFF000000, 0.4f);
            c.px[(AH / 2 + y) * AW + 64 + i * 16 + x] = col;
        }
        return c.px;
    }

    /**
     * Copies raw pixels with no blending, so the target region is overwritten. The source must fit
     * inside the target at (ox, oy).
     */
    private static void copy(Canvas from, Canvas to, int ox, int oy) {
        for (int y = 0; y < from.h; y++) for (int x = 0; x < from.w; x++)
            to.px[(oy + y) * to.w + ox + x] = from.px[y * from.w + x];
    }
}
