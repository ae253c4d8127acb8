/*
 * Hooks both the start and continue checks of vanilla TemptGoal, so an animal that Transport
 * forbids from being tempted neither begins nor keeps following a lure.
 */
package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.world.Transport

import net.minecraft.world.entity.ai.goal.TemptGoal

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Keeps a held animal from being lured by a tempt goal.
 */
@Mixin(TemptGoal::class)
abstract class HeldAnimalTemptGoalMixin {
    @Inject(method = ["canUse", "canContinueToUse"], at = [At("HEAD")], cancellable = true)
    private fun vawHeldAnimalIsNotTempted(ci: CallbackInfoReturnable<Boolean>) {
        // When nothing is held, this returns before the cast and lookup, and every tempt goal
        // behaves as in vanilla.
        if (Transport.noneHeld()) return
        val goal = this as TemptGoalAccessor
        // The accessor supplies the goal's mob; a false answer forces the check to fail.
        if (!Transport.mayBeTempted(goal.vawMob())) ci.returnValue = false
    }
}
