// Stand-in for Minecraft's net.minecraft.world.entity.Pose: only what this project uses (see README).
package net.minecraft.world.entity;

/** How an entity holds its body. */
public enum Pose {
    STANDING,
    SLEEPING
}
