// Stand-in for Minecraft's GuiGraphicsExtractor: draws GUI fills, gradients, text and texture blits straight into a
// BufferedImage, through the pose matrix and the scissor, with plain alpha blending.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
	private final BufferedImage image;
	private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
	private final Deque<Rectangle> scissors = new ArrayDeque<>();
	private final List<String> texts = new ArrayList<>();

	public GuiGraphicsExtractor(BufferedImage image) {
		this.image = image;
	}

	/** The texts drawn so far, in order (the driver reads them). */
	public List<String> texts() {
		return texts;
	}

	public Matrix3x2fStack pose() {
		return pose;
	}

	public int guiWidth() {
		return image.getWidth();
	}

	public int guiHeight() {
		return image.getHeight();
	}

	/** Starts a new layer in the game; here every draw lands at once, in order. */
	public void nextStratum() {
	}

	public void fill(int x0, int y0, int x1, int y1, int color) {
		quad(Math.min(x0, x1), Math.min(y0, y1), Math.max(x0, x1), Math.max(y0, y1), (lx, ly) -> color);
	}

	/** A vertical gradient from {@code top} to {@code bottom}. */
	public void fillGradient(int x0, int y0, int x1, int y1, int top, int bottom) {
		float h = Math.max(1, y1 - y0);
		quad(x0, y0, x1, y1, (lx, ly) -> lerp(top, bottom, (ly - y0) / h));
	}

	/** A one-pixel frame inside the w×h box at (x, y). */
	public void outline(int x, int y, int w, int h, int color) {
		fill(x, y, x + w, y + 1, color);
		fill(x, y + h - 1, x + w, y + h, color);
		fill(x, y + 1, x + 1, y + h - 1, color);
		fill(x + w - 1, y + 1, x + w, y + h - 1, color);
	}

	/** Clips later draws to the box (as the pose places it now), inside any box already set. */
	public void enableScissor(int x0, int y0, int x1, int y1) {
		Vector2f a = pose.transformPosition(new Vector2f(x0, y0));
		Vector2f b = pose.transformPosition(new Vector2f(x1, y1));
		Rectangle r = new Rectangle((int) Math.min(a.x, b.x), (int) Math.min(a.y, b.y),
				(int) Math.abs(b.x - a.x), (int) Math.abs(b.y - a.y));
		scissors.push(scissors.isEmpty() ? r : r.intersection(scissors.peek()));
	}

	public void disableScissor() {
		scissors.pop();
	}

	public void text(Font font, String text, int x, int y, int color) {
		text(font, text, x, y, color, true);
	}

	public void text(Font font, String text, int x, int y, int color, boolean shadow) {
		texts.add(text);
		if (shadow) {
			glyphs(font, text, x + 1, y + 1, (color & 0xFF000000) | (color >> 2 & 0x3F3F3F));
		}
		glyphs(font, text, x, y, color);
	}

	public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
		text(font, text.getString(), x, y, color, shadow);
	}

	public void text(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
		text(font, text.text(), x, y, color, shadow);
	}

	public void centeredText(Font font, String text, int x, int y, int color) {
		text(font, text, x - font.width(text) / 2, y, color, true);
	}

	/** An item drawn as a plain 16×16 tile coloured from its id (the stand-in has no item models). */
	public void item(ItemStack stack, int x, int y) {
		if (stack.isEmpty()) {
			return;
		}
		int rgb = BuiltInRegistries.ITEM.getKey(stack.getItem()).hashCode() & 0xFFFFFF;
		fill(x + 1, y + 1, x + 15, y + 15, 0xFF000000 | rgb);
		outline(x + 1, y + 1, 14, 14, 0xFF000000 | (rgb >> 1 & 0x7F7F7F));
	}

	private void glyphs(Font font, String text, int x, int y, int color) {
		if (color >>> 24 == 0) {
			return;
		}
		int cx = x;
		for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
			int cp = text.codePointAt(i);
			if (cp != ' ') {
				boolean[] mask = font.glyph(cp);
				int left = cx;
				quad(left, y, left + Font.ADVANCE, y + font.lineHeight, (lx, ly) -> {
					int gx = Math.min(Font.ADVANCE - 1, (int) (lx - left));
					int gy = Math.min(font.lineHeight - 1, (int) (ly - y));
					return mask[gy * Font.ADVANCE + gx] ? color : 0;
				});
			}
			cx += Font.ADVANCE;
		}
	}

	public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
			int uWidth, int vHeight, int textureWidth, int textureHeight) {
		blit(pipeline, texture, x, y, u, v, width, height, uWidth, vHeight, textureWidth, textureHeight, 0xFFFFFFFF);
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
		Rectangle clip = scissors.isEmpty() ? new Rectangle(0, 0, image.getWidth(), image.getHeight()) : scissors.peek();
		int fromX = Math.max(Math.max(0, clip.x), (int) Math.floor(minX));
		int toX = Math.min(Math.min(image.getWidth(), clip.x + clip.width), (int) Math.ceil(maxX));
		int fromY = Math.max(Math.max(0, clip.y), (int) Math.floor(minY));
		int toY = Math.min(Math.min(image.getHeight(), clip.y + clip.height), (int) Math.ceil(maxY));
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

	private static int lerp(int a, int b, float t) {
		int out = 0;
		for (int shift = 0; shift < 32; shift += 8) {
			int ca = (a >>> shift) & 0xFF, cb = (b >>> shift) & 0xFF;
			out |= Math.round(ca + (cb - ca) * t) << shift;
		}
		return out;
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
