package dev.garnorio.vaw.logic.order

import dev.garnorio.vaw.logic.requirement.ItemRef

/**
 * One customer's order for an item: how many units to deliver, whether the customer holds
 * none of it, and whether the order is blocked. [blocked] defaults to [holdsNone].
 */
internal data class Order(
    val customer: CustomerShelf,
    val item: ItemRef,
    val count: Int,
    val holdsNone: Boolean,
    val blocked: Boolean = holdsNone,
)
