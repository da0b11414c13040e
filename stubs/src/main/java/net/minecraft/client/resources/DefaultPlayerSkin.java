// Stand-in for Minecraft's DefaultPlayerSkin: the built-in skin a player id falls on, Steve or Alex.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.Identifier;

public final class DefaultPlayerSkin {
	private static final PlayerSkin[] SKINS = {
			skin("textures/entity/player/wide/steve.png"), skin("textures/entity/player/slim/alex.png")};

	private DefaultPlayerSkin() {}

	private static PlayerSkin skin(String path) {
		return new PlayerSkin(new PlayerSkin.Texture(Identifier.withDefaultNamespace(path)));
	}

	public static PlayerSkin get(UUID id) {
		return SKINS[Math.floorMod(id.hashCode(), SKINS.length)];
	}
}
