/*
 * Tests how supply orders are derived from customer shelves. `OrderView.orderFor` turns a shelf's
 * `RequirementGroup` caps, keep-last flags and supplier rules into an `Order` with a count and a
 * `minOrder`, and `Dispatch.setsOut` decides when a carried load is big enough to deliver.
 * `OrderView.ordersFor` sorts the orders for one item, `OrderView.next` chooses between serving
 * and restocking, and `RestockLimits` overrides caps and minimums per item.
 */
package dev.garnorio.vaw.logic.order

import dev.garnorio.vaw.logic.TagCatalog
import dev.garnorio.vaw.logic.item
import dev.garnorio.vaw.logic.item.ItemKind
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.GroupKind
import dev.garnorio.vaw.logic.requirement.RequirementGroup
import dev.garnorio.vaw.logic.requirement.RequirementSet
import dev.garnorio.vaw.logic.shelf
import dev.garnorio.vaw.logic.tag
import dev.garnorio.vaw.logic.world.Pos
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.random.Random

class OrderViewTest {
    /**
     * The logs tag covers oak and birch logs, so either log matches a group member given as the
     * tag.
     */
    private val catalog = TagCatalog(mapOf("minecraft:logs" to setOf("minecraft:oak_log", "minecraft:birch_log")))
    private val wheat = item("minecraft:wheat")

    /**
     * Every customer is a butcher shelf at fixed positions. Its contents come from the given
     * stacks, and the restock limits default to `RestockLimits.NONE`.
     */
    private fun customer(group: RequirementGroup, vararg stacks: Pair<String, Int>, limits: RestockLimits = RestockLimits.NONE) =
        CustomerShelf(Pos(0, 0, 0), Pos(1, 0, 0), Profession.BUTCHER, shelf(catalog, *stacks), RequirementSet(listOf(group)), limits = limits)

    @Test
    fun `a customer shelf orders up to its cap, and a supplier delivers once the load is worth it`() {
        val group = RequirementGroup(GroupKind.ALL_OF, true, listOf(listOf(wheat)), max = mapOf(wheat to 20))
        // A cap of 20 minus the 3 wheat already held gives an order of 17.
        val order = OrderView.orderFor(customer(group, "minecraft:wheat" to 3), "minecraft:wheat", catalog)!!
        assertEquals(17, order.count)
        assertFalse(order.holdsNone)
        // A cap of 20 needs half of it in one load, unless the shift ends or the pockets are full.
        assertEquals(10, order.minOrder)
        // Carrying 9 is one short of the minimum order of 10, so the supplier waits.
        assertFalse(Dispatch.setsOut(order, carried = 9, inventoryFull = false, endOfShift = false))
        assertTrue(Dispatch.setsOut(order, carried = 30, inventoryFull = false, endOfShift = false))
        assertTrue(Dispatch.setsOut(order, carried = 1, inventoryFull = true, endOfShift = false))
        assertTrue(Dispatch.setsOut(order, carried = 1, inventoryFull = false, endOfShift = true))
        // Nothing carried means no trip, even at the end of a shift with full pockets.
        assertFalse(Dispatch.setsOut(order, carried = 0, inventoryFull = true, endOfShift = true))
    }

    @Test
    fun `absent members are ordered only when the group wants them, and keep-last ones one past the cap`() {
        val wanted = RequirementGroup(GroupKind.ALL_OF, true, listOf(listOf(wheat)), max = mapOf(wheat to 4), keepLast = setOf(wheat))
        // A keep-last member is ordered one past its cap, so 4 + 1 = 5 when none is held.
        val order = OrderView.orderFor(customer(wanted), "minecraft:wheat", catalog)!!
        assertEquals(5, order.count)
        assertTrue(order.holdsNone)
        val optional = wanted.copy(mandatory = false)
        // Once the group is optional, an absent member gets no order.
        assertNull(OrderView.orderFor(customer(optional), "minecraft:wheat", catalog))
        // A held keep-last member counts what could be taken, one held back.
        assertEquals(2, OrderView.orderFor(customer(wanted, "minecraft:wheat" to 3), "minecraft:wheat", catalog)!!.count)
    }

