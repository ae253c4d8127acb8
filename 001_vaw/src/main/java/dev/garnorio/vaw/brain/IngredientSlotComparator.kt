/*
 * Compares slot indices by reading each slot's current stack on every call; slots of the same kind
 * compare equal, so a stable sort keeps their order.
 */
package dev.garnorio.vaw.brain

import net.minecraft.core.component.DataComponents
import net.minecraft.world.SimpleContainer

internal class IngredientSlotComparator(
    private val inventory: SimpleContainer,
) : Comparator<Int> {

    // Slots holding non-food items first, food items last.
    override fun compare(a: Int, b: Int): Int = compareValues(
        if (inventory.getItem(a).has(DataComponents.FOOD)) 1 else 0,
        if (inventory.getItem(b).has(DataComponents.FOOD)) 1 else 0,
    )
}
