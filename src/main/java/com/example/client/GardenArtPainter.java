package com.example.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Paints the garden's art from the game's own textures: mobs and defenders posed as
 * three-quarter figures with painted shading and a selection outline, the card row, the
 * effect row and ten block-destruction stages, plus the lawn panel.
 *
 * The cell grid is fixed: 512x288, 32px cells. Everything is painted through the Img
 * class from whatever the supplied loader returns.
 */
final class GardenArtPainter {
    static final int CELL = 32;
    /**
     * The atlas is 512x288: 16 columns by 9 rows of 32px cells.
     */
    static final int ATLAS_W = CELL * 16;
    static final int ATLAS_H = CELL * 9;
    static final int LAWN_W = 300;
    static final int LAWN_H = 180;

    /** A minimal image: ARGB ints, (x,y) addressing, transforms return new images. */
    static final class Img {
        final int w;
        final int h;
        final int[] px;

        Img(int w, int h) {
            this.w = w;
            this.h = h;
            this.px = new int[w * h];
        }

        Img(int w, int h, int[] px) {
            this.w = w;
            this.h = h;
            this.px = px;
        }

        int get(int x, int y) {
            // Reads outside the image return transparent black. Crop padding, outlines and texture
            // sampling all depend on this.
            return x < 0 || y < 0 || x >= w || y >= h ? 0 : px[y * w + x];
        }

        void set(int x, int y, int c) {
            // Writes outside the image are dropped, so art may be placed partly off the cell.
            if (x < 0 || y < 0 || x >= w || y >= h) return;
            px[y * w + x] = c;
        }

        /** Alpha-composite c over the pixel (src over dst, straight alpha). */
        void over(int x, int y, int c) {
            int a = c >>> 24;
            if (a == 0 || x < 0 || y < 0 || x >= w || y >= h) return;
            int i = y * w + x;
            // A fully opaque source replaces the pixel outright and skips the integer blending and
            // its rounding.
            if (a == 255) {
                px[i] = c;
                return;
            }
            int d = px[i];
            int da = d >>> 24;
            // Straight-alpha src-over: out alpha = a + da*(1-a). Example: a=128 over an opaque
            // pixel gives oa = 128 + 255*127/255 = 255, and each channel becomes (c*128 +
            // d*127)/255.
            int oa = a + da * (255 - a) / 255;
            if (oa == 0) return;
            int r = ((c >> 16 & 255) * a + (d >> 16 & 255) * da * (255 - a) / 255) / oa;
            int g = ((c >> 8 & 255) * a + (d >> 8 & 255) * da * (255 - a) / 255) / oa;
            int b = ((c & 255) * a + (d & 255) * da * (255 - a) / 255) / oa;
            px[i] = oa << 24 | r << 16 | g << 8 | b;
        }

        Img crop(int x, int y, int cw, int ch) {
            Img o = new Img(cw, ch);
            for (int j = 0; j < ch; j++)
                for (int i = 0; i < cw; i++) o.px[j * cw + i] = get(x + i, y + j);
            return o;
        }

        Img scale(int nw, int nh) {
            Img o = new Img(nw, nh);
            for (int j = 0; j < nh; j++) {
                // Nearest-neighbour: output row j reads source row j*h/nh. Example: scaling 8 rows
                // to 16 reads rows 0,0,1,1,…, and scaling 16 to 8 reads every second row.
                int sy = j * h / nh;
                for (int i = 0; i < nw; i++) o.px[j * nw + i] = get(i * w / nw, sy);
            }
            return o;
        }

        /** Area-average downscale; the averaged alpha is thresholded to 0 or 255. */
        Img shrink(int nw, int nh) {
            Img o = new Img(nw, nh);
            for (int j = 0; j < nh; j++) {
                // Each output pixel averages its source block [x0,x1) x [y0,y1). The max keeps at
                // least one source pixel when enlarging, so n is never zero. Example: 16 to 8
                // averages 2x2 blocks.
                int y0 = j * h / nh, y1 = Math.max(y0 + 1, (j + 1) * h / nh);
                for (int i = 0; i < nw; i++) {
                    int x0 = i * w / nw, x1 = Math.max(x0 + 1, (i + 1) * w / nw);
                    long a = 0, r = 0, g = 0, b = 0;
                    int n = 0;
                    for (int y = y0; y < y1; y++)
                        for (int x = x0; x < x1; x++) {
                            int c = get(x, y);
                            int ca = c >>> 24;
                            a += ca;
                            // Colours are weighted by alpha so transparent pixels don't darken
                            // edges. Longs hold the sums for large blocks.
                            r += (long) (c >> 16 & 255) * ca;
                            g += (long) (c >> 8 & 255) * ca;
                            b += (long) (c & 255) * ca;
                            n++;
                        }
                    // A block with no coverage stays fully transparent.
                    if (a == 0) continue;
                    int avgA = (int) (a / n);
                    // Below an average alpha of 90 the pixel is dropped, otherwise it becomes
                    // opaque, so shrunk art keeps hard pixel edges.
                    avgA = avgA < 90 ? 0 : 255;
                    o.px[j * nw + i] = avgA << 24 | (int) (r / a) << 16 | (int) (g / a) << 8 | (int) (b / a);
                }
            }
            return o;
        }

        Img flipH() {
            Img o = new Img(w, h);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) o.px[y * w + (w - 1 - x)] = px[y * w + x];
            return o;
        }

        /** Flip vertically. */
        Img flipV() {
            Img o = new Img(w, h);
            for (int y = 0; y < h; y++) System.arraycopy(px, y * w, o.px, (h - 1 - y) * w, w);
            return o;
        }

