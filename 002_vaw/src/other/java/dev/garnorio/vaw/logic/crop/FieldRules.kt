package dev.garnorio.vaw.logic.crop

import dev.garnorio.vaw.logic.world.Pos

/**
 * Field geometry and the planting gates.
 */
object FieldRules {
    // Cells each side of the composter: 2 * 4 + 1 = a 9x9 plot.
    const val RADIUS: Int = 4
    // Light a cell needs to count as tillable.
    const val MIN_LIGHT: Int = 9

    /** Every position in the square plot centred on [composter]. */
    fun field(composter: Pos, radius: Int = RADIUS): List<Pos> =
        (-radius..radius).flatMap { dx -> (-radius..radius).map { dz -> Pos(composter.x + dx, composter.y, composter.z + dz) } }

    /** Tillable, hydrated cells bright enough to grow; highest till priority first, then by position. */
    fun tillable(plots: List<Plot>, minLight: Int = MIN_LIGHT): List<Plot> =
        plots
            .filter { it.kind == PlotKind.TILLABLE && it.hydrated && it.lightLevel >= minLight }
            .sortedWith(compareByDescending<Plot> { it.tillPriority }.thenBy { it.pos })

    /** Whether no bare farmland is left and, when [canTill], no cell is left to till. */
    fun fullyPlanted(plots: List<Plot>, canTill: Boolean = true): Boolean =
        plots.none { it.kind == PlotKind.BARE_FARMLAND } && (!canTill || tillable(plots).isEmpty())

    /** Cells holding bare farmland, waiting for a seed, sorted by position. */
    fun awaitingSeed(plots: List<Plot>): List<Plot> =
        plots.filter { it.kind == PlotKind.BARE_FARMLAND }.sortedBy { it.pos }

    /**
     * Cells to sow: the dry cells, plus the near-water cells when [allowNearWater]
     * is set or there are no dry cells at all.
     */
    fun sowable(
        dry: Set<Pos>,
        nearWater: Set<Pos>,
        allowNearWater: Boolean,
    ): Set<Pos> = if (allowNearWater || dry.isEmpty()) dry + nearWater else dry

    /**
     * Whether working [spot] spares its neighbours: every neighbour where
     * something stands (checked with a null form) must stand for each of [forms].
     */
    fun <F> sparesNeighbours(
        spot: Pos,
        forms: Collection<F>,
        stands: (Pos, F?) -> Boolean,
    ): Boolean =
        spot.neighbours().all { neighbour -> !stands(neighbour, null) || forms.all { form -> stands(neighbour, form) } }

    /** The 8 cells around [spot] on the same level, [spot] itself excluded. */
    fun ring(spot: Pos): List<Pos> =
        (-1..1).flatMap { dx -> (-1..1).map { dz -> Pos(spot.x + dx, spot.y, spot.z + dz) } }
            .filter { it != spot }

    /**
     * Whether [spot] has room around it: no ring cell must be kept clear, and,
     * when the cell itself is to be cleared, no ring cell is farmed.
     */
    fun roomFor(
        spot: Pos,
        clears: Boolean,
        keepsClear: (Pos) -> Boolean,
        farmed: (Pos) -> Boolean,
    ): Boolean {
        // The ring never contains spot itself, so the cell's own state counts in neither check.
        // Building it once serves both checks.
        val ring = ring(spot)
        // A kept-clear ring cell always blocks, whatever clears says. farmed is only called when
        // clears is true, because && short-circuits. Example: clearing a spot next to one farmed
        // cell gives false, while the same spot without clearing gives true if no ring cell must
        // be kept clear.
        return ring.none(keepsClear) && !(clears && ring.any(farmed))
    }
}
