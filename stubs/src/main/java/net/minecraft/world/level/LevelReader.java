// Stand-in for Minecraft's net.minecraft.world.level.LevelReader: only what this project uses (see README).
package net.minecraft.world.level;

/**
 * A read-only view of a level. Kept an interface with no members of its own, because the mod
 * implements it by Kotlin delegation ({@code LevelReader by level}).
 */
public interface LevelReader extends BlockGetter {
}
