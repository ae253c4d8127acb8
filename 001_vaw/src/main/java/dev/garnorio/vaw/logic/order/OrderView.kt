package dev.garnorio.vaw.logic.order

import dev.garnorio.vaw.logic.item.ItemCatalog
import dev.garnorio.vaw.logic.item.ItemKind
import dev.garnorio.vaw.logic.item.matches
import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.requirement.RequirementEvaluator
import dev.garnorio.vaw.logic.requirement.ShelfContents

import kotlin.random.Random

/**
 * Customer-centric ordering: the first requirement group with a member of the wanted kind decides
 * the order.
 *
 * Per group, in order:
 *  - never-ordered member -> no order.
 *  - supplied-by set and this supplier not in it -> no order.
 *  - held == 0 -> ordered only when the group wants the member while it is absent, up to its cap
 *    (one more for a keep-last member).
 *  - plain member -> order held -> cap.
 *  - keep-last member -> only when the exact kind is held; order cap - takeable units.
 *
 * Carry is capped by free room and by the customer's intake count.
 */
object OrderView {

    fun orderFor(
        customer: CustomerShelf,
        item: String,
        catalog: ItemCatalog,
        supplier: Profession? = null,
    ): Order? = orderFor(customer, ItemKind(item), catalog, supplier)

    fun orderFor(
        customer: CustomerShelf,
        item: ItemKind,
        catalog: ItemCatalog,
        supplier: Profession? = null,
    ): Order? {
        // Only the first group with a matching member is consulted; a later group holding the same
        // kind is never tried, even when this one yields no order.
        val group = customer.requirements.groups.firstOrNull { g ->
            g.allMembers.any { matches(catalog, item, it) }
        } ?: return null
        // Cannot throw: the group was picked because one of its members matches.
        val member = group.allMembers.first { matches(catalog, item, it) }

        if (member in group.neverOrdered) return null
        // Group restricted to other suppliers.
        if (group.suppliedBy.isNotEmpty() && group.suppliedBy.none { it == supplier?.id }) return null

        val held = customer.contents.count(member)
        val cap = customer.limits.cap(group, member, item)
        val minOrder = customer.limits.minOrder(cap, member, item)

        if (held == 0) {
            // Absent member: ordered only when the group wants it while absent.
            val wave = RequirementEvaluator.wantedWhenAbsent(group, customer.contents as ShelfContents)
            if (member in wave) {
                // A keep-last member is ordered one past its cap, e.g. a cap of 4 orders 5.
                return order(customer, member, item, cap + if (group.keepsLast(member)) 1 else 0, holdsNone = true, minOrder = minOrder)
            }
            return null
        }
        if (group.keepsLast(member)) {
            // Counts only this exact kind with its components, not everything the member matches.
            val exact = ItemRef(item.id, false, item.components)
            if (customer.contents.count(exact) == 0) return null
            val usable = customer.contents.takeable(exact, keepLast = true)
            if (usable >= cap) return null
            // E.g. a cap of 8 with 3 takeable units orders 5.
            return order(customer, member, item, cap - usable, holdsNone = false, minOrder = minOrder)
        }
        if (held >= cap) return null
        // E.g. a cap of 8 with 3 held orders 5.
        return order(customer, member, item, cap - held, holdsNone = false, minOrder = minOrder)
    }

    /** The customer's restock cap for [item], or null when the customer isn't a buyer of it at all. */
    fun capFor(customer: CustomerShelf, item: ItemKind, catalog: ItemCatalog): Int? {
        val group = customer.requirements.groups.firstOrNull { g ->
            g.allMembers.any { matches(catalog, item, it) }
        } ?: return null
        val member = group.allMembers.first { matches(catalog, item, it) }
        return customer.limits.cap(group, member, item)
    }

    private fun order(customer: CustomerShelf, member: ItemRef, item: ItemKind, wanted: Int, holdsNone: Boolean, minOrder: Int): Order? {
        // Never take the storage past the intake count. Absent count -> unlimited buyer.
        val cap = customer.intake[member]?.minus(customer.contents.count(member)) ?: Int.MAX_VALUE
        val count = minOf(wanted, customer.contents.room(item), cap)
        return if (count > 0) Order(customer, member, count, holdsNone, minOrder) else null
    }

    /** Bulk helper for the planner: live customers for one item, sorted with customers holding none first. */
    fun ordersFor(
        item: String,
        customers: List<CustomerShelf>,
        catalog: ItemCatalog,
        random: Random = Random.Default,
        supplier: Profession? = null,
    ): List<Order> = ordersFor(ItemKind(item), customers, catalog, random, supplier)

    /** [ordersFor] for a tracked kind. */
    fun ordersFor(
        item: ItemKind,
        customers: List<CustomerShelf>,
        catalog: ItemCatalog,
        random: Random = Random.Default,
        supplier: Profession? = null,
    ): List<Order> = customers
        .mapNotNull { orderFor(it, item, catalog, supplier) }
        // Shuffle first, stable-sort after: equal-tier orders tie-break randomly without breaking the tier ranking.
        .shuffled(random).sortedBy { if (it.holdsNone) 0 else 1 }

    /**
     * Picks the next job: an order for a customer holding none comes first (ties random). When the
     * armory is short, restocks if there is no order or when [restock] says so.
     */
    fun next(
        orders: List<Order>,
        armoryShort: Boolean,
        random: Random = Random.Default,
        restock: () -> Boolean = { random.nextBoolean() },
    ): NextJob? {
        // After the shuffle, minByOrNull keeps the first order of the lowest tier, so the pick
        // among holds-none orders is random. An empty list gives null.
        val lead = orders.shuffled(random).minByOrNull { if (it.holdsNone) 0 else 1 }
        return when {
            lead == null -> if (armoryShort) NextJob.Restock else null
            // restock() is only called when the armory is short.
            armoryShort && restock() -> NextJob.Restock
            else -> NextJob.Serve(lead)
        }
    }
}
