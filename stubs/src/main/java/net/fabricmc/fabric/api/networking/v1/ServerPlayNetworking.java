// Stand-in for Fabric's ServerPlayNetworking: a payload sent to a player is encoded with its registered codec into
// a netty buffer and decoded again for that player's client, as a real connection would.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
	private ServerPlayNetworking() {}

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
}
