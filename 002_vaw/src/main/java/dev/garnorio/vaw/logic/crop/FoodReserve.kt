package dev.garnorio.vaw.logic.crop

/**
 * Example: 10 wheat with 14 ordered as feed leaves 0, not -4.
 */
object FoodReserve {
    /** Wheat left once the ordered feed is set aside, never below zero. */
    fun spareWheat(wheat: Int, orderedFeed: Int): Int = (wheat - orderedFeed).coerceAtLeast(0)
}
