// Stand-in for Minecraft's LightCoordsUtil: block and sky light packed in one int; the stand-in level is lit fully.
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class LightCoordsUtil {
	private LightCoordsUtil() {}

	public static int pack(int block, int sky) {
		return block << 4 | sky << 20;
	}

	private static int block(int coords) {
		return coords >>> 4 & 0xF;
	}

	private static int sky(int coords) {
		return coords >>> 20 & 0xF;
	}

	/** The brighter of the two, light by light. */
	public static int max(int a, int b) {
		return pack(Math.max(block(a), block(b)), Math.max(sky(a), sky(b)));
	}

	/** No lighting is computed here: every place has full sky light and no block light. */
	public static int getLightCoords(Level level, BlockPos pos) {
		return pack(0, 15);
	}
}
