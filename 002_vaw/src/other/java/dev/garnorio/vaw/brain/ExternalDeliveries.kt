/*
 * Answers other mods' delivery queries. An item or stack is turned into an ItemKind,
 * Stations.customers gathers the customer shelves within range at the level's current game time,
 * and the orders OrderView finds are wrapped as ShelfOrder. Each Order keeps its level, customer
 * and kind, so deliver reads the live order again before it moves anything.
 */
package dev.garnorio.vaw.brain

import dev.garnorio.vaw.api.Deliveries
import dev.garnorio.vaw.api.ShelfOrder
import dev.garnorio.vaw.logic.item.ItemKind
import dev.garnorio.vaw.logic.order.CustomerShelf
import dev.garnorio.vaw.logic.order.OrderView
import dev.garnorio.vaw.world.Furnaces
import dev.garnorio.vaw.world.McItemCatalog
import dev.garnorio.vaw.world.getId
import dev.garnorio.vaw.world.getKind
import dev.garnorio.vaw.world.isKind
import dev.garnorio.vaw.world.toBlockPos
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack

/**
 * [Deliveries] for other mods: the shelf orders within range of a position that want an
 * item, found through [Stations.customers] and [OrderView].
 */
object ExternalDeliveries : Deliveries {
    /**
     * The Item overload builds the kind from the item id alone, while the stack overload asks the
     * stack for its kind.
     */
    override fun ordersFor(level: ServerLevel, item: Item, from: BlockPos, range: Int): List<ShelfOrder> =
        ordersFor(level, ItemKind(item.getId()), from, range)

    fun ordersFor(level: ServerLevel, stack: ItemStack, from: BlockPos, range: Int): List<ShelfOrder> =
        ordersFor(level, stack.getKind(), from, range)

    private fun ordersFor(level: ServerLevel, kind: ItemKind, from: BlockPos, range: Int): List<ShelfOrder> =
        OrderView.ordersFor(kind, Stations.customers(level, from, kind, range, level.gameTime), McItemCatalog)
            .map { Order(level, it.customer, kind, it.count) }

    private class Order(
        private val level: ServerLevel,
        private val customer: CustomerShelf,
        private val kind: ItemKind,
        override val count: Int,
    ) : ShelfOrder {
        override val shelf: BlockPos
            get() = toBlockPos(customer.shelf)

        /**
         * Returns how many items left the stack; it returns zero when the kind differs, the
         * customer cannot be refreshed, or it no longer has an order.
         */
        override fun deliver(stack: ItemStack): Int {
            if (!stack.isKind(kind)) return 0
            val fresh = Stations.refreshed(level, customer) ?: return 0
            val order = OrderView.orderFor(fresh, kind, McItemCatalog) ?: return 0
            val amount = minOf(order.count, stack.count)
            // Skip loads below the station furnace's minimum for this item.
            if (amount < Furnaces.minLoad(level, stack.item, order.item, toBlockPos(customer.station))) return 0
            val moving = stack.split(minOf(order.count, stack.count))
            val left = EmeraldOrders.restock(
                level, shelf, toBlockPos(customer.station), customer.profession, moving, carry = null,
            )
            // Whatever the shelf could not take goes back onto the caller's stack. With 10 split
            // off and 3 left over, the stack regains 3 and 7 is returned.
            stack.grow(left.count)
            return moving.count - left.count
        }
    }
}
