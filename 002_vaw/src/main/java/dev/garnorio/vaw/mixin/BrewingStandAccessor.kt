/*
 * Exposes the brewing stand's dataAccess field as a getter, so mod code can read its
 * ContainerData.
 */
package dev.garnorio.vaw.mixin

import net.minecraft.world.inventory.ContainerData
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor

@Mixin(BrewingStandBlockEntity::class)
interface BrewingStandAccessor {
    @Accessor("dataAccess")
    fun vawGetDataAccess(): ContainerData
}
