// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.ChestType: only what this project uses (see README).
package net.minecraft.world.level.block.state.properties;

/** A chest alone or one half of a double chest. */
public enum ChestType {
    SINGLE, LEFT, RIGHT
}
