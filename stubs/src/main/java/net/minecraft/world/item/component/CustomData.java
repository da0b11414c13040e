// Stand-in for Minecraft's CustomData: a compound tag carried by an item stack, copied in and out.
package net.minecraft.world.item.component;

import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import io.netty.buffer.ByteBuf;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class CustomData {
	/**
	 * The stream codec below sends this codec's output as JSON text, unlike Minecraft, which sends
	 * the compound as binary NBT.
	 */
	public static final Codec<CustomData> CODEC = Codec.of(d -> DataResult.success(d.tag.toTree()),
			tree -> tree instanceof Map<?, ?> m ? DataResult.success(new CustomData(CompoundTag.fromTree(m)))
					: DataResult.error(() -> "Not a compound: " + tree));
	/** Sent as the tag's JSON text. */
	public static final StreamCodec<ByteBuf, CustomData> STREAM_CODEC = StreamCodec.of(
			(buf, d) -> ByteBufCodecs.STRING_UTF8.encode(buf, CODEC.encodeStart(JsonOps.INSTANCE, d).getOrThrow().toString()),
			buf -> CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(ByteBufCodecs.STRING_UTF8.decode(buf))).getOrThrow());

	private final CompoundTag tag;

	private CustomData(CompoundTag tag) {
		this.tag = tag;
	}

	public static CustomData of(CompoundTag tag) {
		return new CustomData(tag.copy());
	}

	public CompoundTag copyTag() {
		return tag.copy();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CustomData other && tag.equals(other.tag);
	}

	@Override
	public int hashCode() {
		return tag.hashCode();
	}
}
