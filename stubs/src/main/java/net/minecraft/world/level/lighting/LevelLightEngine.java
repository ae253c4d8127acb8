// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine: only what this project uses (see README).
package net.minecraft.world.level.lighting;

/** A level's light engine; only handed around to renderers here, which read nothing from it. */
public class LevelLightEngine {
    public LevelLightEngine() {}
}
