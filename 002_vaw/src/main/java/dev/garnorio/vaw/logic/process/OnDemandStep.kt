package dev.garnorio.vaw.logic.process

import dev.garnorio.vaw.logic.order.Order

/**
 * As OnDemand builds it, Deliver's count never exceeds what is held or what the order asks.
 */
sealed interface OnDemandStep {
    /** Serves the order with [count] items, the whole of it or as much as is held. */
    data class Deliver(val order: Order, val count: Int) : OnDemandStep

    /** Makes more toward the order. */
    data object Make : OnDemandStep

    /** Nothing to do. */
    data object Idle : OnDemandStep
}
