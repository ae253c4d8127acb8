package dev.garnorio.vaw.logic.trade

/** One sellable offer as read off a trader. */
data class VillageOffer(
    /** The sold item's id. */
    val item: String,
    /** How many of [item] one purchase yields. */
    val count: Int,
    /** What a single purchase costs. */
    val price: Int,
)
