package dev.garnorio.vaw.more.chef

import dev.garnorio.vaw.more.logic.chef.KitchenRecipe
import dev.garnorio.vaw.more.logic.chef.MealChains
import dev.garnorio.vaw.more.logic.chef.Method
import dev.garnorio.vaw.more.logic.chef.Slot
import dev.garnorio.vaw.more.logic.chef.Uncrafting
import net.minecraft.core.registries.BuiltInRegistries
import net.minecraft.core.registries.Registries
import net.minecraft.resources.Identifier
import net.minecraft.server.level.ServerLevel
import net.minecraft.tags.TagKey
import net.minecraft.world.item.BlockItem
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.crafting.AbstractCookingRecipe
import net.minecraft.world.item.crafting.CraftingInput
import net.minecraft.world.item.crafting.CraftingRecipe
import net.minecraft.world.item.crafting.Ingredient
import net.minecraft.world.item.crafting.RecipeManager
import net.minecraft.world.item.crafting.RecipeType
import net.minecraft.world.item.crafting.ShapedRecipe
import net.minecraft.world.item.crafting.ShapelessRecipe
import net.minecraft.world.item.crafting.SingleRecipeInput
import vectorwing.farmersdelight.common.crafting.CookingPotRecipe
import vectorwing.farmersdelight.common.crafting.CuttingBoardRecipe
import vectorwing.farmersdelight.common.registry.ModRecipeTypes
import java.util.Optional

/**
 * Reads the server's crafting, campfire, cooking pot and cutting board recipes and translates
 * them into {@link KitchenRecipe KitchenRecipes} so the pure engine can reason over them.
 *
 * A recipe that fails to translate is skipped rather than throwing. The result is cached for
 * the recipe manager it was read from.
 */
object RecipeBook {

    val CONTAINERS: Set<String> = setOf("minecraft:bowl", "minecraft:glass_bottle", "minecraft:bucket")
    val KNIVES: TagKey<Item> = TagKey.create(Registries.ITEM, Identifier.parse("farmersdelight:tools/knives"))

