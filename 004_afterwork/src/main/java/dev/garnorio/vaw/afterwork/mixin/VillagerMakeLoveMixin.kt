/*
 * Gates breeding on one global condition. While breedsOnlyAtBedtime is true, every villager's
 * breeding behavior fails its start check before vanilla looks.
 */
package dev.garnorio.vaw.afterwork.mixin

import dev.garnorio.vaw.afterwork.AfterWorkHooks
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.behavior.VillagerMakeLove
import net.minecraft.world.entity.npc.villager.Villager
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/** Keeps villagers from starting to breed while [AfterWorkHooks.breedsOnlyAtBedtime] holds. */
@Mixin(VillagerMakeLove::class)
internal abstract class VillagerMakeLoveMixin {
    /**
     * HEAD injection, so vanilla's partner and age checks are skipped entirely, not merely
     * overridden.
     */
    @Inject(method = ["checkExtraStartConditions"], at = [At("HEAD")], cancellable = true)
    private fun vawOnlyAtBedtime(level: ServerLevel, villager: Villager, cir: CallbackInfoReturnable<Boolean>) {
        // The hook takes no arguments, so its answer is the same for every villager and level on
        // that call. When it is false, vanilla decides.
        if (AfterWorkHooks.breedsOnlyAtBedtime()) cir.returnValue = false
    }
}
