package dev.garnorio.vaw.logic.work

import kotlin.math.max

/**
 * Convert a job's productivity into a steady work/rest duty cycle with no
 * randomness: each work tick adds owed rest, each rest tick pays one off.
 */
object WorkPace {
    /**
     * Whether a villager at [productivity] ever works their workstation.
     *
     * Zero productivity means the villager never takes on work at all.
     */
    fun takesOnWork(productivity: Double): Boolean = productivity > 0.0

    /** Ticks of rest owed per one tick of work, in [0, ∞). */
    fun restPerWorkTick(productivity: Double): Double {
        // Clamping to [0, 1] means out-of-range productivity behaves like the nearest end instead
        // of giving a negative or wrong ratio.
        val p = productivity.coerceIn(0.0, 1.0)
        // For example, p = 0.25 gives 0.75 / 0.25 = 3 rest ticks per work tick, so one tick in
        // four is work.
        return if (p >= 1.0) 0.0 else if (p <= 0.0) Double.POSITIVE_INFINITY else (1.0 - p) / p
    }

    /** Owed-rest balance after one tick: work adds, rest drains. */
    fun owedAfterTick(owed: Double, productivity: Double, working: Boolean): Double =
        if (working) owed + restPerWorkTick(productivity) else max(0.0, owed - 1.0)

    /** A break of [breakTicks] is due once the rest owed covers it. */
    fun breakDue(owed: Double, breakTicks: Int): Boolean = owed >= breakTicks
}
