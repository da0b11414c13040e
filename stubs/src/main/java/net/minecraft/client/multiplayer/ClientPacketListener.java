// Stand-in for Minecraft's ClientPacketListener: the client's connection; its player list is the integrated
// server's, read directly since both run in one JVM. It keeps what the client sent, for the driver.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

public class ClientPacketListener {
	private final List<CustomPacketPayload> sent = new ArrayList<>();

	/** Every payload this client sent to the server, in order. */
	public List<CustomPacketPayload> sent() {
		return sent;
	}

	public @Nullable PlayerInfo getPlayerInfo(String name) {
		MinecraftServer server = Minecraft.getInstance().getSingleplayerServer();
		if (server != null) {
			for (ServerPlayer p : server.getPlayerList().getPlayers()) {
				if (p.getPlainTextName().equals(name)) {
					return new PlayerInfo(p.getUUID());
				}
			}
		}
		return null;
	}
}
