package dev.garnorio.vaw.logic.crop

/** What to do with a plot of ground: plant a seed on it or till it. */
sealed interface GroundUse<out C> {
    /** Plant the given seed. */
    data class Plant<out C>(val seed: C) : GroundUse<C>

    /** Till the ground into farmland. */
    data object Till : GroundUse<Nothing>
}
