package dev.garnorio.vaw.logic.process

/** Inputs held back for things still to be made. */
object MadeForOthers {
    /**
     * What of [carried] to keep back for [making].
     *
     * For each entry that has fewer carried than wanted, every recipe is tried
     * against what is left, and the one gathering the most inputs is kept.
     * Those inputs are then taken out of what is left for the entries after it.
     */
    fun <K> keeps(
        making: List<Making<K>>,
        carried: Map<K, Int>,
    ): Map<K, Int> {
        // A working copy: carried is left unchanged, and each entry only sees what earlier entries
        // did not keep.
        val left = carried.toMutableMap()
        val kept = HashMap<K, Int>()
        for (item in making) {
            if (item.wanted <= item.carried) continue
            val best =
                item.recipes
                    .map { gather(it, left) }
                    .maxByOrNull { it.values.sum() }
                    ?: continue
            for ((kind, n) in best) {
                kept.merge(kind, n) { a, b -> a + b }
                // gather only takes from positive counts, so left never drops below zero.
                left.merge(kind, -n) { a, b -> a + b }
            }
        }
        return kept
    }

    /** Fills each slot with one of the first kind still left that it accepts, and returns what was taken. */
    private fun <K> gather(
        slots: List<(K) -> Boolean>,
        left: Map<K, Int>,
    ): Map<K, Int> {
        // Each recipe is tried on its own copy, so trials do not drain each other.
        val have = left.toMutableMap()
        val taken = HashMap<K, Int>()
        for (slot in slots) {
            // Kinds are tried in the map's iteration order, which decides the kind each slot
            // takes.
            val key = have.entries.firstOrNull { it.value > 0 && slot(it.key) }?.key ?: continue
            have.merge(key, -1) { a, b -> a + b }
            taken.merge(key, 1) { a, b -> a + b }
        }
        return taken
    }
}
