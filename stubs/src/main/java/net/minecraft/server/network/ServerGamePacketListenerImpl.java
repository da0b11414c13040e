// Stand-in for Minecraft's ServerGamePacketListenerImpl: one player's connection. Every payload that reaches the
// player's client is kept, in order; for the player the local client plays it is also queued onto that client.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
	/** The player, replaced by the new player object on respawn. */
	public ServerPlayer player;
	private final boolean local;
	private final List<CustomPacketPayload> received = new ArrayList<>();

	public ServerGamePacketListenerImpl(ServerPlayer player, boolean local) {
		this.player = player;
		this.local = local;
	}

	public ServerPlayer getPlayer() {
		return player;
	}

	/** Moves the player and turns its view. */
	public void teleport(double x, double y, double z, float yRot, float xRot) {
		player.setPos(x, y, z);
		player.setYRot(yRot);
		player.setXRot(xRot);
	}

	/** A decoded payload reaching this player's client. */
	public void receive(CustomPacketPayload payload) {
		received.add(payload);
		if (local) {
			Minecraft.getInstance().execute(() -> ClientPlayNetworking.handle(payload));
		}
	}

	/** What reached this player's client. */
	public List<CustomPacketPayload> received() {
		return received;
	}
}
