package dev.garnorio.vaw.attach

import dev.garnorio.vaw.api.VawAttachments
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.item.ItemStack

/** The "in hand" cosmetic layer: a single held stack stored in an attachment.
 *  Never a stack larger than one, and an identical [show] is ignored so a repeated caller
 *  causes no attachment churn. */
object HeldItems {
    fun of(villager: Villager): ItemStack =
        villager.getAttached(VawAttachments.HELD_ITEM) ?: ItemStack.EMPTY

    /** Show [stack] (empty clears the hand), normalized to one. */
    fun show(villager: Villager, stack: ItemStack) {
        // Only one item is kept, whatever the incoming count.
        val shown = if (stack.isEmpty) ItemStack.EMPTY else stack.copyWithCount(1)
        // Same item, count and components as already shown means no write.
        if (ItemStack.matches(of(villager), shown)) return
        if (shown.isEmpty) villager.removeAttached(VawAttachments.HELD_ITEM)
        else villager.setAttached(VawAttachments.HELD_ITEM, shown)
    }
}
