package dev.garnorio.vaw.logic.deposit

import dev.garnorio.vaw.logic.item.ItemCatalog
import dev.garnorio.vaw.logic.item.Stack

/**
 * "Full" means the incoming drop can no longer be accepted, not that the
 * inventory has zero free slots.
 */
object InventoryFullness {
    /** True when [slots] can accept one more [incoming] item — i.e. there is an
     *  empty (null) slot, or an existing stack of that item below the limit
     *  from [catalog]. */
    fun fits(slots: List<Stack?>, incoming: String, catalog: ItemCatalog): Boolean =
        slots.any { it == null || (it.item == incoming && it.count < catalog.maxStackSize(incoming)) }

    /** True only when the drop cannot fit AND there is a non-reserved stack
     *  that could be deposited. */
    fun mustDeposit(slots: List<Stack?>, incoming: String, catalog: ItemCatalog, reserved: (Stack) -> Boolean): Boolean {
        // A drop that still fits never forces a deposit.
        if (fits(slots, incoming, catalog)) return false
        // All-reserved or empty slots give false, since nothing could be deposited.
        return slots.any { it != null && !reserved(it) }
    }
}
