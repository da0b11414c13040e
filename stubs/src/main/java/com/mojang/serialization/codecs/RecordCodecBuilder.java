// Stand-in for DataFixerUpper's RecordCodecBuilder: a record codec from its fields, each a MapCodec with a getter.
package com.mojang.serialization.codecs;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
	private final Function<O, F> getter;
	private final MapCodec<F> codec;

	private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
		this.getter = getter;
		this.codec = codec;
	}

	public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
		return new RecordCodecBuilder<>(getter, codec);
	}

	public static <O> Codec<O> create(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
		return builder.apply(new Instance<>()).codec.codec();
	}

	/** Collects the fields of one record codec. */
	public static final class Instance<O> {
		/**
		 * Only groups of one, two, three, four and six fields exist here, while DataFixerUpper's
		 * Instance offers every size up to sixteen.
		 */
		public <T1> P1<O, T1> group(RecordCodecBuilder<O, T1> f1) {
			return new P1<>(f1);
		}

		public <T1, T2> P2<O, T1, T2> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2) {
			return new P2<>(f1, f2);
		}

		public <T1, T2, T3> P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2,
				RecordCodecBuilder<O, T3> f3) {
			return new P3<>(f1, f2, f3);
		}

		public <T1, T2, T3, T4, T5, T6> P6<O, T1, T2, T3, T4, T5, T6> group(RecordCodecBuilder<O, T1> f1,
				RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4,
				RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6) {
			return new P6<>(f1, f2, f3, f4, f5, f6);
		}

		public <T1, T2, T3, T4> P4<O, T1, T2, T3, T4> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2,
				RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4) {
			return new P4<>(f1, f2, f3, f4);
		}
	}

	@FunctionalInterface
	public interface Function3<T1, T2, T3, R> {
		R apply(T1 t1, T2 t2, T3 t3);
	}

	@FunctionalInterface
	public interface Function4<T1, T2, T3, T4, R> {
		R apply(T1 t1, T2 t2, T3 t3, T4 t4);
	}

	@FunctionalInterface
	public interface Function6<T1, T2, T3, T4, T5, T6, R> {
		R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6);
	}

	public record P1<O, T1>(RecordCodecBuilder<O, T1> f1) {
		@SuppressWarnings("unchecked")
		public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function<T1, O> factory) {
			return build(List.of(f1), v -> factory.apply((T1) v[0]));
		}
	}

	public record P2<O, T1, T2>(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2) {
		@SuppressWarnings("unchecked")
		public RecordCodecBuilder<O, O> apply(Instance<O> instance, java.util.function.BiFunction<T1, T2, O> factory) {
			return build(List.of(f1, f2), v -> factory.apply((T1) v[0], (T2) v[1]));
		}
	}

	public record P3<O, T1, T2, T3>(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2,
			RecordCodecBuilder<O, T3> f3) {
		@SuppressWarnings("unchecked")
		public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function3<T1, T2, T3, O> factory) {
			return build(List.of(f1, f2, f3), v -> factory.apply((T1) v[0], (T2) v[1], (T3) v[2]));
		}
	}

	public record P6<O, T1, T2, T3, T4, T5, T6>(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2,
			RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5,
			RecordCodecBuilder<O, T6> f6) {
		@SuppressWarnings("unchecked")
		public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function6<T1, T2, T3, T4, T5, T6, O> factory) {
			return build(List.of(f1, f2, f3, f4, f5, f6),
					v -> factory.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5]));
		}
	}

	public record P4<O, T1, T2, T3, T4>(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2,
			RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4) {
		@SuppressWarnings("unchecked")
		public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function4<T1, T2, T3, T4, O> factory) {
			return build(List.of(f1, f2, f3, f4), v -> factory.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3]));
		}
	}

	@SuppressWarnings("unchecked")
	private static <O> RecordCodecBuilder<O, O> build(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> factory) {
		return new RecordCodecBuilder<>(Function.identity(), new MapCodec<>() {
			@Override
			public DataResult<O> read(Map<?, ?> map) {
				Object[] values = new Object[fields.size()];
				for (int i = 0; i < values.length; i++) {
					// Reading stops at the first field that fails and reports only that field's
					// message; DataFixerUpper's record codec reads every field and joins the
					// messages of all that fail.
					DataResult<?> r = fields.get(i).codec.read(map);
					if (r.isError()) {
						return r.map(x -> null);
					}
					values[i] = r.getOrThrow();
				}
				return DataResult.success(factory.apply(values));
			}

			@Override
			public DataResult<?> write(O value, Map<String, Object> out) {
				for (RecordCodecBuilder<O, ?> field : fields) {
					DataResult<?> error = ((RecordCodecBuilder<O, Object>) field).codec.write(field.getter.apply(value), out);
					if (error != null) {
						return error;
					}
				}
				return null;
			}
		});
	}
}
