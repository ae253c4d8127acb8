package dev.garnorio.vaw.more.chef

import dev.garnorio.vaw.data.Requirements
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.more.beekeeper.BeekeeperTrades
import dev.garnorio.vaw.more.common.RecipeTrades
import dev.garnorio.vaw.more.logic.chef.Pricing
import dev.garnorio.vaw.more.logic.chef.Slot
import net.minecraft.core.component.DataComponents
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.crafting.RecipeManager

/**
 * The Chef's trades, derived from the recipe book: the items supplied by farmers,
 * the Beekeeper and the built-in professions' pantries feed the priced menu,
 * offered through the same [RecipeTrades] the Beekeeper uses ([offers]).
 */
object ChefTrades {
  private val FARMERS = setOf("minecraft:bread")
  /**
   * Milk is passed to Pricing.sold apart from the supplied set, and is treated as supplied only
   * when costing.
   */
  private const val MILK = "farmersdelight:milk_bottle"

  /** A slot holding any treasure item. */
  private fun isTreasure(slot: Slot) = slot.items.any(RecipeBook::isTreasure)

  private fun isFood(id: String): Boolean {
    val item = RecipeBook.item(id) ?: return false
    return TableMeals.isTableMeal(item) || ItemStack(item).has(DataComponents.FOOD)
  }

  private var readFor: RecipeManager? = null
  private var prices: Map<String, Int> = emptyMap()

  /** The priced menu, recomputed whenever the level's recipe manager changes. */
  fun priced(level: ServerLevel): Map<String, Int> {
    val manager = level.recipeAccess()
    // Identity check, so only a different manager instance triggers a rebuild.
    if (readFor !== manager) {
      val book = RecipeBook.of(level)
      val supplied = FARMERS +
        BeekeeperTrades.goods.map(RecipeBook::id) +
        Profession.builtIns.flatMap(Requirements::madeForPantry)
      val sold =
        Pricing.sold(
          book,
          setOf(MILK),
          ChefTrades::isFood,
          { it in supplied },
          ChefTrades::isTreasure,
        )
      prices =
        sold.associateWith { Pricing.cost(it, book) { id -> id == MILK || id in supplied } }
      // Set after prices, so if pricing throws, the next call rebuilds instead of keeping stale
      // prices.
      readFor = manager
    }
    return prices
  }

  /**
   * Offers read through priced, so they share its per-manager cache.
   */
  internal val offers: RecipeTrades = RecipeTrades(::priced)
}
