package dev.garnorio.vaw.logic.tool

import dev.garnorio.vaw.logic.item.ItemCatalog
import dev.garnorio.vaw.logic.item.matches
import dev.garnorio.vaw.logic.profession.Profession
import kotlin.random.Random

/** Which tools a maker is asked for, and what answers such an order. */
object ToolOrders {
  /**
   * For each station made by [maker] with a free slot, the first spare tool (mandatory ones first)
   * of which the station holds nothing; the orders come back shuffled.
   */
  fun forMaker(
      maker: Profession,
      stations: List<ToolStation>,
      random: Random = Random.Default,
  ): List<ToolOrder> =
      stations
          .filter { it.madeBy == maker && it.contents.freeSlots > 0 }
          .mapNotNull { station ->
            station.spares
                .sortedByDescending { it.mandatory }
                .firstOrNull { tool -> tool.members.none { station.contents.count(it) > 0 } }
                ?.let { ToolOrder(station, it) }
          }
          .shuffled(random)

  /** What a delivery answers: one of the order's tools, of the station's tool tag. */
  fun answers(order: ToolOrder, item: String, catalog: ItemCatalog): Boolean =
      matches(catalog, item, order.station.toolTag) && order.tool.members.any { matches(catalog, item, it) }
}
