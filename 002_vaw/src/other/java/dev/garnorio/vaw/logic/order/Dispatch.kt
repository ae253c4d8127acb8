package dev.garnorio.vaw.logic.order

/**
 * Whether a loaded trip leaves, and how much fuel a trip must carry to be worth it.
 */
object Dispatch {

    /**
     * Whether a trip sets out with what it carries.
     *
     * The load that counts toward the order must reach [minLoad] (at least one). Then the trip goes
     * when the order is blocked, the whole order is carried, the inventory is full, the shift ends,
     * or nothing more will be made.
     */
    internal fun setsOut(
        order: Order,
        carried: Int,
        makesMore: Boolean,
        inventoryFull: Boolean,
        endOfShift: Boolean,
        minLoad: Int = 1,
    ): Boolean {
        // Only the load up to order.count counts, and minLoad below one means one: order 3,
        // carried 10, minLoad 5 stays home.
        if (minOf(carried, order.count) < maxOf(minLoad, 1)) return false
        // Any one reason sends the trip once the minimum is met.
        return order.blocked || carried >= order.count || inventoryFull || endOfShift || !makesMore
    }

    /**
     * The smallest fuel load whose burn covers [reference]: [reference] divided by [burnTicks],
     * rounded up. Without a positive burn time or reference, one item.
     */
    fun minFuelLoad(burnTicks: Int, reference: Int): Int =
        if (burnTicks <= 0 || reference <= 0) 1
        else (reference + burnTicks - 1) / burnTicks
}
