// Stand-in for Minecraft's StreamCodec: writes a value into a buffer and reads it back.
package net.minecraft.network.codec;

import java.util.List;
import java.util.function.Function;

/**
 * Unlike Minecraft's, this interface extends no separate encoder and decoder types and lacks
 * helpers such as map, unit and dispatch, so code calling those will not build against this stub.
 */
public interface StreamCodec<B, V> {
	V decode(B buf);

	void encode(B buf, V value);

	@FunctionalInterface
	interface Encoder<B, V> {
		void encode(B buf, V value);
	}

	@FunctionalInterface
	interface Decoder<B, V> {
		V decode(B buf);
	}

	static <B, V> StreamCodec<B, V> of(Encoder<B, V> encoder, Decoder<B, V> decoder) {
		return new StreamCodec<>() {
			@Override
			public V decode(B buf) {
				return decoder.decode(buf);
			}

			@Override
			public void encode(B buf, V value) {
				encoder.encode(buf, value);
			}
		};
	}

	/** Turns a codec into another one (a list of it, say). */
	@FunctionalInterface
	interface CodecOperation<B, S, T> {
		StreamCodec<B, T> apply(StreamCodec<B, S> codec);
	}

	default <O> StreamCodec<B, O> apply(CodecOperation<B, V, O> operation) {
		return operation.apply(this);
	}

	/** This codec for a narrower buffer type. */
	@SuppressWarnings("unchecked")
	default <S extends B> StreamCodec<S, V> cast() {
		return (StreamCodec<S, V>) this;
	}

	/**
	 * Minecraft's composite takes Function3 and the like from com.mojang.datafixers.util as its
	 * factory; this stub declares its own F3 to F8, so its composite accepts at most eight fields.
	 */
	@FunctionalInterface
	interface F3<A, B, C, R> {
		R apply(A a, B b, C c);
	}

	@FunctionalInterface
	interface F4<A, B, C, D, R> {
		R apply(A a, B b, C c, D d);
	}

	@FunctionalInterface
	interface F5<A, B, C, D, E, R> {
		R apply(A a, B b, C c, D d, E e);
	}

	@FunctionalInterface
	interface F6<A, B, C, D, E, F, R> {
		R apply(A a, B b, C c, D d, E e, F f);
	}

	@FunctionalInterface
	interface F7<A, B, C, D, E, F, G, R> {
		R apply(A a, B b, C c, D d, E e, F f, G g);
	}

	@FunctionalInterface
	interface F8<A, B, C, D, E, F, G, H, R> {
		R apply(A a, B b, C c, D d, E e, F f, G g, H h);
	}

	@SuppressWarnings("unchecked")
	static <B, C, T1> StreamCodec<B, C> composite(
			StreamCodec<? super B, T1> c1, Function<C, T1> g1,
			Function<T1, C> factory) {
		return fields(List.of(c1), List.of(g1), v -> factory.apply((T1) v[0]));
	}

	@SuppressWarnings("unchecked")
	static <B, C, T1, T2, T3> StreamCodec<B, C> composite(
			StreamCodec<? super B, T1> c1, Function<C, T1> g1,
			StreamCodec<? super B, T2> c2, Function<C, T2> g2,
			StreamCodec<? super B, T3> c3, Function<C, T3> g3,
			F3<T1, T2, T3, C> factory) {
		return fields(List.of(c1, c2, c3), List.of(g1, g2, g3), v -> factory.apply((T1) v[0], (T2) v[1], (T3) v[2]));
	}

