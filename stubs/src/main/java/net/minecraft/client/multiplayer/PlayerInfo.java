// Stand-in for Minecraft's PlayerInfo: an online player as the client's player list knows it.
package net.minecraft.client.multiplayer;

import java.util.UUID;

import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;

public class PlayerInfo {
	private final UUID id;

	public PlayerInfo(UUID id) {
		this.id = id;
	}

	/** No skin is downloaded here: every player wears the default skin of their id. */
	public PlayerSkin getSkin() {
		return DefaultPlayerSkin.get(id);
	}
}
