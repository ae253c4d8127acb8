package dev.garnorio.vaw.logic.animal

/**
 * How far a pen reaches past the work range, and how long a probe toward a pen is measured.
 */
object PenGate {
    /** Margin added past the work range. */
    const val PEN = 8

    /** Ceiling on the search reach. */
    const val CAP = 32

    /** The shortest probe length. */
    const val PROBE_MIN = 32

    /** The work range plus the pen margin, capped at [CAP]. */
    fun searchReach(workRange: Int): Int = minOf(workRange + PEN, CAP)

    /** The distance plus the pen margin, at least [PROBE_MIN]. */
    fun probeLength(distance: Double): Int = maxOf(PROBE_MIN, distance.toInt() + PEN)
}
