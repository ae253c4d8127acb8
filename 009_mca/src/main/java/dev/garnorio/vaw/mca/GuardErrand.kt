package dev.garnorio.vaw.mca

import com.google.common.collect.ImmutableMap
import net.conczin.mca.entity.VillagerEntityMCA
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.behavior.Behavior
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.ai.memory.MemoryStatus
import net.minecraft.world.entity.ai.memory.WalkTarget

/**
 * A guard's errand: [choose] a target, walk to [where] it is, and [arrive] there.
 *
 * It starts only while the guard has no walk target of its own, so one errand walks at a time,
 * and gives up when the walk takes longer than [DURATION] ticks.
 */
abstract class GuardErrand<T : Any> : Behavior<VillagerEntityMCA>(
    ImmutableMap.of(MemoryModuleType.WALK_TARGET, MemoryStatus.VALUE_ABSENT), DURATION,
) {
    private var target: T? = null
    private var walk: WalkTarget? = null

    /** What to walk to now, or null to stay put. */
    abstract fun choose(level: ServerLevel, guard: VillagerEntityMCA): T?

    abstract fun where(target: T): BlockPos

    /** Done once the guard stands by the target. */
    abstract fun arrive(guard: VillagerEntityMCA, target: T)

    override fun checkExtraStartConditions(level: ServerLevel, guard: VillagerEntityMCA): Boolean {
        target = choose(level, guard)
        return target != null
    }

    override fun start(level: ServerLevel, guard: VillagerEntityMCA, now: Long) {
        val to = target ?: return
        walk = WalkTarget(where(to), SPEED, REACH).also { guard.brain.setMemory(MemoryModuleType.WALK_TARGET, it) }
    }

    override fun canStillUse(level: ServerLevel, guard: VillagerEntityMCA, now: Long): Boolean = target != null

    override fun tick(level: ServerLevel, guard: VillagerEntityMCA, now: Long) {
        val to = target ?: return
        if (guard.blockPosition().distManhattan(where(to)) > REACH) return
        target = null
        arrive(guard, to)
    }

    override fun stop(level: ServerLevel, guard: VillagerEntityMCA, now: Long) {
        target = null
        // Only the walk this errand set is called off.
        if (guard.brain.getMemory(MemoryModuleType.WALK_TARGET).orElse(null) === walk) {
            guard.brain.eraseMemory(MemoryModuleType.WALK_TARGET)
        }
        walk = null
    }

    private companion object {
        const val DURATION = 1200
        const val SPEED = 0.6f
        /** Blocks (counted along the axes) from the target that count as there. */
        const val REACH = 1
    }
}
