package dev.garnorio.vaw

import dev.garnorio.vaw.addon.AddOns
import dev.garnorio.vaw.binding.BindingService
import dev.garnorio.vaw.brain.ChildErrands
import dev.garnorio.vaw.brain.Haulers
import dev.garnorio.vaw.brain.Infirmary
import dev.garnorio.vaw.brain.StaleReach
import dev.garnorio.vaw.brain.ToolsToStorage
import dev.garnorio.vaw.brain.WorkService
import dev.garnorio.vaw.school.Schooling
import dev.garnorio.vaw.signal.ErrorIcon
import dev.garnorio.vaw.world.DryFeet
import net.minecraft.server.level.ServerLevel
import net.minecraft.util.profiling.Profiler
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.npc.villager.Villager

/** Hooks called around the villager's server AI step. */
object VillagerHooks {
    /** Runs before the villager's server AI step. */
    fun beforeServerAiStep(villager: Villager, level: ServerLevel) {
        BindingService.firstLook(villager, level)
        StaleReach.forget(villager, level)
    }

    /** Runs after the villager's server AI step, timed and under its own profiler section. */
    fun onServerAiStep(villager: Villager, level: ServerLevel) {
        val profiler = Profiler.get()
        profiler.push("villagers_at_work")
        val t0 = ModTiming.start()
        // Runs even when the infirmary, schooling or an add-on takes the villager.
        DryFeet.keepOutOfWater(villager)
        BindingService.onServerAiStep(villager, level)
        // Short-circuits, so the first of the infirmary, schooling or an add-on driver to claim
        // the villager wins, and the later ones are not asked this step.
        if (Infirmary.onServerAiStep(villager, level) || Schooling.onServerAiStep(villager, level) || AddOns.drive(
                villager,
                level
            )
        ) {
            // The infirmary, schooling or an add-on took the villager, so every core loop yields
            WorkService.yieldTo(villager, level)
            ToolsToStorage.yieldTo(villager, level)
            Haulers.yieldTo(villager, level)
            ChildErrands.yieldTo(villager, level)
        } else {
            // Work steps whenever the core keeps the villager. Only haulers and child errands
            // depend on tool stowing.
            WorkService.onServerAiStep(villager, level)
            // While tools are being stowed, haulers and child errands yield
            if (ToolsToStorage.onServerAiStep(villager, level)) {
                Haulers.yieldTo(villager, level)
                ChildErrands.yieldTo(villager, level)
            } else {
                Haulers.onServerAiStep(villager, level)
                ChildErrands.onServerAiStep(villager, level)
            }
        }
        // Timing stops before the section pops, so the measured span sits inside it.
        ModTiming.stop(t0)
        profiler.pop()
    }

    /** Whether [entity] is one of the mod's error icons. */
    fun isErrorIcon(entity: Entity): Boolean = ErrorIcon.isIcon(entity)
}
