// Stand-in for Fabric Loader's net.fabricmc.api.EnvType: only what this project uses (see README).
package net.fabricmc.api;

/** Which side the game runs as. */
public enum EnvType {
    CLIENT,
    SERVER
}
