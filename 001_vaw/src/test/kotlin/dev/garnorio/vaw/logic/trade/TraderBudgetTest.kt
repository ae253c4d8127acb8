/*
 * Checks TraderBudget: choose keeps the offers that some want list matches, by item id or by one
 * member of a catalog tag, and spend buys the chosen offers in rounds, one unit of each per round,
 * until the budget stops it.
 */
package dev.garnorio.vaw.logic.trade

import dev.garnorio.vaw.logic.TagCatalog
import dev.garnorio.vaw.logic.item
import dev.garnorio.vaw.logic.tag
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class TraderBudgetTest {
    private val catalog = TagCatalog(mapOf("minecraft:saplings" to setOf("minecraft:oak_sapling", "minecraft:birch_sapling")))
    private val oak = VillageOffer("minecraft:oak_sapling", count = 1, price = 3)
    private val birch = VillageOffer("minecraft:birch_sapling", count = 2, price = 4)
    private val kelp = VillageOffer("minecraft:kelp", count = 1, price = 0)

    @Test
    fun `the wandering-trader round trip buys one of each wanted offer per round within the budget`() {
        // The third want, x, matches no offer, so kelp is left out.
        val chosen = TraderBudget.choose(listOf(listOf(item("minecraft:oak_sapling")), listOf(item("minecraft:birch_sapling")), listOf(item("x"))),
            listOf(oak, birch, kelp), catalog)
        assertEquals(listOf(oak, birch), chosen)
        // With a budget of 10 and prices 3 and 4, round one spends 7, round two buys oak to reach
        // 10, and birch, at 14, does not fit. Kelp, priced 0, is expected to be absent.
        val purchase = TraderBudget.spend(chosen + kelp, budget = 10)
        assertEquals(mapOf(oak to 2, birch to 1), purchase.units)
        assertEquals(10, purchase.spent)
        // items is units times the offer's count, here 1 × 2 for birch.
        assertEquals(2, purchase.items(birch))
        // An offer the pockets cannot take is skipped; the others are still bought.
        assertEquals(mapOf(birch to 2), TraderBudget.spend(chosen, 10) { _, offer -> offer != oak }.units)
        assertEquals(Purchase(emptyMap(), 0), TraderBudget.spend(chosen, 0))
        // A tag wants one of its members, never both.
        assertEquals(1, TraderBudget.choose(listOf(listOf(tag("minecraft:saplings"))), listOf(oak, birch), catalog).size)
    }
}
