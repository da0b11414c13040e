package com.example.block;

/** The neon sign's colours; the index after the last colour is the rainbow. */
public final class NeonPalette {
	/** ARGB colours: pink, cyan, lime, yellow, purple, orange, red, white. */
	public static final int[] COLORS = {
			0xFFFF3EC8, 0xFF3EF0FF, 0xFF39FF6A, 0xFFFFD54F, 0xFFB388FF, 0xFFFF8A3D, 0xFFFF5252, 0xFFFFFFFF
	};
	/** Colour index of the rainbow cycle. */
	public static final int RAINBOW = COLORS.length;
	/** Number of choices: every colour plus the rainbow. */
	public static final int COUNT = COLORS.length + 1;
	/** Longest line a sign holds. */
	public static final int MAX_LENGTH = 16;

	private NeonPalette() {}

	/** Drops control and formatting characters and cuts the line to {@link #MAX_LENGTH}. */
	public static String sanitize(String text) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < text.length() && out.length() < MAX_LENGTH; i++) {
			char c = text.charAt(i);
			if (c >= ' ' && c != '\u007f' && c != '\u00a7') out.append(c);
		}
		return out.toString();
	}
}
