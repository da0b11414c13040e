package com.example.arcade;

import java.util.List;

import net.minecraft.world.level.material.MapColor;

/**
 * Painted frames for developed photos, plus the photo-strip collage.
 *
 * <p>Everything here is pure and deterministic from the pixel bytes and a seed.
 * Frames are baked straight into the 128×128 map bytes; there is no overlay
 * layer.
 *
 * <p><b>Border values are only ever real palette bytes.</b>
 */
public final class PhotoFrames {
    /**
     * Canvas edge in pixels. Every pixel array here is SIZE*SIZE bytes, indexed y * SIZE + x.
     */
    public static final int SIZE = 128;

    /**
     * Style ids are reduced with floorMod against styles(), so any int is accepted. Any id other
     * than FILM or CREEPER renders the NEON frame.
     */
    public static final int NEON = 0;
    public static final int FILM = 1;
    public static final int CREEPER = 2;
    // ArcadeEconomy.PHOTO_STYLES mirrors this order — index N is both a style id
    // and its PHOTO_STYLES key.

    // Render lut indexed by packed byte: color id in the high six bits,
    // brightness in the low two. Invalid ids read as opaque black.
    private static final int[] ARGB = new int[256];

    /** Whether a packed byte is a real palette color. */
    private static final boolean[] VALID = new boolean[256];

    static {
        for (int i = 0; i < 256; i++) {
            int id = i >> 2;
            MapColor c = id < 64 ? MapColor.byId(id) : null;
            // A packed byte counts only if its id resolves to a color that is not NONE and has a
            // nonzero col. Its four brightness bytes then share that verdict.
            boolean ok = c != null && c != MapColor.NONE && c.col != 0;
            VALID[i] = ok;
            // Alpha is forced to opaque, so callers can blit these values directly.
            ARGB[i] = ok ? (MapColor.getColorFromPackedId(i) | 0xFF000000) : 0xFF000000;
        }
    }

    /** 3×5 pixel font, row-major bitstrings. Covers digits, a few separators
     * and the letters A–Z. */
    private static final String[] GLYPHS = {
            "0", "111101101101111",
            "1", "010110010010111",
            "2", "111001111100111",
            "3", "111001111001111",
            "4", "101101111001001",
            "5", "111100111001111",
            "6", "111100111101111",
            "7", "111001010010010",
            "8", "111101111101111",
            "9", "111101111001111",
            ".", "000000000000010",
            "/", "001001010100100",
            ":", "000010000010000",
            "-", "000000111000000",
            "'", "010010000000000",
            " ", "000000000000000",
            "A", "010101111101101",
            "B", "110101110101110",
            "C", "011100100100011",
            "D", "110101101101110",
            "E", "111100110100111",
            "F", "111100110100100",
            "G", "011100101101011",
            "H", "101101111101101",
            "I", "111010010010111",
            "J", "001001001101010",
            "K", "101110100110101",
            "L", "100100100100111",
            "M", "101111111101101",
            "N", "110101101101101",
            "O", "010101101101010",
            "P", "110101110100100",
            "Q", "010101101110011",
            "R", "110101110101101",
            "S", "011100010001110",
            "T", "111010010010010",
            "U", "101101101101111",
            "V", "101101101101010",
            "W", "101101111111101",
            "X", "101101010101101",
            "Y", "101101010010010",
            "Z", "111001010100111",
    };

    private PhotoFrames() { }

    /** Style count, from the economy's parallel names list. */
    public static int styles() {
        return ArcadeEconomy.PHOTO_STYLES.length;
    }

    /** The stable key for a style. */
    public static String styleKey(int style) {
        // With three styles, -1 maps to index 2 and 4 maps to index 1. An empty PHOTO_STYLES makes
        // floorMod throw ArithmeticException.
        return ArcadeEconomy.PHOTO_STYLES[Math.floorMod(style, styles())];
    }

    public static int argb(byte b) {
        // The mask turns the signed byte into a 0..255 index, e.g. (byte) -1 reads entry 255.
        return ARGB[b & 0xFF];
    }

    public static boolean valid(byte b) {
        return VALID[b & 0xFF];
    }

    private static byte colorId(MapColor color, MapColor.Brightness brightness) {
        return color.getPackedId(brightness);
    }

    /** Replace any byte that is not a real palette color with black. */
    public static void sanitize(byte[] px) {
        byte black = colorId(MapColor.COLOR_BLACK, MapColor.Brightness.LOW);
        for (int i = 0; i < px.length; i++) {
            if (!valid(px[i])) px[i] = black;
        }
    }

