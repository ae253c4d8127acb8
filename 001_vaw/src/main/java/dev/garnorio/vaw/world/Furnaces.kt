/*
 * Reads and fills vanilla furnace-type block entities through their fixed slot indices and,
 * through a mixin accessor, their data values. Recipe lookups supply cooking results and times.
 * load combines the recipe's cooking time with the furnace's progress, remaining burn and queued
 * fuel into a FurnaceLoad, which fuelledFor, cooking and fuelledCount pass to FurnaceFuel for the
 * decision. Those queries, and outOfFuel, give false or zero when the container is not a furnace
 * block entity. putInput moves one item per call.
 */
package dev.garnorio.vaw.world

import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.logic.process.FurnaceFuel
import dev.garnorio.vaw.logic.process.FurnaceLoad
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.mixin.FurnaceAccessor
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.Container
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.crafting.AbstractCookingRecipe
import net.minecraft.world.item.crafting.RecipeType
import net.minecraft.world.item.crafting.SingleItemRecipe
import net.minecraft.world.item.crafting.SingleRecipeInput
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity

/**
 * Reads and fills smelters: their slots, and a [FurnaceLoad] built from the recipe's cooking time
 * and the block entity's data slots.
 */
object Furnaces {
    /**
     * The slot order follows the vanilla furnace: input 0, fuel 1, result 2.
     */
    const val INPUT = 0
    private const val FUEL = 1
    const val RESULT = 2

    /** Stands for any item in the fuel tag. */
    val FUEL_ICON = ItemRef(VawTags.FUEL.location().toString(), true)

    fun at(level: ServerLevel, pos: BlockPos): Container? = level.getBlockEntity(pos) as? AbstractFurnaceBlockEntity

    fun cooks(level: ServerLevel, stack: ItemStack, recipe: RecipeType<out AbstractCookingRecipe>): Boolean =
        !stack.isEmpty && level.recipeAccess().getRecipeFor(recipe, SingleRecipeInput(stack), level).isPresent

    /** What cooking this stack yields, or null when no recipe matches. */
    fun result(
        level: ServerLevel,
        stack: ItemStack,
        recipe: RecipeType<out AbstractCookingRecipe>,
    ): ItemStack? =
        level.recipeAccess().getRecipeFor(recipe, SingleRecipeInput(stack), level).map {
            (it.value() as SingleItemRecipe).assemble(SingleRecipeInput(stack))
        }.orElse(null)

    /**
     * Gives the burn ticks of one item of this fuel, read through the furnace's own burn-duration
     * method with the level's fuel values; empty fuel burns for 0.
     */
    private fun burnIn(level: ServerLevel, furnace: AbstractFurnaceBlockEntity, fuel: ItemStack): Int {
        if (fuel.isEmpty) return 0
        return (furnace as FurnaceAccessor).vawBurnDuration(level.fuelValues(), fuel)
    }

    /**
     * Gives the matching recipe's cooking time in ticks, or null when the input has no recipe of
     * this type.
     */
    private fun cookTicks(
        level: ServerLevel,
        furnace: AbstractFurnaceBlockEntity,
        input: ItemStack,
        recipe: RecipeType<out AbstractCookingRecipe>,
        @Suppress("UNUSED_PARAMETER") fuel: ItemStack?,
    ): Int? =
        level.recipeAccess().getRecipeFor(recipe, SingleRecipeInput(input), level).orElse(null)
            ?.value()?.cookingTime()

    private fun load(
        level: ServerLevel,
        furnace: AbstractFurnaceBlockEntity,
        recipe: RecipeType<out AbstractCookingRecipe>,
        input: ItemStack,
    ): FurnaceLoad? {
        val head = furnace.getItem(FUEL)
        val cook = cookTicks(level, furnace, input, recipe, head.takeIf { !it.isEmpty }) ?: return null
        val waiting = furnace.getItem(INPUT).count
        val data = (furnace as FurnaceAccessor).vawGetDataAccess()
        // The data values follow the vanilla furnace: 0 holds the remaining burn ticks, 2 the
        // cooking progress and 3 the furnace's total cook time.
        val total = data.get(3)
        // Progress is rescaled from the furnace's total to the recipe's time, so 100 of 200
        // against a 100-tick recipe gives 50; an empty input slot or a zero total gives 0.
        val progress = if (waiting == 0 || total <= 0) 0 else data.get(2) * cook / total
        // One tick comes off the remaining burn, and the result never drops below 0.
        val littleFuel = maxOf(0, data.get(0) - 1)
        // Fuelled ticks add the burn left to the fuel waiting in the slot: 400 ticks left and 3
        // coal at 1600 each give 399 + 4800 = 5199.
        return FurnaceLoad(
            cookTicks = cook,
            queued = waiting,
            done = progress,
            fuelled = littleFuel + head.count * burnIn(level, furnace, head),
        )
    }