    val NEVER_CONVERTS: TagKey<Item> =
        TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("vaw_more", "chef_never_converts"))

    // The recipe manager the cached tables below were built from.
    private var readFor: RecipeManager? = null
    private var byOutput = emptyMap<String, List<KitchenRecipe>>()
    private var withCuts = emptyMap<String, List<KitchenRecipe>>()
    private var chains = MealChains(emptyMap(), emptyMap(), emptyMap())
    private var cutChains = chains

    private val TREASURE =
        listOf("c:ingots", "c:nuggets", "c:gems").map {
            TagKey.create(Registries.ITEM, Identifier.parse(it))
        }

    /** Recipes by output id, without the knife. */
    fun of(level: ServerLevel): Map<String, List<KitchenRecipe>> = kitchen(level, cuts = false)

    /** Recipes by output id, with `cuts` deciding whether cutting board recipes are included. */
    fun kitchen(level: ServerLevel, cuts: Boolean): Map<String, List<KitchenRecipe>> {
        read(level)
        return if (cuts) withCuts else byOutput
    }

    /** The meal costs for the kitchen in question, with or without the knife. */
    fun chains(level: ServerLevel, cuts: Boolean): MealChains {
        read(level)
        return if (cuts) cutChains else chains
    }

    private fun read(level: ServerLevel) {
        val manager = level.recipeAccess()
        // Identity, not equality: the tables are rebuilt only when a different manager instance is
        // seen, and otherwise the cached ones are returned.
        if (readFor === manager) return

        // Containers are never outputs, so a bowl or bucket is never treated as something to cook.
        val book = read(manager).filterNot { it.output in CONTAINERS }
        // Cut recipes only count when the knife is allowed.
        val plain = book.filter { it.method != Method.CUT }.groupBy { it.output }
        val cut = book.groupBy { it.output }
        byOutput = Uncrafting.drop(plain, CONTAINERS, ::isBlock)
        withCuts = Uncrafting.drop(cut, CONTAINERS, ::isBlock)

        // An empty or unknown tag gives an empty set, so nothing is excluded.
        val never = BuiltInRegistries.ITEM.getTagOrEmpty(NEVER_CONVERTS)
            .mapTo(HashSet()) { id(it.value()) }
        chains = MealChains.of(plain, meals(plain), CONTAINERS, ::isBlock, never)
        cutChains = MealChains.of(cut, meals(cut), CONTAINERS, ::isBlock, never)
        // Set last, so if any step above throws, the next call rebuilds instead of reusing
        // half-built tables.
        readFor = manager
    }

    /** The outputs in the book that are table meals. */
    private fun meals(book: Map<String, List<KitchenRecipe>>): Set<String> =
        book.keys.filterTo(HashSet()) { id -> item(id)?.let(TableMeals::isTableMeal) ?: false }

    /** The registry id of an item, such as `minecraft:bread`. */
    fun id(item: Item): String = BuiltInRegistries.ITEM.getKey(item).toString()
    /**
     * A malformed id or one not in the registry gives null.
     */
    fun item(id: String): Item? = Identifier.tryParse(id)?.let(BuiltInRegistries.ITEM::getOptional)?.orElse(null)

    /**
     * Ids with no registered item count as not blocks.
     */
    private fun isBlock(id: String): Boolean = item(id) is BlockItem

    fun isTreasure(id: String): Boolean {
        val item = item(id) ?: return false
        // An unknown id is never treasure; otherwise any one of the three tags is enough.
        return TREASURE.any { ItemStack(item).`is`(it) }
    }

    private fun read(manager: RecipeManager): List<KitchenRecipe> =
        manager.recipes.mapNotNull { holder ->
            runCatching {
                // Each recipe is wrapped on its own, so one that throws while translating becomes
                // null and is skipped without losing the rest.
                when (val recipe = holder.value()) {
                    is CraftingRecipe -> crafting(recipe)
                    is AbstractCookingRecipe ->
                        if (recipe.type == RecipeType.CAMPFIRE_COOKING) grilling(recipe) else null
                    is CookingPotRecipe -> if (recipe.type == ModRecipeTypes.COOKING.get()) pot(recipe) else null
                    is CuttingBoardRecipe -> if (recipe.type == ModRecipeTypes.CUTTING.get()) cutting(recipe) else null
                    else -> null
                }
            }.getOrNull()
        }

    private fun crafting(recipe: CraftingRecipe): KitchenRecipe? {
        val slots = when (recipe) {
            is ShapedRecipe -> recipe.ingredients
            is ShapelessRecipe -> recipe.placementInfo().ingredients().map { Optional.of(it) }
            else -> return null
        }
        // Empty slots become empty stacks so the grid keeps its shape.
        val ingredients = slots.map { ingredient ->
            ingredient.flatMap(::first).map(::ItemStack).orElse(ItemStack.EMPTY)
        }
        val grid = if (recipe is ShapedRecipe) {
            CraftingInput.of(recipe.width, recipe.height, ingredients)
        } else {
            // Shapeless recipes are laid out as one row, so three ingredients form a 3x1 grid.
            CraftingInput.of(ingredients.size, 1, ingredients)
        }
        // Assembling with the first accepted item of each slot gives the real result item and
        // count.
        val result = recipe.assemble(grid)
        if (result.isEmpty) return null
        // Only filled slots become inputs, so a 3x3 shaped recipe with five filled cells yields
        // five slots.
        return KitchenRecipe(id(result.item), result.count, Method.CRAFT, slots.filter { it.isPresent }.map { slot(it.get()) })
    }

    private fun grilling(recipe: AbstractCookingRecipe): KitchenRecipe? {
        // An ingredient that accepts no item cannot be grilled, so the recipe is skipped.
        val ingredient = first(recipe.input()).orElse(null) ?: return null
        val result = recipe.assemble(SingleRecipeInput(ItemStack(ingredient)))
        if (result.isEmpty) return null
        return KitchenRecipe(id(result.item), result.count, Method.GRILL, listOf(slot(recipe.input())))
    }

    private fun pot(recipe: CookingPotRecipe): KitchenRecipe? {
        val result = recipe.result().create()
        if (result.isEmpty) return null
        // A container that creates an empty stack counts as no container.
        val container = recipe.container()?.create()?.takeUnless { it.isEmpty }?.let { Slot(setOf(id(it.item))) }
        return KitchenRecipe(id(result.item), result.count, Method.POT, recipe.input().map(::slot), container)
    }

    private fun cutting(recipe: CuttingBoardRecipe): KitchenRecipe? {
        // The tool is a test rather than an item, so it is tried against every knife.
        if (BuiltInRegistries.ITEM.getTagOrEmpty(KNIVES).none { recipe.tool.test(ItemStack(it)) }) {
            return null
        }
        val input = recipe.input
        val log = first(input).orElse(null) ?: return null
        // A table meal is never treated as something to cut.
        if (TableMeals.isTableMeal(log)) return null
        // Only the first result is kept, and any further results of the cutting recipe are
        // ignored.
        val result = recipe.results.firstOrNull()?.create()?.takeUnless { it.isEmpty } ?: return null
        return KitchenRecipe(id(result.item), result.count, Method.CUT, listOf(slot(recipe.input)))
    }

    private fun slot(ingredient: Ingredient): Slot {
        val ids = ingredient.items().map {
            id(it.value())
        }.toList()
        // Items listed more than once collapse into one entry.
        return Slot(ids.toSet())
    }

    /** The first item an ingredient accepts, if any. */
    private fun first(ingredient: Ingredient): Optional<Item> =
        ingredient.items().findFirst().map { it.value() }

}
