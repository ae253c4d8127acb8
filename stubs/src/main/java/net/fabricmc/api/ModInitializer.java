// Stand-in for Fabric Loader's net.fabricmc.api.ModInitializer: only what this project uses (see README).
package net.fabricmc.api;

/** A mod's common entry point; the host calls it once at start-up. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
