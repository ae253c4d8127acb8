package dev.garnorio.vaw.more.logic.chef

/** The work shift of the stove, in ticks of the day clock. */
object StoveHours {

    const val WORK_STARTS = 2000L
    const val WORK_ENDS = 9000L
    const val DAY = 24000L

    /** How much work time is left, or null when [clock] is outside the shift. */
    fun workLeft(clock: Long): Long? {
        // floorMod keeps negative clocks in 0 until DAY, so -1000 becomes 23000.
        val time = Math.floorMod(clock, DAY)
        // The end is exclusive: 2000 leaves 7000, and 9000 gives null.
        return if (time in WORK_STARTS until WORK_ENDS) WORK_ENDS - time else null
    }

    /**
     * The batch a skillet takes on: as much of [wanted] as [left] ticks can cook
     * at [perItem] ticks each, or all of it when there is no limit.
     */
    fun skilletBatch(wanted: Int, perItem: Int, left: Long?): Int =
        if (left == null || perItem <= 0) wanted else minOf(wanted.toLong(), left / perItem).toInt()
}
