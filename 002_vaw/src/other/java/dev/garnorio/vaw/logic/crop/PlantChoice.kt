package dev.garnorio.vaw.logic.crop

/**
 * maxByOrNull keeps the first maximum, so ties go to the earlier candidate. Neighbours that are
 * not candidates never win.
 */
object PlantChoice {
    /**
     * What to plant on a bare cell, by what stands beside it: the candidate seen
     * most often among [neighbours], else the first of [fallback]. Ties keep the
     * order of [candidates].
     */
    fun <C> choose(neighbours: List<C>, candidates: List<C>, fallback: List<C>): C? =
        neighbours
            .groupingBy { it }
            .eachCount()
            .let { counts -> candidates.filter { (counts[it] ?: 0) > 0 }.maxByOrNull { counts.getValue(it) } }
            ?: fallback.firstOrNull()
}
