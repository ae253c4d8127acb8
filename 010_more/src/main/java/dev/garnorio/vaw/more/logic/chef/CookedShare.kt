package dev.garnorio.vaw.more.logic.chef

/**
 * How much of a kitchen's meals take only the cooked form of an ingredient.
 */
object CookedShare {

    /**
     * The share of [meals] taking [raw] or [cooked] that take [cooked] but not [raw].
     *
     * Null when no meal takes either.
     */
    fun of(meals: List<KitchenRecipe>, raw: String, cooked: String): Double? {
        var taking = 0
        var cookedOnly = 0
        for (recipe in meals) {
            val takesRaw = recipe.slots.any { raw in it.items }
            val takesCooked = recipe.slots.any { cooked in it.items }
            // Meals taking neither item stay out of the count, so they do not dilute the share.
            if (!takesRaw && !takesCooked) continue
            taking++
            if (!takesRaw) cookedOnly++
        }
        // Four meals take either item and one takes only the cooked one, so the share is 1 / 4 =
        // 0.25.
        return if (taking == 0) null else cookedOnly.toDouble() / taking
    }
}
