package dev.garnorio.vaw.brain

import dev.garnorio.vaw.addon.PantryRule
import dev.garnorio.vaw.world.Containers
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.Container

/** A pantry area: the station, its home container, and the rule that bounds it. */
data class Pantry(val station: BlockPos, val container: BlockPos, val rule: PantryRule) {

    /** Every container in the area, the home container first, then the joined ones. */
    fun containers(level: ServerLevel): List<BlockPos> =
        listOf(container) + rule.joined(level, station).filter { it != container }

    /** One stock across the area's containers, joined with the home container first. */
    fun inventory(level: ServerLevel): Container? {
        // With no home container there is no stock at all, even when joined containers exist.
        val own = Containers.at(level, container) ?: return null
        // containers() always lists the home container first and filters out repeats of it, so
        // drop(1) leaves only the joined ones.
        return Containers.joined(listOf(own) + containers(level).drop(1).mapNotNull { Containers.at(level, it) })
    }
}
