/*
 * Both hooks run at TAIL, after vanilla's work for that call is done, so they see the villager as
 * the step left it. Neither can cancel or change vanilla's behavior.
 */
package dev.garnorio.vaw.afterwork.mixin

import dev.garnorio.vaw.afterwork.AfterWorkHooks
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.npc.villager.Villager
import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Hands each villager to [AfterWorkHooks] after its server AI step and after its tick.
 */
@Mixin(Villager::class)
internal abstract class VillagerEveningMixin {
    /**
     * The ServerLevel from the AI step is forwarded; this is the only hook here that receives a
     * level.
     */
    @Inject(method = ["customServerAiStep"], at = [At("TAIL")])
    private fun vawAfterWorkServerAiStep(level: ServerLevel, ci: CallbackInfo) =
        AfterWorkHooks.onServerAiStep(this as Villager, level)

    /**
     * The tick hook gets only the villager, so any level it needs must come from the entity.
     */
    @Inject(method = ["tick"], at = [At("TAIL")])
    private fun vawAfterWorkTick(ci: CallbackInfo) = AfterWorkHooks.afterTick(this as Villager)
}
