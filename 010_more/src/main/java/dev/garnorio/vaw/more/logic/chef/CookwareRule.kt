package dev.garnorio.vaw.more.logic.chef

/**
 * The Chef's next cookware move, if any.
 *
 * [stoves] are the burners in order; [shelf] is the cookware ready to be put on;
 * [needs] is the cookware the current meal calls for, or null.
 */
object CookwareRule {

    fun next(stoves: List<StoveTop>, shelf: Set<Ware>, needs: Ware?, grillShort: Boolean): CookwareMove? {
        val on = stoves.indices.filter { stoves[it].ware != null }
        if (on.size > 1) {
            // More than one stove has cookware: keep the one the meal needs, else a
            // busy one, else the skillet, else the first, and take off an idle other.
            val keep = on.firstOrNull { stoves[it].ware == needs }
                ?: on.firstOrNull { stoves[it].busy }
                ?: on.firstOrNull { stoves[it].ware == Ware.SKILLET }
                ?: on.first()
            // Only one stove is cleared per call; if every other stove is busy, nothing moves.
            val spare = on.firstOrNull { it != keep && !stoves[it].busy }
            return spare?.let { CookwareMove.TakeOff(it) }
        }
        val at = on.singleOrNull()
        val have = at?.let { stoves[it].ware }

        // The lowest-indexed free stove is used.
        fun free(): Int? = stoves.indexOfFirst { it.free }.takeIf { it >= 0 }
        // The meal needs cookware that isn't on: swap it in unless the stove is
        // busy, or put it on a free stove.
        if (needs != null && have != needs) {
            // Needed cookware that is not on the shelf gives no move at all.
            if (needs !in shelf) return null
            return if (at != null) {
                // A busy stove keeps its cookware until it is idle.
                if (stoves[at].busy) null else CookwareMove.Swap(at, needs)
            } else {
                free()?.let { CookwareMove.PutOn(needs, it) }
            }
        }
        // Grill short and nothing needed: an idle pot gives way to the skillet, or comes off.
        if (grillShort && needs == null && at != null && have == Ware.POT && !stoves[at].busy) {
            return if (Ware.SKILLET in shelf) CookwareMove.Swap(at, Ware.SKILLET) else CookwareMove.TakeOff(at)
        }
        // Nothing on and grill not short: put on what is needed, else the skillet or pot from the shelf.
        if (at != null || grillShort) return null
        // The skillet is preferred over the pot when both are on the shelf.
        val rest = needs ?: listOf(Ware.SKILLET, Ware.POT).firstOrNull { it in shelf } ?: return null
        return free()?.let { CookwareMove.PutOn(rest, it) }
    }
}
