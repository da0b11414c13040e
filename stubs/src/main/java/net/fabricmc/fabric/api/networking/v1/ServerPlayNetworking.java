// Stand-in for Fabric's ServerPlayNetworking: a payload sent to a player is encoded with its registered codec into
// a netty buffer and decoded again for that player's client, as a real connection would; payloads from a client go
// the same way to the receiver registered for their type.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
	private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();

	private ServerPlayNetworking() {}

	public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
			PlayPayloadHandler<T> handler) {
		return RECEIVERS.putIfAbsent(type.id(), handler) == null;
	}

	/** Whether the player's client takes this type: every registered clientbound type (the mod is on both sides). */
	public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
		return PayloadTypeRegistry.clientboundPlay().codec(type.id()) != null;
	}

	/**
	 * A payload from {@code player}'s client: encoded and decoded through its serverbound codec (an unregistered type
	 * fails), then handed to its receiver at once, as on the network thread; one with no receiver is dropped.
	 */
	@SuppressWarnings("unchecked")
	public static void receive(ServerPlayer player, CustomPacketPayload payload) {
		CustomPacketPayload copy = transfer(PayloadTypeRegistry.serverboundPlay(), payload);
		PlayPayloadHandler<CustomPacketPayload> handler =
				(PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(copy.type().id());
		if (handler != null) {
			MinecraftServer server = player.level().getServer();
			handler.receive(copy, new Context() {
				@Override
				public ServerPlayer player() {
					return player;
				}

				@Override
				public MinecraftServer server() {
					return server;
				}
			});
		}
	}

	public static void send(ServerPlayer player, CustomPacketPayload payload) {
		player.connection.receive(transfer(PayloadTypeRegistry.clientboundPlay(), payload));
	}

	/** Encodes the payload with its registered codec and decodes a copy from the bytes; an unregistered type fails. */
	@SuppressWarnings("unchecked")
	static CustomPacketPayload transfer(PayloadTypeRegistry<RegistryFriendlyByteBuf> registry, CustomPacketPayload payload) {
		StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec =
				(StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload>) registry.codec(payload.type().id());
		if (codec == null) {
			throw new IllegalArgumentException("Payload type " + payload.type().id() + " was never registered");
		}
		RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
		codec.encode(buf, payload);
		CustomPacketPayload copy = codec.decode(buf);
		if (buf.isReadable()) {
			throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
		}
		return copy;
	}

	@FunctionalInterface
	public interface PlayPayloadHandler<T extends CustomPacketPayload> {
		void receive(T payload, Context context);
	}

	public interface Context {
		ServerPlayer player();

		MinecraftServer server();
	}
}
