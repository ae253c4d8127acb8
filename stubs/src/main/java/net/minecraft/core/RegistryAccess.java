// Stand-in for Minecraft's net.minecraft.core.RegistryAccess: only what this project uses (see README).
package net.minecraft.core;

/** The registries a level can see; the plain one is the built-in registries. */
public interface RegistryAccess extends HolderLookup.Provider {
    RegistryAccess BUILT_IN = new RegistryAccess() {};
}
