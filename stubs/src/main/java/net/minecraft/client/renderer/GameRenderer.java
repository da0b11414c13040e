// Stand-in for Minecraft's GameRenderer: owns the main render target the client's frames are drawn into.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class GameRenderer {
	private final RenderTarget mainRenderTarget;

	public GameRenderer(int width, int height) {
		this.mainRenderTarget = new RenderTarget(width, height);
	}

	public RenderTarget mainRenderTarget() {
		return mainRenderTarget;
	}
}
