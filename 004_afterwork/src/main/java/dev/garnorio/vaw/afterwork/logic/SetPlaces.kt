package dev.garnorio.vaw.afterwork.logic

/**
 * The logic behind a set place. Pure: no level, no random source, nothing from the game.
 */
object SetPlaces {

    /**
     * Draw weights returned by [weight]: an ordinary seat, a set place while nobody at it is
     * hungry, and a set place that someone is hungry for or that nobody is hungry at all.
     */
    const val ORDINARY = 1.0
    const val WELL_FED = 0.25
    const val HUNGRY = 4.0

    /** How many portions a well-fed eater takes before stopping. */
    const val WELL_FED_PORTIONS = 2

    /**
     * Whether another portion is taken: always when hungry or when nobody is hungry, otherwise
     * only until [WELL_FED_PORTIONS] portions have been eaten.
     */
    fun takesAnother(hungry: Boolean, eatenWellFed: Int, nobodyHungry: Boolean = false): Boolean =
        hungry || nobodyHungry || eatenWellFed < WELL_FED_PORTIONS

    /**
     * The weight of a seat in the draw. A seat that isn't a set place is [ORDINARY]; a set place
     * is [HUNGRY] when its eater is hungry or nobody is, and [WELL_FED] otherwise.
     */
    fun weight(setPlace: Boolean, hungry: Boolean, nobodyHungry: Boolean = false): Double = when {
        !setPlace -> ORDINARY
        // A hungry set place is sixteen times as likely as a well-fed one.
        hungry || nobodyHungry -> HUNGRY
        else -> WELL_FED
    }

    /**
     * Where a [roll] in `[0, 1)` lands in a draw over [weights]: the index of the bucket whose
     * slice of the total it falls in. Zero-weight buckets are skipped, even at the very edge of
     * the range, unless every bucket has zero weight.
     */
    fun pick(weights: List<Double>, roll: Double): Int {
        // An empty list would otherwise return index 0, which doesn't exist.
        require(weights.isNotEmpty()) { "nothing to pick from" }
        // Worked example: weights 1.0, 0.25, 4.0 sum to 5.25, so a roll of 0.5 gives 2.625, which
        // passes bucket 0 (leaving 1.625) and bucket 1 (leaving 1.375) and lands in bucket 2.
        var shot = roll * weights.sum()
        for ((index, weight) in weights.withIndex()) {
            // Strict less-than means a zero-weight bucket can never catch a non-negative shot.
            if (shot < weight) return index
            shot -= weight
        }
        // Floating point leaving any dust past the last bucket lands it in the last bucket
        // that could have been drawn.
        return weights.indices.lastOrNull { weights[it] > 0.0 }?.coerceAtLeast(0) ?: 0
    }
}
