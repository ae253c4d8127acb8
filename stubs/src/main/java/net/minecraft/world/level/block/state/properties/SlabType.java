// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.SlabType: only what this project uses (see README).
package net.minecraft.world.level.block.state.properties;

/** Where a slab sits in its block. */
public enum SlabType {
    TOP, BOTTOM, DOUBLE
}
