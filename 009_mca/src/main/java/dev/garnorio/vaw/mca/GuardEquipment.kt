/*
 * Limits what a guard villager may hold or wear in armor and hand slots to stacks from its own
 * inventory, substituting the best-ranked carried piece of the same kind, or nothing.
 */
package dev.garnorio.vaw.mca

import net.conczin.mca.entity.VillagerEntityMCA
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.item.ItemStack

object GuardEquipment {

    private val SLOTS: List<EquipmentSlot> = EquipmentSlot.entries.filter {
        it.type == EquipmentSlot.Type.HUMANOID_ARMOR || it.type == EquipmentSlot.Type.HAND
    }

    fun onlyWhatIsCarried(villager: VillagerEntityMCA, slot: EquipmentSlot, stack: ItemStack): ItemStack {
        if (!villager.isGuard() || stack.isEmpty || slot !in SLOTS) return stack

        val carried = villager.inventory.items
        // Stacks already in the other slots are compared by identity, so a substitute is never a
        // stack that is already in another slot.
        val equipped = SLOTS.filter { it != slot }.map { villager.getItemBySlot(it) }

        val piece = when {
            carried.any { it === stack } -> stack
            else -> sameKind(carried, stack, slot)
                .firstOrNull { candidate -> equipped.none { it === candidate } }
                ?: ItemStack.EMPTY
        }
        // Even a carried piece is refused when GuardArrows.unloaded reports it.
        return if (GuardArrows.unloaded(villager, piece)) ItemStack.EMPTY else piece
    }

    private fun sameKind(carried: List<ItemStack>, requested: ItemStack, slot: EquipmentSlot): List<ItemStack> =
        carried.filter { !it.isEmpty && GuardKit.fits(requested.item, slot)(it) }
            .sortedByDescending(GuardKit.rank(slot))
}
