package dev.garnorio.vaw.brain

import dev.garnorio.vaw.addon.AddOnApi
import dev.garnorio.vaw.logic.binding.Binding
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.world.toBlockPos
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager

/**
 * Everything a behavior needs about one work pass: the villager, his profession and job,
 * his station and binding, and his worker state.
 */
@AddOnApi
class WorkContext(
    val villager: Villager,
    val level: ServerLevel,
    val profession: Profession,
    val job: Job,
    val station: BlockPos,
    val binding: Binding.Bound,
    internal val worker: Worker,
    val now: Long,
) {
    /** The binding's shelf as a block position. */
    val shelf: BlockPos = binding.shelf.toBlockPos()

    /** Game time of the last decision; starts at [now]. */
    internal var decidedAt = now

    /** True within 2.5 blocks of the station. */
    val atStation: Boolean get() = WorkService.near(villager, station, 2.5)

    /** True while the worker is working. */
    val working: Boolean get() = worker.working
    /**
     * Reads and writes the worker's plan, so a change made here outlives this context.
     */
    var plan: JobPlan?
        get() = worker.plan
        set(value) { worker.plan = value }
}