    @Test
    fun `never-ordered members, other suppliers, full shelves and strangers get no order`() {
        val logs = tag("minecraft:logs")
        val never = RequirementGroup(GroupKind.ALL_OF, true, listOf(listOf(logs)), neverOrdered = setOf(logs))
        // A member marked `neverOrdered` gets no order even though the oak log matches it.
        assertNull(OrderView.orderFor(customer(never), "minecraft:oak_log", catalog))
        val others = RequirementGroup(GroupKind.ALL_OF, true, listOf(listOf(logs)), max = mapOf(logs to 8), suppliedBy = setOf("vaw_more:lumberjack"))
        // A group supplied by another profession gives a farmer no order.
        assertNull(OrderView.orderFor(customer(others), "minecraft:oak_log", catalog, Profession.FARMER))
        val plain = others.copy(suppliedBy = emptySet())
        // With no supplier restriction, a birch log matches the logs tag and gets the full cap of
        // 8.
        assertEquals(8, OrderView.orderFor(customer(plain), "minecraft:birch_log", catalog)!!.count)
        // Stone matches no member, so there is no order.
        assertNull(OrderView.orderFor(customer(plain), "minecraft:stone", catalog))
        // Slots taken by other items leave no room.
        assertNull(OrderView.orderFor(customer(plain, "minecraft:oak_log" to 1, "a" to 1, "b" to 1), "minecraft:birch_log", catalog))
        // `capFor` reports the tag's cap of 8 for an oak log.
        assertEquals(8, OrderView.capFor(customer(plain), ItemKind("minecraft:oak_log"), catalog))
    }

    @Test
    fun `customers holding none are served first, and a short armory restocks`() {
        val group = RequirementGroup(GroupKind.ALL_OF, true, listOf(listOf(wheat)), max = mapOf(wheat to 8))
        // The shelf holding no wheat is listed before the one holding 2, although it was passed
        // second.
        val orders = OrderView.ordersFor("minecraft:wheat", listOf(customer(group, "minecraft:wheat" to 2), customer(group)), catalog, Random(1))
        assertEquals(listOf(true, false), orders.map { it.holdsNone })
        // When the armory is not short, the first order is served.
        assertEquals(NextJob.Serve(orders[0]), OrderView.next(orders, armoryShort = false, Random(2)))
        // An armory shortage alone is enough to restock when there are no orders.
        assertEquals(NextJob.Restock, OrderView.next(emptyList(), armoryShort = true))
        assertNull(OrderView.next(emptyList(), armoryShort = false))
        // With orders waiting, a predicate that returns true still sends the worker to restock.
        assertEquals(NextJob.Restock, OrderView.next(orders, armoryShort = true) { true })
    }

    @Test
    fun `restock limits take an item entry over a member entry, never below one use`() {
        val group = RequirementGroup(GroupKind.ALL_OF, true, listOf(listOf(wheat)), perUse = mapOf(wheat to 4))
        val kind = ItemKind("minecraft:wheat")
        // With no limits, the cap falls back to the group's per-use amount of 4.
        assertEquals(4, RestockLimits().cap(group, wheat, kind))
        // An item cap of 2 is raised to the per-use amount of 4, never below one use.
        assertEquals(4, RestockLimits(caps = mapOf("minecraft:wheat" to 2)).cap(group, wheat, kind))
        // The entry keyed by the full item id ("minecraft:wheat" to 30) beats the "wheat" entry of
        // 12.
        assertEquals(30, RestockLimits(caps = mapOf("minecraft:wheat" to 30, "wheat" to 12)).cap(group, wheat, kind))
        // A minimum order is at least 1 even when the first argument is 0.
        assertEquals(1, RestockLimits().minOrder(0, wheat, kind))
        assertEquals(15, RestockLimits().minOrder(15, wheat, kind))
        // A configured minimum of 50 is clamped to the first argument, 20.
        assertEquals(20, RestockLimits(minOrders = mapOf("minecraft:wheat" to 50)).minOrder(20, wheat, kind))
    }
}
