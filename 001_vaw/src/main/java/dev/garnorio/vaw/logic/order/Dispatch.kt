package dev.garnorio.vaw.logic.order

/**
 * Decides when carried items are worth a trip to deliver an order.
 */
object Dispatch {

    /**
     * Whether [order] should be delivered now, given how much of its item is carried.
     *
     * Nothing goes out for a load below one. At the end of the shift any load goes; otherwise
     * the load has to reach [Order.minOrder], unless the inventory is full.
     */
    fun setsOut(order: Order, carried: Int, inventoryFull: Boolean, endOfShift: Boolean): Boolean {
        // Only what the order still needs counts: carrying 5 for an order of 3 gives a load of 3.
        val load = minOf(carried, order.count)
        if (load < 1) return false
        if (endOfShift) return true
        return load >= order.minOrder || inventoryFull
    }
}
