package dev.garnorio.vaw.world

import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.logic.order.Dispatch
import dev.garnorio.vaw.logic.process.FurnaceFuel
import dev.garnorio.vaw.logic.process.FurnaceLoad
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.mixin.FurnaceAccessor
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.Container
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.crafting.AbstractCookingRecipe
import net.minecraft.world.item.crafting.RecipeType
import net.minecraft.world.item.crafting.SingleRecipeInput
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity

/**
 * Reads and fills vanilla furnaces for the orders.
 *
 * The slot meanings this file relies on are vanilla's: input is 0, fuel is 1, result is 2. The container is narrowed
 * to `AbstractFurnaceBlockEntity` where the data this file reads is its `ContainerData`, not something every
 * [Container] has.
 */
object Furnaces {

    /** The input slot. */
    const val INPUT = 0

    /** The fuel slot, reached only from this file. */
    private const val FUEL = 1

    /** The result slot, holding what the furnace made. */
    const val RESULT = 2

    /**
     * The fuel tag as a reference, compared by equality in minLoad.
     */
    private val FUEL_MEMBER = ItemRef(VawTags.FUEL.location().toString(), true)

    /**
     * Null when there is no block entity at the position or it is not a furnace.
     */
    fun at(level: ServerLevel, pos: BlockPos): Container? =
        level.getBlockEntity(pos) as? AbstractFurnaceBlockEntity

    /** Whether [stack] cooks in the order's recipe type. */
    fun cooks(level: ServerLevel, stack: ItemStack, recipe: RecipeType<out AbstractCookingRecipe>): Boolean =
        !stack.isEmpty && level.recipeAccess()
            .getRecipeFor(recipe, SingleRecipeInput(stack), level).isPresent

    /** What [stack] becomes under the order's recipe type, or null off-recipe, without consuming it. */
    fun result(level: ServerLevel, stack: ItemStack, recipe: RecipeType<out AbstractCookingRecipe>): ItemStack? =
        level.recipeAccess()
            .getRecipeFor(recipe, SingleRecipeInput(stack), level)
            .map { it.value().assemble(SingleRecipeInput(stack)) }
            .orElse(null)

    /**
     * Fuel is judged by the tag alone. An item outside the tag never counts here, whatever its
     * burn time.
     */
    fun fuel(stack: ItemStack): Boolean = stack.`is`(VawTags.FUEL)

    /**
     * The least the fuel reference should land in one trip to the right chest, `1` for anything but the fuel member.
     *
     * For the fuel member it is weighed against how long coal burns.
     */
    fun minLoad(level: ServerLevel, item: Item, member: ItemRef, station: BlockPos): Int {
        // Any reference unequal to the fuel tag reference needs just one item per trip.
        if (member != FUEL_MEMBER) return 1

        // One item of the chosen fuel is weighed against one coal, both by this level's fuel
        // values.
        val best = ItemStack(item).burnTicks(level)
        val coal = ItemStack(Items.COAL).burnTicks(level)
        return Dispatch.minFuelLoad(best, coal)
    }

    /** Burn ticks of one item, as the level's fuel values give them. */
    private fun ItemStack.burnTicks(level: ServerLevel): Int = level.fuelValues().burnDuration(this)

    /**
     * Empty fuel burns for 0 without asking the furnace.
     */
    private fun burnIn(level: ServerLevel, furnace: AbstractFurnaceBlockEntity, fuel: ItemStack): Int =
        if (fuel.isEmpty) 0
        else (furnace as FurnaceAccessor).vawBurnDuration(level.fuelValues(), fuel)

    /**
     * How long [input] takes under [recipe], by the recipe's cooking time. Null when the input is not a recipe of
     * that type.
     */
    private fun cookTicks(
        level: ServerLevel,
        furnace: AbstractFurnaceBlockEntity,
        input: ItemStack,
        recipe: RecipeType<out AbstractCookingRecipe>,
        fuel: ItemStack?,
    ): Int? {
        // The recipe type the order names, not whatever this furnace would cook on its own.
        val cooking = level.recipeAccess()
            .getRecipeFor(recipe, SingleRecipeInput(input), level)
            .orElse(null) ?: return null
        return cooking.value().cookingTime
    }

    /** A sample of the shelf's fuel, how many of it the fuel slot can take, and how long one burns here. */
    private class ShelfFuel(val sample: ItemStack, val count: Int, val ticks: Int)

