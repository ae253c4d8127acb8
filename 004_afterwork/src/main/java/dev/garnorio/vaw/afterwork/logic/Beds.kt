package dev.garnorio.vaw.afterwork.logic

/**
 * Which beds sit side by side.
 */
object Beds {
    /** A bed's position and facing. */
    data class Bed(val x: Int, val y: Int, val z: Int, val facing: Int)

    /**
     * Indexed by facing mod 4. Facing plus a quarter turn gives the sideways step. For example,
     * facing 0 uses (-1, 0), so the sides are x-1 and x+1.
     */
    private val STEPS = listOf(0 to 1, -1 to 0, 0 to -1, 1 to 0)

    /** The two places right beside a bed, one on each side, facing the same way. */
    fun besides(bed: Bed): List<Bed> {
        val (dx, dz) = STEPS[Math.floorMod(bed.facing + 1, 4)]
        return listOf(
            Bed(bed.x + dx, bed.y, bed.z + dz, bed.facing),
            Bed(bed.x - dx, bed.y, bed.z - dz, bed.facing),
        )
    }

    /** Whether [b] stands right beside [a], facing the same way. */
    fun sideBySide(a: Bed, b: Bed): Boolean = besides(a).contains(b)
}
