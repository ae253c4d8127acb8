/*
 * Sorts customer shelves by the squared distance from each shelf's station to one fixed position,
 * closest first.
 */
package dev.garnorio.vaw.brain

import dev.garnorio.vaw.logic.order.CustomerShelf
import dev.garnorio.vaw.world.toBlockPos
import net.minecraft.core.BlockPos

/** Orders customer shelves nearest to [around] first. */
private class CustomerShelfAroundComparator(private val around: BlockPos) :
    Comparator<CustomerShelf> {
    /**
     * Squared distances rank the same as true distances without a square root; equal distances
     * return 0.
     */
    override fun compare(a: CustomerShelf, b: CustomerShelf): Int = compareValues(
        a.station.toBlockPos().distSqr(around),
        b.station.toBlockPos().distSqr(around),
    )
}
