// Stand-in for Minecraft's ByteBufCodecs: the primitive stream codecs, var-ints as seven-bit groups.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class ByteBufCodecs {
	public static final StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
	public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
	public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);
	public static final StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);
	public static final StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
	public static final StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
	public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(ByteBufCodecs::writeVarLong, ByteBufCodecs::readVarLong);
	/** A var-int length, then the bytes. */
	public static final StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of((buf, bytes) -> {
		writeVarInt(buf, bytes.length);
		buf.writeBytes(bytes);
	}, buf -> {
		byte[] bytes = new byte[readVarInt(buf)];
		buf.readBytes(bytes);
		return bytes;
	});

	private ByteBufCodecs() {}

	/** UTF-8 bytes after their var-int length; a string longer than {@code maxLength} characters is refused. */
	public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
		return StreamCodec.of((buf, s) -> {
			if (s.length() > maxLength) {
				throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
			}
			byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
			writeVarInt(buf, bytes.length);
			buf.writeBytes(bytes);
		}, buf -> {
			int length = readVarInt(buf);
			if (length > maxLength * 3) {
				// Minecraft's string codec throws netty's DecoderException (EncoderException when
				// writing) for these limits; this stub throws IllegalArgumentException instead.
				throw new IllegalArgumentException("String too big (" + length + " bytes, max " + maxLength * 3 + ")");
			}
			String s = buf.readCharSequence(length, StandardCharsets.UTF_8).toString();
			if (s.length() > maxLength) {
				throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
			}
			return s;
		});
	}

	/** A list as its var-int size and the elements; a size over {@code maxSize} is refused either way. */
	public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
		return element -> StreamCodec.of((buf, list) -> {
			if (list.size() > maxSize) {
				throw new IllegalArgumentException("List too big (" + list.size() + " > " + maxSize + ")");
			}
			writeVarInt(buf, list.size());
			for (V v : list) {
				element.encode(buf, v);
			}
		}, buf -> {
			int n = readVarInt(buf);
			if (n > maxSize) {
				throw new IllegalArgumentException("List too big (" + n + " > " + maxSize + ")");
			}
			List<V> out = new ArrayList<>(n);
			for (int i = 0; i < n; i++) {
				out.add(element.decode(buf));
			}
			return out;
		});
	}

	static void writeVarLong(ByteBuf buf, long value) {
		while ((value & ~0x7FL) != 0) {
			buf.writeByte((int) (value & 0x7F) | 0x80);
			value >>>= 7;
		}
		buf.writeByte((int) value);
	}

	static long readVarLong(ByteBuf buf) {
		long value = 0;
		for (int shift = 0; ; shift += 7) {
			if (shift >= 70) {
				throw new IllegalArgumentException("VarLong too big");
			}
			byte b = buf.readByte();
			value |= (long) (b & 0x7F) << shift;
			if ((b & 0x80) == 0) {
				return value;
			}
		}
	}

	static void writeVarInt(ByteBuf buf, int value) {
		while ((value & ~0x7F) != 0) {
			buf.writeByte(value & 0x7F | 0x80);
			value >>>= 7;
		}
		buf.writeByte(value);
	}

	static int readVarInt(ByteBuf buf) {
		int value = 0;
		for (int shift = 0; ; shift += 7) {
			if (shift >= 35) {
				throw new IllegalArgumentException("VarInt too big");
			}
			byte b = buf.readByte();
			value |= (b & 0x7F) << shift;
			if ((b & 0x80) == 0) {
				return value;
			}
		}
	}
}