        /** Rotate 90deg clockwise: the top edge becomes the right edge. */
        Img topToRight() {
            Img o = new Img(h, w);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) o.px[x * h + (h - 1 - y)] = px[y * w + x];
            return o;
        }

        /** Rotate 90deg counter-clockwise. */
        Img rotCCW() {
            Img o = new Img(h, w);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) o.px[(w - 1 - x) * h + y] = px[y * w + x];
            return o;
        }

        /** Multiply RGB by c/255 and by a light factor (painted shading). */
        Img tint(int c, float light) {
            Img o = new Img(w, h);
            int cr = c >> 16 & 255, cg = c >> 8 & 255, cb = c & 255;
            for (int i = 0; i < px.length; i++) {
                int v = px[i];
                // The integer division by 255 happens before the float light factor. The clamp
                // lets light above 1 brighten without spilling into the next channel. Alpha is
                // copied unchanged.
                int r = Math.min(255, (int) ((v >> 16 & 255) * cr / 255 * light));
                int g = Math.min(255, (int) ((v >> 8 & 255) * cg / 255 * light));
                int b = Math.min(255, (int) ((v & 255) * cb / 255 * light));
                o.px[i] = v & 0xFF000000 | r << 16 | g << 8 | b;
            }
            return o;
        }

        /** Uniform brightness scale of every pixel. */
        Img shade(float f) {
            return tint(0xFFFFFF, f);
        }

        /** Content bounding box (alpha > 16): {x, y, w, h}, or the whole image. */
        int[] bbox() {
            int x0 = w, y0 = h, x1 = -1, y1 = -1;
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    if ((px[y * w + x] >>> 24) > 16) {
                        x0 = Math.min(x0, x);
                        y0 = Math.min(y0, y);
                        x1 = Math.max(x1, x);
                        y1 = Math.max(y1, y);
                    }
            // An image with no content reports its whole area, so trim() of an empty image returns
            // a full-size copy rather than a 0x0 one.
            if (x1 < 0) return new int[] {0, 0, w, h};
            return new int[] {x0, y0, x1 - x0 + 1, y1 - y0 + 1};
        }

        Img trim() {
            int[] b = bbox();
            return crop(b[0], b[1], b[2], b[3]);
        }

        /** Paint src with its top-left at (dx,dy), alpha-composited. */
        void draw(Img src, int dx, int dy) {
            for (int y = 0; y < src.h; y++)
                for (int x = 0; x < src.w; x++) over(dx + x, dy + y, src.px[y * src.w + x]);
        }

        void fill(int x, int y, int fw, int fh, int argb) {
            for (int j = y; j < y + fh; j++)
                for (int i = x; i < x + fw; i++) over(i, j, argb);
        }

        /** Radial glow: colour rgb, alpha falling off to the radius. */
        void glow(float cx, float cy, float r, int rgb, int peakAlpha) {
            for (int y = (int) (cy - r); y <= (int) (cy + r); y++)
                for (int x = (int) (cx - r); x <= (int) (cx + r); x++) {
                    // Distance is taken from pixel centres and divided by r. Alpha falls off with
                    // (1-d)^2, so half way out gives a quarter of peakAlpha.
                    float d = (float) Math.hypot(x + 0.5f - cx, y + 0.5f - cy) / r;
                    if (d >= 1f) continue;
                    int a = (int) (peakAlpha * (1f - d) * (1f - d));
                    over(x, y, a << 24 | rgb & 0xFFFFFF);
                }
        }

        /** This image drawn over a 1px flat-colour outline of its content. */
        Img outlined(int outlineArgb) {
            Img o = new Img(w, h);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    if ((get(x, y) >>> 24) > 16) continue;
                    boolean near = (get(x - 1, y) >>> 24) > 16 || (get(x + 1, y) >>> 24) > 16
                            || (get(x, y - 1) >>> 24) > 16 || (get(x, y + 1) >>> 24) > 16;
                    if (near) o.px[y * w + x] = outlineArgb;
                }
            o.draw(this, 0, 0);
            return o;
        }

        /** Same shape and alpha, every colour turned white. */
        Img white() {
            Img o = new Img(w, h);
            for (int i = 0; i < px.length; i++) {
                int a = px[i] >>> 24;
                if (a > 0) o.px[i] = a << 24 | 0xFFFFFF;
            }
            return o;
        }

        static int mul(int rgb, float f) {
            int r = Math.min(255, (int) ((rgb >> 16 & 255) * f));
            int g = Math.min(255, (int) ((rgb >> 8 & 255) * f));
            int b = Math.min(255, (int) ((rgb & 255) * f));
            return rgb & 0xFF000000 | r << 16 | g << 8 | b;
        }

        /** Map src (texture space u right 0..1, v down) onto the parallelogram
         * o + s*U + t*V, where U and V are whole edge vectors, with RGB scaled by shade. */
        void quad(Img src, float ox, float oy, float ux, float uy, float vx, float vy, float shade) {
            // det is the cross product of U and V. Near zero the parallelogram is degenerate and
            // nothing is drawn.
            float det = ux * vy - uy * vx;
            if (Math.abs(det) < 1e-4f) return;
            float minX = Math.min(Math.min(ox, ox + ux), Math.min(ox + vx, ox + ux + vx));
            float maxX = Math.max(Math.max(ox, ox + ux), Math.max(ox + vx, ox + ux + vx));
            float minY = Math.min(Math.min(oy, oy + uy), Math.min(oy + vy, oy + uy + vy));
            float maxY = Math.max(Math.max(oy, oy + uy), Math.max(oy + vy, oy + uy + vy));
            // Scans the bounding box of the four corners and keeps only pixels whose centre maps
            // inside.
            for (int y = (int) Math.floor(minY); y <= (int) Math.ceil(maxY); y++)
                for (int x = (int) Math.floor(minX); x <= (int) Math.ceil(maxX); x++) {
                    float px = x + 0.5f - ox, py = y + 0.5f - oy;
                    // Solves o + s*U + t*V = pixel centre by Cramer's rule for the texture
                    // coordinates s and t.
                    float s = (px * vy - py * vx) / det;
                    float t = (ux * py - uy * px) / det;
                    // The half-open range [0,1) stops two quads that share an edge from both
                    // painting the pixels on it.
                    if (s < 0 || s >= 1 || t < 0 || t >= 1) continue;
                    int c = src.get(Math.min(src.w - 1, (int) (s * src.w)),
                            Math.min(src.h - 1, (int) (t * src.h)));
                    if (c >>> 24 == 0) continue;
                    // mul keeps the alpha; a shade of exactly 1 skips it.
                    over(x, y, shade == 1f ? c : mul(c, shade));
                }
        }

        /** A limb: src as a strip w wide and len long, hanging from (px,py) and turned
         * by angDeg (0 = straight down). */
        void limb(Img src, float px, float py, float angDeg, float w, float len, float shade) {
            double a = Math.toRadians(angDeg);
            float ux = (float) Math.cos(a), uy = (float) Math.sin(a);
            // U runs across the limb and this vector runs along it. With y pointing down, 0
            // degrees hangs straight down and 90 degrees points toward -x.
            float dx = (float) -Math.sin(a), dy = (float) Math.cos(a); // down the limb
            // The origin is moved half a width back along U so the strip is centred on the pivot.
            quad(src, px - ux * w / 2, py - uy * w / 2, ux * w, uy * w, dx * len, dy * len, shade);
        }

        /** src rotated by deg about (cx,cy) and scaled by k. */
        void rotated(Img src, float cx, float cy, float deg, float k, float shade) {
            double a = Math.toRadians(deg);
            float c = (float) Math.cos(a), s = (float) Math.sin(a);
            float w = src.w * k, h = src.h * k;
            float ux = c * w, uy = s * w, vx = -s * h, vy = c * h;
            // The origin sits half of U and half of V back from the centre, so the image turns
            // about (cx,cy).
            quad(src, cx - ux / 2 - vx / 2, cy - uy / 2 - vy / 2, ux, uy, vx, vy, shade);
        }

        /** Selection outline: each empty pixel beside the content gets a dark version of
         * its neighbours' average colour, then the image is drawn over it. */
        Img selOutlined() {
            Img o = new Img(w, h);
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    if ((get(x, y) >>> 24) > 16) continue;
                    int n = 0, r = 0, g = 0, b = 0;
                    for (int k = 0; k < 4; k++) {
                        int c = get(x + (k == 0 ? -1 : k == 1 ? 1 : 0), y + (k == 2 ? -1 : k == 3 ? 1 : 0));
                        if ((c >>> 24) > 16) {
                            r += c >> 16 & 255;
                            g += c >> 8 & 255;
                            b += c & 255;
                            n++;
                        }
                    }
                    // Outline colour is 26% of the neighbours' average plus a bias, with blue 2
                    // higher. An average of 200 gives 58, 58, 60 at alpha 0xF0. Only the four
                    // direct neighbours count.
                    if (n > 0)
                        o.px[y * w + x] = 0xF0000000 | (r / n * 26 / 100 + 6) << 16 | (g / n * 26 / 100 + 6) << 8
                                | (b / n * 26 / 100 + 8);
                }
            // The image itself is drawn last so its edge pixels stay above the outline.
            o.draw(this, 0, 0);
            return o;
        }
    }

    interface Loader {
        /** The texture at path (extension-less, e.g. "entity/zombie/zombie"), or null. */
        Img load(String path);
    }

    private final Loader loader;
    private final Img fallback;
    private final Map<String, Img> cache = new HashMap<>();
    /** A texture was missing during the cell currently being painted. */
    private boolean missing;
    /** Cells that fell back to the fallback art. */
    int missingCount;
    private static final int OUTLINE = 0xC0141414;
    /**
     * SIDE darkens side faces and FAR darkens the far limbs.
     */
    private static final float SIDE = 0.72f;
    private static final float FAR = 0.6f;
    /**
     * (BX, BY) is the front-bottom-left corner blocks stand on. y=30 is the floor line the
     * figures' feet reach.
     */
    private static final float BX = 14f;
    private static final float BY = 30f;

    /** fallbackAtlas (may be null) supplies a cell wherever its art can't be painted. */
    GardenArtPainter(Loader loader, Img fallbackAtlas) {
        this.loader = loader;
        this.fallback = fallbackAtlas;
    }

    private Img tex(String path) {
        Img img = cache.get(path);
        // A null in the cache records a path that failed to load, so containsKey stops it being
        // requested again; the miss is still flagged on every later lookup.
        if (img == null && !cache.containsKey(path)) {
            try {
                img = loader.load(path);
            } catch (RuntimeException loaderBug) { // a failing loader must not abort the whole paint
                img = null;
            }
            // tall strips of square frames (outside entity/): keep the first frame
            if (img != null && img.h > img.w && img.h % img.w == 0 && !path.startsWith("entity/"))
                img = img.crop(0, 0, img.w, img.w);
            cache.put(path, img);
        }
        // a missing texture marks the current cell as missing and paints blank
        if (img == null) {
            missing = true;
            // The blank 64x64 image is not cached; each lookup of a missing path returns a fresh
            // transparent one.
            return new Img(64, 64);
        }
        return img;
    }

    // ---- atlas ---------------------------------------------------------------------

    Img atlas() {
        Img atlas = new Img(ATLAS_W, ATLAS_H);
        // rows 0-2 mobs, 3-5 defenders: two poses each plus a white silhouette of the first
        for (int k = 0; k < 10; k++) {
            // The lambdas need an effectively final copy of the index. The row 2 silhouette is
            // whitened from whatever row 0 produced, including a fallback cell.
            int m = k;
            Img body = cell(() -> mob(m, true), m, 0);
            Img body2 = cell(() -> mob(m, false), m, 1);
            put(atlas, body, m, 0);
            put(atlas, body2, m, 1);
            put(atlas, body.white(), m, 2);
        }
        for (int k = 0; k < 10; k++) {
            int d = k;
            Img full = cell(() -> def(d, true), d, 3);
            Img sprout = cell(() -> def(d, false), d, 4);
            put(atlas, full, d, 3);
            put(atlas, sprout, d, 4);
            put(atlas, full.white(), d, 5);
        }
        for (int c = 0; c < 16; c++) {
            int col = c;
            put(atlas, cell(() -> cardRow(col), col, 6), col, 6);
        }
        for (int f = 0; f < 16; f++) {
            int col = f;
            put(atlas, cell(() -> fx(col), col, 7), col, 7);
        }
        // row 8: ten block-destruction stages as cracked blocks, left as they are when missing
        for (int s = 0; s < 10; s++) {
            // Stages bypass cell(): a missing stage leaves its cell transparent and is not added
            // to missingCount.
            Img cell = new Img(CELL, CELL);
            missing = false;
            Img top = tex("block/destroy_stage_" + s);
            blockR(cell, top, top, top, BX, BY, 1f, 1f);
            if (missing) continue;
            put(atlas, cell, s, 8);
        }
        return atlas;
    }

    private interface CellFn { Img paint(); }

    /** A cell that threw or hit a missing texture degrades to the fallback atlas's cell
     * at the same place instead of failing the whole paint. */
    private Img cell(CellFn fn, int col, int row) {
        // missing is a shared field that is reset here and read after the paint, so it reflects
        // only the textures looked up while painting this cell.
        missing = false;
        Img img;
        try {
            img = fn.paint();
        } catch (RuntimeException artBroke) {
            img = null;
            missing = true;
        }
        if (missing || img == null) {
            missingCount++;
            // The fallback atlas must use the same grid, since the cell is cropped from the same
            // column and row.
            return fallback == null ? new Img(CELL, CELL) : fallback.crop(col * CELL, row * CELL, CELL, CELL);
        }
        return img;
    }

    private static void put(Img atlas, Img cell, int col, int row) {
        // Copies exactly CELL rows of CELL pixels, so every cell painter must return a CELL x CELL
        // image; a smaller one makes arraycopy throw and a wider one copies misaligned rows.
        for (int y = 0; y < CELL; y++)
            System.arraycopy(cell.px, y * CELL, atlas.px, (row * CELL + y) * ATLAS_W + col * CELL, CELL);
    }

    private Img icon(String path, int nearest, boolean foot) {
        Img t = tex(path);
        // nearest is a whole-number magnification done with nearest-neighbour scaling.
        Img s = t.scale(t.w * nearest, t.h * nearest);
        Img c = new Img(CELL, CELL);
        if (foot) {
            int[] b = s.bbox();
            // With foot set, the lowest content row lands on y=29, the last row the figures' feet
            // reach. Horizontal centring uses the full scaled width, not the content box.
            c.draw(s, 16 - s.w / 2, 30 - (b[1] + b[3]));
        } else {
            c.draw(s, 16 - s.w / 2, 16 - s.h / 2);
        }
        return c;
    }

    /** Three-quarter view of a textured box: the front face (w x h at u+d, v+d) scaled to
     * fw x hh, beside its side face scaled to sw x hh and darkened to 0.72 — the side on
     * the right when leftSide, otherwise on the left. */
    private static Img box3q(Img t, int u, int v, int w, int h, int d, int fw, int sw, int hh, boolean leftSide) {
        Img o = new Img(fw + sw, hh);
        // Faces follow the box net: the front is w x h at (u+d, v+d), and the d-wide sides are at
        // (u, v+d) and (u+d+w, v+d). Example: the zombie head (0,0,8,8,8) takes its front from
        // (8,8).
        Img front = t.crop(u + d, v + d, w, h).scale(fw, hh);
        if (leftSide) {
            o.draw(front, 0, 0);
            o.draw(t.crop(u + d + w, v + d, d, h).scale(sw, hh).shade(SIDE), fw, 0);
        } else {
            o.draw(t.crop(u, v + d, d, h).scale(sw, hh).shade(SIDE), 0, 0);
            o.draw(front, sw, 0);
        }
        return o;
    }

    /** The side face of a box, picked the same way as in box3q. */
    private static Img limbSide(Img t, int u, int v, int w, int h, int d, boolean leftSide) {
        return leftSide ? t.crop(u + d + w, v + d, d, h) : t.crop(u, v + d, d, h);
    }

    /** A copy of the texture with, on 64-tall textures, the second-layer regions drawn
     * over the first layer. */
    private static Img merged(Img t) {
        // This is always a copy, so drawing the second layer never changes the cached texture.
        Img o = t.crop(0, 0, t.w, t.h);
        if (t.h >= 64) {
            // Each second-layer region lies 16 rows below the first-layer region it covers.
            o.draw(t.crop(16, 32, 24, 16), 16, 16);
            o.draw(t.crop(40, 32, 16, 16), 40, 16);
            o.draw(t.crop(0, 32, 16, 16), 0, 16);
        }
        return o;
    }

    /** base with top composited over it, top scaled to base's size if the widths differ. */
    private static Img overlay(Img base, Img top) {
        Img o = base.crop(0, 0, base.w, base.h);
        // Only the widths are compared, so a top with the same width but a different height is
        // drawn unscaled.
        o.draw(top.w == base.w ? top : top.scale(base.w, base.h), 0, 0);
        return o;
    }

    // ---- mob symbols -----------------------------------------------------------------

    private Img mob(int m, boolean front) {
        Img c = switch (m) {
            case 0 -> zombie(front, false, false);
            case 1 -> zombie(front, true, false);
            case 2 -> zombie(front, false, true);
            case 3 -> creeper(front);
            case 4 -> skeleton(front);
            case 5 -> blaze(front);
            case 6 -> enderman(front);
            case 7 -> ravager(front);
            case 8 -> brute(front);
            default -> warden(front);
        };
        // The whole figure is outlined in one pass, so the outline follows its combined
        // silhouette.
        return c.selOutlined();
    }

    private static float stride(boolean front, boolean right, float amp) {
        // First pose: right limbs turn +amp and left limbs -0.85*amp. Second pose: a quarter of
        // amp the other way. Example, amp 24: 24 and -20.4 degrees, then -6 and 6.
        return front ? (right ? amp : -amp * 0.85f) : (right ? -amp * 0.25f : amp * 0.25f);
    }

    private Img zombie(boolean front, boolean baby, boolean iron) {
        Img t = tex("entity/zombie/zombie");
        Img c = new Img(CELL, CELL);
        int leg = baby ? 5 : 8, chest = baby ? 5 : 8, arm = baby ? 6 : 9, bw = baby ? 2 : 3;
        // legTop = 30 - leg puts the feet on y=30. Adult example: legTop 22 and body top by = 14,
        // one lower in the first pose.
        int legTop = 30 - leg, bob = front ? 1 : 0, by = legTop - chest + bob, bx = baby ? 12 : 11;
        Img legSide = limbSide(t, 0, 16, 4, 12, 4, true);
        Img armSide = limbSide(t, 40, 16, 4, 12, 4, true);
        // Parts are painted back to front: far arm and leg, body, near leg, head, near arm. Each
        // later part covers the earlier ones.
        c.limb(armSide, bx + 6, by + 1, front ? 87f : 81f, bw, arm, FAR);
        c.limb(legSide, bx + 5, legTop, stride(front, false, 24f), bw, leg, FAR);
        c.draw(box3q(t, 16, 16, 8, 12, 4, baby ? 5 : 6, baby ? 2 : 3, chest, true), bx, by);
        c.limb(legSide, bx + 2, legTop, stride(front, true, 24f), bw, leg, 1f);
        Img head = box3q(t, 0, 0, 8, 8, 8, baby ? 6 : 7, baby ? 3 : 4, baby ? 7 : 8, true);
        int headY = by - head.h + (baby ? 1 : 0);
        c.draw(head, bx - 2, headY);
        c.limb(armSide, bx + 2, by + 2, front ? 85f : 91f, bw, arm, 1f);
        if (iron) {
            Img bucket = tex("item/bucket").flipV().trim();
            // The flipped bucket overlaps the head by 3px. Its height is kept within 5..7, and
            // max(1, …) guards the division.
            bucket = bucket.scale(head.w + 1,
                    Math.min(7, Math.max(5, bucket.h * (head.w + 1) / Math.max(1, bucket.w))));
            c.draw(bucket, bx - 3, headY - bucket.h + 3);
        }
        return c;
    }

    private Img creeper(boolean front) {
        Img t = tex("entity/creeper/creeper");
        Img c = new Img(CELL, CELL);
        int bob = front ? 1 : 0;
        Img leg = limbSide(t, 0, 16, 4, 6, 4, true);
        c.limb(leg, 13, 24, front ? -16f : 8f, 3, 6, FAR); // far legs
        c.limb(leg, 19, 24, front ? 16f : -8f, 3, 6, FAR);
        c.draw(box3q(t, 16, 16, 8, 12, 4, 6, 3, 10, true), 11, 14 + bob);
        c.limb(leg, 12, 24, front ? 16f : -8f, 3, 6, 1f); // near legs
        c.limb(leg, 18, 24, front ? -16f : 8f, 3, 6, 1f);
        c.draw(box3q(t, 0, 0, 8, 8, 8, 7, 4, 8, true), 10, 6 + bob);
        return c;
    }

    private Img skeleton(boolean front) {
        Img t = tex("entity/skeleton/skeleton");
        Img c = new Img(CELL, CELL);
        int bob = front ? 1 : 0, bx = 12, by = 14 + bob;
        Img leg = limbSide(t, 0, 16, 2, 12, 2, true);
        Img arm = limbSide(t, 40, 16, 2, 12, 2, true);
        c.limb(arm, bx + 6, by + 1, 80f, 2, 9, FAR);
        c.limb(leg, bx + 5, 22, stride(front, false, 22f), 2, 8, FAR);
        c.draw(box3q(t, 16, 16, 8, 12, 4, 6, 3, 8, true), bx, by);
        c.limb(leg, bx + 2, 22, stride(front, true, 22f), 2, 8, 1f);
        c.draw(box3q(t, 0, 0, 8, 8, 8, 7, 4, 8, true), bx - 2, by - 8);
        c.rotated(tex("item/bow").trim(), 5, by + 3, -45f, 0.9f, 1f);
        c.limb(arm, bx + 2, by + 2, 86f, 2, 9, 1f);
        return c;
    }

    private Img blaze(boolean front) {
        Img t = tex("entity/blaze/blaze");
        Img c = new Img(CELL, CELL);
        c.glow(16, 15, 14, 0xFF8A20, 88);
        // rods circle the head in three rings: the back rods are drawn before the head,
        // the front rods (lighter) after it
        Img rod = t.crop(0, 18, 2, 8);
        double spin = front ? 0 : Math.PI / 4;
        int[] rowY = {11, 16, 21};
        int[] rowR = {10, 8, 5};
        for (int pass = 0; pass < 2; pass++) {
            for (int row = 0; row < 3; row++)
                for (int i = 0; i < 4; i++) {
                    // The middle ring turns the other way and each ring is offset by 0.4 rad, so
                    // the second pose (spin pi/4) shifts the rings against each other.
                    double a = spin * (row == 1 ? -1 : 1) + i * Math.PI / 2 + row * 0.4;
                    // sin(a) > 0 puts a rod on the near side, drawn in pass 1 after the head. All
                    // other rods go in pass 0, before it.
                    boolean near = Math.sin(a) > 0;
                    if (near != (pass == 1)) continue;
                    int rx = 15 + (int) Math.round(Math.cos(a) * rowR[row]);
                    int ry = rowY[row] + (int) Math.round(Math.sin(a) * 1.5);
                    c.draw(near ? rod.shade(1.1f) : rod.shade(0.5f), rx, ry);
                }
            // The head is drawn between the two passes.
            if (pass == 0) c.draw(box3q(t, 0, 0, 8, 8, 8, 9, 4, 9, true), 9, 3);
        }
        Img flame = tex("particle/flame");
        c.draw(flame, 12, 23 + (front ? 0 : 1));
        return c;
    }

    private Img enderman(boolean front) {
        Img t = tex("entity/enderman/enderman");
        Img eyes = tex("entity/enderman/enderman_eyes");
        Img c = new Img(CELL, CELL);
        int bx = 12, bob = front ? 1 : 0;
        Img arm = t.crop(60, 2, 2, 30);
        c.limb(arm, bx + 6, 9 + bob, front ? -8f : 6f, 2, 17, FAR);
        c.limb(arm, bx + 5, 19, stride(front, false, 18f), 2, 11, FAR);
        c.draw(box3q(t, 32, 16, 8, 12, 4, 6, 3, 10, true), bx, 9 + bob);
        c.limb(arm, bx + 2, 19, stride(front, true, 18f), 2, 11, 1f);
        c.draw(box3q(overlay(t, eyes), 0, 0, 8, 8, 8, 7, 4, 8, true), bx - 2, 1 + bob);
        c.limb(arm, bx + 2, 10 + bob, front ? 10f : -4f, 2, 17, 1f);
        return c;
    }

    private Img ravager(boolean front) {
        Img t = tex("entity/illager/ravager");
        Img c = new Img(CELL, CELL);
        int bob = front ? 1 : 0;
        Img leg = t.crop(96, 24, 8, 21);
        float leg0 = 11f - bob;
        float amp = 16f;
        // far legs
        c.limb(leg, 16.5f, 19 + bob, stride(front, false, amp), 3.5f, leg0, FAR);
        c.limb(leg, 28.5f, 19 + bob, stride(front, true, amp), 3.5f, leg0, FAR);
        // body: back part, then front part, each side and top
        c.draw(t.crop(30, 109, 18, 13).rotCCW().scale(9, 8).shade(0.84f), 21, 12 + bob);
        c.draw(t.crop(48, 109, 12, 13).rotCCW().scale(9, 1).shade(1.10f), 21, 11 + bob);
        c.draw(t.crop(34, 75, 20, 16).rotCCW().scale(11, 9).shade(0.92f), 11, 11 + bob);
        c.draw(t.crop(54, 75, 14, 16).rotCCW().scale(11, 2).shade(1.15f), 11, 9 + bob);
        // near legs swing opposite the far ones
        c.limb(leg, 14, 19 + bob, stride(front, true, amp), 4, leg0, 1f);
        c.limb(leg, 26.5f, 19 + bob, stride(front, false, amp), 4, leg0, 1f);
        // head painted on its own layer so it gets its own outline
        Img head = new Img(CELL, CELL);
        int y0 = 9 + bob;
        Img jawT = t.crop(16, 52, 16, 3).scale(5, 2), jawS = t.crop(32, 52, 16, 3).scale(7, 2).shade(0.82f);
        // open jaw: a dark line above the lowered jaw
        if (!front) head.fill(2, y0 + 13, 10, 1, 0xFF3A1714);
        head.draw(jawT, 2, y0 + 13 + (front ? 0 : 1));
        head.draw(jawS, 7, y0 + 13 + (front ? 0 : 1));
        head.draw(t.crop(16, 16, 16, 20).scale(5, 13).shade(1.08f), 2, y0);
        head.draw(t.crop(32, 16, 16, 20).scale(7, 13).shade(0.86f), 7, y0);
        // Colours sampled from the texture are forced opaque.
        int hair = t.get(20, 27) | 0xFF000000;
        head.fill(2, y0 + 6, 5, 1, hair);
        head.set(2, y0 + 7, t.get(18, 29) | 0xFF000000);
        head.set(3, y0 + 7, t.get(20, 29) | 0xFF000000);
        head.set(5, y0 + 7, t.get(26, 29) | 0xFF000000);
        head.set(6, y0 + 7, t.get(28, 29) | 0xFF000000);
        head.draw(t.crop(4, 4, 4, 8).scale(3, 4).shade(1.2f), 0, y0 + 8);
        head.draw(t.crop(8, 4, 4, 8).scale(1, 4).shade(0.9f), 3, y0 + 8);
        int ringLight = 0xFFD2DCDF, ringDark = 0xFF7D898E; // the nose ring, light and dark pixels
        head.set(1, y0 + 12, ringLight);
        head.set(0, y0 + 13, ringLight);
        head.set(2, y0 + 13, ringDark);
        head.set(1, y0 + 14, ringDark);
        // far horn under the head, near horn over it
        Img hornTex = t.crop(74, 59, 4, 14);
        Img rear = new Img(CELL, CELL);
        // Each horn layer is outlined on its own so the horns stand apart from the head.
        horn(rear, hornTex, 10.5f, y0 + 2.5f, 0.8f);
        c.draw(rear.selOutlined(), 0, 0);
        c.draw(head.selOutlined(), 0, 0);
        Img tip = new Img(CELL, CELL);
        horn(tip, hornTex, 8.5f, y0 + 3f, 1.15f);
        c.draw(tip.selOutlined(), 0, 0);
        return c;
    }

    /** A two-segment horn: a base segment from (x,y) and a tip bent on from near its end. */
    private void horn(Img c, Img hornTex, float x, float y, float shade) {
        float e = -158f;
        float v = 6f;
        c.limb(hornTex.crop(0, 0, 4, 8), x, y, e, 2.6f, v, shade);
        double ar = Math.toRadians(e);
        // The tip starts v-0.8 along the base, in the same direction limb uses, so the two
        // segments overlap by 0.8px.
        float tx = x - (float) Math.sin(ar) * (v - 0.8f), ty = y + (float) Math.cos(ar) * (v - 0.8f);
        c.limb(hornTex.crop(0, 7, 4, 7), tx, ty, -108f, 2f, 5f, shade);
    }

    private Img brute(boolean front) {
        // merged folds in the second-layer regions before box3q crops faces from the first-layer
        // positions.
        Img t = merged(tex("entity/piglin/piglin_brute"));
        Img c = new Img(CELL, CELL);
        int bx = 12, bob = front ? 1 : 0, by = 14 + bob;
        Img legSide = limbSide(t, 0, 16, 4, 12, 4, true);
        Img armSide = limbSide(t, 40, 16, 4, 12, 4, true);
        c.limb(armSide, bx + 6, by + 1, front ? -10f : 8f, 3, 8, FAR);
        c.limb(legSide, bx + 5, 22, stride(front, false, 22f), 3, 8, FAR);
        c.draw(box3q(t, 16, 16, 8, 12, 4, 6, 3, 8, true), bx, by);
        c.limb(legSide, bx + 2, 22, stride(front, true, 22f), 3, 8, 1f);
        Img head = box3q(t, 0, 0, 10, 8, 8, 8, 4, 8, true);
        c.limb(t.crop(44, 10, 4, 5), bx + 9, by - 6, -35f, 3, 5, 0.72f);
        c.draw(head, bx - 3, by - 8);
        c.draw(t.crop(32, 2, 4, 4).scale(3, 3), bx - 4, by - 4);
        // the golden axe
        c.rotated(tex("item/golden_axe").flipH().trim(), 5, by - 1 + (front ? 0 : 1), -10f, 0.95f, 1f);
        c.limb(armSide, bx + 2, by + 2, front ? 70f : 76f, 3, 8, 1f);
        return c;
    }

    private Img warden(boolean front) {
        Img t = tex("entity/warden/warden");
        Img c = new Img(CELL, CELL);
        int bob = front ? 1 : 0;
        Img leg = t.crop(88, 54, 6, 13);
        Img arm = t.crop(60, 58, 8, 28);
        // far arm first so the torso overlaps it at the shoulder
        c.limb(arm, 20f, 13 + bob, front ? -6f : 8f, 4, 14, FAR);
        c.limb(leg, 19, 24, stride(front, false, 18f), 4, 6, FAR);
        // chest glow
        c.glow(15, 18, 9, 0x29DFEB, 96);
        // torso front (flipped) and darkened side
        c.draw(t.crop(40, 11, 18, 21).flipH().scale(10, 12), 9, 12 + bob);
        c.draw(t.crop(29, 11, 11, 21).scale(4, 12).shade(SIDE), 19, 12 + bob);
        c.limb(leg, 13, 24, stride(front, true, 18f), 4, 6, 1f);
        c.draw(box3q(t, 0, 32, 16, 16, 10, 9, 4, 9, true), 8, 3 + bob);
        // the two tendrils on top of the head
        Img tendril = t.crop(58, 6, 10, 10).trim();
        // Tendrils are drawn at 3/5 size, but never smaller than 3x3.
        c.draw(tendril.scale(Math.max(3, tendril.w * 3 / 5), Math.max(3, tendril.h * 3 / 5)), 18, -1 + bob);
        tendril = t.crop(58, 38, 10, 10).trim().flipH();
        c.draw(tendril.scale(Math.max(3, tendril.w * 3 / 5), Math.max(3, tendril.h * 3 / 5)), 5, -1 + bob);
        c.limb(arm, 12f, 13 + bob, front ? 14f : -4f, 4, 14, 1f);
        return c;
    }

    // ---- defender symbols ----------------------------------------------------------------

    private Img def(int d, boolean full) {
        Img c = switch (d) {
            case 0 -> sunflower(full);
            case 1 -> dispenser(full, false);
            case 2 -> pumpkin(full);
            case 3 -> mushroom(full);
            case 4 -> snowGolem(full);
            case 5 -> cactus(full);
            case 6 -> tnt(full);
            case 7 -> ironGolem(full, false);
            case 8 -> dispenser(full, true);
            // Column 9 always passes idle as true with raised, so both of its poses are the same.
            default -> ironGolem(true, true);
        };
        return c.selOutlined();
    }

    /** A block painted as three textured quads standing on (fx,fy): the side (darkened),
     * the front, and the top (brightened) when given; k scales it, hk its height. */
    private static void blockR(Img c, Img front, Img top, Img side, float fx, float fy, float k, float hk) {
        // At k=1 the front is 11 wide, rises 3 toward the right and is 13 tall (times hk). The
        // side is 6 wide and drops 2 toward the front corner. (fx,fy) is the front face's
        // bottom-left corner.
        float fw = 11 * k, fs = 3 * k, sw = 6 * k, ss = 2 * k, h = 13 * k * hk;
        // The order is side, front, then top, so the top covers the upper edges of both faces.
        c.quad(side, fx - sw, fy - ss - h, sw, ss, 0, h, SIDE);
        c.quad(front, fx, fy - h, fw, -fs, 0, h, 1.0f);
        // The top spans the front's top edge (U) and the side's top edge (V) from the back-left
        // corner.
        if (top != null) c.quad(top, fx - sw, fy - ss - h, fw, -fs, sw, ss, 1.15f);
    }

    private Img block3(String front, String top, String side, int tilt) {
        Img c = new Img(CELL, CELL);
        blockR(c, tex(front), tex(top), tex(side), BX + tilt, BY, 1f, 1f);
        return c;
    }

    private Img pumpkin(boolean blink) {
        return block3("block/carved_pumpkin", "block/pumpkin_top", "block/pumpkin_side", 0);
    }

    private Img dispenser(boolean simple, boolean repeater) {
        Img c = new Img(CELL, CELL);
        int tilt = simple ? 0 : -1;
        blockR(c, tex("block/dispenser_front"), tex(repeater ? "block/repeater" : "block/furnace_top"),
                tex("block/furnace_side"), BX + tilt, BY, 1f, 1f);
        if (repeater) {
            // two redstone torches on top
            Img torch = tex("block/redstone_torch").trim();
            // Torches are drawn at half size, but never smaller than 2x4.
            c.draw(torch.scale(Math.max(2, torch.w / 2), Math.max(4, torch.h / 2)), 13 + tilt, 11);
            c.draw(torch.scale(Math.max(2, torch.w / 2), Math.max(4, torch.h / 2)), 19 + tilt, 10);
        }
        if (!simple) {
            Img cloud = tex("particle/generic_1");
            c.draw(cloud, 25, 18);
        }
        return c;
    }

    private Img tnt(boolean idle) {
        Img c = block3("block/tnt_side", "block/tnt_top", "block/tnt_side", 0);
        return idle ? c : c.shade(1.25f); // the second pose brightens the whole cube
    }

    private Img cactus(boolean spread) {
        Img c = new Img(CELL, CELL);
        Img side = tex("block/cactus_side"), top = tex("block/cactus_top");
        // The lower block gets no top because the upper one covers it. At k=0.9 the lower front
        // rises 11.7 from y=30 to about 18.3, and hk 0.55 makes the upper block about 6.4 tall.
        blockR(c, side, null, side, BX, BY, 0.9f, 1f);
        blockR(c, side, top, side, 14 + (spread ? 0 : 1), 18, 0.9f, 0.55f);
        return c;
    }

    private Img sunflower(boolean head) {
        Img c = new Img(CELL, CELL);
        // stem, then the darkened back of the flower head behind its face
        c.draw(tex("block/sunflower_bottom"), 8, 14);
        Img f = tex("block/sunflower_front").trim();
        // The face is enlarged by 3/2 and squeezed to 4/5 width. The darker back sits 3px left of
        // it, so only a strip of it shows at the left edge.
        int hw = f.w * 3 / 2, hh = f.h * 3 / 2;
        Img back = tex("block/sunflower_back").trim().scale(hw * 4 / 5, hh);
        int hx = 17 - hw / 2 + (head ? 0 : 1), hy = 17 - hh + (head ? 0 : 1);
        c.draw(back.shade(0.8f), hx - 1, hy);
        c.draw(f.scale(hw * 4 / 5, hh), hx + 2, hy);
        return c;
    }

    private Img mushroom(boolean feet) {
        Img c = new Img(CELL, CELL);
        Img out = tex("block/red_mushroom_block"), gill = tex("block/mushroom_block_inside");
        Img stalk = tex("block/mushroom_stem");
        float cx = 15, rx = feet ? 10 : 10.8f, ry = feet ? 9 : 7.8f;
        float capY = feet ? 20 : 21;
        // stalk, widening toward the ground
        for (int y = (int) capY - 1; y < 30; y++) {
            // t runs from 0 just under the cap to 1 at the ground, widening the half-width from
            // 2.5 to 3.5.
            float t = (y - capY + 1) / (31 - capY);
            float half = 2.5f + 1.0f * t;
            float cxs = cx + 1; // the stem column sits 1px right of the cap's centre
            for (int x = (int) Math.floor(cxs - half); x <= Math.ceil(cxs + half); x++) {
                float u = (x + 0.5f - cxs) / half;
                if (Math.abs(u) > 1) continue;
                float l = 1.08f - 0.32f * u - 0.18f * u * u; // lit on the left
                // x*2 samples every other texel column. Texels are forced opaque before lighting.
                c.set(x, y, Img.mul(stalk.get(Math.floorMod(x * 2, stalk.w), Math.floorMod(y, stalk.h)) | 0xFF000000, l));
            }
        }
        // the gills under the cap
        for (int y = (int) capY; y <= (int) capY + 2; y++)
            for (int x = (int) (cx - rx + 2); x <= cx + rx; x++) {
                float du = (x + 0.5f - (cx + 1.5f)) / (rx - 1);
                float dv = (y + 0.5f - capY) / 2.4f;
                // The gills form an ellipse centred 1.5px right of the cap. Below the first row,
                // its left part (du <= -0.35) is cut away.
                if (du * du + dv * dv > 1 || du <= -0.35f && y > (int) capY) continue;
                float l = 0.62f + 0.18f * du;
                c.set(x, y, Img.mul(gill.get(Math.floorMod(x, gill.w), Math.floorMod(y * 2, gill.h)) | 0xFF000000, l));
            }
        // cap: the mushroom block texture mapped onto a lit half-dome, rim darkened
        float top = capY - ry, bottom = capY + 1;
        for (int y = (int) top - 1; y < bottom; y++)
            for (int x = (int) (cx - rx) - 2; x <= cx + rx + 2; x++) {
                float v = (y + 0.5f - capY) / ry;
                if (v > 0.06f) continue; // below the rim
                float lean = -v * 1.4f; // the dome leans right toward its top
                // u and v place the pixel on a unit disc, with v negative above the rim. z is the
                // dome's height toward the viewer at that point.
                float u = (x + 0.5f - cx - lean) / rx;
                float d = u * u + v * v;
                if (d > 1) continue;
                float z = (float) Math.sqrt(1 - d); // toward camera
                float lit = -0.42f * u - 0.62f * v + 0.66f * z; // light from the upper left
                float l = 0.45f + 0.72f * Math.max(0, lit);
                if (d > 0.82f) l *= 0.86f; // the rim ring
                // Texture coordinates come from angles. u from -1 to 1 maps to columns 3..27, and
                // v from the top (-1) to the rim (0) maps to rows 0..13, wrapped by floorMod.
                float uu = (float) (Math.asin(Math.max(-1, Math.min(1, u))) / Math.PI + 0.5) * 24 + 3;
                float vv = (float) (Math.acos(Math.max(-1, Math.min(1, -v))) / Math.PI) * 26;
                int dot = out.get(Math.floorMod((int) uu, out.w), Math.floorMod((int) vv, out.h)) | 0xFF000000;
                dot = Img.mul(dot, l);
                if (lit > 0.95f) dot = blend(dot, 0xFFFFFFFF, 0.45f); // highlight
                c.set(x, y, dot);
            }
        // a darkened strip just under the rim
        for (int x = (int) (cx - rx + 1); x <= cx + rx - 1; x++) {
            int y = (int) capY;
            // Each pixel under the rim takes 70% of the colour above it. Columns with nothing
            // above are left alone.
            int bz = c.get(x, y - 1);
            if ((bz >>> 24) != 0) c.set(x, y, Img.mul(bz, 0.7f));
        }
        if (!feet) {
            // spore puffs
            Img puff = tex("particle/generic_2").tint(0xE0B8FF, 1.15f);
            Img puff2 = tex("particle/generic_1").tint(0xD0A8FF, 1.15f);
            c.glow(25, 9, 7, 0xD8B0FF, 144);
            c.draw(puff.scale(10, 10), 20, 3);
            c.draw(puff2.scale(6, 6), 26, 0);
            // set replaces the pixel, so these specks keep their own alpha (0xE0, 0xC0) instead of
            // blending.
            c.set(29, 12, 0xE0F0E0FF);
            c.set(30, 9, 0xC0E8D8FF);
            c.set(24, 15, 0xC0E8D8FF);
        }
        return c;
    }

    private static int blend(int a, int b, float t) {
        int r = (int) ((a >> 16 & 255) + ((b >> 16 & 255) - (a >> 16 & 255)) * t);
        int g = (int) ((a >> 8 & 255) + ((b >> 8 & 255) - (a >> 8 & 255)) * t);
        int bl = (int) ((a & 255) + ((b & 255) - (a & 255)) * t);
        // Linear mix from a toward b by t; a's alpha is kept.
        return a & 0xFF000000 | r << 16 | g << 8 | bl;
    }

    /** A box of size sc standing at (cxT, cyT): side and front unshaded, top brightened. */
    private static void boxR(Img c, Img front, Img top, Img side, float cxT, float cyT, float sc) {
        // Sizes are sixteenths of sc, so sc=16 gives blockR's proportions: front 11, side 6,
        // height 13. fx centres the whole box on cxT.
        float fw = sc * 11 / 16, sw = sc * 6 / 16, fs = sc * 3 / 16, ss = sc * 2 / 16, h = sc * 13 / 16;
        float fx = cxT + sw / 2 - fw / 2, fy = cyT + ss / 2 + fs / 2;
        c.quad(side, fx - sw, fy - ss - h, sw, ss, 0, h, 1f);
        c.quad(front, fx, fy - h, fw, -fs, 0, h, 1f);
        if (top != null) c.quad(top, fx - sw, fy - ss - h, fw, -fs, sw, ss, 1.1f);
    }

    /** A top-to-bottom light ramp over t. */
    private static Img vgrad(Img t, float light0, float light1) {
        Img o = new Img(t.w, t.h);
        for (int y = 0; y < t.h; y++) {
            // max(1, h-1) keeps one-row images from dividing by zero. Row 0 gets light0 and the
            // last row gets light1.
            float l = light0 + (light1 - light0) * y / Math.max(1, t.h - 1);
            for (int x = 0; x < t.w; x++) o.px[y * t.w + x] = Img.mul(t.px[y * t.w + x], l);
        }
        return o;
    }

    /** A soft dark ellipse marking the joint between two stacked boxes. */
    private static void seam(Img c, float cx, float cy, float rx, float ry) {
        for (int y = (int) (cy - ry); y <= cy + ry; y++)
            for (int x = (int) (cx - rx); x <= cx + rx; x++) {
                float u = (x + 0.5f - cx) / rx, v = (y + 0.5f - cy) / ry;
                float d = u * u + v * v;
                // Alpha falls from 110 at the centre to 0 at the ellipse edge.
                if (d < 1) c.over(x, y, (int) (110 * (1 - d)) << 24 | 0x203048);
            }
    }

    /** Two stacked snow boxes under a pumpkin head, with a stick arm behind and in front. */
    private Img snowGolem(boolean full) {
        // topToRight turns the 12x2 crop into a 2x12 strip, the shape limb stretches along its
        // length.
        Img t = tex("entity/snow_golem/snow_golem"), stick = t.crop(34, 2, 12, 2).topToRight();
        final int cool = 0xDCE6FF; // bluish tint for the shaded sides
        Img c = new Img(CELL, CELL);
        float s1 = 12.5f, s2 = 9f, s3 = 9f, cx = 15.5f;
        // tops of the lower and upper boxes
        float t1 = 30 - s1 * 13 / 16, t2 = t1 + 0.6f - s2 * 13 / 16;
        float sway = full ? 0 : 0.5f;
        // back stick
        c.limb(stick, cx - 2.5f + sway, t2 + 4, full ? 128f : 120f, 2, 8, FAR);
        boxR(c, vgrad(t.crop(12, 48, 12, 12), 1.04f, 0.84f), t.crop(12, 36, 12, 12),
                vgrad(t.crop(0, 48, 12, 12), 0.8f, 0.64f).tint(cool, 1f), cx, 30, s1); // bottom
        seam(c, cx + 0.5f, t1 + 0.8f, 5.5f, 2);
        boxR(c, vgrad(t.crop(10, 26, 10, 10), 1.04f, 0.86f), t.crop(10, 16, 10, 10),
                vgrad(t.crop(0, 26, 10, 10), 0.8f, 0.66f).tint(cool, 1f), cx + sway, t1 + 0.6f, s2); // middle
        seam(c, cx + sway + 0.5f, t2 + 0.8f, 4.5f, 1.7f);
        boxR(c, tex("block/carved_pumpkin"), tex("block/pumpkin_top"),
                tex("block/pumpkin_side").shade(0.78f), cx + sway + (full ? 0 : 0.5f), t2 + 0.6f, s3); // carved face toward us
        // front stick, drawn last so it reads in front
        c.limb(stick, cx + 2 + sway, t2 + 4.5f, full ? -112f : -158f, 2, 8.5f, 1);
        return c;
    }

    /** Iron golem from its texture: arms swing unless raised, where both lift overhead. */
    private Img ironGolem(boolean idle, boolean raised) {
        Img t = tex("entity/iron_golem/iron_golem");
        Img c = new Img(CELL, CELL);
        Img arm = t.crop(60, 27, 6, 30), leg = t.crop(37, 5, 5, 16);
        boolean swing = !idle && !raised;
        // When raised, both arms turn past -160 degrees so they point up over the head.
        if (raised) c.limb(arm, 20, 13, -160f, 4, 15, FAR);
        else c.limb(arm, 21, 13, swing ? -8f : 6f, 4, 15, FAR);
        c.limb(leg, 18, 23, swing ? 10f : -12f, 4, 7, FAR);
        c.draw(box3q(t, 0, 70, 9, 5, 6, 5, 3, 3, false), 12, 21);
        c.draw(box3q(t, 0, 40, 18, 12, 11, 9, 5, 9, false), 9, 12); // the wide torso
        c.limb(leg, 14, 23, swing ? -10f : 12f, 4, 7, 1f);
        Img face = box3q(t, 0, 0, 8, 10, 8, 6, 4, 9, false);
        c.draw(face, 14, 3);
        c.draw(t.crop(26, 2, 2, 4).scale(2, 3), 22, 8);
        if (raised) c.limb(arm, 13, 13, -165f, 4, 15, 1f);
        else c.limb(arm, 12, 13, swing ? 6f : -10f, 4, 15, 1f);
        return c;
    }

    // ---- cards -----------------------------------------------------------------------
    private static final String[] CARD_TEX = {
            "block/sunflower_front", "block/dispenser_front", "block/carved_pumpkin",
            "block/red_mushroom", null, "block/cactus_side", "block/tnt_side", null,
            "item/repeater", "item/barrier"};
    private static final int GRASS = 0x91BD59, FOLIAGE = 0x77AB2F;
    private static final int GX = 26, GY = 32, GCW = 27, GCH = 28;

    /** Row 6: defender cards (0-9, the last one locked), then item icons (10-15). */
    private Img cardRow(int entry) {
        // entries 10-15: emerald, sun, shovel, minecart, none, totem
        if (entry >= 10) return switch (entry) {
            case 10 -> icon("item/emerald", 2, false);
            case 11 -> sunOrb(13, 15);
            case 12 -> icon("item/iron_shovel", 2, false);
            case 13 -> icon("item/minecart", 2, true);
            case 14 -> {
                missing = true;
                yield null;
            }
            default -> icon("item/totem_of_undying", 2, false);
        };
        // Entries 4 and 7 have null paths in CARD_TEX and are painted by their own cases.
        Img pic = switch (entry) {
            case 4 -> { // snow golem face
                Img t = tex("entity/snow_golem/snow_golem"); yield t.crop(8, 8, 8, 8).scale(16, 16);
            }
            case 7 -> { // iron golem face with a detail from its texture
                Img t = tex("entity/iron_golem/iron_golem");
                Img in = new Img(16, 16);
                in.draw(t.crop(8, 9, 8, 8).scale(16, 16), 0, 0);
                in.draw(t.crop(26, 2, 2, 3).scale(4, 6), 6, 10);
                yield in;
            }
            default -> {
                Img in = tex(CARD_TEX[entry]);
                Img trimmed = in.trim();
                // Example: a 6x8 icon becomes 12x16 at (2,0). Bigger textures stay untrimmed, and
                // vanillaCard scales them to 16x16.
                if (trimmed.w <= 8 && trimmed.h <= 8) // small icons are doubled and stood on the bottom edge
                {
                    Img blown = new Img(16, 16);
                    blown.draw(trimmed.scale(trimmed.w * 2, trimmed.h * 2), 8 - trimmed.w, 16 - trimmed.h * 2);
                    in = blown;
                }
                yield in;
            }
        };
        // Entry 9 is the locked card.
        return vanillaCard(pic, entry == 9);
    }

    /** A card: black-rimmed bevelled panel (darker when locked), a framed 16x16 picture
     * well at (8,5) and a dark bar below it. */
    static Img vanillaCard(Img pic, boolean locked) {
        Img c = new Img(CELL, CELL);
        int ox = 3, oy = 1; // the card spans (3,1)..(28,30)
        // Two overlapping black fills leave the four corner pixels of the 26x30 card empty, which
        // cuts the corners.
        c.fill(ox + 1, oy, 26 - 2, 30, 0xFF000000); // black border with cut corners
        c.fill(ox, oy + 1, 26, 30 - 2, 0xFF000000);
        c.fill(ox + 1, oy + 1, 26 - 2, 30 - 2, locked ? 0xFF8B8B8B : 0xFFC6C6C6); // the panel
        c.fill(ox + 1, oy + 1, 26 - 3, 2, 0xFFFFFFFF); // top-left bevel
        c.fill(ox + 1, oy + 1, 2, 30 - 3, 0xFFFFFFFF);
        c.fill(ox + 3, oy + 30 - 3, 26 - 4, 2, 0xFF555555); // bottom-right bevel
        c.fill(ox + 26 - 3, oy + 3, 2, 30 - 4, 0xFF555555);
        c.fill(7, 4, 18, 1, 0xFF373737); // picture well frame: dark top-left,
        c.fill(7, 4, 1, 18, 0xFF373737);
        c.fill(8, 21, 17, 1, 0xFFFFFFFF); // light bottom-right
        c.fill(24, 5, 1, 17, 0xFFFFFFFF);
        c.fill(8, 5, 16, 16, 0xFF8B8B8B); // the well
        c.draw(pic.w == 16 && pic.h == 16 ? pic : pic.scale(16, 16), 8, 5);
        c.fill(6, 24, 20, 5, 0xFF373737); // the bar under the picture
        c.fill(6, 24, 20, 1, 0xFF202020);
        return c;
    }

    // ---- effects -----------------------------------------------------------------------

    /** The sun texture's bright centre over two glows; a missing sun texture falls back
     * to a glowstone orb without counting as missing. */
    private Img sunOrb(float radius, float rays) {
        // Only a miss caused by this lookup switches to glowstone, and that miss is cleared so
        // cell() doesn't count it. A miss from earlier in the same cell is kept.
        boolean wasMissing = missing;
        Img sun = tex("environment/celestial/sun");
        if (missing && !wasMissing) {
            missing = false;
            return glowstoneOrb(radius, rays);
        }
        Img body = new Img(sun.w, sun.h);
        for (int i = 0; i < sun.px.length; i++) {
            int px = sun.px[i], r = px >> 16 & 255, g = px >> 8 & 255, b = px & 255;
            int hi = Math.max(r, Math.max(g, b));
            // A pixel is dropped when it is transparent or its brightest channel is below 72.
            if (hi < 72 || (px >>> 24) == 0) continue; // keep only the bright, opaque pixels
            body.px[i] = 255 << 24 | r << 16 | g << 8 | b;
        }
        // the centre half of the texture, blown up to the cell
        Img orb = body.crop(sun.w / 4, sun.h / 4, sun.w / 2, sun.h / 2).scale(CELL, CELL);
        Img c = new Img(CELL, CELL);
        c.glow(16, 16, 16, 0xFFC030, 208);
        c.glow(16, 16, 12, 0xFFF0A0, 192);
        c.draw(orb, 0, 0);
        return c;
    }

    /** A glowing disc of glowstone texture, magnified and with a darkened rim. */
    private Img glowstoneOrb(float orb, float glow) {
        Img g = tex("block/glowstone");
        Img c = new Img(CELL, CELL);
        c.glow(16, 16, glow, 0xFFE070, 200);
        // Texel magnification: an orb of 13 gives round(1.625) = 2, and 7.5 gives 1.
        int k = Math.max(1, Math.round(orb * 2 / 16));
        for (int y = 0; y < 32; y++)
            for (int x = 0; x < 32; x++) {
                float d = (float) Math.hypot(x + 0.5f - 16, y + 0.5f - 16);
                if (d > orb) continue;
                // Coordinates wrap at 16 and put texel 8 at the disc centre, which relies on a
                // 16x16 glowstone texture.
                int tx = Math.floorMod((x - 16) / k + 8, 16), ty = Math.floorMod((y - 16) / k + 8, 16);
                int col = g.get(tx, ty) | 0xFF000000;
                // The outer 1.2px of the disc is dimmed to three quarters.
                c.set(x, y, d > orb - 1.2f ? ColorUtil.darken(col) : col); // rim dimming
            }
        return c;
    }

    private static final class ColorUtil {
        static int darken(int c) {
            // Each channel goes to 3/4 and alpha is kept, so 200 becomes 150.
            return c & 0xFF000000 | (c >> 16 & 255) * 3 / 4 << 16 | (c >> 8 & 255) * 3 / 4 << 8
                    | (c & 255) * 3 / 4;
        }
    }

    private Img fx(int f) {
        Img c = switch (f) {
            case 0, 3 -> {
                Img a = tex("entity/projectiles/arrow").crop(0, 0, 16, 5);
                Img cc = new Img(CELL, CELL);
                cc.draw(f == 0 ? a : a.flipH(), 8, 14);
                yield cc;
            }
            case 1 -> icon("item/snowball", 1, false);
            case 4 -> icon("item/fire_charge", 1, false);
            case 8 -> icon("particle/generic_3", 3, false);
            case 10 -> tex("particle/explosion_9").tint(0xD8D0C8, 1f).scale(CELL, CELL);
            case 6 -> icon("particle/generic_7", 3, false);
            case 7 -> icon("particle/generic_5", 3, false);
            case 12 -> icon("item/bucket", 1, false);
            case 15 -> icon("particle/heart", 2, false);
            case 14 -> icon("particle/glint", 2, false);
            case 2 -> {
                Img orb = tex("particle/effect_4").tint(0xC890FF, 1f).scale(16, 16);
                Img c3 = new Img(CELL, CELL);
                c3.glow(16, 16, 8, 0xB070FF, 112);
                c3.draw(orb, 8, 8);
                yield c3;
            }
            case 5 -> { // flat elliptical shadow
                Img c4 = new Img(CELL, CELL);
                for (int y = 0; y < 32; y++)
                    for (int x = 0; x < 32; x++) {
                        float u = (x + 0.5f - 16) / 12, v = (y + 0.5f - 16) / 4;
                        float d = u * u + v * v;
                        // Alpha is 255 wherever d < 0.375 and falls to 0 at the edge of the 12x4
                        // ellipse.
                        if (d < 1) c4.set(x, y, (int) (255 * Math.min(1f, (1 - d) * 1.6f)) << 24 | 0x101008);
                    }
                yield c4;
            }
            case 9 -> tex("particle/explosion_4").tint(0xFFC870, 1f).scale(CELL, CELL);
            case 11 -> sunOrb(7.5f, 13);
            default -> {
                // Columns without art (13) mark the cell missing, so cell() uses the fallback.
                missing = true;
                yield null;
            }
        };
        return c;
    }

    // ---- lawn -----------------------------------------------------------------------------

    /** The 300x180 lawn: a plank wall along the top, a checkered 9x5 grass grid with
     * flowers, a path down the right edge, a house wall with a door and two windows on the
     * left, a fence strip beside the grid and farmland along the bottom. When a texture is
     * missing and fallback is given, fallback is returned instead. */
    Img lawn(Img fallback) {
        // The lawn is painted outside cell(), so it resets missing itself. The fallback used here
        // is the argument, not the field.
        missing = false;
        Img c = new Img(LAWN_W, LAWN_H);
        try {
            Img grass = tex("block/grass_block_top");
            Img gTop = grass.tint(GRASS, 1f), gAlt = grass.tint(GRASS, 0.86f);
            // the wall across the top: planks over a log trim
            tile(c, tex("block/oak_planks"), 0, 0, LAWN_W, 32);
            tile(c, tex("block/stripped_spruce_log").shade(0.9f), 0, 28, LAWN_W, 4);
            c.fill(0, 31, LAWN_W, 1, 0xFF3A2814); // the trim shadow strip
            for (int ry = 0; ry < 5; ry++)
                for (int rx = 0; rx < 9; rx++) {
                    // Alternate cells use the darker grass, which makes the checker.
                    Img block = (ry + rx) % 2 == 0 ? gTop : gAlt;
                    tile(c, block, GX + rx * GCW, GY + ry * GCH, GCW, GCH);
                }
            // fourteen flowers at fixed pseudo-random spots
            String[] flowers = {
                    "block/dandelion", "block/poppy",
                    "block/cornflower", "block/oxeye_daisy"
            };
            long seed = 77;
            for (int i = 0; i < 14; i++) {
                // A fixed 64-bit LCG from seed 77 gives the same flower spots on every paint. The
                // unsigned shifts keep each % result non-negative.
                seed = seed * 6364136223846793005L + 1442695040888963407L;
                int rx = (int) ((seed >>> 33) % 9), ry = (int) ((seed >>> 45) % 5);
                // Offsets inside the cell are 3..19 across and 4..19 down.
                int px = GX + rx * GCW + 3 + (int) ((seed >>> 20) % 17);
                int py = GY + ry * GCH + 4 + (int) ((seed >>> 12) % 16);
                Img flower = tex(flowers[i % flowers.length]).trim();
                c.draw(flower.shrink(Math.max(3, flower.w / 2), Math.max(4, flower.h / 2)), px, py); // half size, area-averaged
            }
            // the path on the right, edged with coarse dirt
            tile(c, tex("block/dirt_path_top"), GX + 9 * GCW + 4, GY, GCW, 148);
            tile(c, tex("block/coarse_dirt"), GX + 9 * GCW, GY, 4, 148);
            // the house wall on the left with its door and windows
            tile(c, tex("block/oak_planks").shade(1.05f), 0, 30, 20, 150);
            Img doorTop = tex("block/oak_door_top"), doorBot = tex("block/oak_door_bottom");
            c.draw(doorTop.crop(0, 0, 16, 16), 2, 88);
            c.draw(doorBot.crop(0, 0, 16, 16), 2, 104);
            Img pane = tex("block/glass");
            for (int wy : new int[] {44, 136}) {
                // The sky colour shows through the glass texture's transparent pixels.
                c.fill(2, wy, 16, 16, 0xFF9CC8E8); // sky behind the glass
                c.draw(pane, 2, wy);
            }
            // a grass strip with a plank rail and posts between the wall and the grid
            Img planks = tex("block/oak_planks");
            tile(c, gTop, 20, 32, 6, 148);
            Img fence = planks.crop(0, 4, 2, 8).shade(0.9f);
            for (int fy = 32; fy < LAWN_H; fy += 8) c.draw(fence, 22, fy);
            Img post = planks.crop(6, 0, 4, 4).shade(1.1f);
            for (int fy = 34; fy < LAWN_H; fy += 14) {
                c.fill(21, fy - 1, 6, 6, 0x60000000); // the post's shadow
                c.draw(post, 21, fy);
            }
            // farmland along the bottom edge
            int farmlandY = 172;
            // Farmland starts at 172, where the five 28px grid rows end (32 + 140).
            tile(c, tex("block/farmland_moist").crop(0, 0, 16, 8), 0, farmlandY, LAWN_W, LAWN_H - farmlandY);
            c.fill(0, farmlandY, LAWN_W, 1, 0x80000000); // its shaded edge
        } catch (RuntimeException artBroke) { // broken art degrades the lawn instead of failing
            missing = true;
        }
        // With no fallback, a lawn with missing textures is returned as painted, blank areas
        // included.
        if (missing && fallback != null) { missingCount++; return fallback; }
        return c;
    }

    private static void tile(Img dst, Img t, int x0, int y0, int w, int h) {
        for (int y = y0; y < y0 + h; y++)
            for (int x = x0; x < x0 + w; x++)
                dst.over(x, y, t.get(Math.floorMod(x, t.w), Math.floorMod(y, t.h)) | 0xFF000000);
    }
}
