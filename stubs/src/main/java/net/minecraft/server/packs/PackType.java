// Stand-in for Minecraft's net.minecraft.server.packs.PackType: only what this project uses (see README).
package net.minecraft.server.packs;

/** Which kind of pack: the stand-in only has server data packs. */
public enum PackType {
    SERVER_DATA
}
