/*
 * Answers false from TradeWithVillager's start check at its head whenever
 * FarmerHooks.drivenByThisMod is true; any other villager falls through to the vanilla conditions
 * unchanged.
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

// Trading with other villagers never starts for a villager this mod drives.
@Mixin(TradeWithVillager::class)
internal abstract class TradeWithVillagerMixin {
    @Inject(method = ["checkExtraStartConditions"], at = [At("HEAD")], cancellable = true)
    private fun vawSkipForBoundFarmer(level: ServerLevel, villager: Villager, ci: CallbackInfoReturnable<Boolean>) {
        if (FarmerHooks.drivenByThisMod(villager)) {
            // Assigning returnValue also cancels the call, so no vanilla condition is checked for
            // this villager.
            ci.returnValue = false
        }
    }
}
