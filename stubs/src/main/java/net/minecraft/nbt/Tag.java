// Stand-in for Minecraft's net.minecraft.nbt.Tag: only what this project uses (see README).
package net.minecraft.nbt;

/** A saved value. */
public interface Tag {
    Tag copy();
}
