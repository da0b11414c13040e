// Stand-in for Minecraft's Screenshot: copies a render target's last frame into a NativeImage, handed over at once.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Consumer;

public final class Screenshot {
	private Screenshot() {}

	public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> callback) {
		callback.accept(NativeImage.of(target.image()));
	}
}
