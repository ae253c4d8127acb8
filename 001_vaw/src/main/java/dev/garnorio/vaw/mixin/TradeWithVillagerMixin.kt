/*
 * Makes the villager-trade behavior's start check fail for any villager that
 * FarmerHooks.sharesNoFood flags. The errand hook targets the same method, and either veto alone
 * is enough to block the trade.
 */
package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.brain.FarmerHooks

import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.behavior.TradeWithVillager
import net.minecraft.world.entity.npc.villager.Villager

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/** Keeps a bound farmer that shares no food from starting a villager-villager trade. */
@Mixin(TradeWithVillager::class)
abstract class TradeWithVillagerMixin {
    @Inject(method = ["checkExtraStartConditions"], at = [At("HEAD")], cancellable = true)
    private fun vawSkipForBoundFarmer(level: ServerLevel, villager: Villager, ci: CallbackInfoReturnable<Boolean>) {
        // When the hook is false, the callback is left untouched, so vanilla's own start
        // conditions decide.
        if (FarmerHooks.sharesNoFood(villager)) ci.returnValue = false
    }
}
