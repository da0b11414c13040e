// Stand-in for Minecraft's PlayerSkin: the texture a player's model is drawn with.
package net.minecraft.client.resources;

import net.minecraft.resources.Identifier;

public record PlayerSkin(Texture body) {
	public record Texture(Identifier texturePath) {
	}
}
