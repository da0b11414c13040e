// Stand-in for Minecraft's MapColor: map palette colours by id with the four brightness steps; the RGB values are the
// stand-in's own picks.
package net.minecraft.world.level.material;

public final class MapColor {
	private static final MapColor[] BY_ID = new MapColor[64];

	public static final MapColor NONE = new MapColor(0, 0x000000);
	public static final MapColor GRASS = new MapColor(1, 0x7FB238);
	public static final MapColor SNOW = new MapColor(2, 0xFFFFFF);
	public static final MapColor METAL = new MapColor(3, 0xA7A7A7);
	public static final MapColor PLANT = new MapColor(4, 0x007C00);
	public static final MapColor DIRT = new MapColor(5, 0x976D4D);
	public static final MapColor WOOD = new MapColor(6, 0x8F7748);
	public static final MapColor QUARTZ = new MapColor(7, 0xFFFCF5);
	public static final MapColor COLOR_ORANGE = new MapColor(8, 0xD87F33);
	public static final MapColor COLOR_MAGENTA = new MapColor(9, 0xB24CD8);
	public static final MapColor COLOR_LIGHT_BLUE = new MapColor(10, 0x6699D8);
	public static final MapColor COLOR_YELLOW = new MapColor(11, 0xE5E533);
	public static final MapColor COLOR_LIGHT_GREEN = new MapColor(12, 0x7FCC19);
	public static final MapColor COLOR_PINK = new MapColor(13, 0xF27FA5);
	public static final MapColor COLOR_GRAY = new MapColor(14, 0x4C4C4C);
	public static final MapColor COLOR_LIGHT_GRAY = new MapColor(15, 0x999999);
	public static final MapColor COLOR_CYAN = new MapColor(16, 0x4C7F99);
	public static final MapColor COLOR_PURPLE = new MapColor(17, 0x7F3FB2);
	public static final MapColor COLOR_BLUE = new MapColor(18, 0x334CB2);
	public static final MapColor COLOR_BROWN = new MapColor(19, 0x664C33);
	public static final MapColor COLOR_GREEN = new MapColor(20, 0x667F33);
	public static final MapColor COLOR_RED = new MapColor(21, 0x993333);
	public static final MapColor COLOR_BLACK = new MapColor(22, 0x191919);
	public static final MapColor GOLD = new MapColor(23, 0xFAEE4D);
	public static final MapColor DIAMOND = new MapColor(24, 0x5CDBD5);

	public final int id;
	/** 0xRRGGBB. */
	public final int col;

	private MapColor(int id, int col) {
		this.id = id;
		this.col = col;
		BY_ID[id] = this;
	}

	/** The colour with this id, NONE for an id no colour has. */
	public static MapColor byId(int id) {
		MapColor c = id >= 0 && id < BY_ID.length ? BY_ID[id] : null;
		return c == null ? NONE : c;
	}

	/** The colour id in the high six bits, the brightness in the low two, as map pixels store it. */
	public byte getPackedId(Brightness brightness) {
		return (byte) (id << 2 | brightness.id);
	}

	/** 0xRRGGBB of a packed pixel: its colour scaled by its brightness. */
	public static int getColorFromPackedId(int packed) {
		MapColor c = byId(packed >> 2 & 63);
		int m = Brightness.byId(packed & 3).modifier;
		int r = (c.col >> 16 & 0xFF) * m / 255;
		int g = (c.col >> 8 & 0xFF) * m / 255;
		int b = (c.col & 0xFF) * m / 255;
		return r << 16 | g << 8 | b;
	}

	public enum Brightness {
		LOW(0, 180), NORMAL(1, 220), HIGH(2, 255), LOWEST(3, 135);

		public final int id;
		public final int modifier;

		Brightness(int id, int modifier) {
			this.id = id;
			this.modifier = modifier;
		}

		static Brightness byId(int id) {
			return values()[id];
		}
	}
}
