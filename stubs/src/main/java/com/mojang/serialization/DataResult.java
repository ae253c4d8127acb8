// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.DataResult: only what this project uses (see README).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

/** The outcome of encoding or decoding: a value, or an error message. */
public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }

    public static <R> DataResult<R> error(Supplier<String> message) { return new DataResult<>(null, message.get()); }

    public boolean isSuccess() { return error == null; }

    public boolean isError() { return error != null; }

    /** The value when this is a success. */
    public Optional<R> result() { return isSuccess() ? Optional.ofNullable(value) : Optional.empty(); }

    /** The message when this is an error. */
    public Optional<String> errorMessage() { return Optional.ofNullable(error); }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        return isSuccess() ? success(function.apply(value)) : new DataResult<>(null, error);
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> function) {
        return isSuccess() ? function.apply(value) : new DataResult<>(null, error);
    }

    /** The value, or the exception made from the error message. */
    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (isError()) throw exception.apply(error);
        return value;
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    @Override
    public String toString() { return isSuccess() ? "DataResult.success[" + value + "]" : "DataResult.error[" + error + "]"; }
}
