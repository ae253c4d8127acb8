/*
 * The head of `hurtArmor` and the head of `hurtHelmet` each report their damage source and amount
 * to `GuardWear`. Neither hook cancels, so the vanilla wear still follows.
 */
package dev.garnorio.vaw.mca.mixin

import dev.garnorio.vaw.mca.GuardWear

import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.LivingEntity

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Passes [LivingEntity]'s armour and helmet damage on to [GuardWear] before vanilla applies it.
 */
@Mixin(LivingEntity::class)
abstract class GuardArmourWearMixin {

    @Inject(method = ["hurtArmor(Lnet/minecraft/world/damagesource/DamageSource;F)V"], at = [ At("HEAD") ])
    private fun vawWearGuardArmour(source: DamageSource, damage: Float, ci: CallbackInfo) {
        // Because the mixin is merged into `LivingEntity`, `this` is the entity itself, and the
        // hook fires for every living entity. Any narrowing to guards is left to `GuardWear`.
        GuardWear.armourHurt(this as LivingEntity, source, damage)
    }

    /**
     * The helmet hook matches the armour hook but goes to `helmetHurt`, so the two kinds of damage
     * arrive separately.
     */
    @Inject(method = ["hurtHelmet(Lnet/minecraft/world/damagesource/DamageSource;F)V"], at = [ At("HEAD") ])
    private fun vawWearGuardHelmet(source: DamageSource, damage: Float, ci: CallbackInfo) {
        GuardWear.helmetHurt(this as LivingEntity, source, damage)
    }
}
