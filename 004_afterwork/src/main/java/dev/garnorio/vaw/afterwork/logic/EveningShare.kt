package dev.garnorio.vaw.afterwork.logic

/**
 * What a villager keeps of what it carries, and how many loaves can be shared.
 */
object EveningShare {
    /** Wheat needed for one loaf. */
    const val WHEAT_PER_LOAF = 3

    /**
     * What of [carried] a villager keeps, taking items in the given order until [cap] is used up.
     */
    fun split(carried: List<Pair<String, Int>>, cap: Int): Map<String, Int> {
        val kept = mutableMapOf<String, Int>()
        var left = cap
        for ((item, count) in carried) {
            // A cap of zero or below keeps nothing.
            if (left <= 0) break
            // Non-positive counts are skipped. A repeated item adds up, e.g. bread 5 then bread 4
            // with a cap of 7 keeps bread 7.
            val keep = count.coerceAtMost(left)
            if (keep > 0) {
                kept[item] = (kept[item] ?: 0) + keep; left -= keep
            }
        }
        return kept
    }

    /**
     * How many loaves fit in the room left under [cap] after [shared], limited by the [wheat] at
     * hand; never negative.
     */
    fun loaves(shared: Int, cap: Int, wheat: Int, perLoaf: Int = WHEAT_PER_LOAF): Int = (cap - shared).coerceAtMost(wheat / perLoaf).coerceAtLeast(0)
}
