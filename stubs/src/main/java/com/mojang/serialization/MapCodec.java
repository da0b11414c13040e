// Stand-in for DataFixerUpper's MapCodec: reads and writes named fields of a map.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public abstract class MapCodec<A> {
	public abstract DataResult<A> read(Map<?, ?> map);

	/** Adds this codec's fields for {@code value} to {@code out}; returns an error or null. */
	public abstract DataResult<?> write(A value, Map<String, Object> out);

	public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
		return RecordCodecBuilder.of(getter, this);
	}

	public Codec<A> codec() {
		return Codec.of(value -> {
			Map<String, Object> out = new LinkedHashMap<>();
			DataResult<?> error = write(value, out);
			return error != null ? error.map(x -> null) : DataResult.success(out);
		}, tree -> tree instanceof Map<?, ?> map ? read(map) : DataResult.error(() -> "Not a map: " + tree));
	}

	/** Reads nothing and always decodes to a fresh value from {@code value}. */
	public static <A> MapCodec<A> unit(Supplier<A> value) {
		return new MapCodec<>() {
			@Override
			public DataResult<A> read(Map<?, ?> map) {
				return DataResult.success(value.get());
			}

			@Override
			public DataResult<?> write(A a, Map<String, Object> out) {
				return null;
			}
		};
	}

	static <A> MapCodec<A> field(String name, Codec<A> codec, A fallback) {
		return new MapCodec<>() {
			@Override
			public DataResult<A> read(Map<?, ?> map) {
				if (!map.containsKey(name)) {
					return fallback != null ? DataResult.success(fallback) : DataResult.error(() -> "No key " + name + " in MapLike");
				}
				return codec.fromTree(map.get(name));
			}

			@Override
			public DataResult<?> write(A value, Map<String, Object> out) {
				if (fallback != null && fallback.equals(value)) {
					return null;
				}
				DataResult<Object> r = codec.toTree(value);
				if (r.isError()) {
					return r;
				}
				out.put(name, r.getOrThrow());
				return null;
			}
		};
	}
}
