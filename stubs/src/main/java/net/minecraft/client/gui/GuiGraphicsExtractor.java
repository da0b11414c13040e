// Stand-in for Minecraft's GuiGraphicsExtractor: draws GUI fills and texture blits straight into a BufferedImage,
// through the pose matrix, with plain alpha blending.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
	private final BufferedImage image;
	private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

	public GuiGraphicsExtractor(BufferedImage image) {
		this.image = image;
	}

	public Matrix3x2fStack pose() {
		return pose;
	}

	public void fill(int x0, int y0, int x1, int y1, int color) {
		quad(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), (lx, ly) -> color);
	}

	/** Draws the {@code uWidth}×{@code vHeight} texels at (u, v) of a texture sized textureWidth×textureHeight,
	 *  stretched over width×height at (x, y), each texel multiplied by {@code color}. */
	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
			int uWidth, int vHeight, int textureWidth, int textureHeight, int color) {
		NativeImage pixels = Minecraft.getInstance().getTextureManager().getTexture(texture).getPixels();
		quad(x, y, x + width, y + height, (lx, ly) -> {
			float tu = u + (lx - x) / width * uWidth;
			float tv = v + (ly - y) / height * vHeight;
			int px = Math.min(pixels.getWidth() - 1, Math.max(0, (int) (tu * pixels.getWidth() / textureWidth)));
			int py = Math.min(pixels.getHeight() - 1, Math.max(0, (int) (tv * pixels.getHeight() / textureHeight)));
			return multiply(pixels.getPixel(px, py), color);
		});
	}

	private interface Shader {
		int color(float localX, float localY);
	}

	/** Fills the rectangle given in GUI units, as the pose maps it, pixel centre by pixel centre. */
	private void quad(float x0, float y0, float x1, float y1, Shader shader) {
		if (x1 <= x0 || y1 <= y0) {
			return;
		}
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (float[] c : new float[][] {{x0, y0}, {x1, y0}, {x0, y1}, {x1, y1}}) {
			Vector2f p = pose.transformPosition(new Vector2f(c[0], c[1]));
			minX = Math.min(minX, p.x);
			minY = Math.min(minY, p.y);
			maxX = Math.max(maxX, p.x);
			maxY = Math.max(maxY, p.y);
		}
		Matrix3x2f inverse = pose.invert(new Matrix3x2f());
		int fromX = Math.max(0, (int) Math.floor(minX)), toX = Math.min(image.getWidth(), (int) Math.ceil(maxX));
		int fromY = Math.max(0, (int) Math.floor(minY)), toY = Math.min(image.getHeight(), (int) Math.ceil(maxY));
		Vector2f local = new Vector2f();
		for (int py = fromY; py < toY; py++) {
			for (int px = fromX; px < toX; px++) {
				inverse.transformPosition(local.set(px + 0.5f, py + 0.5f));
				if (local.x >= x0 && local.x < x1 && local.y >= y0 && local.y < y1) {
					image.setRGB(px, py, blend(image.getRGB(px, py), shader.color(local.x, local.y)));
				}
			}
		}
	}

	private static int multiply(int a, int b) {
		int out = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			out |= (((a >>> shift) & 0xFF) * ((b >>> shift) & 0xFF) / 255) << shift;
		}
		return out;
	}

	/** Source-over blending of an ARGB colour onto an ARGB pixel. */
	private static int blend(int dst, int src) {
		int sa = src >>> 24;
		if (sa == 0) {
			return dst;
		}
		int da = dst >>> 24;
		int oa = sa + da * (255 - sa) / 255;
		int out = oa << 24;
		for (int shift = 0; shift < 24; shift += 8) {
			int s = (src >>> shift) & 0xFF;
			int d = (dst >>> shift) & 0xFF;
			int c = oa == 0 ? 0 : (s * sa + d * da * (255 - sa) / 255) / oa;
			out |= c << shift;
		}
		return out;
	}
}
