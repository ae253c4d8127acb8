package dev.garnorio.vaw.logic.order

/**
 * Splits a pulled count: the own shelf first, then each order in turn, and whatever is
 * left to storage or hold depending on [Surplus].
 */
internal object OutputRouter {
    fun route(
        count: Int,
        own: Order?,
        orders: List<Order>,
        surplus: Surplus,
    ): List<Allocation> {
        val allocations = ArrayList<Allocation>()
        var left = count
        fun give(destination: Destination, wanted: Int) {
            // Shares of zero or less add nothing, so no allocation has a zero count.
            val given = minOf(left, wanted)
            if (given > 0) {
                allocations.add(Allocation(destination, given))
                left -= given
            }
        }

        if (own != null) give(Destination.OwnShelf, own.count)
        // With count 10, own 3 and orders of 4 and 5, the split is 3, 4, 3, with no surplus.
        orders.forEach { give(Destination.Customer(it), it.count) }
        give(if (surplus == Surplus.STORE) Destination.Storage else Destination.Hold, left)
        return allocations
    }
}