    /**
     * The shelf fuel that fits the fuel slot, gathered once so the furnace decisions agree on it. Null when the
     * shelf holds no such fuel.
     */
    private fun shelfFuel(
        level: ServerLevel,
        furnace: AbstractFurnaceBlockEntity,
        shelf: BlockPos,
    ): ShelfFuel? {
        val slot = furnace.getItem(FUEL)

        /**
         * A missing shelf gives an empty list, so the result is null. A filled fuel slot narrows
         * this to the same item and components.
         */
        val onShelf = ShelfAccess.at(level, shelf)?.items.orEmpty()
            .filter { fuel(it) && (slot.isEmpty || ItemStack.isSameItemSameComponents(slot, it)) }

        // The first fitting fuel on the shelf is the one used.
        val sample = onShelf.firstOrNull()?.copyWithCount(1) ?: return null

        /**
         * Only stacks matching the sample count. With an empty slot and mixed fuels on the shelf,
         * only the first kind is summed.
         */
        val claimed = onShelf
            .filter { ItemStack.isSameItemSameComponents(it, sample) }
            .sumOf { it.count }

        // The slot's room caps what the shelf can give, so the shelf's count never becomes the slot's count.
        val room = furnace.getMaxStackSize(sample) - slot.count

        /**
         * The count never goes below zero, even when the slot holds more than its max. With a max
         * of 64, 60 in the slot and 10 on the shelf, the count is 4.
         */
        return ShelfFuel(sample, minOf(claimed, room).coerceAtLeast(0), burnIn(level, furnace, sample))
    }

    /** The load the furnace has to stand against for [input]. Null when [input] has no recipe of [recipe]'s type. */
    private fun load(
        level: ServerLevel,
        furnace: AbstractFurnaceBlockEntity,
        recipe: RecipeType<out AbstractCookingRecipe>,
        input: ItemStack,
        shelf: ShelfFuel?,
    ): FurnaceLoad? {
        val slot = furnace.getItem(FUEL)

        // An empty fuel slot is stood in for by the shelf's fuel.
        val perFuel = cookTicks(level, furnace, input, recipe, fuel = if (!slot.isEmpty) slot else shelf?.sample) ?: return null

        // Index 0 is read as the burn time still alight, 2 as progress on the current item and 3
        // as that item's total.
        val data = (furnace as FurnaceAccessor).vawGetDataAccess()

        val queued = furnace.getItem(INPUT).count

        // With 1 tick alight and 3 fuel items of 1600 ticks waiting, the last argument is 0 +
        // 4800. The lit value is counted one short.
        return FurnaceLoad(
            perFuel,
            queued,
            // Progress on the current item, rescaled to this recipe's ticks; none while idle.
            if (queued == 0 || data.get(3) <= 0) {
                0
            } else {
                // Safe to divide because a non-positive total was caught above. With progress 100
                // of a 200-tick total and a 100-tick recipe, this gives 50. Integer division
                // rounds down.
                data.get(2) * perFuel / data.get(3)
            },
            // What is still alight, plus every fuel item waiting in the slot.
            (data.get(0) - 1).coerceAtLeast(0) + slot.count * burnIn(level, furnace, slot),
        )
    }

    /** Whether [furnace] takes one more [input] on its own fuel and what [shelf] holds. */
    fun fuelledFor(
        level: ServerLevel,
        furnace: Container,
        shelf: BlockPos,
        recipe: RecipeType<out AbstractCookingRecipe>,
        input: ItemStack,
    ): Boolean {
        // A container that is not a furnace never takes more.
        val block = furnace as? AbstractFurnaceBlockEntity ?: return false
        val fuel = shelfFuel(level, block, shelf)
        val load = load(level, block, recipe, input, fuel) ?: return false

        return FurnaceFuel.takesOneMore(load, fuel?.ticks ?: 0, fuel?.count ?: 0)
    }

    /** Whether [furnace] is heating an item [own] accepts and holds fuel enough to finish at least one. */
    fun cooking(
        level: ServerLevel,
        furnace: Container,
        shelf: BlockPos,
        recipe: RecipeType<out AbstractCookingRecipe>,
        own: (ItemStack) -> Boolean,
    ): Boolean {
        val block = furnace as? AbstractFurnaceBlockEntity ?: return false
        val input = block.getItem(INPUT)

        if (input.isEmpty || !own(input)) return false

        val fuel = shelfFuel(level, block, shelf)
        val load = load(level, block, recipe, input, fuel) ?: return false

        return FurnaceFuel.finishable(load, fuel?.ticks ?: 0, fuel?.count ?: 0) > 0
    }

