package dev.garnorio.vaw.process

import dev.garnorio.vaw.world.ShelfAccess
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.crafting.CraftingInput
import net.minecraft.world.item.crafting.CraftingRecipe
import net.minecraft.world.item.crafting.Ingredient
import net.minecraft.world.item.crafting.RecipeHolder
import net.minecraft.world.item.crafting.ShapedRecipe
import net.minecraft.world.item.crafting.ShapelessRecipe
import java.util.Optional

/**
 * Shelf-aware crafting: find, among the shelf's own contents, enough ingredients to craft a target item from the
 * server's crafting recipes - plans (what to take and what comes out) and executes (takes the ingredients).
 *
 * Matching runs against a rebuilt grid of the chosen stacks (not the shelf itself). Analysis hooks ([ingredients])
 * map each ingredient slot to a predicate over the items it accepts.
 */
object Crafting {
    /**
     * A crafting plan: the shelf slots (and counts) to take, the assembled [result], and the non-empty [remainders]
     * the grid returns post-craft.
     */
    data class Plan(val takes: Map<Int, Int>, val result: ItemStack, val remainders: List<ItemStack> = emptyList())

    /**
     * Ingredient tests of every crafting recipe producing [output], one list per recipe; empty grid slots are skipped.
     */
    fun ingredients(level: ServerLevel, output: Item): List<List<(Item) -> Boolean>> =
        recipesMaking(level, output).mapNotNull { holder ->
            ingredientsOf(holder.value())?.mapNotNull { slot ->
                slot.orElse(null)?.let { ingredient -> { item: Item -> ingredient.test(ItemStack(item)) } }
            }
        }

    /**
     * Outputs index, built lazily and rebuilt whenever the recipe manager instance changes.
     */
    private var byOutput: Map<Item, List<RecipeHolder<CraftingRecipe>>> = emptyMap()
    private var indexedFor: net.minecraft.world.item.crafting.RecipeManager? = null

    /** Recipes able to produce [output], matched by output item - the memoized index behind [plan]/[ingredients]. */
    private fun recipesMaking(level: ServerLevel, output: Item): List<RecipeHolder<CraftingRecipe>> {
        val manager = level.recipeAccess()
        // Identity check: a reloaded recipe manager is a new instance, so the index is rebuilt;
        // the same instance reuses it.
        if (indexedFor !== manager) {
            byOutput = index(manager)
            indexedFor = manager
        }
        return byOutput[output] ?: emptyList()
    }

    /** Assemble-in-a-mock-grid validated crafting recipes, grouped by the output item they actually produce. */
    @Suppress("UNCHECKED_CAST")
    private fun index(manager: net.minecraft.world.item.crafting.RecipeManager):
        Map<Item, List<RecipeHolder<CraftingRecipe>>> {
        val index = HashMap<Item, MutableList<RecipeHolder<CraftingRecipe>>>()
        for (holder in manager.recipes) {
            val recipe = holder.value() as? CraftingRecipe ?: continue
            val ingredients = ingredientsOf(recipe) ?: continue
            val grid = ingredients.map { slot ->
                slot.flatMap { it.items().findFirst() }.map { ItemStack(it) }.orElse(ItemStack.EMPTY)
            }
            // Assembly on a grid built from each ingredient's first item may throw or be refused;
            // such recipes are left out of the index rather than failing the whole build.
            val stack = runCatching { recipe.assemble(inputFor(recipe, grid)) }.getOrNull() ?: continue
            if (stack.isEmpty) continue
            index.getOrPut(stack.item) { ArrayList() }.add(holder as RecipeHolder<CraftingRecipe>)
        }
        return index
    }

    /** Ingredient slots of the grid-crafting recipe kinds we can rebuild a mock grid for; null for everything else. */
    private fun ingredientsOf(recipe: CraftingRecipe): List<Optional<Ingredient>>? = when (recipe) {
        is ShapedRecipe -> recipe.ingredients
        is ShapelessRecipe -> recipe.placementInfo().ingredients().map { Optional.of(it) }
        else -> null
    }

