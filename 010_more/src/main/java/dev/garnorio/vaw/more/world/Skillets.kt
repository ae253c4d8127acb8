/*
 * Copies the data components carried by an item stack onto a Farmer's Delight skillet block
 * entity.
 */
package dev.garnorio.vaw.more.world

import net.minecraft.world.item.ItemStack
import vectorwing.farmersdelight.common.block.entity.SkilletBlockEntity

object Skillets {
    fun setItem(skillet: SkilletBlockEntity, item: ItemStack) = skillet.applyComponentsFromItemStack(item)
}
