package dev.garnorio.vaw.afterwork.logic

/**
 * The four sides a campfire has, and how a side maps to a slot for a given facing.
 */
object CampfireSides {
    /**
     * slotOn and sideOf undo each other. floorMod keeps results in 0..3. For example, side 0 with
     * facing 1 gives slot 3.
     */
    const val SIDES: Int = 4

    /** The slot that lies on side [side] of a campfire turned to [facing]. */
    fun slotOn(side: Int, facing: Int): Int = Math.floorMod(side - facing, SIDES)

    /** The side that slot [slot] lies on for a campfire turned to [facing]. */
    fun sideOf(slot: Int, facing: Int): Int = Math.floorMod(slot + facing, SIDES)
}
