// Stand-in for Fabric API's net.fabricmc.fabric.api.resource.v1.pack.PackActivationType: only what this project uses (see README).
package net.fabricmc.fabric.api.resource.v1.pack;

/** Whether a built-in pack starts enabled. */
public enum PackActivationType {
    DEFAULT_ENABLED
}
