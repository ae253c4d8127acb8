package dev.garnorio.vaw.brain

import net.minecraft.core.BlockPos

/** Mutable per-hiree state that doesn't belong to any single task. */
class Worker {
    var task: Task? = null
    var nextDecision = 0L
    var working = false
    /** A trip for a new shift is queued. */
    var shiftTripPending = false
    var storageBlocked = false
    /** Fisherman's fish spot, memoised; [fishingSpotCheckedAt] is when it was last looked up. */
    var fishingSpot: FishingSpot? = null
    var fishingSpotCheckedAt: Long? = null
    /** Tasks completed under the current goal. */
    var tasksDone = 0
    /** Best distance to the walk's target so far. */
    var walkClosest = Double.MAX_VALUE
    var walkProgressAt = 0L
    /** The worker's own outstanding promises. */
    var plan: JobPlan? = null
    /**
     * Tick until which a position is ignored as a target.
     */
    val skipUntil = HashMap<BlockPos, Long>()

    /**
     * A position with no entry is never skipped; an entry stops applying once now reaches its
     * tick.
     */
    fun skipped(pos: BlockPos, now: Long): Boolean = (skipUntil[pos] ?: Long.MIN_VALUE) > now
}
