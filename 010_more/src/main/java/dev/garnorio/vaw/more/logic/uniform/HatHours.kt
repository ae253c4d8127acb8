package dev.garnorio.vaw.more.logic.uniform

/**
 * Whether a villager keeps its hat on. With [HatOff.AT_BEDTIME] the hat stays on
 * while working, comes off while sleeping, and otherwise stays on only between
 * [WORK_STARTS] and [LATEST_UP] in the day.
 */
object HatHours {

    const val WORK_STARTS = 2_000L

    const val LATEST_UP = 14_400L

    const val DAY = 24_000L

    fun wears(off: HatOff, working: Boolean, sleeping: Boolean, dayTime: Long): Boolean =
        when (off) {
            HatOff.AFTER_WORK -> working
            // Working always keeps the hat on, even while sleeping. floorMod maps any time into
            // 0..23999, so 26000 counts as 2000 and the hat is worn.
            HatOff.AT_BEDTIME -> when {
                working -> true
                sleeping -> false
                else -> Math.floorMod(dayTime, DAY) in WORK_STARTS..<LATEST_UP
            }
        }
}
