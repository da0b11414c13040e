// Stand-in for Minecraft's ClientPacketListener: the client's connection; its player list is the integrated
// server's, read directly since both run in one JVM.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

public class ClientPacketListener {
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
