// Stand-in for Minecraft's AbstractTexture: a texture the GUI can draw from.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public abstract class AbstractTexture implements AutoCloseable {
	/** The pixels draws sample from. */
	public abstract NativeImage getPixels();

	@Override
	public void close() {
	}
}
