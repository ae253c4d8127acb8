package dev.garnorio.vaw.afterwork.logic

import kotlin.random.Random

/** When work ends and the night begins. */
object EveningHours {
    /**
     * Tick marks within one DAY. Callers reduce times with floorMod first, so negative or
     * multi-day clocks wrap.
     */
    const val WORK_ENDS = 9_000L
    const val WORK_STARTS = 2_000L
    const val BEDTIME = 12_000L
    const val DAY = 24_000L

    /** A clock step larger than this is taken as a jump rather than ordinary ticking. */
    private const val JUMP_TICKS = 20L

    /** How far past [BEDTIME] a villager's own bedtime may fall. */
    const val BEDTIME_SPREAD = 1_200L

    /**
     * Whether it is evening for a villager: always during a meeting, otherwise only when idle
     * between [WORK_ENDS] and [BEDTIME].
     */
    fun evening(meeting: Boolean, idle: Boolean, dayTime: Long): Boolean =
        meeting || (idle && Math.floorMod(dayTime, DAY) in WORK_ENDS until BEDTIME)

    /** Whether the time of day is at or past [BEDTIME]. */
    fun night(dayTime: Long): Boolean = Math.floorMod(dayTime, DAY) >= BEDTIME

    /**
     * Whether the clock jumped by more than [JUMP_TICKS] from evening or night to a time that is
     * neither.
     */
    fun sleptThrough(last: Long, now: Long): Boolean =
        now - last > JUMP_TICKS && (eveningClock(last) || night(last)) && !eveningClock(now) && !night(now)

    /** The bedtime for [seed] on the day the clock stands at [dayTime]; fixed per seed and day. */
    fun ownBedtime(seed: Long, dayTime: Long): Long {
        // floorDiv numbers the day, so negative times fall on day -1 rather than 0.
        val night = Math.floorDiv(dayTime, DAY)
        // Same seed and day always give the same draw. The bound is inclusive of the spread, so
        // bedtimes run from 12000 to 13200.
        return BEDTIME + Random(seed * 31 + night).nextLong(BEDTIME_SPREAD + 1)
    }

    /** Whether it is past [BEDTIME] but still before [bedtime]. */
    fun upLate(dayTime: Long, bedtime: Long): Boolean = Math.floorMod(dayTime, DAY) in BEDTIME until bedtime

    /**
     * The same clock window as evening, without the meeting or idle conditions. sleptThrough only
     * counts forward jumps, since a backward step is never above JUMP_TICKS.
     */
    fun eveningClock(dayTime: Long): Boolean = Math.floorMod(dayTime, DAY) in WORK_ENDS until BEDTIME
    fun workingHours(dayTime: Long): Boolean = Math.floorMod(dayTime, DAY) in WORK_STARTS until WORK_ENDS
}
