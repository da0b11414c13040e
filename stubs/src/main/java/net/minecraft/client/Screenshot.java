// Stand-in for Minecraft's Screenshot: copies a render target's last frame into a NativeImage, handed over at once.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.util.function.Consumer;

public final class Screenshot {
	private Screenshot() {}

	public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
		BufferedImage frame = target.image();
		NativeImage image = new NativeImage(frame.getWidth(), frame.getHeight(), false);
		for (int y = 0; y < frame.getHeight(); y++) {
			for (int x = 0; x < frame.getWidth(); x++) {
				image.setPixel(x, y, frame.getRGB(x, y));
			}
		}
		callback.accept(image);
	}
}
