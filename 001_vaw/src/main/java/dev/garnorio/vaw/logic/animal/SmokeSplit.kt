package dev.garnorio.vaw.logic.animal

import kotlin.math.roundToInt

/**
 * How much of the fresh meat to smoke so that the smoked part of all meat reaches the given
 * share, counting what is already smoked.
 */
object SmokeSplit {
    fun smoked(smoked: Int, raw: Int, fresh: Int, share: Double): Int {
        val stock = smoked + raw + fresh
        // For example, smoked 2, raw 3, fresh 5, share 0.5: stock 10, want 5 - 2 = 3.
        val want = (share.coerceIn(0.0, 1.0) * stock).roundToInt() - smoked
        // Zero when already past the share; never more than the fresh meat.
        return want.coerceIn(0, fresh)
    }
}
