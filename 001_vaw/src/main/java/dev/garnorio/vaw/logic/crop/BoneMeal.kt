package dev.garnorio.vaw.logic.crop

/**
 * Whether bone meal is spent on the field, and on which plant.
 */
object BoneMeal {
    /**
     * Spent on the field when there is a plant to feed and [roll] falls under [chance]; otherwise
     * it goes to storage.
     */
    fun useOnField(chance: Double, roll: Double, hasTarget: Boolean): Boolean = hasTarget && roll < chance

    /** The least mature of the [plants] that can still grow; the first of them on a tie. */
    fun <P> nextTarget(plants: List<P>, canGrow: (P) -> Boolean, maturity: (P) -> Int): P? =
        plants.filter(canGrow).minByOrNull(maturity)
}
