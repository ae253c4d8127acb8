package dev.garnorio.vaw.world

import java.util.HashMap
import java.util.UUID
import java.util.concurrent.CompletableFuture

import net.minecraft.core.BlockPos
import net.minecraft.core.SectionPos
import net.minecraft.server.level.ServerLevel

/**
 * "Is the light at this position fully computed?" — asked through
 * [net.minecraft.world.level.lighting.LevelLightEngine.waitForPendingTasks],
 * whose future completes once the pending light work for the chunk column is done.
 * One pending request is kept per asker.
 */
object SettledLight {

    /**
     * Whether the light work for the chunk column containing [pos] has finished:
     * enqueues a request and reports not-yet if none is pending for this position.
     */
    fun caughtUp(level: ServerLevel, who: UUID, pos: BlockPos): Boolean {
        val now = level.gameTime
        val prev = asked[who]
        // A new request starts when none exists, the position differs, or the old one is older
        // than VISIT_TICKS. The first call for a position therefore always reports false.
        if (prev == null || prev.pos != pos || now - prev.at > VISIT_TICKS) {
            val chunkX = SectionPos.blockToSectionCoord(pos.x)
            val chunkZ = SectionPos.blockToSectionCoord(pos.z)
            // The position is copied as immutable because a caller may pass a mutable one.
            asked[who] = Asked(pos.immutable(), level.chunkSource.lightEngine.waitForPendingTasks(chunkX, chunkZ), now)
            return false
        }
        if (!prev.done.isDone) return false
        // Cleared on success, so the next call for the same position enqueues a fresh request.
        asked.remove(who)
        return true
    }

    /** Drop the pending request for [who]. */
    fun forget(who: UUID) {
        asked.remove(who)
    }

    private class Asked(val pos: BlockPos, val done: CompletableFuture<*>, val at: Long)

    private val asked = HashMap<UUID, Asked>()

    /** How long a request stays valid for the same position, in ticks. */
    private const val VISIT_TICKS = 200L

    fun clear() { asked.clear() }
}
