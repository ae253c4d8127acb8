/*
 * Vetoes the start of a villager-to-villager trade whenever WorkService reports that this villager
 * must be kept from trading, by injecting at the head of the trade behavior's start check.
 */
package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.brain.WorkService

import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.behavior.TradeWithVillager
import net.minecraft.world.entity.npc.villager.Villager

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Keeps a villager on an errand from starting a villager-villager trade.
 */
@Mixin(TradeWithVillager::class)
abstract class ErrandTradeMixin {
    @Inject(method = ["checkExtraStartConditions"], at = [At("HEAD")], cancellable = true)
    private fun vawWaitForErrand(level: ServerLevel, villager: Villager, ci: CallbackInfoReturnable<Boolean>) {
        // Setting the return value on the cancellable callback makes the check return false at
        // once, so vanilla's conditions never run; otherwise vanilla decides as usual.
        if (WorkService.keepsFromTrade(villager)) ci.returnValue = false
    }
}
