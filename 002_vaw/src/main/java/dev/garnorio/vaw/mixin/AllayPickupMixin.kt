/*
 * Injects at the head of Allay.wantsToPickUp. For an allay that AllayHooks marks as a hauler, it
 * sets a return value on the cancellable callback, which ends the call before vanilla's check
 * runs.
 */
package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.AllayHooks
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.animal.allay.Allay
import net.minecraft.world.item.ItemStack
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Prevents hauler allays from wanting to pick up any item. Non-hauler allays are untouched.
 */
@Mixin(Allay::class)
abstract class AllayPickupMixin {
    @Inject(method = ["wantsToPickUp"], at = [At("HEAD")], cancellable = true)
    private fun vawHaulersPickUpNothing(level: ServerLevel, stack: ItemStack, cir: CallbackInfoReturnable<Boolean>) {
        if (AllayHooks.isHauler(this as Allay)) {
            // The answer is false for every stack and level. Returning without setting a value
            // leaves vanilla to decide.
            cir.setReturnValue(false)
        }
    }
}
