// Stand-in for Mojang DataFixerUpper's com.mojang.serialization.Codec: only what this project uses (see README).
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a value from JSON and writes it back. The two abstract methods work on Gson's
 * JsonElement; other formats go through their {@link DynamicOps}.
 */
public interface Codec<A> {
    DataResult<A> decode(JsonElement json);

    DataResult<JsonElement> encode(A value);

    /** Reads a value from {@code input} in the format of {@code ops}. */
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops.toJson(input));
    }

    /** A JSON array of values. */
    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public DataResult<List<A>> decode(JsonElement json) {
                if (!json.isJsonArray()) return DataResult.error(() -> "Not a list: " + json);
                List<A> values = new ArrayList<>();
                for (JsonElement item : json.getAsJsonArray()) {
                    DataResult<A> one = element.decode(item);
                    // The first failing element ends decoding here, with that element's message
                    // and no partial result; DataFixerUpper's list codec goes on through the
                    // remaining elements and keeps the decoded ones as a partial result.
                    if (one.isError()) return DataResult.error(() -> one.errorMessage().orElse(""));
                    values.add(one.result().orElse(null));
                }
                return DataResult.success(values);
            }

            @Override
            public DataResult<JsonElement> encode(List<A> values) {
                JsonArray array = new JsonArray();
                for (A value : values) {
                    DataResult<JsonElement> one = element.encode(value);
                    if (one.isError()) return one;
                    array.add(one.result().orElseThrow());
                }
                return DataResult.success(array);
            }
        };
    }

    /** This codec read through {@code to} and written through {@code from}. */
    default <S> Codec<S> xmap(java.util.function.Function<? super A, ? extends S> to, java.util.function.Function<? super S, ? extends A> from) {
        Codec<A> base = this;
        return new Codec<>() {
            @Override
            public DataResult<S> decode(JsonElement json) { return base.decode(json).map(to::apply); }

            @Override
            public DataResult<JsonElement> encode(S value) { return base.encode(from.apply(value)); }
        };
    }

    /** This codec as the value of one field of a JSON object. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> value = this;
        return new MapCodec<>() {
            @Override
            public DataResult<A> decode(JsonObject map) {
                if (!map.has(name)) return DataResult.error(() -> "No key " + name + " in " + map);
                return value.decode(map.get(name));
            }

            @Override
            public DataResult<JsonObject> encode(A input, JsonObject into) {
                return value.encode(input).map(json -> {
                    into.add(name, json);
                    return into;
                });
            }
        };
    }

    Codec<String> STRING = new Codec<>() {
        @Override
        public DataResult<String> decode(JsonElement json) {
            return json.isJsonPrimitive() && json.getAsJsonPrimitive().isString()
                ? DataResult.success(json.getAsString()) : DataResult.error(() -> "Not a string: " + json);
        }

        @Override
        public DataResult<JsonElement> encode(String value) { return DataResult.success(new JsonPrimitive(value)); }
    };

    Codec<Integer> INT = new Codec<>() {
        @Override
        public DataResult<Integer> decode(JsonElement json) {
            if (!json.isJsonPrimitive() || !json.getAsJsonPrimitive().isNumber()) return DataResult.error(() -> "Not a number: " + json);
            double d = json.getAsDouble();
            // Only whole numbers within int range decode here, so 1.5 or 3e10 gives an error in
            // this stub, whereas DataFixerUpper's Codec.INT accepts any number and takes its
            // intValue.
            return d == Math.rint(d) && d >= Integer.MIN_VALUE && d <= Integer.MAX_VALUE
                ? DataResult.success((int) d) : DataResult.error(() -> "Not an int: " + json);
        }

        @Override
        public DataResult<JsonElement> encode(Integer value) { return DataResult.success(new JsonPrimitive(value)); }
    };

    Codec<Long> LONG = new Codec<>() {
        @Override
        public DataResult<Long> decode(JsonElement json) {
            return json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()
                ? DataResult.success(json.getAsLong()) : DataResult.error(() -> "Not a number: " + json);
        }

        @Override
        public DataResult<JsonElement> encode(Long value) { return DataResult.success(new JsonPrimitive(value)); }
    };

    /** A JSON object whose field names are the encoded keys, which must be strings. */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> valueCodec) {
        return new Codec<>() {
            @Override
            public DataResult<Map<K, V>> decode(JsonElement json) {
                if (!json.isJsonObject()) return DataResult.error(() -> "Not a map: " + json);
                Map<K, V> map = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                    DataResult<K> key = keyCodec.decode(new JsonPrimitive(entry.getKey()));
                    if (key.isError()) return DataResult.error(() -> key.errorMessage().orElse(""));
                    DataResult<V> value = valueCodec.decode(entry.getValue());
                    if (value.isError()) return DataResult.error(() -> value.errorMessage().orElse(""));
                    map.put(key.result().orElseThrow(), value.result().orElse(null));
                }
                return DataResult.success(map);
            }

            @Override
            public DataResult<JsonElement> encode(Map<K, V> map) {
                JsonObject object = new JsonObject();
                for (Map.Entry<K, V> entry : map.entrySet()) {
                    DataResult<JsonElement> key = keyCodec.encode(entry.getKey());
                    if (key.isError()) return key;
                    JsonElement keyJson = key.result().orElseThrow();
                    if (!keyJson.isJsonPrimitive()) return DataResult.error(() -> "Map key is not a string: " + keyJson);
                    DataResult<JsonElement> value = valueCodec.encode(entry.getValue());
                    if (value.isError()) return value;
                    object.add(keyJson.getAsString(), value.result().orElseThrow());
                }
                return DataResult.success(object);
            }
        };
    }
}
