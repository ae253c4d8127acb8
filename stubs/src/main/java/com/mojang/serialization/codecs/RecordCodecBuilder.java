// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.codecs.RecordCodecBuilder: only what this project uses (see README).
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import java.util.function.Function;

/**
 * One field of a record type O: how to read it (a MapCodec) and how to get it from a record.
 * {@link #mapCodec} builds a record codec from the fields a builder lambda groups.
 */
public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> field;
    private final Function<O, F> getter;

    public RecordCodecBuilder(MapCodec<F> field, Function<O, F> getter) {
        this.field = field;
        this.getter = getter;
    }

    /**
     * {@code builder} is given an instance, groups fields with it and applies a constructor.
     * The instance carries no type, so the record type is taken from what the builder returns.
     */
    public static <O> MapCodec<O> mapCodec(Function<Instance, ? extends MapCodec<O>> builder) {
        return builder.apply(new Instance());
    }

    /** Groups the fields of one record type. */
    public static final class Instance {
        public <O, F1> P1<O, F1> group(RecordCodecBuilder<O, F1> f1) {
            return new P1<>(f1);
        }
    }

    /** One grouped field, waiting for the constructor. */
    public static final class P1<O, F1> {
        private final RecordCodecBuilder<O, F1> f1;

        P1(RecordCodecBuilder<O, F1> f1) {
            this.f1 = f1;
        }

        public MapCodec<O> apply(Instance instance, Function<F1, O> constructor) {
            return new MapCodec<>() {
                @Override
                public DataResult<O> decode(JsonObject map) {
                    return f1.field.decode(map).map(constructor);
                }

                @Override
                public DataResult<JsonObject> encode(O value, JsonObject into) {
                    return f1.field.encode(f1.getter.apply(value), into);
                }
            };
        }
    }
}
