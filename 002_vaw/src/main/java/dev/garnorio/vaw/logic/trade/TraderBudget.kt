package dev.garnorio.vaw.logic.trade

import dev.garnorio.vaw.logic.item.ItemCatalog
import dev.garnorio.vaw.logic.item.matches
import dev.garnorio.vaw.logic.requirement.ItemRef
import kotlin.random.Random

/**
 * Deciding which of a trader's offers to buy and how often, within a budget.
 */
object TraderBudget {
    /**
     * The offers to buy: for every [wants] group a uniformly-random matching offer, offers
     * distinct and in [wants] order. Groups no offer matches are skipped.
     */
    fun choose(
        wants: List<List<ItemRef>>,
        offers: List<VillageOffer>,
        catalog: ItemCatalog,
        random: Random = Random,
    ): List<VillageOffer> = wants.mapNotNull { alternatives ->
        offers.filter { offer -> alternatives.any { ref -> matches(catalog, offer.item, ref) } }.randomOrNull(random)
    }.distinct()

    /**
     * What [chosen] buys with [budget], in marginal rounds: each round takes one unit of every
     * offer still affordable, in [chosen] order, until a round buys nothing. Offers priced
     * below one are ignored.
     *
     * [canCarry] refuses units the inventory has no room for; a refused offer is only skipped,
     * the others are still bought.
     */
    fun spend(
        chosen: List<VillageOffer>,
        budget: Int,
        canCarry: (Map<VillageOffer, Int>, VillageOffer) -> Boolean = { _, _ -> true },
    ): Purchase {
        // A price of zero or less never lowers the budget, so the loop below could run forever.
        val priced = chosen.filter { it.price >= 1 }
        val units = linkedMapOf<VillageOffer, Int>()
        var left = budget
        var bought = true
        // Each purchase lowers the budget by at least one, so this ends. Budget 10, prices 3 and
        // 4: round one buys both (left 3), round two buys the 3 (left 0), round three buys
        // nothing.
        while (bought) {
            bought = false
            for (offer in priced) {
                if (offer.price <= left && canCarry(units, offer)) {
                    units.merge(offer, 1, Int::plus)
                    left -= offer.price
                    bought = true
                }
            }
        }
        // A budget of zero or less buys nothing and spends 0.
        return Purchase(units, budget - left)
    }
}
