package dev.garnorio.vaw.mca

import net.conczin.mca.entity.VillagerEntityMCA
import net.minecraft.core.component.DataComponents
import net.minecraft.tags.ItemTags
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.ai.memory.MemoryModuleType
import net.minecraft.world.entity.schedule.Activity
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.Items
import net.minecraft.world.item.ProjectileWeaponItem

/**
 * Tells a guard's speech which pieces of their kit they could not get.
 */
object GuardNeeds {

    /**
     * On duty means the work activity is running and no attack target is held, so a guard in a
     * fight reports nothing missing.
     */
    fun onDuty(guard: VillagerEntityMCA) =
        guard.brain.isActive(Activity.WORK) &&
            !guard.brain.hasMemoryValue(MemoryModuleType.ATTACK_TARGET)

    /**
     * Reports the unavailable kit as speakable pieces while the guard is on duty,
     * and nothing otherwise.
     */
    fun checked(guard: VillagerEntityMCA, unavailable: List<GuardKit.Need>) =
        McaSpeech.onGearChanged(guard, if (onDuty(guard)) unavailable.map(::piece).distinct() else emptyList())

    /** Clears whatever the guard was missing. */
    fun offDuty(guard: VillagerEntityMCA) =
        McaSpeech.onGearChanged(guard, emptyList())

    data class Piece(val key: String, val fallback: String)

    /**
     * A translation key and plain-text fallback for a needed item: by armour slot first,
     * then by kind of weapon, and otherwise the item's own name.
     */
    fun piece(need: GuardKit.Need): Piece {
        val item = ItemStack(need.item)
        // Order matters: the four armour slots are tested first, and a null slot reads as arrows
        // before any weapon test.
        return when {
            need.slot == EquipmentSlot.HEAD -> Piece("tag.item.minecraft.head_armor", "a helmet")
            need.slot == EquipmentSlot.CHEST -> Piece("tag.item.minecraft.chest_armor", "a chestplate")
            need.slot == EquipmentSlot.LEGS -> Piece("tag.item.minecraft.leg_armor", "leggings")
            need.slot == EquipmentSlot.FEET -> Piece("tag.item.minecraft.foot_armor", "boots")
            need.slot == null -> Piece("vaw_mca.gear.arrows", "arrows")
            // Crossbow comes before the projectile weapon test because a crossbow is also a
            // ProjectileWeaponItem and would otherwise read as a bow.
            need.item == Items.CROSSBOW -> Piece("vaw_mca.gear.crossbow", "a crossbow")
            need.item is ProjectileWeaponItem -> Piece("vaw_mca.gear.bow", "a bow")
            item.`is`(ItemTags.SWORDS) -> Piece("tag.item.minecraft.swords", "a sword")
            // Shields are found by the attack-blocking component, only after swords have been
            // ruled out.
            item.has(DataComponents.BLOCKS_ATTACKS) -> Piece("vaw_mca.gear.shield", "a shield")
            else -> Piece(need.item.descriptionId, item.hoverName.string)
        }
    }
}
