/*
 * Forwards an allay's server AI step to AllayHaulers. The call sits inside a "villagers_at_work"
 * profiler section and is counted by ModTiming. The hauler check is forwarded to AllayHaulers
 * unchanged.
 */
package dev.garnorio.vaw

import dev.garnorio.vaw.brain.AllayHaulers
import net.minecraft.server.level.ServerLevel
import net.minecraft.util.profiling.Profiler
import net.minecraft.world.entity.animal.allay.Allay

object AllayHooks {

    fun onServerAiStep(allay: Allay, level: ServerLevel) {
        val profiler = Profiler.get()
        profiler.push("villagers_at_work")
        val started = ModTiming.start()
        AllayHaulers.onServerAiStep(allay, level)
        ModTiming.stop(started)
        profiler.pop()
    }

    fun isHauler(allay: Allay): Boolean = AllayHaulers.isHauler(allay)
}
