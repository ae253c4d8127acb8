package dev.garnorio.vaw.logic.reach

/**
 * Decides on which ticks the job-site search runs.
 *
 * Pure: the caller hands in how many ticks have been walked, so nothing here
 * needs a world, a village, or the current tick.
 */
object JobSiteSearch {

    /** Ticks between successive searches. */
    const val INTERVAL_TICKS = 20L

    /** Whether a search runs after [ticksWalked] ticks. */
    fun searchesAt(ticksWalked: Long): Boolean =
        Math.floorMod(ticksWalked, INTERVAL_TICKS) == 0L
}
