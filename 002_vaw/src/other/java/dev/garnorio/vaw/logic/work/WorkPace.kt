package dev.garnorio.vaw.logic.work

import kotlin.math.ceil
import kotlin.math.max
import kotlin.ranges.coerceIn

/**
 * Pure arithmetic behind "villagers take breaks".
 *
 * Productivity is the fraction of a villager's shift spent working; the rest is
 * idle. A villager at 0.75 comes to work on about three shifts out of four and,
 * once on shift, finishes three-quarters of the usual task count before
 * knocking off. At 1.0 there is no idle time and no break.
 */
object WorkPace {
    /**
     * Whether a villager starts work. [roll] is a uniform sample in `[0, 1)`.
     *
     * `roll < productivity`, so for the same roll a higher value never gives up
     * a shift a lower one would take.
     */
    fun takesOnWork(
        productivity: Double,
        roll: Double,
    ): Boolean = roll < productivity

    /**
     * The interval between shift checks, scaled by the idle share of [productivity] —
     * a less productive villager waits longer between shifts.
     */
    fun idleTicks(
        productivity: Double,
        base: Int,
    ): Long = (base * (1.0 - clamp(productivity))).toLong()

    /**
     * How many tasks a shift runs before the villager knocks off.
     *
     * At least one: a villager who has drawn the shift works it.
     */
    fun tasksBeforeBreak(
        productivity: Double,
        base: Int,
    ): Int {
        // Out-of-range input is clamped first, so 1.5 behaves like 1.0 and -0.2 like 0.0.
        val value = clamp(productivity)
        // A fully productive villager never breaks; Int.MAX_VALUE stands for an unbounded shift.
        if (value >= 1.0) return Int.MAX_VALUE
        // Rounds up, then floors at one: base 8 at 0.3 gives ceil(2.4) = 3, and 0.0 still gives 1.
        return max(1, ceil(base * value).toInt())
    }

    /**
     * Shared with idleTicks, where base 100 at 0.25 gives 75 ticks.
     */
    private fun clamp(productivity: Double): Double = productivity.coerceIn(0.0, 1.0)
}
