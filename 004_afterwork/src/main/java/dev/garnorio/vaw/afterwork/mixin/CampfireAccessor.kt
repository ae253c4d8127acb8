package dev.garnorio.vaw.afterwork.mixin

import net.minecraft.world.level.block.entity.CampfireBlockEntity
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor

/**
 * Reads the campfire's per-slot cooking progress and cooking times.
 */
@Mixin(CampfireBlockEntity::class)
internal interface CampfireAccessor {
    /**
     * The string must match the field name in CampfireBlockEntity, or the mixin fails to apply.
     */
    @Accessor("cookingProgress")
    fun vawGetCookingProgress(): IntArray

    @Accessor("cookingTime")
    fun vawGetCookingTime(): IntArray
}
