package dev.garnorio.vaw.data

/**
 * One trader offer: an item, how many, and its price.
 *
 * A price set in the config takes the place of [price] (see [TraderOffers]).
 */
data class TraderOfferEntry(
    val item: String,
    val count: Int,
    val price: Int,
)
