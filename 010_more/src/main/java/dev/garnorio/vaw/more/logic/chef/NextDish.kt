package dev.garnorio.vaw.more.logic.chef

/**
 * Decides which recipes can be started from the items at hand, and in which order prep recipes
 * should be tried.
 *
 * Ingredients are counted, not just checked for presence: a recipe with two slots that both need
 * the same item needs two of it.
 */
object NextDish {

    /**
     * How many of each item [recipe] would take from [atHand], or null when something is missing.
     * Each slot takes the first item, in sorted order, that has an unclaimed unit and still lets
     * every later slot be filled.
     */
    fun takes(recipe: KitchenRecipe, atHand: Map<String, Int>): Map<String, Int>? {
        val taken = HashMap<String, Int>()
        // Sorting makes the choice independent of the order items are listed in a slot, so the
        // same stock always gives the same claim.
        val slots = recipe.slots.map { slot -> slot.items.sorted() }
        // A recipe with no slots returns an empty map, not null, so it always counts as startable.
        return if (claim(slots, 0, atHand, taken)) taken else null
    }

    private fun claim(
        slots: List<List<String>>,
        from: Int,
        atHand: Map<String, Int>,
        taken: HashMap<String, Int>,
    ): Boolean {
        if (from == slots.size) return true
        for (item in slots[from]) {
            if ((atHand[item] ?: 0) <= (taken[item] ?: 0)) continue
            // Counting claims means a second slot wanting the same item needs a second unit at
            // hand.
            taken.merge(item, 1, Int::plus)
            if (claim(slots, from + 1, atHand, taken)) return true
            if (taken.merge(item, -1, Int::plus) == 0) taken.remove(item)
        }
        return false
    }

    /**
     * Every meal, in sorted order, with its usable recipes whose ingredients are at hand. Meals
     * with no such recipe are left out.
     */
    fun meals(
        chains: MealChains,
        atHand: Map<String, Int>,
        usable: (KitchenRecipe) -> Boolean,
    ): Map<String, List<KitchenRecipe>> =
        chains.meals.sorted().associateWith { meal ->
            (chains.recipes[meal].orEmpty()).filter { usable(it) && takes(it, atHand) != null }
        }.filterValues { it.isNotEmpty() }

    /**
     * The prep recipes that can be started now, in the order given by [order], limited to wanted
     * outputs and usable recipes whose ingredients are at hand.
     */
    fun ingredients(
        chains: MealChains,
        atHand: Map<String, Int>,
        stock: Map<String, Int>,
        wants: (String) -> Boolean,
        usable: (KitchenRecipe) -> Boolean,
    ): List<KitchenRecipe> =
        order(chains, stock).filter { recipe ->
            wants(recipe.output) && usable(recipe) && takes(recipe, atHand) != null
        }

    /**
     * All recipes for products that are not meals, grouped by product and ordered most useful
     * first.
     */
    fun order(chains: MealChains, stock: Map<String, Int>): List<KitchenRecipe> {
        // A product missing from stock counts as zero, and one with no step count sorts after
        // every counted one.
        val producible = chains.recipes.keys
            .filter { it !in chains.meals }
            .sortedWith(
                compareBy<String> { stock[it] ?: 0 }               // least in stock first
                    .thenBy { chains.steps[it] ?: Int.MAX_VALUE }  // closest to a plate first
                    .thenByDescending { chains.leadsTo[it] ?: 0 }  // leading to the most first
                    .thenBy { it },                                // stable between ties
            )
        // A recipe without items scores 0; otherwise it scores its input nearest a plate, e.g.
        // inputs at steps 2 and 5 score 2, placed before one scoring 1.
        return producible.flatMap { product ->
            chains.recipes.getValue(product).sortedByDescending { recipe ->
                recipe.items.minOfOrNull { chains.steps[it] ?: 0 } ?: 0 // shallowest input furthest from a plate first
            }
        }
    }
}
