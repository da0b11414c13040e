// Stand-in for Fabric's KeyMappingHelper: registers a mod's key mapping (every mapping is live once created).
package net.fabricmc.fabric.api.client.keymapping.v1;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
	private KeyMappingHelper() {}

	public static KeyMapping registerKeyMapping(KeyMapping mapping) {
		return mapping;
	}
}
