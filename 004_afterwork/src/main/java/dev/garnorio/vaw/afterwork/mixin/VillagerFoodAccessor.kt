/*
 * Exposes a villager's private food level for reading and writing through a cast to this
 * interface.
 */
package dev.garnorio.vaw.afterwork.mixin

import net.minecraft.world.entity.npc.villager.Villager
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor

/** Direct access to `Villager.foodLevel`. */
@Mixin(Villager::class)
internal interface VillagerFoodAccessor {
    @Accessor("foodLevel")
    fun vawGetFoodLevel(): Int

    /**
     * Stores the value as given, with no bounds check.
     */
    @Accessor("foodLevel")
    fun vawSetFoodLevel(level: Int)
}
