package dev.garnorio.vaw.brain

import dev.garnorio.vaw.binding.BindingService
import dev.garnorio.vaw.data.VawTags
import dev.garnorio.vaw.signal.ErrorIcon
import dev.garnorio.vaw.logic.binding.Binding

import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.npc.villager.Villager

/** Damage from the [VawTags.PRICKS] tag that working, bound villagers ignore. */
object Pricks {
    /**
     * Is this hit ignored? Only for a villager hit by a [VawTags.PRICKS] source that is
     * working and currently bound.
     */
    fun spared(entity: LivingEntity, source: DamageSource): Boolean =
        entity is Villager &&
            source.`is`(VawTags.PRICKS) &&
            ErrorIcon.isWorking(entity) &&
            BindingService.current(entity) is Binding.Bound

    /**
     * Clears a villager's [MemoryModuleType.HURT_BY] memory when the remembered hit came
     * from a [VawTags.PRICKS] source.
     */
    fun sensed(body: LivingEntity) {
        if (body !is Villager) return
        // An absent memory ends the check here, so nothing is erased.
        val dealt: DamageSource = body.brain.getMemory(MemoryModuleType.HURT_BY).orElse(null) ?: return
        // Only a tagged hit is forgotten; any other remembered attacker stays in the villager's
        // memory.
        if (dealt.`is`(VawTags.PRICKS)) body.brain.eraseMemory(MemoryModuleType.HURT_BY)
    }
}
