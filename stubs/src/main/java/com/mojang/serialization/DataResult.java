// Stand-in for DataFixerUpper's DataResult: a value or an error message.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Holds a value or a message only; unlike DataFixerUpper's, an error carries no partial result, so
 * a failed list or record keeps nothing it had read.
 */
public final class DataResult<R> {
	private final R value;
	private final String message;

	private DataResult(R value, String message) {
		this.value = value;
		this.message = message;
	}

	public static <R> DataResult<R> success(R value) {
		return new DataResult<>(value, null);
	}

	public static <R> DataResult<R> error(Supplier<String> message) {
		return new DataResult<>(null, message.get());
	}

	public Optional<R> result() {
		return message == null ? Optional.ofNullable(value) : Optional.empty();
	}

	/** The error message, if this is an error. */
	public Optional<String> error() {
		return Optional.ofNullable(message);
	}

	public boolean isError() {
		return message != null;
	}

	public <T> DataResult<T> map(Function<? super R, ? extends T> f) {
		return message == null ? success(f.apply(value)) : new DataResult<>(null, message);
	}

	public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> f) {
		return message == null ? f.apply(value) : new DataResult<>(null, message);
	}

	public R getOrThrow() {
		if (message != null) {
			throw new IllegalStateException(message);
		}
		return value;
	}

	@Override
	public String toString() {
		return message == null ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message + "']";
	}
}
