package dev.garnorio.vaw.logic.order

import dev.garnorio.vaw.logic.requirement.ItemRef

/**
 * One open order: a count of an item for a [customer]'s shelf. Pure.
 */
data class Order(
    val customer: CustomerShelf,
    val item: ItemRef,
    val count: Int,
    val holdsNone: Boolean,
    /** The smallest load worth delivering outside the end of the shift. */
    val minOrder: Int = 1,
)
