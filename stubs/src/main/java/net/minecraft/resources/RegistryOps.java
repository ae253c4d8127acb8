// Stand-in for Minecraft's net.minecraft.resources.RegistryOps: only what this project uses (see README).
package net.minecraft.resources;

/** Only the nested lookup type is used, as the parameter of resource-condition tests. */
public final class RegistryOps {
    private RegistryOps() {}

    /** Gives resource conditions access to registries; nothing here reads it. */
    public interface RegistryInfoLookup {}
}
