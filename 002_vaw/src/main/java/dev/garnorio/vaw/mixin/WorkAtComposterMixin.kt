/*
 * Hooks useWorkstation, where WorkAtComposter does its composter work, and cancels it at the head
 * when FarmerHooks.drivenByThisMod is true; this mixin touches no other part of the behavior.
 */
package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.brain.FarmerHooks
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.behavior.WorkAtComposter
import net.minecraft.world.entity.npc.villager.Villager
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

// The stock composter work is skipped for a villager this mod drives.
@Mixin(WorkAtComposter::class)
internal abstract class WorkAtComposterMixin {
    @Inject(method = ["useWorkstation"], at = [At("HEAD")], cancellable = true)
    private fun vawSkipForBoundFarmer(level: ServerLevel, villager: Villager, ci: CallbackInfo) {
        if (FarmerHooks.drivenByThisMod(villager)) {
            // Cancelling a void method at HEAD returns before any of its vanilla code runs.
            ci.cancel()
        }
    }
}
