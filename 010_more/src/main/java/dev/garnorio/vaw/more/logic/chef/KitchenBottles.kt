package dev.garnorio.vaw.more.logic.chef

/**
 * Glass bottles the kitchen keeps, for water and for milk.
 */
object KitchenBottles {

    /** Bottles of milk the kitchen keeps glass back for. */
    const val EACH = 4

    /** Bottles the kitchen may hold in all. */
    const val IN_ALL = 8

    /**
     * The most water the kitchen may hold: [water] plus the room left below [IN_ALL] [bottles].
     */
    fun mostWater(water: Int, bottles: Int): Int = water + (IN_ALL - bottles).coerceAtLeast(0)

    /**
     * The glass to keep so that [milk] can reach [EACH].
     */
    fun keptForMilk(milk: Int): Int = (EACH - milk).coerceAtLeast(0)

    /**
     * The glass beyond what is kept for milk.
     */
    fun spare(glass: Int, milk: Int): Int = (glass - keptForMilk(milk)).coerceAtLeast(0)
}
