// Stand-in for Blaze3D's NativeImage: an ARGB pixel array in plain Java memory.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
	private final int width;
	private final int height;
	private final int[] pixels;

	public NativeImage(int width, int height, boolean useCalloc) {
		this.width = width;
		this.height = height;
		this.pixels = new int[width * height];
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getPixel(int x, int y) {
		return pixels[y * width + x];
	}

	public void setPixel(int x, int y, int argb) {
		pixels[y * width + x] = argb;
	}

	/** Reads a PNG. */
	public static NativeImage read(InputStream in) throws IOException {
		BufferedImage png = ImageIO.read(in);
		if (png == null) {
			throw new IOException("Not an image");
		}
		return of(png);
	}

	/** A copy of the image's ARGB pixels. */
	public static NativeImage of(BufferedImage source) {
		NativeImage image = new NativeImage(source.getWidth(), source.getHeight(), false);
		source.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
		return image;
	}

	/** Frees the native memory in the game; here there is none. */
	@Override
	public void close() {
	}
}