    private static void set(byte[] px, int x, int y, byte v) {
        // Out-of-canvas writes are dropped silently. That lets rect and text run past an edge or
        // start at negative coordinates.
        if (x < 0 || y < 0 || x >= SIZE || y >= SIZE) return;
        px[y * SIZE + x] = v;
    }

    /**
     * Half-open span [x0, x1) × [y0, y1). It paints nothing when x1 <= x0 or y1 <= y0.
     */
    private static void rect(byte[] px, int x0, int y0, int x1, int y1, byte v) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                set(px, x, y, v);
            }
        }
    }

    /** Paint a uniform border band of {@code top}/{@code side}/{@code bottom}
     * pixels around the photo, leaving the photo itself untouched. */
    private static void band(byte[] px, int top, int side, int bottom, byte v) {
        rect(px, 0, 0, SIZE, top, v);
        rect(px, 0, SIZE - bottom, SIZE, SIZE, v);
        rect(px, 0, 0, side, SIZE, v);
        rect(px, SIZE - side, 0, SIZE, SIZE, v);
    }

    /** A 1px ring at the given inset from the image edge. */
    private static void outline(byte[] px, int inset, byte v) {
        // The ring's outer corner sits at inset and its far side at SIZE - inset - 1. Inset 0
        // traces the outermost pixels.
        rect(px, inset, inset, SIZE - inset, inset + 1, v);
        rect(px, inset, SIZE - inset - 1, SIZE - inset, SIZE - inset, v);
        rect(px, inset, inset, inset + 1, SIZE - inset, v);
        rect(px, SIZE - inset - 1, inset, SIZE - inset, SIZE - inset, v);
    }

    private static String glyph(char ch) {
        // Lookup is case-insensitive, so lowercase input uses the uppercase glyphs.
        char u = Character.toUpperCase(ch);
        for (int i = 0; i < GLYPHS.length; i += 2) {
            if (GLYPHS[i].charAt(0) == u) {
                return GLYPHS[i + 1];
            }
        }
        return "000000000000000"; // unknown char draws as a space
    }

    /** Pixel width of a string at this font's 4px pitch. */
    public static int textWidth(String s) {
        // Each glyph is 3px plus a 1px gap, and the trailing gap is dropped. A 5-char string is 5
        // * 4 - 1 = 19px wide. The shadow's extra pixel is not counted.
        return s.isEmpty() ? 0 : s.length() * 4 - 1;
    }

    public static void text(byte[] px, String s, int x, int y, byte color, byte shadow, boolean withShadow) {
        // The shadow pass runs first so the ink pass overwrites any pixels they share. Without a
        // shadow the loop starts at pass 1.
        for (int pass = withShadow ? 0 : 1; pass < 2; pass++) {
            // Pass 0 is the shadow offset by down-right; pass 1 the ink.
            int ox = pass == 0 ? 1 : 0;
            int oy = pass == 0 ? 1 : 0;
            byte v = pass == 0 ? shadow : color;
            int cx = x;
            for (int i = 0; i < s.length(); i++) {
                String g = glyph(s.charAt(i));
                for (int gy = 0; gy < 5; gy++) {
                    for (int gx = 0; gx < 3; gx++) {
                        if (g.charAt(gy * 3 + gx) == '1') {
                            set(px, cx + gx + ox, y + gy + oy, v);
                        }
                    }
                }
                cx += 4;
            }
        }
    }

    // ---- styles --------------------------------------------------------------

    /** Deterministic non-negative hash of a cell and a seed. */
    private static int hash(int x, int y, long seed) {
        // The multipliers spread neighbouring cells apart before the xor-shift mixing.
        long h = seed ^ (x * 0x9E3779B97F4A7C15L) ^ (y * 0xC2B2AE3D27D4EB4FL);
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        // The top bit is masked off so callers can index with h % n without a negative result.
        return (int) (h & 0x7FFFFFFF);
    }

    /**
     * Paint the chosen frame around an already-dithered photo and stamp the
     * date into it.
     */
    public static void apply(byte[] px, int style, String date, long seed) {
        byte black = colorId(MapColor.COLOR_BLACK, MapColor.Brightness.LOWEST);
        byte orange = colorId(MapColor.COLOR_ORANGE, MapColor.Brightness.HIGH);  // warm stamp ink
        byte shadow = colorId(MapColor.COLOR_BLACK, MapColor.Brightness.LOW);

        int inner;
        // floorMod keeps the switch in range, and default covers NEON and any style beyond the
        // named three.
        switch (Math.floorMod(style, styles())) {
            case FILM -> inner = film(px, black);
            case CREEPER -> inner = creeper(px, seed);
            default -> inner = neon(px, black);
        }
        // The date goes just inside the frame, bottom-right.
        if (date != null && !date.isEmpty()) {
            int w = textWidth(date);
            // The date's right edge sits 3px inside the frame and its top 8px above it. For NEON
            // (inset 11) a 10-char date (39px) lands at x = 75, y = 109. FILM returns its side
            // width 13, so there the date also sits 13px up from the bottom.
            text(px, date, SIZE - inner - 3 - w, SIZE - inner - 8, orange, shadow, true);
        }
    }

    /** Arcade marquee: black cabinet band, chase bulbs, arcade name. Returns
     * the photo inset. */
    private static int neon(byte[] px, byte black) {
        // The band spans pixels 0..10 on every side; the photo starts at 11.
        int border = 11;
        byte pink = colorId(MapColor.COLOR_MAGENTA, MapColor.Brightness.HIGH);
        byte cyan = colorId(MapColor.DIAMOND, MapColor.Brightness.HIGH);
        byte bulbOn = colorId(MapColor.GOLD, MapColor.Brightness.HIGH);
        byte bulbOff = colorId(MapColor.COLOR_ORANGE, MapColor.Brightness.LOW);
        byte purple = colorId(MapColor.COLOR_PURPLE, MapColor.Brightness.LOW);

        band(px, border, border, border, black);
        // Two-tone tube along the outer edge, cyan line next to the photo.
        outline(px, 1, pink);
        outline(px, 2, purple);
        // The cyan ring at inset 9 stays inside the black band and leaves column 10 black next to
        // the photo.
        outline(px, border - 2, cyan);
        // Chase bulbs along the left, right and bottom, alternating lit and dim.
        int i = 0;
        // Bulbs sit at p = 8, 16, ..., 112, giving 14 per side, starting lit. Each is 3×2 on the
        // sides and 2×3 on the bottom, clear of the rings at insets 1, 2 and 9.
        for (int p = 8; p < SIZE - 8; p += 8) {
            byte bulb = (i++ % 2 == 0) ? bulbOn : bulbOff;
            rect(px, 4, p, 7, p + 2, bulb);                    // left
            rect(px, SIZE - 7, p, SIZE - 4, p + 2, bulb);      // right
            rect(px, p, SIZE - 7, p + 2, SIZE - 4, bulb);      // bottom
        }
        String name = "PIXEL PALACE";
        // "PIXEL PALACE" is 47px wide, so it starts at x = (128 - 47) / 2 = 40. It occupies rows
        // 3..7, between the outer rings and the cyan line.
        text(px, name, (SIZE - textWidth(name)) / 2, 3, bulbOn, pink, false);
        return border;
    }

    /** Black border with sprocket holes and amber edge codes. */
    private static int film(byte[] px, byte black) {
        // The side bands (13px) are wider than the top and bottom (8px). The returned inset is the
        // side width.
        int side = 13;
        int tb = 8;
        byte hole = colorId(MapColor.SNOW, MapColor.Brightness.NORMAL);
        byte amber = colorId(MapColor.COLOR_ORANGE, MapColor.Brightness.NORMAL);
        byte gray = colorId(MapColor.COLOR_GRAY, MapColor.Brightness.LOW);

        rect(px, 0, 0, SIZE, tb, black);
        rect(px, 0, SIZE - tb, SIZE, SIZE, black);
        rect(px, 0, 0, side, SIZE, black);
        rect(px, SIZE - side, 0, SIZE, SIZE, black);
        // Sprocket holes down both edges.
        for (int y = 3; y < SIZE - 4; y += 9) {
            rect(px, 4, y, 9, y + 5, hole);
            rect(px, SIZE - 9, y, SIZE - 4, y + 5, hole);
        }
        // This ring is drawn after the holes, so its vertical lines at x = 7 and x = 120 pass
        // through them.
        outline(px, tb - 1, gray);
        // The text starts at x = 15 and y = 122, so its 5 rows fit inside the bottom band (rows
        // 120..127).
        text(px, "ARCADE 400", side + 2, SIZE - tb + 2, amber, black, false);
        text(px, "24A", SIZE - side - 2 - textWidth("24A"), 1, amber, black, false);
        return side;
    }

    /** Green speckle frame with a creeper-face stamp. */
    private static int creeper(byte[] px, long seed) {
        int border = 10;
        byte[] greens = {
                colorId(MapColor.COLOR_LIGHT_GREEN, MapColor.Brightness.HIGH),
                colorId(MapColor.COLOR_LIGHT_GREEN, MapColor.Brightness.NORMAL),
                colorId(MapColor.GRASS, MapColor.Brightness.NORMAL),
                colorId(MapColor.GRASS, MapColor.Brightness.HIGH),
                colorId(MapColor.COLOR_GREEN, MapColor.Brightness.NORMAL),
                colorId(MapColor.PLANT, MapColor.Brightness.NORMAL),
        };
        byte dark = colorId(MapColor.COLOR_BLACK, MapColor.Brightness.NORMAL);
        byte gray = colorId(MapColor.COLOR_GRAY, MapColor.Brightness.LOW);

        // Only band pixels are painted. Hashing x / 2, y / 2 gives every 2×2 block one green,
        // chosen by seed.
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                if (x < border || y < border || x >= SIZE - border || y >= SIZE - border) {
                    // 2px blocks.
                    int h = hash(x / 2, y / 2, seed);
                    set(px, x, y, greens[h % greens.length]);
                }
            }
        }
        outline(px, border - 1, colorId(MapColor.COLOR_GREEN, MapColor.Brightness.LOW));

        // Creeper face, top-right corner: the eyes and mouth of the mob.
        String[] face = {
                "00000000",
                "01100110",
                "01100110",
                "00011000",
                "00111100",
                "00111100",
                "00100100",
                "00000000",
        };
        // The face is 8 cells of 3px, covering x 102..125 and y 2..25. It runs past the 10px band
        // into the photo's top-right corner.
        int fx = 102;
        int fy = 2;
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                // The face background uses seed + 7, so its speckle does not repeat the border
                // pattern at the same cells.
                byte v = face[y].charAt(x) == '1' ? dark : greens[hash(x, y, seed + 7) % greens.length];
                rect(px, fx + x * 3, fy + y * 3, fx + x * 3 + 3, fy + y * 3 + 3, v);
            }
        }
        // The gray edge ring comes last so it overwrites the speckle on the outermost pixels.
        outline(px, 0, gray);
        return border;
    }

    // ---- photo strip ---------------------------------------------------------

    /**
     * Up to four develops in a 2×2 grid with a "PHOTO STRIP" caption and the
     * date along the bottom.
     */
    public static byte[] collage(List<byte[]> shots, String date) {
        byte[] px = new byte[SIZE * SIZE];
        byte black = colorId(MapColor.COLOR_BLACK, MapColor.Brightness.LOWEST);
        byte pink = colorId(MapColor.COLOR_MAGENTA, MapColor.Brightness.HIGH);
        byte cyan = colorId(MapColor.DIAMOND, MapColor.Brightness.HIGH);
        byte orange = colorId(MapColor.COLOR_ORANGE, MapColor.Brightness.HIGH);
        // The whole canvas starts black, so cells with no shot stay black.
        rect(px, 0, 0, SIZE, SIZE, black);

        // 2×2 grid, 6px gutter; each cell is a 112→56 downsample of the photo's
        // interior so the frame bands don't eat the small prints.
        int tile = 56;
        // Columns and rows start at 5 and 67. That gives tiles 5..60 and 67..122 with a 6px gutter
        // (61..66), where the 1px print edges sit.
        int[] ox = {5, 5 + tile + 6, 5, 5 + tile + 6};
        int[] oy = {5, 5, 5 + tile + 6, 5 + tile + 6};
        // Shots past the fourth are ignored. An empty list yields only the caption.
        int n = Math.min(shots.size(), 4);
        for (int i = 0; i < n; i++) {
            byte[] src = shots.get(i);
            for (int y = 0; y < tile; y++) {
                for (int x = 0; x < tile; x++) {
                    // Leave an 8px border ring (the frame) out of this sampling.
                    int sx = 8 + x * (SIZE - 16) / tile;
                    int sy = 8 + y * (SIZE - 16) / tile;
                    set(px, ox[i] + x, oy[i] + y, src[sy * SIZE + sx]);
                }
            }
            // 1px print edge so frames with the same background still separate.
            byte edge = (i % 2 == 0) ? pink : cyan;
            rect(px, ox[i] - 1, oy[i] - 1, ox[i] + tile + 1, oy[i], edge);
            rect(px, ox[i] - 1, oy[i] + tile, ox[i] + tile + 1, oy[i] + tile + 1, edge);
            rect(px, ox[i] - 1, oy[i], ox[i], oy[i] + tile, edge);
            rect(px, ox[i] + tile, oy[i], ox[i] + tile + 1, oy[i] + tile, edge);
        }
        // With a null date the title keeps its trailing space, which still counts in textWidth. A
        // 10-char date gives a 22-char title, 87px wide, starting at x = 20.
        String title = "PHOTO STRIP " + (date == null ? "" : date);
        text(px, title, (SIZE - textWidth(title)) / 2, SIZE - 8, orange, black, false);
        return px;
    }
}
