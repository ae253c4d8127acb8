/*
 * Mixin accessor interface that lets other code read two private timing fields of any vanilla
 * Behavior by casting it to this type.
 */
package dev.garnorio.vaw.mixin

import net.minecraft.world.entity.ai.behavior.Behavior

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Accessor

/**
 * Exposes a [Behavior]'s duration window.
 */
@Mixin(Behavior::class)
interface BehaviorAccessor {
    @Accessor("maxDuration")
    fun vawMaxDuration(): Int

    @Accessor("endTimestamp")
    fun vawEndTimestamp(): Long
}
