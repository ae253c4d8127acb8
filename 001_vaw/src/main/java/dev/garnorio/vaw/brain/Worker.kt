package dev.garnorio.vaw.brain

import dev.garnorio.vaw.logic.animal.GivenUpAnimals
import java.util.HashMap
import java.util.UUID
import net.minecraft.core.BlockPos
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * Per-villager scratch state for the work brain: the task he is carrying out, and the
 * clocks and flags it hangs on.
 */
class Worker {
    /** The task he is carrying out, if any. */
    var task: Task? = null

    /** Game time of the next decision. */
    var nextDecision = 0L
    /**
     * Read through WorkContext.working.
     */
    var working = false
    var shiftTripPending = false

    /** Game time his shift ended. */
    var shiftEndedAt = 0L

    /** Whether storage was found blocked. */
    var storageBlocked = false

    /** The fisherman's claimed spot, and when it was last checked. */
    var fishingSpot: FishingSpot? = null
    /**
     * Null means the spot has not been checked yet.
     */
    var fishingSpotCheckedAt: Long? = null

    /** Rest still owed. */
    var restOwed = 0.0

    /** Walking speed multiplier. */
    var pace = 1.0

    /** Closest he has come on his current walk, and when that last shrank. */
    var walkClosest = Double.MAX_VALUE
    /**
     * walkClosest starts at Double.MAX_VALUE, so the first measured distance always counts as
     * progress.
     */
    var walkProgressAt = 0L

    /** Where and since when he has stood still without arriving, if he is. */
    var standingAt: Vec3? = null
    /**
     * Meaningful only while standingAt is not null.
     */
    var standingSince = 0L

    /** The current job plan, if any. */
    var plan: JobPlan? = null

    /** Positions skipped until the given game time. */
    val skipUntil = HashMap<BlockPos, Long>()

    /** Animals given up on for a while. */
    val givenUp = GivenUpAnimals<UUID>()

    /**
     * A position with no entry is never skipped. The skip ends at the stored time itself: stored
     * 100 skips at 99 but not at 100.
     */
    fun skipped(pos: BlockPos, now: Long) = (skipUntil[pos] ?: Long.MIN_VALUE) > now
    /**
     * Looked up by the animal's UUID, not by the entity object.
     */
    fun gaveUpOn(animal: LivingEntity, now: Long) = givenUp.isOff(animal.uuid, now)
}
