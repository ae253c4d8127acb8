// Stand-in for Fabric Loader's net.fabricmc.api.ClientModInitializer: only what this project uses (see README).
package net.fabricmc.api;

/** A mod's client entry point; the host calls it once at client start-up. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
