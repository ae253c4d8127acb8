package dev.garnorio.vaw.mixin

import dev.garnorio.vaw.brain.JobSiteApproach

import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.behavior.Behavior
import net.minecraft.world.entity.ai.behavior.GoToPotentialJobSite
import net.minecraft.world.entity.npc.villager.Villager

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Hands each step of the vanilla walk to a potential job site to [JobSiteApproach].
 */
@Mixin(GoToPotentialJobSite::class)
abstract class JobSiteApproachMixin {
    /**
     * TAIL, so vanilla has already aimed the walk at the site itself this tick. The descriptor pins
     * the villager overload rather than the bridge.
     */
    @Inject(
        method = ["tick(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/world/entity/npc/villager/Villager;J)V"],
        at = [At("TAIL")],
    )
    private fun vawApproachJobSite(level: ServerLevel, villager: Villager, now: Long, ci: CallbackInfo) {
        JobSiteApproach.onWalkToPotentialJobSite(villager, level, this as Behavior<*>, now)
    }
}
