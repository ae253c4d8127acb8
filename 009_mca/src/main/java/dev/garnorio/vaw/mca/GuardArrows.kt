/*
 * Arrow handling applies only to guards, and only while McaConfig.archersUseArrows is set;
 * otherwise projectile returns null and loosed does nothing.
 */
package dev.garnorio.vaw.mca

import net.conczin.mca.entity.VillagerEntityMCA
import net.conczin.mca.entity.ai.RangedWeaponHelper
import net.minecraft.world.item.CrossbowItem
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.ProjectileWeaponItem

/** Makes archer guards draw and spend real projectiles from their inventory. */
object GuardArrows {

    /**
     * Returns null when the rule does not apply or the weapon is not a projectile weapon.
     * Otherwise it returns a held projectile first, then the first inventory stack the weapon
     * supports, and EMPTY when there is none. Callers tell "no rule" from "no ammo" by null versus
     * EMPTY.
     */
    fun projectile(guard: VillagerEntityMCA, weapon: ItemStack): ItemStack? {
        if (!McaConfig.archersUseArrows || !guard.isGuard) return null
        val ranged = weapon.item as? ProjectileWeaponItem ?: return null
        ProjectileWeaponItem.getHeldProjectile(guard, ranged.supportedHeldProjectiles)
            .takeUnless(ItemStack::isEmpty)
            ?.let { return it }
        return guard.inventory.items
            .firstOrNull { !it.isEmpty && ranged.getAllSupportedProjectiles().test(it) }
            ?: ItemStack.EMPTY
    }

    fun unloaded(guard: VillagerEntityMCA, weapon: ItemStack): Boolean =
        weapon.item is ProjectileWeaponItem
            && !CrossbowItem.isCharged(weapon)
            && projectile(guard, weapon)?.isEmpty == true

    /**
     * Empties the hand holding the ranged weapon and returns true when that weapon is unloaded.
     * Returns false when no hand holds a ranged weapon.
     */
    fun outOfArrows(guard: VillagerEntityMCA): Boolean = with(guard) {
        RangedWeaponHelper.getWeaponHoldingHand(guard)?.let { hand ->
            getItemInHand(hand).takeIf { unloaded(guard, it) }
                ?.also { setItemInHand(hand, ItemStack.EMPTY) } != null
        } ?: false
    }

    fun loosed(guard: VillagerEntityMCA, arrow: ItemStack) {
        if (!McaConfig.archersUseArrows || !guard.isGuard) return
        arrow.shrink(1)
        guard.inventory.setChanged()
    }
}
