// Stand-in for Minecraft's net.minecraft.world.level.storage.ValueInput: only what this project uses (see README).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;

/** Saved data being loaded: values by name. */
public interface ValueInput {
    /** The value saved under {@code key}, read with {@code codec}; empty when there is none or it does not read. */
    <T> Optional<T> read(String key, Codec<T> codec);
}