	@SuppressWarnings("unchecked")
	static <B, C, T1, T2, T3, T4, T5> StreamCodec<B, C> composite(
			StreamCodec<? super B, T1> c1, Function<C, T1> g1,
			StreamCodec<? super B, T2> c2, Function<C, T2> g2,
			StreamCodec<? super B, T3> c3, Function<C, T3> g3,
			StreamCodec<? super B, T4> c4, Function<C, T4> g4,
			StreamCodec<? super B, T5> c5, Function<C, T5> g5,
			F5<T1, T2, T3, T4, T5, C> factory) {
		return fields(List.of(c1, c2, c3, c4, c5), List.of(g1, g2, g3, g4, g5),
				v -> factory.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4]));
	}

	@SuppressWarnings("unchecked")
	static <B, C, T1, T2> StreamCodec<B, C> composite(
			StreamCodec<? super B, T1> c1, Function<C, T1> g1,
			StreamCodec<? super B, T2> c2, Function<C, T2> g2,
			java.util.function.BiFunction<T1, T2, C> factory) {
		return fields(List.of(c1, c2), List.of(g1, g2), v -> factory.apply((T1) v[0], (T2) v[1]));
	}

	@SuppressWarnings("unchecked")
	static <B, C, T1, T2, T3, T4> StreamCodec<B, C> composite(
			StreamCodec<? super B, T1> c1, Function<C, T1> g1,
			StreamCodec<? super B, T2> c2, Function<C, T2> g2,
			StreamCodec<? super B, T3> c3, Function<C, T3> g3,
			StreamCodec<? super B, T4> c4, Function<C, T4> g4,
			F4<T1, T2, T3, T4, C> factory) {
		return fields(List.of(c1, c2, c3, c4), List.of(g1, g2, g3, g4),
				v -> factory.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3]));
	}

	@SuppressWarnings("unchecked")
	static <B, C, T1, T2, T3, T4, T5, T6> StreamCodec<B, C> composite(
			StreamCodec<? super B, T1> c1, Function<C, T1> g1,
			StreamCodec<? super B, T2> c2, Function<C, T2> g2,
			StreamCodec<? super B, T3> c3, Function<C, T3> g3,
			StreamCodec<? super B, T4> c4, Function<C, T4> g4,
			StreamCodec<? super B, T5> c5, Function<C, T5> g5,
			StreamCodec<? super B, T6> c6, Function<C, T6> g6,
			F6<T1, T2, T3, T4, T5, T6, C> factory) {
		return fields(List.of(c1, c2, c3, c4, c5, c6), List.of(g1, g2, g3, g4, g5, g6),
				v -> factory.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5]));
	}

	@SuppressWarnings("unchecked")
	static <B, C, T1, T2, T3, T4, T5, T6, T7> StreamCodec<B, C> composite(
			StreamCodec<? super B, T1> c1, Function<C, T1> g1,
			StreamCodec<? super B, T2> c2, Function<C, T2> g2,
			StreamCodec<? super B, T3> c3, Function<C, T3> g3,
			StreamCodec<? super B, T4> c4, Function<C, T4> g4,
			StreamCodec<? super B, T5> c5, Function<C, T5> g5,
			StreamCodec<? super B, T6> c6, Function<C, T6> g6,
			StreamCodec<? super B, T7> c7, Function<C, T7> g7,
			F7<T1, T2, T3, T4, T5, T6, T7, C> factory) {
		return fields(List.of(c1, c2, c3, c4, c5, c6, c7), List.of(g1, g2, g3, g4, g5, g6, g7),
				v -> factory.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6]));
	}

	@SuppressWarnings("unchecked")
	static <B, C, T1, T2, T3, T4, T5, T6, T7, T8> StreamCodec<B, C> composite(
			StreamCodec<? super B, T1> c1, Function<C, T1> g1,
			StreamCodec<? super B, T2> c2, Function<C, T2> g2,
			StreamCodec<? super B, T3> c3, Function<C, T3> g3,
			StreamCodec<? super B, T4> c4, Function<C, T4> g4,
			StreamCodec<? super B, T5> c5, Function<C, T5> g5,
			StreamCodec<? super B, T6> c6, Function<C, T6> g6,
			StreamCodec<? super B, T7> c7, Function<C, T7> g7,
			StreamCodec<? super B, T8> c8, Function<C, T8> g8,
			F8<T1, T2, T3, T4, T5, T6, T7, T8, C> factory) {
		return fields(List.of(c1, c2, c3, c4, c5, c6, c7, c8), List.of(g1, g2, g3, g4, g5, g6, g7, g8),
				v -> factory.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5], (T7) v[6],
						(T8) v[7]));
	}

	/** Writes each field in order with its codec, and reads them back in the same order into the factory. */
	@SuppressWarnings("unchecked")
	private static <B, C> StreamCodec<B, C> fields(List<StreamCodec<? super B, ?>> codecs, List<Function<C, ?>> getters,
			Function<Object[], C> factory) {
		return of((buf, value) -> {
			for (int i = 0; i < codecs.size(); i++) {
				((StreamCodec<? super B, Object>) codecs.get(i)).encode(buf, getters.get(i).apply(value));
			}
		}, buf -> {
			Object[] values = new Object[codecs.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = codecs.get(i).decode(buf);
			}
			return factory.apply(values);
		});
	}
}
