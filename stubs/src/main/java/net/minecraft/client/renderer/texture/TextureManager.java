// Stand-in for Minecraft's TextureManager: textures by id.
package net.minecraft.client.renderer.texture;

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
		AbstractTexture texture = textures.get(id);
		if (texture == null) {
			throw new IllegalStateException("Unknown texture " + id);
		}
		return texture;
	}

	public void release(Identifier id) {
		AbstractTexture old = textures.remove(id);
		if (old != null) {
			old.close();
		}
	}
}
