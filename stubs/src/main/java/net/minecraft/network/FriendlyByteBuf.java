// Stand-in for Minecraft's FriendlyByteBuf: a netty buffer wrapper with the game's extra writers (block positions,
// var-ints, length-prefixed strings and byte arrays).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;

public class FriendlyByteBuf extends WrappedByteBuf {
	public FriendlyByteBuf(ByteBuf source) {
		super(source);
	}

	public FriendlyByteBuf writeBlockPos(BlockPos pos) {
		BlockPos.STREAM_CODEC.encode(this, pos);
		return this;
	}

	public BlockPos readBlockPos() {
		return BlockPos.STREAM_CODEC.decode(this);
	}

	public FriendlyByteBuf writeVarInt(int value) {
		ByteBufCodecs.VAR_INT.encode(this, value);
		return this;
	}

	public int readVarInt() {
		return ByteBufCodecs.VAR_INT.decode(this);
	}

	/** UTF-8 after its var-int length; longer than {@code maxLength} characters is refused. */
	public FriendlyByteBuf writeUtf(String s, int maxLength) {
		ByteBufCodecs.stringUtf8(maxLength).encode(this, s);
		return this;
	}

	public String readUtf(int maxLength) {
		return ByteBufCodecs.stringUtf8(maxLength).decode(this);
	}

	public FriendlyByteBuf writeByteArray(byte[] bytes) {
		writeVarInt(bytes.length);
		writeBytes(bytes);
		return this;
	}

	/** A var-int length and the bytes; more than {@code maxLength} is refused. */
	public byte[] readByteArray(int maxLength) {
		int n = readVarInt();
		if (n > maxLength) {
			throw new IllegalArgumentException("ByteArray with size " + n + " is bigger than allowed " + maxLength);
		}
		byte[] bytes = new byte[n];
		readBytes(bytes);
		return bytes;
	}
}
