package dev.garnorio.vaw.world

import dev.garnorio.vaw.config.CoreConfig
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.level.pathfinder.PathType

/**
 * Keeps villagers from pathing through water.
 */
object DryFeet {

    /**
     * Sets the villager's water pathfinding malus to the configured one, if it is not already.
     */
    fun keepOutOfWater(villager: Villager) {
        val malus = CoreConfig.get(CoreConfig.WATER_AVOIDANCE).toFloat()
        if (villager.getPathfindingMalus(PathType.WATER) != malus) {
            villager.setPathfindingMalus(PathType.WATER, malus)
        }
    }
}
