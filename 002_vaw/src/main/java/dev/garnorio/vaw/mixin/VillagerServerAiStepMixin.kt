/*
 * Wraps each villager's customServerAiStep with two VillagerHooks calls, one before the stock AI
 * step and one after it, both given the villager and its server level.
 */
package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.VillagerHooks
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(Villager::class)
internal abstract class VillagerServerAiStepMixin {
    @Inject(method = ["customServerAiStep"], at = [At("HEAD")])
    private fun vawBeforeServerAiStep(level: ServerLevel, ci: CallbackInfo) {
        VillagerHooks.beforeServerAiStep(this as Villager, level)
    }

    /**
     * TAIL runs after the vanilla body; neither injection is cancellable, so the hooks cannot stop
     * the stock step.
     */
    @Inject(method = ["customServerAiStep"], at = [At("TAIL")])
    private fun vawOnServerAiStep(level: ServerLevel, ci: CallbackInfo) {
        VillagerHooks.onServerAiStep(this as Villager, level)
    }
}
