// Stand-in for Minecraft's TextureManager: textures by id; an id never registered is read from the PNG at
// assets/<namespace>/<path> on the class path, or shows the magenta-and-black missing texture.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
	private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

	public void register(Identifier id, AbstractTexture texture) {
		AbstractTexture old = textures.put(id, texture);
		if (old != null && old != texture) {
			old.close();
		}
	}

	public AbstractTexture getTexture(Identifier id) {
		return textures.computeIfAbsent(id, k -> new DynamicTexture(k::toString, load(k)));
	}

	private static NativeImage load(Identifier id) {
		try (InputStream in = TextureManager.class.getClassLoader()
				.getResourceAsStream("assets/" + id.getNamespace() + "/" + id.getPath())) {
			if (in != null) {
				return NativeImage.read(in);
			}
		} catch (IOException e) {
			// An unreadable PNG throws here; the game's TextureManager logs the failure and shows
			// the missing texture instead.
			throw new UncheckedIOException(e);
		}
		NativeImage missing = new NativeImage(16, 16, false);
		for (int i = 0; i < 256; i++) {
			missing.setPixel(i % 16, i / 16, (i % 16 < 8) == (i / 16 < 8) ? 0xFFF800F8 : 0xFF000000);
		}
		return missing;
	}

	public void release(Identifier id) {
		AbstractTexture old = textures.remove(id);
		if (old != null) {
			old.close();
		}
	}
}
