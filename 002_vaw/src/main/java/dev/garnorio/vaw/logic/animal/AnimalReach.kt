package dev.garnorio.vaw.logic.animal

import dev.garnorio.vaw.logic.world.Pos
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

/** The reach a herding station works within. */
object AnimalReach {
    /** Horizontal reach: `sqrt(dx² + dz²) ≤ HORIZONTAL`. */
    const val HORIZONTAL = 3.0

    /** Vertical reach upward. */
    const val ABOVE_FEET = 3.0

    /** Vertical reach downward. */
    const val BELOW_FEET = 1.0

    private const val SAMPLES_PER_BLOCK = 4

    /**
     * Both vertical bounds are inclusive, so dy runs from -1 to 3. Horizontally, an offset of (2,
     * 2) is in reach at 2.83, and (3, 1) is out at 3.16.
     */
    fun within(dx: Double, dy: Double, dz: Double): Boolean =
        sqrt(dx * dx + dz * dz) <= HORIZONTAL && dy in -BELOW_FEET..ABOVE_FEET

    /**
     * Whether the straight line between two points is free of solid blocks.
     * Sampled at quarter-block steps; the endpoints themselves are not checked.
     */
    fun clearLine(from: Pos, to: Pos, solid: (Pos) -> Boolean): Boolean {
        val dx = to.x - from.x
        val dy = to.y - from.y
        val dz = to.z - from.z
        // From (0,0,0) to (3,1,0), n = 12, giving samples at t = 1/12 … 11/12. Equal endpoints
        // give n = 0 and a clear line.
        val n = maxOf(abs(dx), abs(dy), abs(dz)) * SAMPLES_PER_BLOCK
        for (i in 1 until n) {
            val t = i.toDouble() / n
            val p = Pos(
                (from.x + dx * t).roundToInt(),
                (from.y + dy * t).roundToInt(),
                (from.z + dz * t).roundToInt(),
            )
            // Rounding near either end can land on an endpoint block, which is skipped.
            if (p != from && p != to && solid(p)) return false
        }
        return true
    }
}
