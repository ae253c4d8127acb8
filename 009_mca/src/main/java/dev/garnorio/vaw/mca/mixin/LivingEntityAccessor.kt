package dev.garnorio.vaw.mca.mixin

import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.gen.Invoker

/**
 * Opens [LivingEntity]'s `doHurtEquipment`, which damages the equipment in the given slots.
 */
@Mixin(LivingEntity::class)
interface LivingEntityAccessor {
    /**
     * Mixin implements this on LivingEntity, so cast an entity to LivingEntityAccessor to call it.
     * Several slots can be passed at once.
     */
    @Invoker("doHurtEquipment")
    fun vawDoHurtEquipment(source: DamageSource, damage: Float, vararg slots: EquipmentSlot)
}
