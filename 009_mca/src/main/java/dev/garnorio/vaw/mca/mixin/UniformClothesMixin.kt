/*
 * After vanilla's `handleEquipmentChanges` finishes for any living entity, the same map of changed
 * slots and stacks goes to `McaUniforms.equipmentChanged`.
 */
package dev.garnorio.vaw.mca.mixin

import dev.garnorio.vaw.mca.McaUniforms

import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.item.ItemStack

import org.spongepowered.asm.mixin.Mixin
import org.spongepowered.asm.mixin.injection.At
import org.spongepowered.asm.mixin.injection.Inject
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo

/**
 * Hands an entity's equipment changes to [McaUniforms] once vanilla has handled them.
 */
@Mixin(LivingEntity::class)
abstract class UniformClothesMixin {
    /**
     * `TAIL` puts the call after the vanilla body, so `McaUniforms` sees the change once vanilla
     * has processed it.
     */
    @Inject(
        method = ["handleEquipmentChanges(Ljava/util/Map;)V"],
        at = [At("TAIL")]
    )
    private fun vawDressForUniform(
        changed: Map<EquipmentSlot, ItemStack>,
        ci: CallbackInfo
    ) {
        McaUniforms.equipmentChanged(this as LivingEntity, changed)
    }
}
