package com.example.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * Draws a grid of colored cells as horizontally-merged fills. Rows are strings using
 * '.' or ' ' for transparent and any other character indexing a palette; the width is
 * that of the longest row.
 */
public final class PixelSprite {

    @FunctionalInterface
    public interface Palette {
        /** ARGB color for a grid character; 0 skips the cell. */
        int color(char c);
    }

    private final int width;
    private final int height;
    /** Flattened runs: {x, y, length}; the matching character is in {@link #chars}. */
    private final int[] runs;
    private final char[] chars;

    public PixelSprite(String... rows) {
        int w = 0;
        for (String r : rows) {
            w = Math.max(w, r.length());
        }
        this.width = w;
        this.height = rows.length;
        List<int[]> r = new ArrayList<>();
        List<Character> cs = new ArrayList<>();
        for (int y = 0; y < rows.length; y++) {
            String row = rows[y];
            int x = 0;
            // Each maximal run of one character becomes one fill. '.' and ' ' end a run. For
            // example, "aab.b" gives a at 0 (length 2), b at 2 (length 1) and b at 4 (length 1).
            while (x < row.length()) {
                char c = row.charAt(x);
                if (c == '.' || c == ' ') {
                    x++;
                    continue;
                }
                int start = x;
                while (x < row.length() && row.charAt(x) == c) {
                    x++;
                }
                r.add(new int[] {start, y, x - start});
                cs.add(c);
            }
        }
        // Runs are flattened into primitive arrays so draw() neither unboxes nor allocates.
        this.runs = new int[r.size() * 3];
        this.chars = new char[cs.size()];
        for (int i = 0; i < r.size(); i++) {
            System.arraycopy(r.get(i), 0, runs, i * 3, 3);
            chars[i] = cs.get(i);
        }
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    /**
     * One GUI unit per cell from the current origin. The palette is asked on every draw, so
     * colours can change between draws.
     */
    public void draw(GuiGraphicsExtractor g, boolean flipX, Palette palette) {
        for (int i = 0; i < chars.length; i++) {
            int color = palette.color(chars[i]);
            if (color == 0) {
                continue;
            }
            int x = runs[i * 3];
            int y = runs[i * 3 + 1];
            int len = runs[i * 3 + 2];
            // Mirrors against the longest row, not this row. With width 5, a run at x=0 of length
            // 2 lands at x0=3.
            int x0 = flipX ? width - x - len : x;
            g.fill(x0, y, x0 + len, y + 1, color);
        }
    }
}
