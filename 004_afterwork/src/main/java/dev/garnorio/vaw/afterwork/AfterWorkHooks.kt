/*
 * Forwards engine callbacks about villager AI, pathfinding, trading, sleep and standing on blocks
 * to the evening components, adding only small guards of its own. The AI step clears campfires
 * first, then runs the evening logic inside a named profiler section. The two pathfinding hooks
 * return a replacement PathType, or null to leave the engine's type unchanged. The sleep checks
 * answer false for any entity that is not a villager.
 */
package dev.garnorio.vaw.afterwork

import dev.garnorio.vaw.afterwork.evening.Bedside
import dev.garnorio.vaw.afterwork.evening.Bedtime
import dev.garnorio.vaw.afterwork.evening.Campfires
import dev.garnorio.vaw.afterwork.evening.Evening
import dev.garnorio.vaw.afterwork.evening.Tables
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.util.profiling.Profiler
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.level.LevelReader
import net.minecraft.world.level.block.state.BlockState
import net.minecraft.world.level.pathfinder.PathType
import net.minecraft.world.level.pathfinder.PathfindingContext

/**
 * The engine hooks the after-work feature needs, named for what they do.
 */
object AfterWorkHooks {

    fun onServerAiStep(villager: Villager, level: ServerLevel) {
        // Runs before the profiler push, so its time is not counted under "villagers_after_work".
        Campfires.keepClear(villager)
        val profiler = Profiler.get()
        // Push and pop must stay paired around the evening step, or later profiler sections nest
        // under this one.
        profiler.push("villagers_after_work")
        Evening.onServerAiStep(villager, level)
        profiler.pop()
    }

    fun afterTick(villager: Villager) {
        // Only server-side villagers turn to face a table; client copies are skipped.
        if (villager.level() is ServerLevel) Evening.faceTable(villager)
    }

    fun onPathSearch(context: PathfindingContext, mob: Mob) {
        Campfires.searching(context, mob)
    }

    /** Campfires count as fire on a villager's path; null leaves the type as it was. */
    fun pathType(
        context: PathfindingContext,
        x: Int,
        y: Int,
        z: Int,
        type: PathType,
    ): PathType? = if (type != PathType.FIRE && Campfires.forVillager(context) &&
        Campfires.isCampfire(context.getBlockState(BlockPos(x, y, z)))
    ) PathType.FIRE else null

    /** The node type beside a campfire, or null to leave it as it was. */
    fun nodeType(
        context: PathfindingContext,
        x: Int,
        y: Int,
        z: Int,
        type: PathType,
    ): PathType? = Campfires.besideCampfire(context, x, y, z, type)

    /** Whether villagers breed only at bedtime. */
    fun breedsOnlyAtBedtime(): Boolean = Bedtime.onlyAtBedtime()

    fun keepsFromTrade(villager: Villager): Boolean = Evening.keepsFromTrade(villager)

    fun onLieDown(entity: LivingEntity) = Bedtime.onLieDown(entity)

    /**
     * A non-villager never stays up; the `is` check also smart-casts entity so it can be passed to
     * Evening.staysUp.
     */
    fun staysUp(level: ServerLevel, entity: LivingEntity): Boolean =
        entity is Villager && Evening.staysUp(entity, level)

    /**
     * Same guard as staysUp: only villagers can be held waiting at a bedside.
     */
    fun bedsideWaits(level: ServerLevel, entity: LivingEntity): Boolean =
        entity is Villager && Bedside.waits(level, entity)

    fun standsOnSlab(state: BlockState, level: LevelReader, pos: BlockPos): Boolean =
        Tables.standsOnSlab(state, level, pos)
}
