// Stand-in for Minecraft's ServerGamePacketListenerImpl: one player's connection. Payloads for the player that the
// local client plays are queued onto the client; those for other players are kept as received.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
	public final ServerPlayer player;
	private final boolean local;
	private final List<CustomPacketPayload> received = new ArrayList<>();

	public ServerGamePacketListenerImpl(ServerPlayer player, boolean local) {
		this.player = player;
		this.local = local;
	}

	public ServerPlayer getPlayer() {
		return player;
	}

	/** A decoded payload reaching this player's client. */
	public void receive(CustomPacketPayload payload) {
		if (local) {
			Minecraft.getInstance().execute(() -> ClientPlayNetworking.handle(payload));
		} else {
			received.add(payload);
		}
	}

	/** What reached a player that no local client plays. */
	public List<CustomPacketPayload> received() {
		return received;
	}
}
