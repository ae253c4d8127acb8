package dev.garnorio.vaw.brain

import dev.garnorio.vaw.api.Deliveries
import dev.garnorio.vaw.api.ShelfOrder
import dev.garnorio.vaw.logic.item.ItemKind
import dev.garnorio.vaw.logic.order.CustomerShelf
import dev.garnorio.vaw.logic.order.OrderView
import dev.garnorio.vaw.world.McItemCatalog
import dev.garnorio.vaw.world.id
import dev.garnorio.vaw.world.kind
import dev.garnorio.vaw.world.isKind
import dev.garnorio.vaw.world.toBlockPos
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

/** The default [Deliveries]: orders come from the customer shelves near a position and are
 *  delivered through [EmeraldOrders]. */
object ExternalDeliveries : Deliveries {
    /**
     * The Item is turned into an ItemKind by its id, so both public overloads share one lookup.
     */
    override fun ordersFor(
        level: ServerLevel,
        item: Item,
        from: BlockPos,
        range: Int,
    ): List<ShelfOrder> = ordersFor(level, ItemKind(item.id), from, range)

    fun ordersFor(
        level: ServerLevel,
        stack: ItemStack,
        from: BlockPos,
        range: Int,
    ): List<ShelfOrder> = ordersFor(level, stack.kind, from, range)

    private fun ordersFor(
        level: ServerLevel,
        kind: ItemKind,
        from: BlockPos,
        range: Int,
    ): List<ShelfOrder> {
        val customers = Stations.customers(level, from, kind, range, level.gameTime)
        // Each order keeps the count asked for at scan time.
        return OrderView.ordersFor(kind, customers, McItemCatalog).map { Order(level, it.customer, kind, it.count) }
    }

    /** One claiming shelf. [count] is what it still asked for when the scan ran. */
    private class Order(
        private val level: ServerLevel,
        private val customer: CustomerShelf,
        private val kind: ItemKind,
        override val count: Int,
    ) : ShelfOrder {
        override val shelf: BlockPos
            get() = customer.shelf.toBlockPos()

        override fun deliver(stack: ItemStack): Int {
            // For a wrong kind, the stack is left untouched.
            if (!stack.isKind(kind)) return 0
            // Re-check the claim: it may have changed since the scan.
            val current = Stations.refreshed(level, customer) ?: return 0
            // If the shelf no longer wants this kind, nothing is split off.
            val want = OrderView.orderFor(current, kind, McItemCatalog) ?: return 0
            // Takes no more than the current order wants. For example, want 5 from a stack of 12
            // splits off 5 and leaves 7.
            val delivered = stack.split(minOf(want.count, stack.count))
            val leftover = EmeraldOrders.restock(level, shelf, customer.station.toBlockPos(), customer.profession, delivered, null)
            stack.grow(leftover.count) // whatever wasn't accepted goes back to the carried stack
            // Reports only what was accepted. For example, 5 delivered with 2 left over returns 3,
            // and the carried stack gets the 2 back.
            return delivered.count - leftover.count
        }
    }
}
