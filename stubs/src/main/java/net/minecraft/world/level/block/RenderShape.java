// Stand-in for Minecraft's net.minecraft.world.level.block.RenderShape: only what this project uses (see README).
package net.minecraft.world.level.block;

/** Whether a block is drawn from its model or not drawn at all. */
public enum RenderShape {
    INVISIBLE,
    MODEL
}
