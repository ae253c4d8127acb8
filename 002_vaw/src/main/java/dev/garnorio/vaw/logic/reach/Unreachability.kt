package dev.garnorio.vaw.logic.reach

/**
 * Whether a negative verdict on a node is still current.
 *
 * Under a clock that runs, a verdict holds for the day it was reached on; otherwise it holds until a cooldown has
 * passed since the tick it was reached on.
 */
public object Unreachability {

    /**
     * Under a running clock any later day ends the verdict; otherwise, found at tick 100 with
     * cooldown 20, it stays off through tick 119.
     */
    public fun stillOff(found: Found, day: Long, now: Long, clockRuns: Boolean, cooldownTicks: Long): Boolean =
        if (clockRuns) found.day == day else now - found.at < cooldownTicks

    /** When a verdict was reached: the day under a clock that runs, the tick it was reached on otherwise. */
    public data class Found(val day: Long, val at: Long)
}
