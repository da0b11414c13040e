// Stand-in for Fabric's ClientPlayNetworking: receivers for server payloads, called on the client's thread; payloads
// sent go through their serverbound codec to the local player's receiver on the integrated server.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ClientPlayNetworking {
	private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

	private ClientPlayNetworking() {}

	public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
			PlayPayloadHandler<T> handler) {
		return RECEIVERS.putIfAbsent(type.id(), handler) == null;
	}

	/** Sends a payload to the server as the local player; there must be a connection. */
	public static void send(CustomPacketPayload payload) {
		Minecraft client = Minecraft.getInstance();
		MinecraftServer server = client.getSingleplayerServer();
		ServerPlayer player = client.getConnection() == null || server == null || client.player == null ? null
				: server.getPlayerList().getPlayer(client.player.getUUID());
		if (player == null) {
			throw new IllegalStateException("Cannot send packets when not in game!");
		}
		client.getConnection().sent().add(payload);
		ServerPlayNetworking.receive(player, payload);
	}

	/** Whether the server takes this type: it was registered as serverbound (the mod is on both sides). */
	public static boolean canSend(CustomPacketPayload.Type<?> type) {
		return Minecraft.getInstance().getConnection() != null
				&& PayloadTypeRegistry.serverboundPlay().codec(type.id()) != null;
	}

	/** Hands a payload that arrived from the server to its receiver; one with no receiver is dropped. */
	@SuppressWarnings("unchecked")
	public static void handle(CustomPacketPayload payload) {
		PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type().id());
		if (handler != null) {
			Minecraft client = Minecraft.getInstance();
			handler.receive(payload, new Context() {
				@Override
				public Minecraft client() {
					return client;
				}

				@Override
				public LocalPlayer player() {
					return client.player;
				}
			});
		}
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends CustomPacketPayload> {
		void receive(T payload, Context context);
	}

	public interface Context {
		Minecraft client();

		LocalPlayer player();
	}
}
