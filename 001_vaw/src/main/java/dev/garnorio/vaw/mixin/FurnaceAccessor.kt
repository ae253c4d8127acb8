/*
 * Gives other code access to two protected or private members of any furnace block entity: an
 * invoker for its per-item burn duration lookup and an accessor for its synced ContainerData.
 */
package dev.garnorio.vaw.mixin

import net.minecraft.world.inventory.ContainerData
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity
import net.minecraft.world.level.block.entity.FuelValues

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor
import org.spongepowered.asm.mixin.gen.Invoker

/**
 * Exposes an [AbstractFurnaceBlockEntity]'s burn duration for an item and its
 * synced progress/burn counters.
 */
@Mixin(AbstractFurnaceBlockEntity::class)
interface FurnaceAccessor {
    /**
     * Runs the furnace's own burn-time lookup for the given fuel table and stack.
     */
    @Invoker("getBurnDuration")
    fun vawBurnDuration(fuelValues: FuelValues, fuel: ItemStack): Int

    @Accessor("dataAccess")
    fun vawGetDataAccess(): ContainerData
}
