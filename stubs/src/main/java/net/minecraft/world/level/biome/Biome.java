// Stand-in for Minecraft's net.minecraft.world.level.biome.Biome: only what this project uses (see README).
package net.minecraft.world.level.biome;

/** A biome; nothing of it is read, since there is no world generation or tinting here. */
public class Biome {
    public Biome() {}
}
