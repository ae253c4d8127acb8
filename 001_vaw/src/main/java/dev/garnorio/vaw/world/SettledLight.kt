package dev.garnorio.vaw.world

import net.minecraft.core.BlockPos
import net.minecraft.core.SectionPos
import net.minecraft.server.level.ServerLevel
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.CompletableFuture

/**
 * Whether the light engine has processed its pending work around a position.
 *
 * The first ask queues a wait for the pending light tasks in that chunk; later asks about
 * the same position answer true once that wait has finished.
 */
object SettledLight {

    /** The wait queued for each asker. */
    private val asked = HashMap<UUID, Asked>()

    /** Longer than this between asks, and the wait is queued afresh. */
    private const val VISIT_GAP_TICKS = 60L

    /**
     * Answers false on the first ask and until the wait finishes, then true once.
     */
    fun caughtUp(level: ServerLevel, who: UUID, pos: BlockPos): Boolean {
        val gameTime = level.gameTime
        val ask = asked[who]
        // A new position, or a gap above 60 ticks, queues a new wait. Asked at tick 100 and again
        // at 161, it starts over.
        if (ask == null || ask.pos != pos || gameTime - ask.seen > VISIT_GAP_TICKS) {
            val done = level.chunkSource.lightEngine.waitForPendingTasks(
                SectionPos.blockToSectionCoord(pos.x), SectionPos.blockToSectionCoord(pos.z),
            )
            asked[who] = Asked(pos.immutable(), done, gameTime)
            return false
        }
        ask.seen = gameTime
        if (!ask.done.isDone) return false

        // Dropped after answering true, so the next ask queues a fresh wait.
        asked.remove(who)
        return true
    }

    fun forget(who: UUID) { asked.remove(who) }

    fun clear() { asked.clear() }

    /** The position asked about, its pending wait, and the tick it was last asked about. */
    private class Asked(val pos: BlockPos, val done: CompletableFuture<*>, var seen: Long)
}
