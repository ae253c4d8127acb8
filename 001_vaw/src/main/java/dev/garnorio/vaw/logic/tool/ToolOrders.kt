package dev.garnorio.vaw.logic.tool

import dev.garnorio.vaw.logic.item.ItemCatalog
import dev.garnorio.vaw.logic.item.matches
import dev.garnorio.vaw.logic.profession.Profession
import kotlin.random.Random

/**
 * Tool orders: which spare tools a maker should bring to which stations.
 */
object ToolOrders {

    /**
     * The orders [maker] can fill: stations whose tools it makes and whose shelf has
     * free slots, in random order, each with the spares the shelf holds none of, up
     * to its free slot count.
     */
    fun forMaker(
        maker: Profession,
        stations: List<ToolStation>,
        random: Random = Random,
    ): List<ToolOrder> = stations
        .filter { it.madeBy == maker && it.contents.freeSlots > 0 }
        .shuffled(random)
        .flatMap { station ->
            station.spares
                .sortedByDescending { it.members.size }
                // Only spares of which the shelf holds no member at all.
                .filter { spare -> spare.members.none { station.contents.count(it) > 0 } }
                .take(station.contents.freeSlots)
                .map { ToolOrder(station, it) }
        }

    /**
     * Whether [item] fills [order]: it matches the station's tool tag and one of the
     * spare's members.
     */
    fun answers(order: ToolOrder, item: String, catalog: ItemCatalog): Boolean =
        matches(catalog, item, order.station.toolTag) &&
            order.tool.members.any { matches(catalog, item, it) }
}
