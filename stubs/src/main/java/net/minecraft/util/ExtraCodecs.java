// Stand-in for Minecraft's net.minecraft.util.ExtraCodecs: only what this project uses (see README).
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

/** Codecs beyond the basic ones. */
public final class ExtraCodecs {
    private ExtraCodecs() {}

    /** An int above zero. */
    public static final Codec<Integer> POSITIVE_INT = new Codec<>() {
        @Override
        public DataResult<Integer> decode(JsonElement json) {
            return Codec.INT.decode(json).flatMap(i -> i > 0 ? DataResult.success(i) : DataResult.error(() -> "Value must be positive: " + i));
        }

        @Override
        public DataResult<JsonElement> encode(Integer value) {
            return value > 0 ? Codec.INT.encode(value) : DataResult.error(() -> "Value must be positive: " + value);
        }
    };
}
