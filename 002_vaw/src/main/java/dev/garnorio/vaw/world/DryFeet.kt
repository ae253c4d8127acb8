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
        // The config value is truncated to a whole number first, so 2.7 becomes a malus of 2.0.
        val malus = (CoreConfig.get(CoreConfig.WATER_AVOIDANCE) as Number).toInt().toFloat()
        if (villager.getPathfindingMalus(PathType.WATER) != malus) {
            villager.setPathfindingMalus(PathType.WATER, malus)
        }
    }
}
