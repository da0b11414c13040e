// Stand-in for Blaze3D's RenderTarget: the image the last frame was drawn into.
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

public class RenderTarget {
	private BufferedImage image;

	public RenderTarget(int width, int height) {
		this.image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	public BufferedImage image() {
		return image;
	}

	public void setImage(BufferedImage image) {
		this.image = image;
	}
}