    /** What [furnace] wants fuelled right now, as the fuel to take and how much, or null. */
    private fun fuelWanted(
        level: ServerLevel,
        furnace: Container,
        shelf: BlockPos,
        recipe: RecipeType<out AbstractCookingRecipe>,
        own: (ItemStack) -> Boolean,
    ): Pair<ItemStack, Int>? {
        // No wanted fuel unless this is a furnace whose input belongs to the order and the shelf
        // holds fitting fuel.
        val block = furnace as? AbstractFurnaceBlockEntity ?: return null
        val input = block.getItem(INPUT)

        // Only fuel behind an input this order owns.
        if (input.isEmpty || !own(input)) return null

        val fuel = shelfFuel(level, block, shelf) ?: return null
        val load = load(level, block, recipe, input, fuel) ?: return null
        val needed = FurnaceFuel.toAdd(load, fuel.ticks, fuel.count)

        return if (needed > 0) fuel.sample to needed else null
    }

    /** Whether [furnace] wants fuel right now. */
    fun wantsFuel(
        level: ServerLevel,
        furnace: Container,
        shelf: BlockPos,
        recipe: RecipeType<out AbstractCookingRecipe>,
        own: (ItemStack) -> Boolean,
    ): Boolean = fuelWanted(level, furnace, shelf, recipe, own) != null

    /** Lifts fuel from [shelf] into [furnace]'s fuel slot, only behind an input [own] accepts. */
    fun refuel(
        level: ServerLevel,
        furnace: Container,
        shelf: BlockPos,
        recipe: RecipeType<out AbstractCookingRecipe>,
        own: (ItemStack) -> Boolean,
    ): Boolean {
        // Null from the fuel check returns false before the shelf is touched.
        val (fuel, needed) = fuelWanted(level, furnace, shelf, recipe, own) ?: return false

        var moved = false
        // Takes at most the wanted amount, and only stacks matching the sample's item and
        // components.
        for (leftover in ShelfAccess.take(level, shelf, needed, false) { ItemStack.isSameItemSameComponents(it, fuel) }) {
            // Whatever the slot does not take goes back to the shelf.
            while (!leftover.isEmpty && putFuel(furnace, leftover)) {
                moved = true
            }

            if (!leftover.isEmpty) {
                ShelfAccess.insert(level, shelf, leftover)
            }
        }

        // The shelf is marked changed only when at least one item reached the furnace.
        if (moved) {
            ShelfAccess.at(level, shelf)?.setChanged()
        }

        return moved
    }

    /** Whether [furnace]'s result slot holds what it made. */
    fun finished(furnace: Container): Boolean = !furnace.getItem(RESULT).isEmpty

    /** Whether [stack] fits the input slot. */
    fun roomForInput(furnace: Container, stack: ItemStack): Boolean {
        val slot = furnace.getItem(INPUT)

        // A differing item, or a slot already at its max, leaves no room.
        return slot.isEmpty || (ItemStack.isSameItemSameComponents(slot, stack) && slot.count < furnace.getMaxStackSize(slot))
    }

    /** Takes what the furnace made, empty when nothing waits. */
    fun takeResult(furnace: Container): ItemStack {
        // The whole result stack is lifted, never part of it.
        val result = furnace.getItem(RESULT)

        if (result.isEmpty) return ItemStack.EMPTY

        // The slot is emptied rather than shrunk, so the returned stack is the caller's alone.
        furnace.setItem(RESULT, ItemStack.EMPTY)
        furnace.setChanged()

        return result
    }

    /** Puts one of [stack] into the input slot, shrinking the stack, false when the slot refuses it. */
    fun putInput(furnace: Container, stack: ItemStack): Boolean = put(furnace, INPUT, stack)

    private fun putFuel(furnace: Container, stack: ItemStack): Boolean = put(furnace, FUEL, stack)

    /**
     * Moves a single item per call. Callers loop to move more.
     */
    private fun put(furnace: Container, slot: Int, stack: ItemStack): Boolean {
        if (stack.isEmpty) return false

        val present = furnace.getItem(slot)

        when {
            // A one-item copy, so the slot never shares the caller's stack.
            present.isEmpty -> furnace.setItem(slot, stack.copyWithCount(1))
            // A different item, or a full slot, refuses the item and leaves the stack untouched.
            ItemStack.isSameItemSameComponents(present, stack) && present.count < furnace.getMaxStackSize(present) ->
                furnace.setItem(slot, present.apply { grow(1) })
            else -> return false
        }

        // The caller's stack shrinks only once the slot has taken the item.
        stack.shrink(1)

        furnace.setChanged()

        return true
    }
}
