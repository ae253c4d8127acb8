package dev.garnorio.vaw.brain

import dev.garnorio.vaw.attach.Tools

import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.monster.zombie.Zombie
import net.minecraft.world.entity.npc.villager.Villager

/**
 * Handles a villager turning into another kind of mob: drops its tools and,
 * for zombie conversions, releases its POIs.
 */
object Conversions {

    fun onConverted(previous: Mob, converted: Mob) {
        // Only a villager becoming some other kind of mob is handled.
        if (previous !is Villager || converted is Villager) {
            return
        }
        // Nothing is done off the server level.
        val level = previous.level() as? ServerLevel ?: return

        // Only zombie conversions release the villager's POIs.
        if (converted is Zombie) {
            previous.releaseAllPois()
        }

        // Drop carried tools rather than passing them to the converted mob.
        Tools.dropOnDeath(previous, level)
        // Both tool stores are dropped so none reach the converted mob.
        WorkService.dropCarriedTools(previous, level)
    }

    /**
     * Releases home, job site, potential job site and meeting point.
     */
    private fun Villager.releaseAllPois() {
        releasePoi(MemoryModuleType.HOME)
        releasePoi(MemoryModuleType.JOB_SITE)
        releasePoi(MemoryModuleType.POTENTIAL_JOB_SITE)
        releasePoi(MemoryModuleType.MEETING_POINT)
    }
}
