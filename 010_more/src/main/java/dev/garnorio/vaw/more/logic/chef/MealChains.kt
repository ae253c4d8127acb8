package dev.garnorio.vaw.more.logic.chef

/**
 * The recipe chains leading to a set of meals: which recipes make each item on them, how far each item
 * is from a meal, and how many meals each item feeds.
 */
class MealChains(
    /** Every item on a meal's chain → the recipes used to make it. */
    val recipes: Map<String, List<KitchenRecipe>>,
    /** Each planned item's distance from a meal: 0 for meals, 1 for their ingredients, and so on. */
    val steps: Map<String, Int>,
    /** How many [meals] each item appears under — more than 1 means it is an ingredient shared between dishes. */
    val leadsTo: Map<String, Int>,
) {
    /** The items at step 0 that have a recipe. */
    val meals: Set<String> = steps.filterValues { it == 0 }.keys.filterTo(HashSet()) { it in recipes }

    /** Every item any planned recipe accepts. */
    val ingredients: Set<String> = recipes.values.flatten().flatMapTo(HashSet()) { it.items }

    /**
     * How many of each item it takes to make one of every meal, with the items below the meals rounded
     * up to whole batches of their first recipe's count.
     */
    val forOneOfEach: Map<String, Int> by lazy {
        val order = ArrayList<String>()
        val seen = HashSet<String>()
        for (meal in meals.sorted()) meal.inputsOf().forEach { visit(it, seen, order) }
        val need = HashMap<String, Int>()
        // Each meal asks for 1 of each first-recipe input; two slots with the same smallest item
        // add 2.
        for (meal in meals) for (input in meal.inputsOf()) need.merge(input, 1, Int::plus)
        // order lists each item after its inputs, so walking it backwards settles an item's full
        // demand before its batches feed its own inputs.
        for (item in order.asReversed()) {
            // Meals are never expanded here, even when one is another meal's input.
            if (item in meals) continue
            // Items without a recipe keep their demand but pass nothing further down.
            val recipe = recipes[item]?.firstOrNull() ?: continue
            // Ceiling division into whole batches of the first recipe's count: needing 5 with a
            // count of 4 gives (5 + 3) / 4 = 2 batches.
            val batches = ((need[item] ?: 0) + recipe.count - 1) / recipe.count
            if (batches > 0) for (input in item.inputsOf()) need.merge(input, batches, Int::plus)
        }
        need
    }

    /**
     * The smallest item id of each input slot of this item's first recipe; empty when the item has no
     * recipe.
     */
    private fun String.inputsOf(): List<String> =
        recipes[this]?.firstOrNull()?.inputs?.mapNotNull { it.items.minOrNull() }.orEmpty()

    /** Adds [item] to [order] after everything it is made from; meals are not expanded. */
    private fun visit(item: String, seen: HashSet<String>, order: ArrayList<String>) {
        // seen stops repeats and cycles; an item is placed once, at its first visit.
        if (!seen.add(item)) return
        if (item !in meals) item.inputsOf().forEach { visit(it, seen, order) }
        order.add(item)
    }

    companion object {
        /**
         * @param book            The recipes to plan with, by output.
         * @param meals           What meal blocks make — the roots of the expansion.
         * @param containers      Container items, passed on to [Uncrafting.isUncrafting].
         * @param isBlock         Whether an item is a block, passed on to [Uncrafting.isUncrafting].
         * @param neverConverts   Items the recipes below a meal may not use; their slots are narrowed
         *                        by [forMaking].
         */
        fun of(
            book: Map<String, List<KitchenRecipe>>,
            meals: Set<String>,
            containers: Set<String>,
            isBlock: (String) -> Boolean,
            neverConverts: Set<String> = emptySet(),
        ): MealChains {
            val chain = LinkedHashMap<String, MutableList<KitchenRecipe>>()
            val steps = HashMap<String, Int>()
            val queue = ArrayDeque<String>()
            meals.sorted().forEach {
                steps[it] = 0
                queue.add(it)
            }
            while (queue.isNotEmpty()) {
                val item = queue.removeFirst()
                val step = steps.getValue(item)
                for (recipe in book[item].orEmpty()) {
                    // Skip uncrafting recipes and recipes that lead back to their own output.
                    if (Uncrafting.isUncrafting(recipe, book, containers, isBlock) || isLoop(recipe, book)) continue
                    // Meals keep their recipes as they are; everything below them is narrowed by forMaking.
                    val made = if (item in meals) recipe else forMaking(recipe, neverConverts) ?: continue
                    chain.getOrPut(item) { ArrayList() }.add(made)
                    // Sorted so the queue order does not depend on set iteration order.
                    made.items.sorted().forEach { input ->
                        if (input !in steps) {
                            // The queue is first-in first-out, so the first step given is the
                            // shortest and is never changed.
                            steps[input] = step + 1
                            queue.add(input)
                        }
                    }
                }
            }
            // Items with no kept recipe still get a step but no entry in chain.
            return MealChains(chain, steps, leadsTo(chain, meals))
        }

        /**
         * [recipe] unchanged if it uses none of [neverConverts]; otherwise a copy with those items taken
         * out of every slot, or null if any slot would be left empty.
         */
        fun forMaking(recipe: KitchenRecipe, neverConverts: Set<String>): KitchenRecipe? {
            if (recipe.items.none { it in neverConverts }) return recipe
            // map is inline, so this return leaves forMaking with null as soon as one slot
            // empties.
            val inputs = recipe.inputs.map { it.keep(neverConverts) ?: return null }
            // An emptied container drops the whole recipe rather than just the container.
            val container = recipe.container?.let { it.keep(neverConverts) ?: return null }
            return recipe.copy(inputs = inputs, container = container)
        }

        /**
         * Whether [recipe]'s output is reached again by following the [book]'s recipes back from its
         * items.
         */
        fun isLoop(recipe: KitchenRecipe, book: Map<String, List<KitchenRecipe>>): Boolean {
            val seen = HashSet<String>()
            val todo = ArrayDeque(recipe.items)
            while (todo.isNotEmpty()) {
                val item = todo.removeFirst()
                // Checked before seen, so an output listed among the recipe's own items counts as
                // a loop.
                if (item == recipe.output) return true
                // seen keeps cycles elsewhere in the book from looping forever.
                if (seen.add(item)) for (m in book[item].orEmpty()) todo.addAll(m.items)
            }
            return false
        }

        /** How many meals' chains each item is on. */
        private fun leadsTo(chain: Map<String, List<KitchenRecipe>>, meals: Set<String>): Map<String, Int> {
            val count = HashMap<String, Int>()
            for (meal in meals) {
                val seen = HashSet<String>()
                val todo = ArrayDeque<String>().apply { add(meal) }
                while (todo.isNotEmpty()) {
                    val item = todo.removeFirst()
                    // seen is reset per meal, so each item counts at most once for each meal,
                    // including the meal itself.
                    if (!seen.add(item)) continue
                    for (recipe in chain[item].orEmpty()) todo.addAll(recipe.items)
                }
                seen.forEach { count.merge(it, 1, Int::plus) }
            }
            return count
        }

        /** This slot without the [neverConverts] items, or null if none are left. */
        private fun Slot.keep(neverConverts: Set<String>): Slot? =
            Slot(items - neverConverts).takeIf { it.items.isNotEmpty() }
    }
}
