package dev.garnorio.vaw.more.logic.chef

/** Removes recipes that reverse a crafting recipe of a block. */
object Uncrafting {

    /** The book without the recipes that are uncrafting. */
    fun drop(
        book: Map<String, List<KitchenRecipe>>,
        containers: Set<String>,
        isBlock: (String) -> Boolean
    ): Map<String, List<KitchenRecipe>> = book
        .mapValues { (_, entries) ->
            entries.filterNot { isUncrafting(it, book, containers, isBlock) }
        }
        .filterValues { it.isNotEmpty() }  // items left without recipes are dropped

    /**
     * True when [recipe] yields more than one item from a single non-container
     * input that is a block, and that block has a crafting recipe whose
     * non-container slots all accept [recipe]'s output.
     */
    fun isUncrafting(
        recipe: KitchenRecipe,
        book: Map<String, List<KitchenRecipe>>,
        containers: Set<String>,
        isBlock: (String) -> Boolean
    ): Boolean {
        // A single-item output is never treated as uncrafting.
        if (recipe.count <= 1) return false
        // Containers are ignored, and the same item repeated across slots counts once.
        val inputs = recipe.slots.flatMap { it.items }.filterNot { it in containers }.toSet()
        // Zero inputs or several distinct inputs give null here, so the result is false.
        val ore = inputs.singleOrNull() ?: return false
        if (!isBlock(ore)) return false
        return book[ore].orEmpty().any { packed ->
            packed.method == Method.CRAFT && run {
                // Slots holding only containers don't count.
                val packing = packed.slots.filterNot { slot ->
                    slot.items.all { it in containers }
                }
                // The isNotEmpty check is needed because all() is true on an empty list, so a
                // recipe of only container slots would otherwise match.
                packing.isNotEmpty() && packing.all { recipe.output in it.items }
            }
        }
    }
}