    /** A mock crafting input of [grid], shaped for shaped recipes (dimensions matter to them) and a row otherwise. */
    private fun inputFor(recipe: CraftingRecipe, grid: List<ItemStack>): CraftingInput = if (recipe is ShapedRecipe) {
        CraftingInput.of(recipe.width, recipe.height, grid)
    } else {
        CraftingInput.of(grid.size, 1, grid)
    }

    /**
     * Plans crafting [output] from [shelf]. [takeable] caps each slot's takeable count (defaulting to its whole
     * stack; negative caps count as zero). Recipes are tried in order with fresh caps each; the first whose
     * ingredients all fit, whose rebuilt grid matches and whose assembly yields [output] is returned.
     */
    fun plan(
        level: ServerLevel, output: Item, shelf: List<ItemStack>, takeable: (Int) -> Int = { shelf[it].count },
    ): Plan? {
        for (holder in recipesMaking(level, output)) {
            val recipe = holder.value()
            val ingredients = ingredientsOf(recipe) ?: continue
            // Caps are rebuilt for each recipe, so items claimed by a recipe that failed never
            // reduce the next recipe's supply.
            val left = IntArray(shelf.size) { takeable(it).coerceAtLeast(0) }
            val takes = HashMap<Int, Int>()
            val grid = ArrayList<ItemStack>()
            val complete = ingredients.all { ingredient ->
                if (ingredient.isEmpty) {
                    // Empty slots are kept so the grid stays aligned with the shaped recipe's
                    // width times height.
                    grid.add(ItemStack.EMPTY)
                    true
                } else {
                    // The lowest-index slot with cap left that passes the test is used, one item
                    // per ingredient. For example, two planks taken from slot 3 holding 5 give
                    // takes {3=2} and leave left[3] at 3.
                    val slot = shelf.indices.firstOrNull { left[it] > 0 && ingredient.get().test(shelf[it]) }
                    if (slot != null) {
                        left[slot]--
                        takes.merge(slot, 1, Int::plus)
                        // Single-item copies mean matching and remainders see one item per slot,
                        // never the shelf's stack counts.
                        grid.add(shelf[slot].copyWithCount(1))
                        true
                    } else {
                        false
                    }
                }
            }
            if (!complete) continue
            val input = inputFor(recipe, grid)
            // Each ingredient is filled independently, so the rebuilt grid must still pass the
            // recipe's own match before it is assembled.
            if (!recipe.matches(input, level)) continue
            val result = recipe.assemble(input)
            // The index groups recipes by the output of that mock grid, while the real shelf
            // stacks chosen here can assemble to a different item, so the result is checked again.
            if (!result.`is`(output)) continue
            val remainders = recipe.getRemainingItems(input).filterNot(ItemStack::isEmpty)
            return Plan(takes, result, remainders)
        }
        return null
    }

    /**
     * Applies [plan] to the real shelf inventory, if all takes are still present. Returns false when the shelf is
     * missing, any slot holds fewer items than the plan takes, or the planned slots no longer make the planned
     * result; true once the takes are removed.
     */
    fun consume(level: ServerLevel, shelfPos: BlockPos, plan: Plan): Boolean {
        val shelf = ShelfAccess.at(level, shelfPos) ?: return false
        // Every slot is checked before anything is removed, so a failed check removes nothing.
        if (plan.takes.any { (slot, count) -> shelf.getItem(slot).count < count }) return false
        // The planned slots must still hold items that craft the same result with the same takes.
        val items = List((plan.takes.keys.maxOrNull() ?: -1) + 1) { shelf.getItem(it) }
        val again = Crafting.plan(level, plan.result.item, items) { minOf(plan.takes[it] ?: 0, items[it].count) }
        if (again == null || again.takes != plan.takes || !ItemStack.matches(again.result, plan.result)) return false
        for ((slot, count) in plan.takes) shelf.removeItem(slot, count)
        return true
    }
}
