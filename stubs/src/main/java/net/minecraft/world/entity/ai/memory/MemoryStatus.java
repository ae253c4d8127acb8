// Stand-in for Minecraft's net.minecraft.world.entity.ai.memory.MemoryStatus: only what this project uses (see README).
package net.minecraft.world.entity.ai.memory;

/** What a behaviour asks of a memory before it may start. */
public enum MemoryStatus {
    VALUE_PRESENT,
    VALUE_ABSENT,
    REGISTERED
}
