/*
 * Moves a guard's carried loot items to a shelf order within 48 blocks. choose returns the first
 * order only when the delivery service exists and the guard holds at least one loot item. where
 * sends the guard to that order's shelf, and arrive hands over matching stacks. If at least one
 * item was accepted, the spoils progress is awarded, along with a lookup of the worker at that
 * shelf.
 */
package dev.garnorio.vaw.mca

import dev.garnorio.vaw.api.ShelfOrder
import dev.garnorio.vaw.api.VawApi
import net.conczin.mca.entity.VillagerEntityMCA
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel

class DeliverLootTask : GuardErrand<ShelfOrder>() {

    override fun choose(level: ServerLevel, guard: VillagerEntityMCA): ShelfOrder? {
        val delivery = VawApi.delivery ?: return null
        if (guard.inventory.countItem(GuardLoot.LOOT) == 0) return null
        return delivery.ordersFor(
            level, GuardLoot.LOOT, guard.blockPosition(), 48,
        ).firstOrNull()
    }

    override fun where(target: ShelfOrder): BlockPos = target.shelf

    override fun arrive(guard: VillagerEntityMCA, target: ShelfOrder) {
        val inventory = guard.inventory
        var delivered = 0
        for (slot in 0 until inventory.containerSize) {
            val stack = inventory.getItem(slot)
            if (!stack.`is`(GuardLoot.LOOT)) continue
            val accepted = target.deliver(stack)
            // A zero result ends the loop, so any later loot stacks stay in the guard's inventory.
            if (accepted == 0) break
            delivered += accepted
        }
        inventory.setChanged()
        val server = guard.level() as? ServerLevel ?: return
        if (delivered > 0) {
            Progress.award(server, Progress.SPOILS, guard) {
                VawApi.advancements?.workerAt(server, target.shelf)
            }
        }
    }
}
