package dev.garnorio.vaw.more.common

import net.minecraft.core.BlockPos
import net.minecraft.core.GlobalPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.phys.AABB

/**
 * Who currently holds a work site, asked of the villagers nearby rather than
 * of a cache.
 */
object JobSiteHolders {

    /** Search radius around a site, in blocks. */
    const val RANGE = 48

    /** The first living villager nearby whose job site is [pos], if any. */
    fun holder(level: ServerLevel, pos: BlockPos): Villager? {
        // The unit cube grown by 48 on every side; a holder farther away than that is not found.
        val box = AABB(pos).inflate(RANGE.toDouble())
        return level.getEntitiesOfClass(Villager::class.java, box) {
            it.isAlive && holds(it, MemoryModuleType.JOB_SITE, pos)
        }.firstOrNull()
    }

    /**
     * Someone other than [self] holding, or heading to hold, [pos].
     */
    fun claimed(level: ServerLevel, pos: BlockPos, self: Villager): Boolean {
        val box = AABB(pos).inflate(RANGE.toDouble())
        // Holding, or heading to hold: the job site or the potential job site.
        return level.getEntitiesOfClass(Villager::class.java, box) {
            // The asking villager is excluded so its own claim never counts against it.
            it !== self && it.isAlive &&
                (holds(it, MemoryModuleType.JOB_SITE, pos) || holds(it, MemoryModuleType.POTENTIAL_JOB_SITE, pos))
        }.isNotEmpty()
    }

    private fun holds(villager: Villager, type: MemoryModuleType<GlobalPos>, pos: BlockPos): Boolean =
        villager.brain.getMemory(type).map { at(villager, pos, it) }.orElse(false)

    private fun at(villager: Villager, pos: BlockPos, global: GlobalPos): Boolean =
        global.dimension() == villager.level().dimension() && global.pos() == pos
}
