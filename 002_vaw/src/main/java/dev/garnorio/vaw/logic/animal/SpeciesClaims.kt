package dev.garnorio.vaw.logic.animal

import dev.garnorio.vaw.logic.world.Pos

/**
 * Species to station claims. Species are processed in sorted order; each goes to its
 * nearest candidate station (ties broken by station) that still has fewer than
 * [perStation] species assigned. Species with no such station get no claim.
 */
object SpeciesClaims {
    fun assign(
        candidates: Map<String, List<SpeciesCandidate>>,
        perStation: Int,
    ): Map<String, Pos> {
        val load = HashMap<Pos, Int>()
        val granted = LinkedHashMap<String, Pos>()
        // Sorted order makes grants independent of map order, and earlier species take station
        // capacity first.
        for (species in candidates.keys.sorted()) {
            val best = candidates.getValue(species)
                .sortedWith(compareBy({ it.distanceSqr }, { it.station }))
                .firstOrNull { load.getOrDefault(it.station, 0) < perStation }
                ?: continue
            // With perStation 1, a later species nearest the same station falls to its next
            // candidate, or gets none.
            load[best.station] = load.getOrDefault(best.station, 0) + 1
            granted[species] = best.station
        }
        return granted
    }

    /** The species claimed by [station]. */
    fun heldBy(claims: Map<String, Pos>, station: Pos): Set<String> =
        claims.filterValues { it == station }.keys
}
