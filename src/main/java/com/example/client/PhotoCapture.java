/*
 * Turns the current game view into an N x N grid of PhotoFrames palette ids. capture hides the HUD
 * if it is showing and stores the callback in pending, which doubles as the busy flag, so only one
 * capture runs at a time. The end-of-tick hook waits WAIT_TICKS, then asks Screenshot to read the
 * main render target. Its callback hops to the client thread into finish, which downscales,
 * dithers, closes the image, restores the HUD and calls back with the ids, or with null on
 * failure. register must run once for any of this to advance.
 */
package com.example.client;

import com.example.arcade.PhotoFrames;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;

/**
 * Takes the photographs: a hidden-HUD screenshot, centre-cropped and box-filtered
 * down to 128x128 and colour-matched to the {@link PhotoFrames} palette with
 * Floyd-Steinberg dithering.
 */
public final class PhotoCapture {
    private PhotoCapture() {}

    /**
     * Output edge length; every pixel array here holds N*N entries indexed y*N + x.
     */
    private static final int N = PhotoFrames.SIZE;
    /** Ticks to wait after hiding the HUD before reading the buffer (lets it re-render). */
    private static final int WAIT_TICKS = 2;

    /** Colours the dither is allowed to use. */
    private static byte[] paletteIds;
    /**
     * Parallel to paletteIds: entry p is the ARGB colour of id paletteIds[p]; both are filled once
     * by buildPalette.
     */
    private static int[] paletteRgb;

    /**
     * Only finish clears this, and it does so before invoking the callback, so the callback may
     * itself start a new capture.
     */
    private static Consumer<byte[]> pending;
    private static int wait;
    /**
     * Set once the screenshot is requested, so later ticks don't request another while the
     * asynchronous callback is still outstanding.
     */
    private static boolean reading;
    /**
     * Remembers whether capture hid the HUD itself, so finish re-shows it only in that case.
     */
    private static boolean hidHud;

    /** End-of-tick callback registration. */
    public static void register() {
        // Without this hook pending is never cleared, and busy stays true after the first capture.
        ClientTickEvents.END_CLIENT_TICK.register(PhotoCapture::tick);
    }

    public static boolean busy() {
        return pending != null;
    }

    /** Photograph the current view; delivers 128x128 palette ids (null on failure) on the client thread. */
    public static void capture(Minecraft mc, Consumer<byte[]> done) {
        // A second request while one is pending is dropped, and its callback is never called.
        if (pending != null) return; // one at a time
        pending = done;
        wait = WAIT_TICKS;
        reading = false;
        hidHud = !mc.gui.hud.isHidden();
        if (hidHud) mc.gui.hud.toggle();
    }

    private static void tick(Minecraft mc) {
        if (pending == null || reading) return;
        // With WAIT_TICKS 2, the first tick drops wait to 1 and returns; the second drops it to 0
        // and reads, so a frame renders without the HUD first.
        if (--wait > 0) return;
        reading = true;
        try {
            // Jump back to the client thread before touching game objects.
            Screenshot.takeScreenshot(mc.gameRenderer.mainRenderTarget(),
                    image -> mc.execute(() -> finish(mc, image)));
        } catch (RuntimeException e) {
            // A synchronous failure takes the same path as a failed image: the HUD is restored and
            // the callback gets null.
            finish(mc, null);
        }
    }

    private static void finish(Minecraft mc, NativeImage image) {
        // Shared state is cleared before the work, so a throw from downscale or quantise still
        // leaves the class ready for the next capture.
        Consumer<byte[]> done = pending;
        pending = null;
        reading = false;
        byte[] px = null;
        if (image != null) {
            try {
                px = quantise(downscale(image));
            } finally {
                // The native image is closed whether or not the pixel work succeeded.
                image.close();
            }
        }
        if (hidHud && mc.gui.hud.isHidden()) mc.gui.hud.toggle(); // only undo what we did
        hidHud = false;
        if (done != null) done.accept(px);
    }

    /** Centre-crop to a square, box-filtered to N x N ARGB, slightly brightened. */
    static int[] downscale(NativeImage img) {
        int w = img.getWidth(), h = img.getHeight();
        // The crop side is 85% of the shorter edge, and at least 1; for 1920x1080 that gives side
        // 918, x0 501, y0 81.
        int side = Math.max(1, Math.round(Math.min(w, h)
                * Math.max(0.2f, Math.min(1f, 0.85f))));
        int x0 = (w - side) / 2, y0 = (h - side) / 2;
        float cell = side / (float) N;
        // Samples per axis: the whole cell size, clamped to 1..4; 918/128 ≈ 7.17 gives 4, so 16
        // samples per output pixel.
        int samples = Math.max(1, Math.min(4, (int) cell));
        float bright = 1.12f;
        int[] out = new int[N * N];
        for (int oy = 0; oy < N; oy++) {
            for (int ox = 0; ox < N; ox++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (int sy = 0; sy < samples; sy++) {
                    for (int sx = 0; sx < samples; sx++) {
                        // Samples sit at sub-cell centres; for ox 0, sx runs 0..3 at offsets
                        // 0.125..0.875 of 7.17, giving columns 0, 2, 3 and 6.
                        int x = x0 + (int) ((ox + (sx + 0.5f) / samples) * cell);
                        int y = y0 + (int) ((oy + (sy + 0.5f) / samples) * cell);
                        // Guards against a sample rounding onto the edge column or row.
                        int c = img.getPixel(Math.min(w - 1, x), Math.min(h - 1, y));
                        r += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF; n++;
                    }
                }
                // A 1.12 gain with clamping; an average of 230 becomes 257.6, which clamps to 255.
                int rr = Math.min(255, Math.round((r / (float) n) * bright));
                int gg = Math.min(255, Math.round((g / (float) n) * bright));
                int bb = Math.min(255, Math.round((b / (float) n) * bright));
                out[oy * N + ox] = 0xFF000000 | (rr << 16) | (gg << 8) | bb;
            }
        }
        return out;
    }

