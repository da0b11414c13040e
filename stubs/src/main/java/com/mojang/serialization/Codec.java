// Stand-in for DataFixerUpper's Codec: encodes a value to a plain tree and decodes it back, through any DynamicOps.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public interface Codec<A> {
	Codec<String> STRING = primitive("string", String.class, Function.identity());
	Codec<Integer> INT = primitive("int", Number.class, Number::intValue);
	Codec<Long> LONG = primitive("long", Number.class, Number::longValue);
	Codec<Float> FLOAT = primitive("float", Number.class, Number::floatValue);

	DataResult<Object> toTree(A value);

	DataResult<A> fromTree(Object tree);

	default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
		return toTree(value).map(ops::fromTree);
	}

	default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
		return fromTree(ops.toTree(input));
	}

	static <A> Codec<A> of(Function<A, DataResult<Object>> encoder, Function<Object, DataResult<A>> decoder) {
		return new Codec<>() {
			@Override
			public DataResult<Object> toTree(A value) {
				return encoder.apply(value);
			}

			@Override
			public DataResult<A> fromTree(Object tree) {
				return decoder.apply(tree);
			}
		};
	}

	private static <P, A> Codec<A> primitive(String name, Class<P> type, Function<P, A> read) {
		return of(DataResult::success, tree -> type.isInstance(tree)
				? DataResult.success(read.apply(type.cast(tree)))
				: DataResult.error(() -> "Not a " + name + ": " + tree));
	}

	default Codec<A> validate(Function<A, DataResult<A>> check) {
		return of(value -> check.apply(value).flatMap(this::toTree), tree -> fromTree(tree).flatMap(check));
	}

	default Codec<List<A>> listOf() {
		return of(list -> {
			List<Object> out = new ArrayList<>();
			for (A a : list) {
				DataResult<Object> r = toTree(a);
				if (r.isError()) {
					return r;
				}
				out.add(r.getOrThrow());
			}
			return DataResult.success(out);
		}, tree -> {
			if (!(tree instanceof List<?> in)) {
				return DataResult.error(() -> "Not a list: " + tree);
			}
			List<A> out = new ArrayList<>();
			for (Object o : in) {
				DataResult<A> r = fromTree(o);
				if (r.isError()) {
					return r.map(a -> null);
				}
				out.add(r.getOrThrow());
			}
			return DataResult.success(out);
		});
	}

	/** A map whose keys encode to strings. */
	static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keys, Codec<V> values) {
		return of(map -> {
			Map<String, Object> out = new LinkedHashMap<>();
			for (Map.Entry<K, V> e : map.entrySet()) {
				DataResult<Object> k = keys.toTree(e.getKey());
				DataResult<Object> v = values.toTree(e.getValue());
				if (k.isError() || v.isError()) {
					return k.isError() ? k : v;
				}
				// A key that encodes to something other than a string becomes its text here, so an
				// INT key writes as "5" and then fails to read back through INT; DataFixerUpper's
				// JsonOps instead refuses a non-string key when encoding.
				out.put(String.valueOf(k.getOrThrow()), v.getOrThrow());
			}
			return DataResult.success(out);
		}, tree -> {
			if (!(tree instanceof Map<?, ?> in)) {
				return DataResult.error(() -> "Not a map: " + tree);
			}
			Map<K, V> out = new LinkedHashMap<>();
			for (Map.Entry<?, ?> e : in.entrySet()) {
				DataResult<K> k = keys.fromTree(e.getKey());
				DataResult<V> v = values.fromTree(e.getValue());
				if (k.isError() || v.isError()) {
					return DataResult.error(() -> "Bad map entry " + e.getKey() + ": " + (k.isError() ? k : v));
				}
				out.put(k.getOrThrow(), v.getOrThrow());
			}
			return DataResult.success(out);
		});
	}

	/** A required field of a record. */
	default MapCodec<A> fieldOf(String name) {
		return MapCodec.field(name, this, null);
	}

	/** A field that may be missing, read as {@code fallback}; a value equal to it is left out when writing. */
	default MapCodec<A> optionalFieldOf(String name, A fallback) {
		return MapCodec.field(name, this, fallback);
	}
}
