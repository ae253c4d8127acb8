package dev.garnorio.vaw.brain

/** Orders pantries nearest to the work station first. */
private class PantryStationComparator(private val ctx: WorkContext) : Comparator<Pantry> {
    /**
     * Squared distances sort in the same order as distances and need no square root.
     */
    override fun compare(a: Pantry, b: Pantry) =
        compareValues(a.station.distSqr(ctx.station), b.station.distSqr(ctx.station))
}
