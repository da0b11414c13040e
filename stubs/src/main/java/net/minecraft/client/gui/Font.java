// Stand-in for Minecraft's Font: a fixed-advance font (6 px a character, 9 px a line) whose glyphs are java.awt's
// monospaced font rasterised once per character; no styles, no bidi.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class Font {
	static final int ADVANCE = 6;
	public final int lineHeight = 9;
	private final Map<Integer, boolean[]> glyphs = new HashMap<>();

	public int width(String text) {
		return text.codePointCount(0, text.length()) * ADVANCE;
	}

	/** The longest start of {@code text} that fits in {@code maxWidth}. */
	public String plainSubstrByWidth(String text, int maxWidth) {
		int n = Math.min(text.codePointCount(0, text.length()), Math.max(0, maxWidth / ADVANCE));
		return text.substring(0, text.offsetByCodePoints(0, n));
	}

	/** Word-wraps the text into lines no wider than {@code maxWidth}; a word too long is cut. */
	public List<FormattedCharSequence> split(Component text, int maxWidth) {
		List<FormattedCharSequence> lines = new ArrayList<>();
		for (String para : text.getString().split("\n", -1)) {
			String line = "";
			for (String word : para.split(" ")) {
				String next = line.isEmpty() ? word : line + " " + word;
				if (width(next) <= maxWidth) {
					line = next;
					continue;
				}
				if (!line.isEmpty()) {
					lines.add(new FormattedCharSequence(line));
				}
				while (width(word) > maxWidth && maxWidth >= ADVANCE) {
					String head = plainSubstrByWidth(word, maxWidth);
					lines.add(new FormattedCharSequence(head));
					word = word.substring(head.length());
				}
				line = word;
			}
			lines.add(new FormattedCharSequence(line));
		}
		return lines;
	}

	/** The 6×9 mask of a character, row by row. */
	synchronized boolean[] glyph(int codepoint) {
		return glyphs.computeIfAbsent(codepoint, cp -> {
			BufferedImage img = new BufferedImage(ADVANCE, lineHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 9));
			g.setColor(Color.WHITE);
			g.drawString(new String(Character.toChars(cp)), 0, 7);
			g.dispose();
			boolean[] mask = new boolean[ADVANCE * lineHeight];
			for (int i = 0; i < mask.length; i++) {
				mask[i] = (img.getRGB(i % ADVANCE, i / ADVANCE) >>> 24) >= 128;
			}
			return mask;
		});
	}

	public enum DisplayMode {
		NORMAL, SEE_THROUGH, POLYGON_OFFSET
	}
}
