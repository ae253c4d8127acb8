package dev.garnorio.vaw.logic.animal

/**
 * Which animal to walk to next: the first candidate in reach, otherwise the first one not
 * given up on.
 */
object AnimalPick {
    /**
     * An animal in reach is chosen even if given up on; null when none qualify.
     */
    fun <T> next(candidates: List<T>, inReach: (T) -> Boolean, givenUp: (T) -> Boolean): T? =
        candidates.firstOrNull(inReach) ?: candidates.firstOrNull { !givenUp(it) }
}
