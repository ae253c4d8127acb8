// Stand-in for Minecraft's net.minecraft.world.entity.EntitySpawnReason: only what this project uses (see README).
package net.minecraft.world.entity;

/** Why an entity is being made. */
public enum EntitySpawnReason {
    TRIGGERED,
    BREEDING,
    CONVERSION
}
