package dev.garnorio.vaw.signal

import net.minecraft.core.component.DataComponents
import net.minecraft.world.entity.EquipmentSlot
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.component.CustomData

/**
 * Clears a main-hand item whose custom data carries the legacy
 * `vaw_blocked` marker from a villager.
 */
object LegacyErrorItem {
    private const val MARKER = "vaw_blocked"

    fun clearIfPresent(villager: Villager) {
        val held = villager.getItemBySlot(EquipmentSlot.MAINHAND)
        if (held.isEmpty) return
        // Works on a copy of the tag; a stack without custom data is kept.
        val tag = held.get(DataComponents.CUSTOM_DATA)?.copyTag() ?: return
        // A missing or non-boolean marker reads as false, so the item stays.
        if (tag.getBooleanOr(MARKER, false)) {
            villager.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY)
        }
    }
}
