// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BedPart: only what this project uses (see README).
package net.minecraft.world.level.block.state.properties;

/** The two halves of a bed. */
public enum BedPart {
    HEAD, FOOT
}
