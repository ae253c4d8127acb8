package dev.garnorio.vaw.more.logic.chef

/**
 * Prices recipe outputs, picks the items to sell and splits items into price
 * bands.
 */
object Pricing {

    // Maximum recipe depth followed when pricing an item.
    private const val DEPTH = 3

    /**
     * Estimated cost of one [item]. Raw items, items without recipes and chains
     * deeper than [DEPTH] cost 1; otherwise the cheapest recipe's summed slot
     * costs per output item, at least 1.
     */
    fun cost(
        item: String,
        book: Map<String, List<KitchenRecipe>>,
        isRaw: (String) -> Boolean
    ): Int = cost(item, book, isRaw, DEPTH)

    /**
     * The depth drops by one per nested ingredient, so cyclic recipes stop after DEPTH levels.
     * Integer division floors: slots costing 1 and 4 with count 2 give 5 / 2 = 2.
     */
    private fun cost(
        item: String,
        book: Map<String, List<KitchenRecipe>>,
        isRaw: (String) -> Boolean,
        depth: Int
    ): Int {
        // An item missing from the book has no recipes and so costs 1.
        val recipes = book[item].orEmpty()
        // Raw items, leaves and the depth limit all cost a flat 1.
        if (depth == 0 || isRaw(item) || recipes.isEmpty()) return 1
        // The cheapest recipe wins; each slot costs its cheapest option, an
        // empty slot costs 1.
        return recipes.minOf { recipe ->
            recipe.slots.sumOf { slot ->
                slot.items.minOfOrNull { cost(it, book, isRaw, depth - 1) } ?: 1
            }.let { maxOf(1, it / recipe.count) }
        }
    }

    /**
     * The book's items that are in [own], plus food that isn't supplied and has
     * a recipe of at least two slots with no treasure slot.
     */
    fun sold(
        book: Map<String, List<KitchenRecipe>>,
        own: Set<String>,
        isFood: (String) -> Boolean,
        isSupplied: (String) -> Boolean,
        isTreasure: (Slot) -> Boolean
    ): Set<String> = book.filterKeys { item ->
        item in own || (!isSupplied(item) && isFood(item) &&
            book.getValue(item).any { recipe ->
                recipe.slots.size >= 2 && recipe.slots.none(isTreasure)
            })
    }.keys

    /**
     * Splits [items] into [LEVELS] price bands, cheapest first, ties broken by
     * name. A band that would be empty gets the single item at its start
     * position; no items give empty bands.
     */
    fun bands(items: Collection<String>, cost: (String) -> Int): List<List<String>> {
        // Sorting by name after cost keeps band contents the same whatever the input order.
        val sorted = items.sortedWith(compareBy(cost, String::toString))
        // Without this early return, the fallback below would index into an empty list.
        if (sorted.isEmpty()) return List(LEVELS) { emptyList() }
        return List(LEVELS) { level ->
            val from = level * sorted.size / LEVELS
            // Integer division spreads the remainder. Seven items split as 0..1, 1..2, 2..4, 4..5,
            // 5..7.
            val to = (level + 1) * sorted.size / LEVELS
            // With fewer items than LEVELS, items repeat. Three items give [a], [a], [b], [b],
            // [c].
            if (from < to) sorted.subList(from, to) else listOf(sorted[minOf(from, sorted.size - 1)])
        }
    }

    // Number of price bands.
    const val LEVELS = 5
}
