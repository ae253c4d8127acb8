// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueOutput: only what this project uses (see README).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

/** Data being saved: values by name. */
public interface ValueOutput {
    /** Saves {@code value} under {@code key}, written with {@code codec}. */
    <T> void store(String key, Codec<T> codec, T value);
}
