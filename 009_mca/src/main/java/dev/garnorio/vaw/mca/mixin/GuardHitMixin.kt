package dev.garnorio.vaw.mca.mixin

import dev.garnorio.vaw.mca.GuardWear

import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/** Hands each melee hit of a mob to [GuardWear], which wears a guard's weapon down. */
@Mixin(Mob::class)
abstract class GuardHitMixin {
    /** At RETURN, so the hit counts only when it landed. */
    @Inject(method = ["doHurtTarget"], at = [At("RETURN")])
    private fun vawWearGuardWeapon(level: ServerLevel, target: Entity, cir: CallbackInfoReturnable<Boolean>) {
        val mob = this as Mob
        if (target is LivingEntity) GuardWear.hit(mob, mob.mainHandItem, target, cir.returnValue)
    }
}
