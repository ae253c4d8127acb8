// Stand-in for Minecraft's net.minecraft.world.level.CollisionGetter: only what this project uses (see README).
package net.minecraft.world.level;

/** Something path finding and collision checks can read blocks from. */
public interface CollisionGetter extends BlockGetter {
}
