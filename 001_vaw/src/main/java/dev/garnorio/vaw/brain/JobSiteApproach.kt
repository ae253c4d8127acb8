package dev.garnorio.vaw.brain

import dev.garnorio.vaw.logic.reach.JobSiteSearch
import dev.garnorio.vaw.mixin.BehaviorAccessor

import kotlin.jvm.optionals.getOrNull

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.behavior.Behavior
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.memory.WalkTarget
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.level.pathfinder.Path

/**
 * Steers a villager walking to a potential jobsite to a spot within the site's reach
 */
object JobSiteApproach {

    /**
     * While the villager is still out of reach of its potential jobsite, retargets its walk to
     * the end of its current path or to a fresh path ending beside the site
     */
    fun onWalkToPotentialJobSite(
        villager: Villager,
        level: ServerLevel,
        walk: Behavior<*>,
        now: Long,
    ) {
        val brain = villager.brain
        val site = brain.getMemory(MemoryModuleType.POTENTIAL_JOB_SITE).getOrNull() ?: return
        if (site.dimension() != level.dimension()) return
        val pos = site.pos()
        val type = level.poiManager.getType(pos).getOrNull() ?: return
        val reach = type.value().validRange()
        // Within the site's valid range by Manhattan distance the walk is left alone, so nothing
        // is retargeted once the villager is close enough.
        if (villager.blockPosition().distManhattan(pos) <= reach) return
        val walkTarget = brain.getMemory(MemoryModuleType.WALK_TARGET).getOrNull() ?: return
        val speed = walkTarget.speedModifier

        // Reusing a path that already ends near the site keeps the villager from repathing on
        // every call.
        val following = following(villager, pos, reach)
        if (following != null) {
            brain.setMemory(MemoryModuleType.WALK_TARGET, WalkTarget(following, speed, 0))
            return
        }

        // A fresh path is only searched when JobSiteSearch.searchesAt accepts how long the walk
        // has run, which limits path searches.
        if (!JobSiteSearch.searchesAt(walked(walk, now))) return
        val path = beside(villager, pos, reach) ?: return
        // beside only returns paths with a non-null end node, so this cannot throw.
        val end = path.endNode!!
        brain.setMemory(MemoryModuleType.WALK_TARGET, WalkTarget(end.asBlockPos(), speed, 0))
        // Start walking the new path right away
        villager.navigation.moveTo(path, speed)
    }

    /**
     * How long the walk behavior has been running
     */
    private fun walked(walk: Behavior<*>, now: Long): Long {
        val run = walk as BehaviorAccessor
        // Start time is the end timestamp minus the max duration: end 1300, max 300 gives start
        // 1000, so at now 1100 the walk has run 100.
        return now - (run.vawEndTimestamp() - run.vawMaxDuration())
    }

    /**
     * The end of the path the villager is already following, if that path is not done and ends
     * within [reach] of [pos] but not on it
     */
    private fun following(villager: Villager, pos: BlockPos, reach: Int): BlockPos? {
        val current = villager.navigation.path ?: return null
        if (current.isDone) return null
        val end = current.endNode ?: return null
        val goal = end.asBlockPos() ?: return null
        return goal.takeIf { it != pos && it.distManhattan(pos) <= reach }
    }

    /**
     * A reachable path to within [reach] of [pos], or null
     */
    private fun beside(villager: Villager, pos: BlockPos, reach: Int): Path? {
        val path = villager.navigation.createPath(setOf(pos), reach) ?: return null
        // A path that cannot reach, or was built for another target, is dropped rather than walked
        // partway.
        return path.takeIf { it.canReach() && it.target == pos && it.endNode != null }
    }
}
