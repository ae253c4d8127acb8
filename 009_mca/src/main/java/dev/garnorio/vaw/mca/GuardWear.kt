package dev.garnorio.vaw.mca

import dev.garnorio.vaw.mca.mixin.LivingEntityAccessor
import net.conczin.mca.entity.VillagerEntityMCA
import net.conczin.mca.entity.ai.RangedWeaponHelper
import net.minecraft.world.damagesource.DamageSource
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Mob
import net.minecraft.world.item.ItemStack

/**
 * Wear and tear on a guard's equipment, and keeping worn gear tied to the carried stacks.
 */
object GuardWear {
    /**
     * All four armour slots are passed in one call, feet first.
     */
    private val ARMOUR = arrayOf(
        EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD,
    )

    /** Armour and hand slots. */
    private val WORN = EquipmentSlot.entries.filter {
        // Only humanoid armour and the two hands; other slot types are never re-tied.
        it.type == EquipmentSlot.Type.HUMANOID_ARMOR || it.type == EquipmentSlot.Type.HAND
    }

    /** Damages all four armour pieces of a guard. */
    fun armourHurt(entity: LivingEntity, source: DamageSource, damage: Float) {
        if (isGuard(entity)) {
            (entity as LivingEntityAccessor).vawDoHurtEquipment(source, damage, *ARMOUR)
        }
    }

    fun helmetHurt(entity: LivingEntity, source: DamageSource, damage: Float) {
        if (isGuard(entity)) {
            (entity as LivingEntityAccessor).vawDoHurtEquipment(source, damage, EquipmentSlot.HEAD)
        }
    }

    /**
     * Wears a guard's weapon down after a counted hit on the target.
     */
    fun hit(attacker: Mob, weapon: ItemStack, target: LivingEntity, counted: Boolean) {
        // Uncounted hits never wear the weapon.
        if (counted && isGuard(attacker)) {
            weapon.postHurtEnemy(target, attacker)
        }
    }

    /** Wears a guard's ranged weapon down by one for each shot, in whichever hand holds it. */
    fun shot(guard: VillagerEntityMCA) {
        if (!guard.isGuard) return
        val hand = RangedWeaponHelper.getWeaponHoldingHand(guard) ?: return
        // Passing the hand's slot makes the break apply to the hand that held the weapon.
        guard.getItemInHand(hand).hurtAndBreak(1, guard, hand.asEquipmentSlot())
    }

    /**
     * Makes each worn stack of a guard the very stack in their inventory.
     *
     * A worn stack already present in the inventory (by identity) is left alone; otherwise
     * the first matching inventory stack not yet paired with another slot is worn instead.
     */
    fun loaded(villager: VillagerEntityMCA) {
        if (!villager.isGuard) return
        val carried = villager.inventory.items
        val paired = mutableListOf<ItemStack>()
        for (slot in WORN) {
            val worn = villager.getItemBySlot(slot)
            if (worn.isEmpty) continue
            // Identity, not equality: a worn stack that only equals a carried one is still swapped
            // for the carried instance.
            if (carried.any { it === worn }) {
                paired.add(worn)
                continue
            }
            // Skipping stacks already paired stops one inventory stack being worn in two slots.
            // For example, two equal swords in both hands tie to two different carried stacks.
            val match = carried.firstOrNull { c -> paired.none { it === c } && ItemStack.matches(c, worn) }
            // With no unpaired match, the worn stack is left as it is.
            if (match != null) {
                paired.add(match)
                villager.setItemSlot(slot, match)
            }
        }
    }

    private fun isGuard(entity: LivingEntity) = entity is VillagerEntityMCA && entity.isGuard
}
