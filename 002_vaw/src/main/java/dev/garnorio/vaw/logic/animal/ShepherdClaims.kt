package dev.garnorio.vaw.logic.animal

/**
 * Per-shepherd claim slots: each shepherd holds up to [MAX_CLAIMS] distinct sheep.
 */
object ShepherdClaims {
    const val MAX_CLAIMS = 8
    /**
     * Top the slots up: keep the still-valid [held] claims (in range, not claimed by
     * others, not leashed), then add eligible sheep in id order that are not claimed by
     * anyone, never claiming the same colour more than once across this shepherd's slots.
     */
    fun refill(
        held: Set<String>,
        inRange: List<SheepInRange>,
        claimedByOthers: Set<String> = emptySet(),
        max: Int = MAX_CLAIMS,
    ): Set<String> {
        val byId = inRange.associateBy { it.id }
        // Held claims marked for culling are still kept; only leaving range, another's claim or a
        // leash drops them.
        val kept = held.filterTo(mutableSetOf()) {
            it in byId && it !in claimedByOthers && byId[it]?.leashed != true
        }
        val heldColours = kept.mapNotNullTo(HashSet()) { byId[it]?.colour }
        for (sheep in inRange.sortedBy { it.id }) {
            if (kept.size >= max) break
            if (sheep.id in kept || sheep.id in claimedByOthers) continue
            // Sheep marked for culling and leashed sheep are not claimed.
            if (sheep.markedForCull || sheep.leashed) continue
            // A colour already held makes add return false, so a second red sheep is skipped even
            // with free slots.
            if (heldColours.add(sheep.colour)) kept.add(sheep.id)
        }
        return kept
    }
}
