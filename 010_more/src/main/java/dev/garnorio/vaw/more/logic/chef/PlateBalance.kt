package dev.garnorio.vaw.more.logic.chef

/**
 * Chooses whether to convert bowls into plates or small plates so the three piles stay even.
 */
object PlateBalance {

    enum class Convert { PLATE, SMALL_PLATES }

    /**
     * What to convert next, if anything. A conversion is taken when it makes the spread between
     * bowls, plates and small plates smaller, or keeps it equal while bowls are the largest pile.
     * Of the allowed conversions, the one with the smallest resulting spread wins.
     */
    fun next(bowls: Int, plates: Int, smallPlates: Int): Convert? {
        val now = spread(bowls, plates, smallPlates)
        val options = buildList {
            // With 5, 2, 2 the spread is 3; a plate gives 4, 3, 2 (spread 2), small plates give 3,
            // 2, 6 (spread 4).
            if (bowls >= 1) add(Convert.PLATE to spread(bowls - 1, plates + 1, smallPlates))
            if (bowls >= 2) add(Convert.SMALL_PLATES to spread(bowls - 2, plates, smallPlates + 4))
        }
        // Strictly largest, so a tie for the top pile never accepts an unchanged spread.
        val bowlsAlone = bowls > plates && bowls > smallPlates
        // On equal spreads, PLATE wins because it is listed first.
        return options
            .filter { (_, after) -> after < now || after == now && bowlsAlone }
            .minByOrNull { (_, after) -> after }
            ?.first
    }

    private fun spread(vararg counts: Int): Int = counts.max() - counts.min()
}
