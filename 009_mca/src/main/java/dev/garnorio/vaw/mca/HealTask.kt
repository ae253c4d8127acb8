/*
 * Sends a wounded guard to a standing spot at the infirmary and, on arrival, drinks repeatedly
 * until healed or until a drink fails, awarding progress if any drink worked.
 */
package dev.garnorio.vaw.mca

import dev.garnorio.vaw.api.VawApi
import net.conczin.mca.entity.VillagerEntityMCA
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel

/**
 * A wounded guard walks to the infirmary and drinks there until healed or nothing is left.
 */
class HealTask : GuardErrand<BlockPos>() {

    override fun choose(level: ServerLevel, guard: VillagerEntityMCA): BlockPos? {
        val infirmary = VawApi.infirmary ?: return null
        if (!infirmary.needsHealing(guard)) return null
        return infirmary.standFor(level, guard, 48)
    }

    override fun where(target: BlockPos) = target

    override fun arrive(guard: VillagerEntityMCA, target: BlockPos) {
        val infirmary = VawApi.infirmary ?: return
        val level = guard.level() as? ServerLevel ?: return
        // Starts true so the loop makes at least one attempt whenever the guard still needs
        // healing.
        var drank = true
        var any = false
        while (drank && infirmary.needsHealing(guard)) {
            drank = infirmary.drink(level, guard, target)
            any = any || drank
        }
        // Awarded only when at least one drink succeeded, so a guard who arrives already healed
        // earns nothing.
        if (any) Progress.award(level, Progress.PATCHED_UP, guard) { VawApi.advancements?.workerAt(level, target) }
    }
}