    private static void buildPalette() {
        if (paletteIds != null) return;
        List<Integer> ids = new ArrayList<>();
        // Ids are collected in ascending order, so on a distance tie the lower id wins, because
        // only a strictly smaller distance replaces best.
        for (int i = 4; i < 256; i++) // skip ids 0-3
            if (PhotoFrames.valid((byte) i)) ids.add(i);
        paletteIds = new byte[ids.size()];
        paletteRgb = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            paletteIds[i] = (byte) (int) ids.get(i);
            paletteRgb[i] = PhotoFrames.argb(paletteIds[i]);
        }
    }

    /** Floyd-Steinberg quantisation to the palette under a weighted RGB metric. */
    static byte[] quantise(int[] argb) {
        buildPalette();
        // Evaluates to 0.75, the fraction of each pixel's quantisation error passed on to its
        // neighbours.
        float k = Math.max(0f, Math.min(1f, 0.75f));
        // Error accumulated for each pixel from already-processed neighbours, one buffer per
        // channel.
        float[] er = new float[N * N], eg = new float[N * N], eb = new float[N * N];
        byte[] out = new byte[N * N];
        for (int y = 0; y < N; y++) {
            for (int x = 0; x < N; x++) {
                int i = y * N + x;
                int c = argb[i];
                // Clamping keeps piled-up error from pushing a channel outside 0..255 before the
                // match.
                float r = clamp(((c >> 16) & 0xFF) + er[i]);
                float g = clamp(((c >> 8) & 0xFF) + eg[i]);
                float b = clamp((c & 0xFF) + eb[i]);

                int best = 0;
                float bestD = Float.MAX_VALUE;
                for (int p = 0; p < paletteRgb.length; p++) {
                    int q = paletteRgb[p];
                    float dr = r - ((q >> 16) & 0xFF);
                    float dg = g - ((q >> 8) & 0xFF);
                    float db = b - (q & 0xFF);
                    float d = 2 * dr * dr + 4 * dg * dg + 3 * db * db; // weighted RGB distance
                    if (d < bestD) { bestD = d; best = p; }
                }
                out[i] = paletteIds[best];

                if (k <= 0f) continue;
                int q = paletteRgb[best];
                // A red of 200 matched to a palette red of 180 gives an error of 20 * 0.75 = 15,
                // of which 7/16 goes right and the rest goes to the row below.
                float qr = (r - ((q >> 16) & 0xFF)) * k;
                float qg = (g - ((q >> 8) & 0xFF)) * k;
                float qb = (b - (q & 0xFF)) * k;
                spread(er, eg, eb, x + 1, y, qr, qg, qb, 7f / 16f);
                spread(er, eg, eb, x - 1, y + 1, qr, qg, qb, 3f / 16f);
                spread(er, eg, eb, x, y + 1, qr, qg, qb, 5f / 16f);
                spread(er, eg, eb, x + 1, y + 1, qr, qg, qb, 1f / 16f);
            }
        }
        return out;
    }

    private static void spread(float[] er, float[] eg, float[] eb, int x, int y,
                               float r, float g, float b, float f) {
        // Drops any share that falls outside the image; y is never negative here, so only the
        // right, left and bottom edges need checks.
        if (x < 0 || x >= N || y >= N) return;
        int i = y * N + x;
        er[i] += r * f; eg[i] += g * f; eb[i] += b * f;
    }

    private static float clamp(float v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** Synthesised test photo, quantised. */
    static byte[] samplePhoto() {
        // Uses a vertical gradient background: row 0 is (40,20,110) and row 127 about (159,49,70).
        int[] argb = new int[N * N];
        for (int y = 0; y < N; y++) {
            for (int x = 0; x < N; x++) {
                float t = y / (float) N;
                int r = (int) (40 + 120 * t), g = (int) (20 + 30 * t), b = (int) (110 - 40 * t);
                // Diagonal bands 10 pixels wide; the marked bands get red and blue lifted by 18.
                boolean check = ((x + y) / 10) % 2 == 0;
                r += check ? 18 : 0;
                b += check ? 18 : 0;
                int c = 0xFF000000 | (Math.min(255, r) << 16) | (Math.min(255, g) << 8) | Math.min(255, b);
                if (x >= 44 && x < 84 && y >= 30 && y < 70) { // a face
                    c = 0xFFC69C6D; // skin
                    if (y >= 30 && y < 40) c = 0xFF4A2F1B; // hair
                    if (((x >= 52 && x < 58) || (x >= 70 && x < 76)) && y >= 48 && y < 53)
                        c = (x == 53 || x == 71) ? 0xFFFFFFFF : 0xFF3A5BA8; // eyes
                    if (x >= 58 && x < 70 && y >= 60 && y < 63) c = 0xFF8A3B32; // mouth
                }
                // The shirt is drawn after the face, so it covers everything from row 72 down
                // between columns 28 and 99.
                if (y >= 72 && x >= 28 && x < 100) c = 0xFF2CA8A8; // shirt
                argb[y * N + x] = c;
            }
        }
        // Runs the same dithering as a real capture, so it builds the palette if that has not
        // happened yet.
        return quantise(argb);
    }
}
