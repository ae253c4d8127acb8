package dev.garnorio.vaw.logic.process

import dev.garnorio.vaw.logic.order.Order

/**
 * Supplying orders on demand: picking the order to make for, deciding the next
 * step towards it, and how many inputs to keep aside for it.
 */
object OnDemand {
    /**
     * The next step for the order [madeFor] picks: deliver the full count if
     * that much is held, make more if inputs are present, otherwise deliver
     * what is held if it meets the order's minimum, else stay idle.
     */
    fun next(
        orders: List<Order>,
        held: Int,
        inputsPresent: Boolean,
    ): OnDemandStep {
        val order = madeFor(orders) ?: return OnDemandStep.Idle
        return when {
            // Never delivers more than the count, even when more is held.
            held >= order.count -> OnDemandStep.Deliver(order, order.count)
            // Making more comes before a partial delivery, which happens only once inputs run out.
            inputsPresent -> OnDemandStep.Make
            held >= order.minOrder -> OnDemandStep.Deliver(order, held)
            else -> OnDemandStep.Idle
        }
    }

    /** The first order whose count reaches its minimum order, if any. */
    fun madeFor(orders: List<Order>): Order? = orders.firstOrNull { it.count >= it.minOrder }

    /**
     * How many inputs to keep aside for the order [madeFor] picks: what is
     * still missing from its count, divided by [perInput] and rounded up.
     */
    fun inputsKept(
        orders: List<Order>,
        held: Int,
        perInput: Int,
    ): Int {
        val order = madeFor(orders) ?: return 0
        val need = order.count - held
        // Rounded up so a part input still covers the rest. E.g. count 10, held 3, perInput 4
        // keeps 2.
        return if (need <= 0) 0 else (need + perInput - 1) / perInput
    }
}
