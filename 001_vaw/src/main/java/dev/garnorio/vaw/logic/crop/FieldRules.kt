package dev.garnorio.vaw.logic.crop

import dev.garnorio.vaw.logic.world.Pos

/**
 * Pure rules for keeping a composter-owned field planted. Everything here reasons about block
 * positions and plot data handed to it; no world, inventory, or pathing access.
 */
object FieldRules {
    /** Half-size of a composter field in plots; a 9x9 grid. */
    const val RADIUS: Int = 4

    /** Lowest light a tillable plot must have to be offered for tilling. */
    const val MIN_LIGHT: Int = 9

    /** The plot positions a composter claims: a square around it on its own y level. */
    fun field(composter: Pos, radius: Int = RADIUS): List<Pos> {
        // Radius 4 gives 9 x 9 = 81 positions, the composter's own included. A negative radius
        // gives none.
        return (-radius..radius).flatMap { dx ->
            (-radius..radius).map { dz -> Pos(composter.x + dx, composter.y, composter.z + dz) }
        }
    }

    /**
     * Hydrated, sufficiently lit tillable plots, most promising first.
     *
     * Plots are ordered by [Plot.tillPriority] descending, then plots bordering an already planted
     * plot come before those that do not, then by distance from the water.
     *
     * @param plots the surface, light already sampled for every tillable plot
     */
    fun tillable(plots: List<Plot>, minLight: Int = MIN_LIGHT): List<Plot> {
        // The planted positions go into a set so each plot's eight ring lookups stay constant
        // time.
        val planted = plots.filter { it.kind == PlotKind.PLANTED }.mapTo(HashSet()) { it.pos }
        // The sort is stable, so plots tied on all three keys keep their input order.
        return plots
            .filter { it.kind == PlotKind.TILLABLE && it.hydrated && it.lightLevel >= minLight }
            .sortedWith(
                compareByDescending<Plot> { it.tillPriority }
                    .thenByDescending { ring(it.pos).any(planted::contains) }
                    .thenBy { it.fromWater }
            )
    }

    /** Bare farmland plots waiting for a seed, nearest the water first. */
    fun awaitingSeed(plots: List<Plot>): List<Plot> {
        return plots.filter { it.kind == PlotKind.BARE_FARMLAND }.sortedBy { it.fromWater }
    }

    /**
     * Dry plots only, unless plots near water are allowed or there is no dry plot at all;
     * then both sets together.
     */
    fun sowable(dry: Set<Pos>, nearWater: Set<Pos>, allowNearWater: Boolean): Set<Pos> {
        // With no dry plot this is just [nearWater].
        return if (allowNearWater || dry.isEmpty()) dry + nearWater else dry
    }

    /**
     * True when every neighbour of [spot] is spared by [forms].
     *
     * [stands] is asked first with a null form; a neighbour for which that is false is not
     * affected. Otherwise the neighbour must still stand for every one of [forms].
     */
    fun <F> sparesNeighbours(
        spot: Pos,
        forms: Collection<F>,
        stands: (neighbour: Pos, form: F?) -> Boolean,
    ): Boolean {
        // A neighbour that does not stand even without a form is skipped. With an empty [forms]
        // every remaining neighbour passes, so the result is always true.
        return spot.neighbours().all { neighbour ->
            !stands(neighbour, null) || forms.all { form -> stands(neighbour, form) }
        }
    }

    /** The eight positions around [spot] on its own y level. */
    fun ring(spot: Pos): List<Pos> {
        // Diagonals count: the 3x3 square minus [spot] leaves eight.
        return (-1..1).flatMap { dx ->
            (-1..1).map { dz -> Pos(spot.x + dx, spot.y, spot.z + dz) }
        }.filter { it != spot }
    }

    /**
     * True when nothing in [spot]'s ring must be kept clear and, if [clears], nothing in the
     * ring is farmed.
     */
    fun roomFor(
        spot: Pos,
        clears: Boolean,
        keepsClear: (Pos) -> Boolean,
        farmed: (Pos) -> Boolean,
    ): Boolean {
        val around = ring(spot)
        // [farmed] is only asked when [clears] is set.
        return around.none(keepsClear) &&
            (!clears || around.none(farmed))
    }
}
