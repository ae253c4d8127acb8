// Stand-in for Minecraft's net.minecraft.world.level.material.PushReaction: only what this project uses (see README).
package net.minecraft.world.level.material;

/** What a piston does with a block: push it normally, or not move it at all. */
public enum PushReaction {
    NORMAL,
    IMMOVEABLE
}
