package dev.garnorio.vaw.logic.order

import dev.garnorio.vaw.logic.item.ItemCatalog
import dev.garnorio.vaw.logic.item.ItemKind
import dev.garnorio.vaw.logic.item.matches
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.requirement.RequirementEvaluator
import kotlin.random.Random

/**
 * Generates orders from the customers' requirement groups, using only shelf contents,
 * the groups and the intake numbers.
 */
internal object OrderView {

    fun orderFor(
        customer: CustomerShelf,
        item: String,
        catalog: ItemCatalog,
    ): Order? = orderFor(customer, ItemKind(item), catalog)

    /**
     * The one order an item produces for the customer, from the first requirement group
     * with a member matching the item; nothing when no group names the item or that
     * group asks for nothing.
     */
    fun orderFor(
        customer: CustomerShelf,
        item: ItemKind,
        catalog: ItemCatalog,
    ): Order? {
        // Only the first group with a matching member decides; later groups naming the same item
        // are never consulted.
        val group = customer.requirements.groups
            .firstOrNull { group -> group.allMembers.any { catalog.matches(item, it) } }
            ?: return null
        // Within that group, the first matching member is the one that is counted and ordered.
        val member = group.allMembers.first { catalog.matches(item, it) }
        val held = customer.contents.count(member)
        if (held == 0) {
            // An absent member is ordered only when the evaluator still wants it.
            if (member !in RequirementEvaluator.wantedWhenAbsent(group, customer.contents)) return null
            // Kept-last members ask for one unit on top of the stock.
            return order(customer, member, item, group.stockTo(member) + (if (group.keepsLast(member)) 1 else 0), holdsNone = true, blocked = true)
        }
        // Ordinary members stop once held reaches stockedAt and refill to stockTo. For example,
        // stockTo 10 with 3 held wants 7, and the order stays blocked while held is below perUse.
        if (!group.keepsLast(member)) {
            if (held >= group.stockedAt(member)) return null
            return order(customer, member, item, group.stockTo(member) - held, holdsNone = false, blocked = held < group.perUse(member))
        }
        // keep_last: ordered only while the shelf holds the exact item.
        val pristine = ItemRef(item.id, false, item.components)
        // Past this check, the takeable count of the exact item stands in for the held count.
        if (customer.contents.count(pristine) == 0) return null
        val room = customer.contents.takeable(pristine, true)
        return if (room >= group.stockedAt(member)) null
        else order(customer, member, item, group.stockTo(member) - room, holdsNone = false, blocked = room < group.perUse(member))
    }

    private fun order(
        customer: CustomerShelf,
        member: ItemRef,
        item: ItemKind,
        wanted: Int,
        holdsNone: Boolean,
        blocked: Boolean,
    ): Order? {
        // Limit by the intake room still open for this member, if the customer caps it.
        val intake = customer.intake[member]?.let { it - customer.contents.count(member) } ?: Int.MAX_VALUE
        // The smallest of wanted, shelf room and intake room wins. An intake already at or over
        // its cap gives zero or less, so no order.
        val count = minOf(wanted, customer.contents.room(item), intake)
        return if (count > 0) Order(customer, member, count, holdsNone, blocked) else null
    }

    /**
     * One order per customer that orders the item, shuffled and then sorted with
     * holds-none orders first.
     */
    fun ordersFor(
        item: String,
        customers: List<CustomerShelf>,
        catalog: ItemCatalog,
        random: Random = Random.Default,
    ): List<Order> = ordersFor(ItemKind(item), customers, catalog, random)

    /** The same for a concrete variety kind; see [orderFor]. */
    fun ordersFor(
        item: ItemKind,
        customers: List<CustomerShelf>,
        catalog: ItemCatalog,
        random: Random = Random.Default,
    ): List<Order> = customers
        .mapNotNull { orderFor(it, item, catalog) }
        .shuffled(random)
        .sortedBy { if (it.holdsNone) 0 else 1 }

    /**
     * One pull of the work loop. Serves an order, holds-none first, unless the armory is
     * short and [restock] chooses a restock; with no order, restocks only when the armory
     * is short.
     */
    fun next(
        orders: List<Order>,
        armoryShort: Boolean,
        random: Random = Random.Default,
        restock: () -> Boolean = { random.nextBoolean() },
    ): NextJob? {
        // none-held customers first, randomized within each class and per pull.
        val customer = orders.shuffled(random).minByOrNull { if (it.holdsNone) 0 else 1 }
            ?.let(NextJob::Serve)
        // restock() is called only when an order exists and the armory is short. With no order,
        // the result depends on armoryShort alone.
        return when {
            customer == null -> if (armoryShort) NextJob.Restock else null
            armoryShort && restock() -> NextJob.Restock
            else -> customer
        }
    }
}