    /** Whether [FurnaceFuel.takesOneMore] holds for this furnace's current load. */
    fun fuelledFor(
        level: ServerLevel,
        furnace: Container,
        recipe: RecipeType<out AbstractCookingRecipe>,
        input: ItemStack,
    ): Boolean =
        (furnace as? AbstractFurnaceBlockEntity)?.let { load(level, it, recipe, input) }
            ?.let { FurnaceFuel.takesOneMore(it, 0, 0) } ?: false

    /** Whether the furnace holds an input of ours that its load can finish. */
    fun cooking(
        level: ServerLevel,
        furnace: Container,
        recipe: RecipeType<out AbstractCookingRecipe>,
        own: (ItemStack) -> Boolean,
    ): Boolean {
        val block = furnace as? AbstractFurnaceBlockEntity ?: return false
        val input = block.getItem(INPUT)
        if (input.isEmpty || !own(input)) return false
        val load = load(level, block, recipe, input) ?: return false
        // The furnace counts as cooking only when its load can finish at least one item.
        return FurnaceFuel.finishable(load, 0, 0) > 0
    }

    /** No fuel waiting in the fuel slot and nothing left burning. */
    fun outOfFuel(furnace: Container): Boolean =
        (furnace as? AbstractFurnaceBlockEntity)?.let {
            // Burn ticks at or below 0 mean the fire is out; a container that is not a furnace is
            // never reported out of fuel.
            it.getItem(FUEL).isEmpty && (it as FurnaceAccessor).vawGetDataAccess().get(0) <= 0
        } ?: false

    fun finished(furnace: Container): Boolean = !furnace.getItem(RESULT).isEmpty

    fun roomForInput(furnace: Container, stack: ItemStack): Boolean {
        val present = furnace.getItem(INPUT)
        if (present.isEmpty) return true
        // A stack that differs in item or components, or a full input slot, leaves no room.
        return ItemStack.isSameItemSameComponents(present, stack) &&
            present.count < furnace.getMaxStackSize(present)
    }

    fun takeResult(furnace: Container): ItemStack {
        // The returned stack is the one taken from the result slot, which is then emptied and
        // marked changed.
        val result = furnace.getItem(RESULT)
        if (result.isEmpty) return ItemStack.EMPTY
        furnace.setItem(RESULT, ItemStack.EMPTY)
        furnace.setChanged()
        return result
    }

    /** How many more the furnace's load can take, as [FurnaceFuel.takesMore] counts up to [upTo]. */
    fun fuelledCount(
        level: ServerLevel,
        furnace: Container,
        recipe: RecipeType<out AbstractCookingRecipe>,
        input: ItemStack,
        upTo: Int,
    ): Int {
        val block = furnace as? AbstractFurnaceBlockEntity ?: return 0
        val load = load(level, block, recipe, input) ?: return 0
        return FurnaceFuel.takesMore(load, upTo)
    }

    /** A result is waiting and the furnace cannot go on: no input left, a full result stack, or no fuel. */
    fun batchDone(furnace: Container): Boolean {
        val result = furnace.getItem(RESULT)
        if (result.isEmpty) return false
        // A batch can end only while a result is waiting; once one is, any of the three stop
        // conditions is enough.
        return furnace.getItem(INPUT).isEmpty || result.count >= result.maxStackSize || outOfFuel(furnace)
    }

    fun empty(furnace: Container): Boolean = furnace.getItem(INPUT).isEmpty && furnace.getItem(RESULT).isEmpty

    fun putInput(furnace: Container, stack: ItemStack): Boolean = put(furnace, INPUT, stack)

    private fun put(furnace: Container, slot: Int, stack: ItemStack): Boolean {
        // Moves exactly one item per call: it starts an empty slot with a single copy or grows the
        // matching stack by one, then shrinks the source by one. A mismatched item or a full slot
        // returns false and leaves both stacks unchanged.
        if (stack.isEmpty) return false
        val present = furnace.getItem(slot)
        when {
            present.isEmpty -> furnace.setItem(slot, stack.copyWithCount(1))
            ItemStack.isSameItemSameComponents(present, stack) &&
                present.count < furnace.getMaxStackSize(present) -> {
                present.grow(1)
                furnace.setItem(slot, present)
            }
            else -> return false
        }
        stack.shrink(1)
        furnace.setChanged()
        return true
    }
}
