package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.world.Transport
import net.minecraft.world.entity.ai.goal.TemptGoal
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Stops a held animal being tempted: [TemptGoal] neither starts nor continues for a mob
 * that `Transport` says may not be tempted.
 */
@Mixin(TemptGoal::class)
abstract class HeldAnimalTemptGoalMixin {
    /**
     * One handler covers starting and continuing, so a goal already running ends once its mob is
     * held.
     */
    @Inject(method = ["canUse", "canContinueToUse"], at = [At("HEAD")], cancellable = true)
    private fun vawHeldAnimalIsNotTempted(ci: CallbackInfoReturnable<Boolean>) {
        if (Transport.idle()) return
        // The accessor yields the goal's own mob; when tempting is allowed, vanilla decides.
        if (!Transport.mayBeTempted((this as TemptGoalAccessor).vawMob())) ci.returnValue = false
    }
}
