// Stand-in for Minecraft's UUIDUtil: codecs for UUIDs and the offline-mode player UUID.
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.codec.StreamCodec;

public final class UUIDUtil {
	/** Saved as its text form. */
	public static final Codec<UUID> CODEC = Codec.of(id -> DataResult.success(id.toString()), tree -> {
		// Reads any tree as text; Minecraft's codec saves a UUID as four ints in an int array.
		try {
			return DataResult.success(UUID.fromString(String.valueOf(tree)));
		} catch (IllegalArgumentException e) {
			return DataResult.error(() -> "Not a UUID: " + tree);
		}
	});
	public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of(
			(buf, id) -> buf.writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits()),
			buf -> new UUID(buf.readLong(), buf.readLong()));

	private UUIDUtil() {}

	public static UUID createOfflinePlayerUUID(String name) {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}
}
