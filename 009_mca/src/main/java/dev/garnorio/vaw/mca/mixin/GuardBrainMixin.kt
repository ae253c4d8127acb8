/*
 * `GuardBrains.install` adds guard tasks to an MCA villager's brain at two points. It runs when
 * `makeBrain` returns a freshly built brain and again at the end of `refreshBrain`. So a villager
 * whose brain is refreshed gets the tasks put on again.
 */
package dev.garnorio.vaw.mca.mixin

import dev.garnorio.vaw.mca.GuardBrains

import net.conczin.mca.entity.VillagerEntityMCA
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.Brain
import net.minecraft.world.entity.npc.villager.Villager

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

@Mixin(VillagerEntityMCA::class)
abstract class GuardBrainMixin {
    /**
     * At `RETURN`, `cir.returnValue` is the brain `makeBrain` is handing back, and the guard tasks
     * are added to it.
     */
    @Inject(method = ["makeBrain"], at = [At("RETURN")])
    private fun vawAddGuardTasks(packed: Brain.Packed, cir: CallbackInfoReturnable<Brain<Villager>>) =
        GuardBrains.install(this as VillagerEntityMCA, cir.returnValue)

    /**
     * `refreshBrain` returns nothing, so the brain to install into is read from the villager's
     * `mcaBrain`.
     */
    @Inject(method = ["refreshBrain"], at = [At("RETURN")])
    private fun vawAddGuardTasksAgain(level: ServerLevel, ci: CallbackInfo) =
        GuardBrains.install(this as VillagerEntityMCA, (this as VillagerEntityMCA).mcaBrain)
}
