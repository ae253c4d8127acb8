/*
 * Vetoes villager-to-villager trading at the behavior's start check, before vanilla evaluates its
 * own conditions, for as long as the hook holds this villager back.
 */
package dev.garnorio.vaw.afterwork.mixin

import dev.garnorio.vaw.afterwork.AfterWorkHooks
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.behavior.TradeWithVillager
import net.minecraft.world.entity.npc.villager.Villager
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/** Holds a villager off trading with another villager while [AfterWorkHooks.keepsFromTrade] says so. */
@Mixin(TradeWithVillager::class)
internal abstract class EveningTradeMixin {
    /**
     * Injected at HEAD so vanilla's checks never run; setting the return value cancels the rest of
     * the method.
     */
    @Inject(method = ["checkExtraStartConditions"], at = [At("HEAD")], cancellable = true)
    private fun vawWaitForTheWalk(level: ServerLevel, villager: Villager, cir: CallbackInfoReturnable<Boolean>) {
        // When the hook answers false nothing is set, and vanilla's own conditions decide.
        if (AfterWorkHooks.keepsFromTrade(villager)) cir.returnValue = false
    }
}
