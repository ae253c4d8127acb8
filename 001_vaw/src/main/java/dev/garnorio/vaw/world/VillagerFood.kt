package dev.garnorio.vaw.world

import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack

/**
 * Whether vanilla counts an item as villager food.
 */
object VillagerFood {

    /**
     * True only for items in the villager food points map; stack count is ignored.
     */
    fun breedsWith(stack: ItemStack): Boolean = Villager.FOOD_POINTS.containsKey(stack.item)
}
