package dev.garnorio.vaw.logic.crop

import dev.garnorio.vaw.logic.world.Pos

/**
 * Decides what the farmer should do next: harvest ripe crops, collect loose drops, plant, till,
 * or compost, in that order.
 */
object FarmPlan {

    fun next(
        plots: List<Plot>,
        ripe: Set<Pos>,
        from: Pos,
        hasSeed: Boolean,
        hasHoe: Boolean,
        canCompost: Boolean,
        sowableGround: Set<Pos> = emptySet(),
        loose: Set<Pos> = emptySet(),
        pocketsFull: Boolean = false,
    ): FarmStep {
        // With full pockets nothing more can be picked up; only composting can make room.
        if (pocketsFull) {
            return if (canCompost) FarmStep.Compost else FarmStep.Idle
        }

        // Ripe plots with no approach are dropped here, so they are never harvested.
        val harvest = plots
            .filter { it.pos in ripe }
            .mapNotNull { plot -> plot.approach?.let { plot.pos to it } }
            .toMap()

        // getValue cannot throw, because the key comes from harvest.keys.
        nearest(harvest.keys, from)?.let { return FarmStep.Harvest(it, harvest.getValue(it)) }

        nearest(loose, from)?.let { return FarmStep.Collect(it) }

        if (hasSeed) {
            val bare = FieldRules.awaitingSeed(plots).map { it.pos }
            nearest(bare, from)?.let { return FarmStep.Plant(it) }
        }

        if (hasHoe && hasSeed) {
            // Tilling needs seed in hand so the new ground can be sown; this takes the first
            // tillable plot in list order, not the nearest.
            FieldRules.tillable(plots).firstOrNull()?.let { return FarmStep.Till(it.pos) }
        }

        if (hasHoe) {
            nearest(sowableGround, from)?.let { return FarmStep.Plant(it) }
        }

        if (canCompost) return FarmStep.Compost
        return FarmStep.Idle
    }

    /** The candidate nearest [from]; ties break toward the lower position so the choice is stable. */
    private fun nearest(positions: Collection<Pos>, from: Pos): Pos? =
        positions.minWithOrNull(compareBy({ squaredDistance(it, from) }, { it }))

    private fun squaredDistance(a: Pos, b: Pos): Long {
        // Widened to Long before squaring: a 50,000-block gap squares to 2,500,000,000, past Int's
        // maximum.
        val dx = (a.x - b.x).toLong()
        val dy = (a.y - b.y).toLong()
        val dz = (a.z - b.z).toLong()
        return dx * dx + dy * dy + dz * dz
    }
}
