/*
 * Makes Villager.wantsToPickUp answer false for any villager that FarmerHooks.picksUpNothing
 * flags, so the item is refused before vanilla's own pickup rules are consulted.
 */
package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.brain.FarmerHooks

import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/**
 * Stops a farmer from picking anything up while [FarmerHooks] says they pick up nothing.
 */
@Mixin(Villager::class)
abstract class FarmerPickupMixin {
    @Inject(method = ["wantsToPickUp"], at = [At("HEAD")], cancellable = true)
    private fun vawFarmerPicksUpNothingAfterWork(
        level: ServerLevel,
        stack: ItemStack,
        ci: CallbackInfoReturnable<Boolean>,
    ) {
        // At runtime the mixin's instance is the target Villager, which is why this cast holds;
        // when the hook says false the method continues to vanilla's logic unchanged.
        if (FarmerHooks.picksUpNothing(this as Villager)) ci.returnValue = false
    }
}
