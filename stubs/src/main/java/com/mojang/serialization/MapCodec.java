// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.MapCodec: only what this project uses (see README).
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.function.Function;

/** Reads a value from the fields of a JSON object and writes it into one. */
public abstract class MapCodec<A> {
    public abstract DataResult<A> decode(JsonObject map);

    /** Adds the value's fields to {@code into} and gives it back. */
    public abstract DataResult<JsonObject> encode(A value, JsonObject into);

    /** Reads no fields and always gives {@code value}; writes nothing. */
    public static <A> MapCodec<A> unit(A value) {
        return new MapCodec<>() {
            @Override
            public DataResult<A> decode(JsonObject map) { return DataResult.success(value); }

            @Override
            public DataResult<JsonObject> encode(A input, JsonObject into) { return DataResult.success(into); }
        };
    }

    /** This field of a record, read from a record of type O by {@code getter}. */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return new RecordCodecBuilder<>(this, getter);
    }

    /** This codec on a whole JSON object. */
    public Codec<A> codec() {
        MapCodec<A> fields = this;
        return new Codec<>() {
            @Override
            public DataResult<A> decode(JsonElement json) {
                if (!json.isJsonObject()) return DataResult.error(() -> "Not an object: " + json);
                return fields.decode(json.getAsJsonObject());
            }

            @Override
            public DataResult<JsonElement> encode(A value) {
                return fields.encode(value, new JsonObject()).map(object -> object);
            }
        };
    }
}
