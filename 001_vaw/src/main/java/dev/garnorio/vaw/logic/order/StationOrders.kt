package dev.garnorio.vaw.logic.order

import kotlin.random.Random

/** Ranking and departure rules for station orders. */
object StationOrders {

    /** Stations with room, fewest held first; ties in random order. */
    fun ranked(orders: List<StationOrder>, random: Random = Random.Default): List<StationOrder> =
        orders.filter { it.room > 0 }.shuffled(random).sortedBy { it.held }

    /** Sets out when the station has room and the carried load meets its minimum load (at least one). */
    fun setsOut(order: StationOrder, carried: Int): Boolean =
        order.room > 0 && carried >= maxOf(order.minLoad, 1)
}
