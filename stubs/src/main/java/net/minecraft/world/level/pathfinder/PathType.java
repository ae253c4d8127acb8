// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathType: only what this project uses (see README).
package net.minecraft.world.level.pathfinder;

/** What a mob finds at a path node: open air, ground to walk on, a wall, water, hazards. */
public enum PathType {
    BLOCKED,
    OPEN,
    WALKABLE,
    TRAPDOOR,
    POWDER_SNOW,
    ON_TOP_OF_POWDER_SNOW,
    ON_TOP_OF_TRAPDOOR,
    FIRE,
    FIRE_IN_NEIGHBOR,
    DAMAGING,
    DAMAGING_IN_NEIGHBOR,
    DAMAGE_CAUTIOUS,
    STICKY_HONEY,
    WATER,
    WATER_BORDER,
    LAVA
}
