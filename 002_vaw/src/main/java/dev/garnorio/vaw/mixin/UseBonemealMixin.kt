/*
 * Hooks the head of UseBonemeal's start check, so FarmerHooks.drivenByThisMod is asked first,
 * before any vanilla condition; other villagers fall through to the stock checks unchanged.
 */
package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.brain.FarmerHooks
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.behavior.UseBonemeal
import net.minecraft.world.entity.npc.villager.Villager
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

// The stock bonemeal behavior never starts for a villager this mod drives.
@Mixin(UseBonemeal::class)
internal abstract class UseBonemealMixin {
    @Inject(method = ["checkExtraStartConditions"], at = [At("HEAD")], cancellable = true)
    private fun vawSkipForBoundFarmer(level: ServerLevel, villager: Villager, ci: CallbackInfoReturnable<Boolean>) {
        if (FarmerHooks.drivenByThisMod(villager)) {
            // Assigning returnValue on a cancellable callback also cancels, so the vanilla check
            // body never runs.
            ci.returnValue = false
        }
    }
}
