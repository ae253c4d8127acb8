// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs: only what this project uses (see README).
package net.minecraft.network.codec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Stream codecs for common values. */
public interface ByteBufCodecs {
    /** A value sent as the JSON its codec writes. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(com.mojang.serialization.Codec<T> codec) {
        return new StreamCodec<>() {
            @Override
            public void encode(RegistryFriendlyByteBuf buffer, T value) {
                // The value goes as JSON text, where the game writes it as an NBT tag encoded with
                // the buffer's registry access.
                buffer.write(codec.encode(value).result().orElseThrow().toString());
            }

            @Override
            public T decode(RegistryFriendlyByteBuf buffer) {
                return codec.decode(com.google.gson.JsonParser.parseString((String) buffer.read())).result().orElseThrow();
            }
        };
    }

    /** A registry value, sent as its id. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> key) {
        return new StreamCodec<>() {
            private Registry<T> registry() {
                return BuiltInRegistries.<T>byKey(key).orElseThrow(() -> new IllegalStateException("Unknown registry " + key));
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, T value) {
                // The value goes as its id text and is looked up in the built-in registries, where
                // the game writes a numeric network id from the buffer's registry access.
                Identifier id = registry().getKey(value);
                if (id == null) throw new IllegalStateException("Unregistered value " + value);
                buffer.write(id.toString());
            }

            @Override
            public T decode(RegistryFriendlyByteBuf buffer) {
                return registry().getValue(Identifier.parse((String) buffer.read()));
            }
        };
    }
}
