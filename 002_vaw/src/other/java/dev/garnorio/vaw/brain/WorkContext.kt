/*
 * Carries one villager's work inputs at a given tick into the task code, deriving the bound shelf
 * position once on construction.
 */
package dev.garnorio.vaw.brain

import dev.garnorio.vaw.logic.binding.Binding
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.world.toBlockPos
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager

/** Everything a task needs about the hiree. */
class WorkContext(
    val villager: Villager,
    val level: ServerLevel,
    val profession: Profession,
    val job: Job,
    val station: BlockPos,
    val binding: Binding.Bound,
    val worker: Worker,
    val now: Long,
) {
    val shelf: BlockPos = binding.shelf.toBlockPos()

    /**
     * Recomputed on every read, with a 2.5-block radius.
     */
    val atStation: Boolean get() = WorkService.near(villager, station, 2.5)
}
