/*
 * Mixin accessor that lets other code write the private boarding cooldown, in ticks, on any Entity
 * by casting it to this interface.
 */
package dev.garnorio.vaw.mixin

import net.minecraft.world.entity.Entity

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor

/**
 * Exposes boarding-cooldown assignment on [Entity].
 */
@Mixin(Entity::class)
interface EntityBoardingAccessor {
    @Accessor("boardingCooldown")
    fun vawSetBoardingCooldown(ticks: Int)
}
