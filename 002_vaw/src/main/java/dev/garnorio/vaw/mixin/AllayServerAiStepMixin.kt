/*
 * Calls AllayHooks.onServerAiStep with the allay and its server level each time customServerAiStep
 * finishes. The mod's logic therefore acts after vanilla's AI step.
 */
package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.AllayHooks
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.animal.allay.Allay
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

@Mixin(Allay::class)
abstract class AllayServerAiStepMixin {
    @Inject(method = ["customServerAiStep"], at = [At("TAIL")])
    private fun vawOnAllayServerAiStep(
        level: ServerLevel,
        ci: CallbackInfo,
    ) {
        AllayHooks.onServerAiStep(this as Allay, level)
    }
}
