package dev.garnorio.vaw.more.chef

import dev.garnorio.vaw.addon.PantryRule
import dev.garnorio.vaw.more.logic.chef.CookedShare
import dev.garnorio.vaw.more.logic.chef.KitchenBottles
import dev.garnorio.vaw.more.logic.chef.MealChains
import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.alchemy.PotionContents
import net.minecraft.world.item.alchemy.Potions
import net.minecraft.world.item.crafting.RecipeManager

/**
 * The chef's pantry rule: which stacks the kitchen keeps and how many.
 * Bowls and water bottles are always taken; bottled goods are capped at
 * [BOTTLES].
 */
object ChefPantry : PantryRule {
    const val BOTTLES = 4

    override fun accepts(level: ServerLevel, station: BlockPos, stack: ItemStack): Boolean {
        // A water bottle is a potion, not a glass bottle, so it passes here before the empty glass
        // bottle is turned away. Bowls and water need no recipe read.
        if (stack.`is`(Items.BOWL) || isWaterBottle(stack)) return true
        if (stack.`is`(Items.GLASS_BOTTLE)) return false
        read(level)
        val id = RecipeBook.id(stack.item)
        // && binds tighter than ||: cut-only ingredients are taken only when this station can cut.
        return id in ingredients ||
                id in cutIngredients && Kitchen.cuts(level, station)
    }

    override fun most(level: ServerLevel, station: BlockPos, stack: ItemStack): Int = when {
        isBottled(stack) -> BOTTLES
        isWaterBottle(stack) -> waterRoom(level, station)
        else -> stack.maxStackSize
    }

    /**
     * Room for water bottles, from the water bottles and all bottles
     * (glass, water and bottled goods) held in the cabinet.
     */
    private fun waterRoom(level: ServerLevel, station: BlockPos): Int {
        // Without a cabinet there is no room for water bottles.
        val shelf = Kitchen(level, station).cabinet ?: return 0
        val held = (0..<shelf.containerSize).map(shelf::getItem)
        val water = held.filter(::isWaterBottle).sumOf { it.count }
        // Water bottles count here as well as in water, since they are bottles too.
        val bottles = held.filter { it.`is`(Items.GLASS_BOTTLE) || isWaterBottle(it) || isBottled(it) }
            .sumOf { it.count }
        return KitchenBottles.mostWater(water, bottles)
    }

    /** The cooked item's share, over the kitchen's recipes that do not produce it. */
    override fun cookedShare(
        level: ServerLevel,
        station: BlockPos,
        raw: ItemStack,
        cooked: ItemStack,
    ): Double? {
        val stage = RecipeBook.id(cooked.item)
        val chains = RecipeBook.chains(level, Kitchen.cuts(level, station))
        val ways = chains.recipes.values.flatten().filter { it.output != stage }
        return CookedShare.of(ways, RecipeBook.id(raw.item), stage)
    }

    override fun joined(level: ServerLevel, station: BlockPos): List<BlockPos> = Kitchen.joined(level, station)

    fun isBottled(stack: ItemStack): Boolean =
        stack.`is`(Items.HONEY_BOTTLE) || RecipeBook.id(stack.item) == "farmersdelight:milk_bottle"

    /** The water bottle: a water potion, the vanilla way of holding it. */
    fun isWaterBottle(stack: ItemStack): Boolean =
        stack.`is`(Items.POTION) &&
                stack.get(DataComponents.POTION_CONTENTS)?.`is`(Potions.WATER) == true

    private var ingredients = emptySet<String>()
    private var cutIngredients = emptySet<String>()
    private var readFor: RecipeManager? = null

    /**
     * Rereads the ingredient sets when the recipe manager changes; ingredients
     * only reachable by cutting are kept apart.
     */
    private fun read(level: ServerLevel) {
        val manager = level.recipeAccess()
        // Compared by identity; a new recipe manager, as after a reload, forces a reread.
        if (readFor === manager) return
        ingredients = ingredients(RecipeBook.chains(level, false))
        // Items reachable without cutting are removed, so they never depend on the station
        // cutting.
        cutIngredients = ingredients(RecipeBook.chains(level, true)) - ingredients
        readFor = manager
    }

    /**
     * Meals and treasures are left out even when some recipe uses them as ingredients.
     */
    private fun ingredients(chains: MealChains): Set<String> =
        (chains.ingredients - chains.meals).filterNot(RecipeBook::isTreasure).toSet()
}
