package dev.garnorio.vaw.logic.crop

/**
 * The plant rule: the candidate that the most [neighbours] share wins; when no
 * candidate appears among the neighbours at all, the choice falls to [fallback].
 *
 * Among the remaining options the one with the least [inField] wins, then the one
 * with the most [carried]; with the defaults the first remaining option is taken.
 */
object PlantChoice {
    fun <C : Any> choose(
        neighbours: List<C>,
        candidates: List<C>,
        fallback: List<C>,
        inField: (C) -> Int = { 0 },
        carried: (C) -> Int = { 0 },
    ): C? {
        val grew = neighbours.groupingBy { it }.eachCount()
        // E.g. neighbours [a, a, b] and candidates [b, c] give counts a=2, b=1, so most is 1 and
        // the pool is [b].
        val most = candidates.maxOfOrNull { grew[it] ?: 0 } ?: 0
        // The candidates carrying the most neighbours, or the whole fallback set when
        // nothing adjacent matches any candidate.
        val pool = if (most > 0) candidates.filter { (grew[it] ?: 0) == most } else fallback
        // Ties keep the earliest in pool order. The result is null only when the pool is empty.
        return pool.minWithOrNull(compareBy<C> { c -> inField(c) }.thenByDescending { c -> carried(c) })
    }
}
