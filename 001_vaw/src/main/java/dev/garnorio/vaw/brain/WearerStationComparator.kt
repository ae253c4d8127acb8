package dev.garnorio.vaw.brain

import net.minecraft.core.BlockPos

/** Orders pairs by their station's distance to the work station, nearest first. */
private class WearerStationComparator(private val ctx: WorkContext) :
    Comparator<Pair<BlockPos, *>> {
    /**
     * Only the pair's first position counts; the second element is ignored.
     */
    override fun compare(a: Pair<BlockPos, *>, b: Pair<BlockPos, *>) =
        compareValues(a.first.distSqr(ctx.station), b.first.distSqr(ctx.station))
}
