// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.DoubleBlockHalf: only what this project uses (see README).
package net.minecraft.world.level.block.state.properties;

/** The two halves of a two-block-tall plant. */
public enum DoubleBlockHalf {
    UPPER, LOWER
}
