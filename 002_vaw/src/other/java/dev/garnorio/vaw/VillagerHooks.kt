/*
 * Runs the mod's per-villager work around the villager's server AI step. beforeServerAiStep only
 * calls BindingService.firstLook. onServerAiStep keeps the villager out of water, updates its
 * binding, then asks the infirmary whether it holds the villager. If it does, WorkService, Haulers
 * and ChildErrands each get yieldTo. Otherwise each gets its own onServerAiStep, in the same
 * order.
 */
package dev.garnorio.vaw

import dev.garnorio.vaw.binding.BindingService
import dev.garnorio.vaw.brain.ChildErrands
import dev.garnorio.vaw.brain.Haulers
import dev.garnorio.vaw.brain.Infirmary
import dev.garnorio.vaw.brain.WorkService
import dev.garnorio.vaw.signal.ErrorIcon
import dev.garnorio.vaw.world.DryFeet
import net.minecraft.server.level.ServerLevel
import net.minecraft.util.profiling.Profiler
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.npc.villager.Villager

/** Hooks into the villager's server AI step. */
object VillagerHooks {

    fun beforeServerAiStep(villager: Villager, level: ServerLevel) {
        BindingService.firstLook(villager, level)
    }

    fun onServerAiStep(villager: Villager, level: ServerLevel) {
        val profiler = Profiler.get()
        profiler.push("villagers_at_work")
        // Pairs with stop at the end, so the recorded time covers every call in between.
        val started = ModTiming.start()

        DryFeet.keepOutOfWater(villager)
        BindingService.onServerAiStep(villager, level)

        // While the infirmary has the villager, every other job yields to it.
        if (Infirmary.onServerAiStep(villager, level)) {
            WorkService.yieldTo(villager, level)
            Haulers.yieldTo(villager, level)
            ChildErrands.yieldTo(villager, level)
        } else {
            WorkService.onServerAiStep(villager, level)
            Haulers.onServerAiStep(villager, level)
            ChildErrands.onServerAiStep(villager, level)
        }

        ModTiming.stop(started)
        // Closes the section pushed above, so the profiler's push and pop stay balanced.
        profiler.pop()
    }

    fun isErrorIcon(entity: Entity): Boolean = ErrorIcon.isIcon(entity)
}
