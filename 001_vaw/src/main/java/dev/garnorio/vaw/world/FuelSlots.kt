/*
 * Locates and fills the fuel slot of a sided container. slot gives an index, and put uses room on
 * that index to move as many items as fit, shrinking the caller's stack in place. The cobblestone
 * probe means a slot that accepts anything is not taken for fuel. isShelfFuel counts a stack as
 * fuel when it is in the fuel tag or passes the brewing-stand check.
 */
package dev.garnorio.vaw.world

import dev.garnorio.vaw.data.VawTags
import net.minecraft.core.Direction
import net.minecraft.world.Container
import net.minecraft.world.WorldlyContainer
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items

/**
 * Finds a fuel slot without naming it: the first slot on a horizontal face that accepts the given
 * fuel but not cobblestone. A container that is not sided, or that has no such slot, has none.
 */
object FuelSlots {
    private val NOT_FUEL: ItemStack by lazy { ItemStack(Items.COBBLESTONE) }

    fun slot(container: Container, fuel: ItemStack): Int? {
        if (fuel.isEmpty) return null
        val sided = container as? WorldlyContainer ?: return null
        for (side in Direction.Plane.HORIZONTAL) {
            for (slot in sided.getSlotsForFace(side)) {
                if (sided.canPlaceItemThroughFace(slot, fuel, side) &&
                    !sided.canPlaceItemThroughFace(slot, NOT_FUEL, side)
                ) return slot
            }
        }
        return null
    }

    fun room(container: Container, slot: Int, fuel: ItemStack): Int {
        val present = container.getItem(slot)
        // The cap is the smaller of the container's limit and the item's limit, so a 64-item
        // container holding an item that stacks to 16 caps at 16.
        val cap = minOf(container.getMaxStackSize(fuel), fuel.maxStackSize)
        return when {
            present.isEmpty -> cap
            // With a cap of 64 and 60 of the same item present, room is 4; a different item gives
            // 0.
            ItemStack.isSameItemSameComponents(present, fuel) -> maxOf(0, cap - present.count)
            else -> 0
        }
    }

    fun put(container: Container, slot: Int, stack: ItemStack): Int {
        val moving = minOf(stack.count, room(container, slot, stack))
        if (moving <= 0) return 0
        val present = container.getItem(slot)
        container.setItem(
            slot,
            if (present.isEmpty) stack.copyWithCount(moving) else present.copyWithCount(present.count + moving),
        )
        stack.shrink(moving)
        container.setChanged()
        return moving
    }

    fun isShelfFuel(stack: ItemStack): Boolean =
        !stack.isEmpty && (stack.`is`(VawTags.FUEL) || BrewingStands.isFuel(stack))
}
