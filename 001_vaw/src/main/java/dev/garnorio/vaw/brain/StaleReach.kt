package dev.garnorio.vaw.brain

import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.npc.villager.Villager

/**
 * Forgets a can't-reach-walk-target memory once the villager stands beside its
 * job site in the same dimension.
 */
object StaleReach {
    /** How close to the job site's centre counts as beside it. */
    private const val BESIDE = 2.5

    fun forget(villager: Villager, level: ServerLevel) {
        val brain = villager.brain
        // Nothing to forget.
        if (!brain.hasMemoryValue(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE)) return
        // A job site in another dimension cannot be compared by position, so the memory stays.
        val job = brain.getMemory(MemoryModuleType.JOB_SITE).orElse(null)?.takeIf { it.dimension() == level.dimension() } ?: return
        // Within 2.5 blocks of the site's centre.
        if (job.pos().closerToCenterThan(villager.position(), BESIDE)) {
            brain.eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE)
        }
    }
}
