package dev.garnorio.vaw.logic.crop

import dev.garnorio.vaw.logic.world.Pos

/**
 * What the farming agent does next, as a pure function of the field and the villager's standing.
 *
 * Ripe crops with an approach are harvested first, then loose drops are collected, then seed is
 * planted where a plot awaits it, then a tillable plot is tilled if both hoe and seed are held,
 * then sowable ground is planted if a hoe is held; compost if possible, otherwise idle.
 */
object FarmPlan {

    fun next(
        plots: List<Plot>,
        ripe: Set<Pos>,
        from: Pos,
        hasSeed: Boolean,
        hasHoe: Boolean,
        /** Whether composting is possible when nothing else is to be done. */
        canCompost: Boolean,
        /** Sowable ground not yet tilled; considered only when a hoe is held. */
        sowableGround: Set<Pos> = emptySet(),
        /** Positions of dropped items to pick up. */
        loose: Set<Pos> = emptySet(),
    ): FarmStep {
        // A ripe plot whose approach is null is left out, so it is never harvested here.
        val reachable = plots.filter { it.pos in ripe }.mapNotNull { plot -> plot.approach?.let { plot.pos to it } }.toMap()
        nearest(reachable.keys, from)?.let { return FarmStep.Harvest(it, reachable.getValue(it)) }

        nearest(loose, from)?.let { return FarmStep.Collect(it) }

        if (hasSeed) {
            val seedable = FieldRules.awaitingSeed(plots).map { it.pos }
            nearest(seedable, from)?.let { return FarmStep.Plant(it) }
        }

        // Tilling takes the first tillable plot in list order, not the one nearest to from.
        if (hasHoe && hasSeed) FieldRules.tillable(plots).firstOrNull()?.let { return FarmStep.Till(it.pos) }

        if (hasHoe) nearest(sowableGround, from)?.let { return FarmStep.Plant(it) }

        if (canCompost) return FarmStep.Compost
        return FarmStep.Idle
    }

    /**
     * Ties in distance are broken by the ordering of Pos, so equidistant choices are always the
     * same.
     */
    private fun nearest(positions: Collection<Pos>, from: Pos): Pos? =
        positions.minWithOrNull(compareBy({ it.squaredDistance(from) }, { it }))

    /**
     * Squares are summed as Long: a difference of 50,000 squares to 2,500,000,000, beyond Int's
     * range.
     */
    private fun Pos.squaredDistance(other: Pos): Long {
        val dx = (x - other.x).toLong()
        val dy = (y - other.y).toLong()
        val dz = (z - other.z).toLong()
        return dx * dx + dy * dy + dz * dz
    }
}
