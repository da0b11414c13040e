// Stand-in for Minecraft's MapItemSavedData: a map's 128x128 colour bytes (packed MapColor ids); scale, lock and
// dimension are taken and dropped. The server level keeps maps in memory, not on disk.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

public class MapItemSavedData extends SavedData {
	public final byte[] colors = new byte[128 * 128];

	private MapItemSavedData() {
	}

	public static MapItemSavedData createForClient(byte scale, boolean locked, ResourceKey<Level> dimension) {
		return new MapItemSavedData();
	}
}
