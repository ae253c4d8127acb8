package dev.garnorio.vaw.logic.trade

/**
 * What the budget bought: each offer and how many times to use it, and the total spent.
 *
 * Counted in units rather than items because one trade use yields [VillageOffer.count] items;
 * [items] converts back.
 */
data class Purchase(val units: Map<VillageOffer, Int>, val spent: Int) {
    /** How many of [offer]'s own item the purchase brings home. */
    fun items(offer: VillageOffer): Int = (units[offer] ?: 0) * offer.count
}
