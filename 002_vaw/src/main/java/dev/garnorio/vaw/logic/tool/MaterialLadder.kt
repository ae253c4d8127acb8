package dev.garnorio.vaw.logic.tool

import dev.garnorio.vaw.logic.item.ItemCatalog
import dev.garnorio.vaw.logic.item.matches
import dev.garnorio.vaw.logic.requirement.ItemRef

/** Tool material tiers, best first. */
object MaterialLadder {
  /**
   * The list order is the ranking, since rankOf returns the index here. Reordering changes every
   * rank and every sort by material.
   */
  val TIERS: List<ItemRef> =
      listOf(
          ItemRef("minecraft:diamond_tool_materials", isTag = true),
          ItemRef("minecraft:iron_tool_materials", isTag = true),
          ItemRef("minecraft:copper_tool_materials", isTag = true),
          ItemRef("minecraft:stone_tool_materials", isTag = true),
          ItemRef("minecraft:gold_tool_materials", isTag = true),
          ItemRef("minecraft:wooden_tool_materials", isTag = true))

  /** 0 = diamond … 5 = wooden, or null if the item is in no tier. */
  fun rankOf(item: String, catalog: ItemCatalog): Int? {
    // An item that matches several tags gets the first, and so best, tier. For example, one
    // matching both iron and stone ranks 1.
    val index = TIERS.indexOfFirst { matches(catalog, item, it) }
    return if (index >= 0) index else null
  }

  /** The item of the best tier among [items], or null if none has a tier. */
  fun best(items: List<String>, catalog: ItemCatalog): String? =
      items.mapNotNull { item -> rankOf(item, catalog)?.let { rank -> rank to item } }
          .minByOrNull { it.first }
          ?.second

  /** Sorts [candidates] by the tier of their material, best first; unranked ones go last. */
  fun <T> byMaterial(
      candidates: List<T>,
      catalog: ItemCatalog,
      materialOf: (T) -> String?,
  ): List<T> = byMaterial(candidates, catalog, emptyList(), materialOf) { null }

  /**
   * Sorts [candidates] by material tier, then by the position of their item in [prefer]; anything
   * unranked or not preferred goes last.
   */
  fun <T> byMaterial(
      candidates: List<T>,
      catalog: ItemCatalog,
      prefer: List<ItemRef>,
      materialOf: (T) -> String?,
      itemOf: (T) -> String?,
  ): List<T> =
      candidates.sortedWith(
          compareBy<T> { candidate -> materialOf(candidate)?.let { rankOf(it, catalog) } ?: Int.MAX_VALUE }
              .thenBy { candidate -> itemOf(candidate)?.let { preferenceOf(it, prefer, catalog) } ?: Int.MAX_VALUE })

  /**
   * Gives Int.MAX_VALUE when nothing matches, so unpreferred items tie with a missing item and
   * sort last. sortedWith keeps their input order.
   */
  fun preferenceOf(item: String, prefer: List<ItemRef>, catalog: ItemCatalog): Int =
      prefer.indexOfFirst { matches(catalog, item, it) }.takeIf { it >= 0 } ?: Int.MAX_VALUE
}
