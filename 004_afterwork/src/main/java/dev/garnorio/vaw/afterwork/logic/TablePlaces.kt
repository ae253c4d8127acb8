package dev.garnorio.vaw.afterwork.logic

import kotlin.math.abs

/**
 * Where the places around an occupied place are.
 */
internal object TablePlaces {

    data class Pos(val x: Int, val y: Int, val z: Int)

    /** How far a seat's height may be from half a block below the top and still fit. */
    const val TOLERANCE: Double = 0.25

    /** The greatest height that still counts as room between two places. */
    const val ROOM_HEIGHT: Double = 1.0 / 16.0

    /**
     * Fits when the seat is about half a block below the top. Top 1.0 with seat 0.5 gives 0; seat
     * 0.8 gives 0.3, too far.
     */
    fun fits(top: Double, seatHeight: Double): Boolean =
        abs(top - seatHeight - 0.5) <= TOLERANCE

    /** A little slack over [ROOM_HEIGHT] for rounding. */
    fun isRoom(height: Double): Boolean = height <= 0.062501

    /** The four sides the places sit in, in the order they are looked. */
    private val SIDES = listOf(0 to -1, 1 to 0, 0 to 1, -1 to 0)

    /**
     * The places across the table from [from], one per side at most.
     *
     * On each side the place right beside [from] is taken if [isOther] accepts it; otherwise
     * the place [SEAT_DISTANCE] along is taken if the one between is room and [isOther]
     * accepts the far one. Diagonals are not looked at.
     */
    fun across(from: Pos, isOther: (Pos) -> Boolean, isRoom: (Pos) -> Boolean): List<Pos> =
        SIDES.mapNotNull { (dx, dz) ->
            val beside = Pos(from.x + dx, from.y, from.z + dz)
            val other = Pos(from.x + dx * SEAT_DISTANCE, from.y, from.z + dz * SEAT_DISTANCE)
            when {
                // A place right beside wins, and the far place on that side is then not looked at.
                isOther(beside) -> beside
                // The far place counts only when the nearer one is room.
                isRoom(beside) && isOther(other) -> other
                else -> null
            }
        }

    /** How far out the farther place on a side lies. */
    const val SEAT_DISTANCE: Int = 2
}
