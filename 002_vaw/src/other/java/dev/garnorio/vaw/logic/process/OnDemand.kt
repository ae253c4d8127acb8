package dev.garnorio.vaw.logic.process

import dev.garnorio.vaw.logic.order.Order

/**
 * Picks the next step for the first order: deliver it whole once enough is held, make more while the
 * inputs are there, otherwise hand over what is held, and idle when there is nothing to do.
 */
object OnDemand {
    internal fun next(
        orders: List<Order>,
        held: Int,
        inputsPresent: Boolean,
    ): OnDemandStep =
        when {
            orders.isEmpty() -> OnDemandStep.Idle
            // Delivers exactly the order's count, even when more is held.
            held >= orders.first().count -> OnDemandStep.Deliver(orders.first(), orders.first().count)
            inputsPresent -> OnDemandStep.Make
            // A partial delivery happens only once inputs run out, so making more comes before
            // handing over part.
            held > 0 -> OnDemandStep.Deliver(orders.first(), held)
            else -> OnDemandStep.Idle
        }
}
