/*
 * Records the day and game tick at which each block position proved unreachable, and answers
 * whether it should still be skipped, given the day, the clock rule and the configured cooldown.
 */
package dev.garnorio.vaw.brain

import dev.garnorio.vaw.config.CoreConfig
import dev.garnorio.vaw.logic.reach.Unreachability
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.gamerules.GameRules

/**
 * Remembers which blocks a villager couldn't walk to.
 */
class Unreachable {
    private val found = HashMap<BlockPos, Unreachability.Found>()

    /**
     * Marking a position again overwrites its earlier record.
     */
    fun mark(level: ServerLevel, pos: BlockPos) {
        found[pos] = Unreachability.Found(Reach.day(level), level.gameTime)
    }

    fun isOff(level: ServerLevel, pos: BlockPos): Boolean {
        val since = found[pos] ?: return false
        val off = Unreachability.stillOff(
            found = since,
            day = Reach.day(level),
            now = level.gameTime,
            clockRuns = level.gameRules.get(GameRules.ADVANCE_TIME),
            cooldownTicks = CoreConfig.get(CoreConfig.UNREACHABLE_COOLDOWN_TICKS).toLong(),
        )
        // Expired entries are dropped only here, so the map shrinks only when queried.
        if (!off) found.remove(pos)
        return off
    }
}
