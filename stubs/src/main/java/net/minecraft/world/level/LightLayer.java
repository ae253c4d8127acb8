// Stand-in for Minecraft's net.minecraft.world.level.LightLayer: only what this project uses (see README).
package net.minecraft.world.level;

/** The two kinds of light: from the sky and from blocks. */
public enum LightLayer {
    SKY,
    BLOCK
}
