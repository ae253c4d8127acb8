/*
 * Reads and fills furnace-like block entities through their container slots for input, fuel and
 * result. Recipe lookups tell whether a stack cooks and what it becomes, and minLoad sizes a fuel
 * trip by comparing an item's burn ticks with coal's at the same station, both evaluated in a loot
 * context built around that furnace. The put helpers move one item per call from the caller's
 * stack into a slot, shrinking that stack and marking the container changed, so moving several
 * items takes repeated calls.
 */
package dev.garnorio.vaw.world

import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.logic.order.Dispatch
import dev.garnorio.vaw.logic.requirement.ItemRef
import net.minecraft.core.BlockPos
import net.minecraft.core.component.DataComponents
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.Container
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.component.CookingFuel
import net.minecraft.world.item.crafting.AbstractCookingRecipe
import net.minecraft.world.item.crafting.RecipeType
import net.minecraft.world.item.crafting.SingleItemRecipe
import net.minecraft.world.item.crafting.SingleRecipeInput
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity
import net.minecraft.world.level.storage.loot.LootContext
import net.minecraft.world.level.storage.loot.LootParams
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets
import net.minecraft.world.level.storage.loot.parameters.LootContextParams
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt
import net.minecraft.world.phys.Vec3
import java.util.Optional

object Furnaces {

    /**
     * Slot indices follow the furnace layout of input, fuel and result; the fuel slot is reached
     * only through putFuel and needsFuel.
     */
    const val INPUT = 0
    private const val FUEL = 1
    const val RESULT = 2

    /**
     * minLoad compares the caller's reference with this one by equality, so only a tag reference
     * to exactly this tag location counts as the fuel group.
     */
    private val FUEL_MEMBER = ItemRef(VawTags.FUEL.location().toString(), tag = true)

    /** The furnace-like block at [pos], if it is one. */
    fun at(level: ServerLevel, pos: BlockPos): Container? = level.getBlockEntity(pos) as? AbstractFurnaceBlockEntity

    /** Whether [stack] cooks under [recipe]. */
    fun cooks(level: ServerLevel, stack: ItemStack, recipe: RecipeType<out AbstractCookingRecipe>): Boolean {
        // An empty stack answers false without querying the recipe manager.
        if (stack.isEmpty) return false
        // Only whether a recipe matches matters here; no result is assembled.
        return level.recipeAccess().getRecipeFor(recipe, SingleRecipeInput(stack), level).isPresent
    }

    /** What [stack] smelts into, or null when there is no such smelting. */
    fun result(
        level: ServerLevel,
        stack: ItemStack,
        recipe: RecipeType<out AbstractCookingRecipe>
    ): ItemStack? = level.recipeAccess()
        .getRecipeFor(recipe, SingleRecipeInput(stack), level)
        .map { (it.value() as SingleItemRecipe).assemble(SingleRecipeInput(stack)) }
        .orElse(null)

    /** Whether [stack] is in the fuel tag. */
    fun fuel(stack: ItemStack): Boolean = stack.`is`(VawTags.FUEL)

    /**
     * How many of [item] a trip should carry: one, unless [member] is the fuel group, in which
     * case the load is sized from [item]'s burn time against coal's at [station].
     */
    fun minLoad(level: ServerLevel, item: Item, member: ItemRef, station: BlockPos): Int {
        // Any member other than the fuel group takes one item per trip.
        if (member != FUEL_MEMBER) return 1
        // Both burn times are read at the same station, item first and coal second, so
        // Dispatch.minFuelLoad receives a like-for-like pair.
        return Dispatch.minFuelLoad(
            burnTicks(level, ItemStack(item), station),
            burnTicks(level, ItemStack(Items.COAL), station)
        )
    }

    private fun burnTicks(level: ServerLevel, stack: ItemStack, station: BlockPos): Int {
        // If the station is not a furnace block entity, both the item and coal burn for 0 ticks.
        val furnace = level.getBlockEntity(station) as? AbstractFurnaceBlockEntity ?: return 0
        // Burn time is a resolvable number, so it is evaluated in a container-process loot context
        // carrying the furnace's block state, block entity, centre position and container.
        val params = LootParams.Builder(level)
            .withParameter(LootContextParams.BLOCK_STATE, furnace.blockState)
            .withParameter(LootContextParams.BLOCK_ENTITY, furnace)
            .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(station))
            .withParameter(LootContextParams.CONTAINER, furnace)
            .create(LootContextParamSets.CONTAINER_PROCESS)
        val context = LootContext.Builder(params).create(Optional.empty())
        // A stack without the cooking-fuel component yields the default of 0.
        return ResolvableInt.getFromItem(
            stack, DataComponents.COOKING_FUEL,
            { f: CookingFuel -> f.burnTime() }, context, 0
        )
    }

    /**
     * A furnace counts as finished once anything sits in the result slot, regardless of its input
     * or fuel.
     */
    fun finished(furnace: Container): Boolean = !furnace.getItem(RESULT).isEmpty

    fun roomForInput(furnace: Container, stack: ItemStack): Boolean {
        val current = furnace.getItem(INPUT)
        if (current.isEmpty) return true
        // Room means an empty slot, or the same item and components below the limit; for example,
        // 63 of an item limited to 64 leaves room for one more.
        return ItemStack.isSameItemSameComponents(current, stack) &&
            current.count < furnace.getMaxStackSize(current)
    }

    /**
     * Only the slot is checked, so a furnace still burning its last fuel item reports that it
     * needs fuel.
     */
    fun needsFuel(furnace: Container): Boolean = furnace.getItem(FUEL).isEmpty

    /** Empties the result slot and returns what was in it. */
    fun takeResult(furnace: Container): ItemStack {
        val result = furnace.getItem(RESULT)
        // An empty result returns EMPTY without writing to the container or marking it changed.
        if (result.isEmpty) return ItemStack.EMPTY
        furnace.setItem(RESULT, ItemStack.EMPTY)
        furnace.setChanged()
        return result
    }

    fun putInput(furnace: Container, stack: ItemStack): Boolean = put(furnace, INPUT, stack)

    fun putFuel(furnace: Container, stack: ItemStack): Boolean = put(furnace, FUEL, stack)

    /**
     * Moves one item from [stack] into [slot]; false when the slot holds something else or
     * is already full.
     */
    private fun put(furnace: Container, slot: Int, stack: ItemStack): Boolean {
        if (stack.isEmpty) return false
        val current = furnace.getItem(slot)
        // The slot gets its own one-item copy, so the caller's stack object stays with the caller.
        if (current.isEmpty) furnace.setItem(slot, stack.copyWithCount(1))
        else if (!ItemStack.isSameItemSameComponents(current, stack) ||
            current.count >= furnace.getMaxStackSize(current)
        ) return false
        else {
            current.grow(1)
            // The grown stack is set back so the container sees the write.
            furnace.setItem(slot, current)
        }
        // The caller's stack loses one item only after a successful placement; on a false return
        // it is unchanged.
        stack.shrink(1)
        furnace.setChanged()
        return true
    }
}
