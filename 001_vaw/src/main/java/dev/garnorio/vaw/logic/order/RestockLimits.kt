package dev.garnorio.vaw.logic.order

import dev.garnorio.vaw.logic.item.ItemKind
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.requirement.RequirementGroup

/**
 * Restock policy: a cap per stocked item.
 *
 * Keys are item ids ("gravel", "flint_and_steel") or member renderings ("gravel", '#diamond_tools').
 * A member without an entry is filled to the stock threshold its requirement file defines.
 */
data class RestockLimits(
    val caps: Map<String, Int> = emptyMap(),
    /**
     * Minimum carry per call, same keys as caps. Derived from the cap when absent: a cap of 16 or
     * more needs half of it, anything smaller needs its whole cap.
     */
    val minOrders: Map<String, Int> = emptyMap(),
) {
    fun cap(group: RequirementGroup, member: ItemRef, item: ItemKind): Int {
        val floor = group.perUse(member)
        // An item-id entry wins over a member-rendering entry. With neither, the group's stock
        // threshold applies.
        val cap = caps[item.id] ?: caps[member.toString()] ?: group.stockTo(member)
        // Never below one use's amount, e.g. perUse 4 with a cap of 2 gives 4.
        return maxOf(floor, cap)
    }

    /**
     * Always at least 1. maxOf keeps the range valid for a cap of 0, where coerceIn would throw.
     * E.g. cap 20 gives 10, cap 15 gives 15, and a set 50 under cap 20 gives 20.
     */
    fun minOrder(cap: Int, member: ItemRef, item: ItemKind): Int =
        (minOrders[item.id] ?: minOrders[member.toString()] ?: defaultMinOrder(cap))
            .coerceIn(1, maxOf(1, cap))

    companion object {
        val NONE = RestockLimits()

        /** Cap from which the default minimum order drops to half. */
        const val BUFFER = 16

        /** Caps of [BUFFER] or more need half; smaller caps need the whole cap. */
        fun defaultMinOrder(cap: Int) = if (cap >= BUFFER) cap / 2 else cap
    }
}
