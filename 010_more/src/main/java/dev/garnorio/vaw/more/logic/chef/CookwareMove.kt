package dev.garnorio.vaw.more.logic.chef

/**
 * A move of the Chef's cookware on the stoves.
 */
sealed interface CookwareMove {

    /** Puts [ware] on [stove]. */
    data class PutOn(val ware: Ware, val stove: Int) : CookwareMove

    /** Takes the cookware off [stove]. */
    data class TakeOff(val stove: Int) : CookwareMove

    /** Swaps the cookware on [stove] for [ware]. */
    data class Swap(val stove: Int, val ware: Ware) : CookwareMove
}
