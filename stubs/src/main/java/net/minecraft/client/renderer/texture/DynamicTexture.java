// Stand-in for Minecraft's DynamicTexture: a texture over a NativeImage the mod paints; draws read it directly.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

public class DynamicTexture extends AbstractTexture {
	private final Supplier<String> label;
	private final NativeImage pixels;

	public DynamicTexture(Supplier<String> label, NativeImage pixels) {
		this.label = label;
		this.pixels = pixels;
	}

	public DynamicTexture(Supplier<String> label, int width, int height, boolean useCalloc) {
		this(label, new NativeImage(width, height, useCalloc));
	}

	@Override
	public NativeImage getPixels() {
		return pixels;
	}

	/** Sends the pixels to the GPU in the game; here draws already read the image itself. */
	public void upload() {
	}

	@Override
	public String toString() {
		return label.get();
	}
}
