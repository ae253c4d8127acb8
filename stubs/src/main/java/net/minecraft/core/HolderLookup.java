// Stand-in for Minecraft's net.minecraft.core.HolderLookup: only what this project uses (see README).
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/** Only the nested Provider is used: it hands out registries by key. */
public interface HolderLookup {
    /** Access to registries, as save and load code is given it. */
    interface Provider {
        /** The registry with that key; by default one of the built-in registries. */
        default <T> Optional<Registry<T>> lookup(ResourceKey<? extends Registry<? extends T>> key) {
            return BuiltInRegistries.byKey(key);
        }
    }
}
