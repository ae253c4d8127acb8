// Stand-in for Minecraft's net.minecraft.world.level.levelgen.Heightmap: only what this project uses (see README).
package net.minecraft.world.level.levelgen;

/** Only the nested Types is used: which blocks count when a level is asked for the height of a column. */
public class Heightmap {
    public enum Types {
        /** Any block that is not air. */
        MOTION_BLOCKING,
        /** Any block that is not air, leaves excepted. */
        MOTION_BLOCKING_NO_LEAVES
    }
}
