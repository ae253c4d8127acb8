/*
 * Mixin invokers for ItemDisplay's item-stack getter and setter and its item-transform setter.
 * They let mod code set and read what an item display shows and how.
 */
package dev.garnorio.vaw.mixin

import net.minecraft.world.entity.Display
import net.minecraft.world.item.ItemDisplayContext
import net.minecraft.world.item.ItemStack
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Invoker

@Mixin(Display.ItemDisplay::class)
interface ItemDisplayAccessor {
    @Invoker("setItemStack")
    fun vawSetItemStack(stack: ItemStack)

    @Invoker("getItemStack")
    fun vawGetItemStack(): ItemStack

    @Invoker("setItemTransform")
    fun vawSetItemTransform(context: ItemDisplayContext)
}
