// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: only what this project uses (see README).
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

/** The registries a level can see; the plain one is the built-in registries. */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILT_IN = new RegistryAccess() {};

    /** The registry with that key; throws when there is none. */
    default <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return this.<T>lookup(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }
}
