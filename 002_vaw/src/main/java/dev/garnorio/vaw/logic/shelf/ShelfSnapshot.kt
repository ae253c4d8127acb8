package dev.garnorio.vaw.logic.shelf

import dev.garnorio.vaw.logic.item.ItemCatalog
import dev.garnorio.vaw.logic.item.ItemKind
import dev.garnorio.vaw.logic.item.Stack
import dev.garnorio.vaw.logic.item.matches
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.requirement.ShelfContents

/**
 * One shelf's three slots, plus [holding]: items held elsewhere that still
 * count as present for [has].
 *
 * Immutable. Holds no Minecraft types -- the catalog answers matching and
 * stack limits, which is what lets this be tested without a running game.
 */
class ShelfSnapshot(
    /** The shelf slots, verbatim; null stands for an empty slot. */
    val slots: List<Stack?>,
    private val catalog: ItemCatalog,
    private val held: List<ItemKind> = emptyList(),
) : ShelfContents {
    init {
        require(slots.size == SLOTS) { "a shelf has exactly 3 slots" }
    }

    companion object {
        const val SLOTS = 3

        /** The emerald item id. */
        const val EMERALD = "minecraft:emerald"
    }

    override fun has(item: ItemRef): Boolean {
        val onShelf = count(item)
        // Held items count only for presence here; count() ignores them.
        return onShelf > 0 || held.any { matches(catalog, it, item) }
    }

    /**
     * A kind counts as spent only when every stack of it holds exactly one and no held entry is
     * that kind; each kind is returned once.
     */
    override fun spent(member: ItemRef): List<ItemRef> = slots.filterNotNull()
        .filter { matches(catalog, it.kind, member) }
        .groupBy { it.kind }
        .filter { (kind, stacks) ->
            stacks.all { it.count == 1 } && held.none { it == kind }
        }
        .keys
        .map { ItemRef(it.id, false, it.components) }

    fun count(ref: ItemRef): Int = slots.sumOf {
        if (it != null && matches(catalog, it.kind, ref)) it.count else 0
    }

    /**
     * An empty list returns this same snapshot rather than a copy.
     */
    fun holding(more: List<ItemKind>): ShelfSnapshot =
        if (more.isEmpty()) this else ShelfSnapshot(slots, catalog, held + more)

    fun room(item: String): Int = room(ItemKind(item))

    /**
     * How many of [kind] the shelf could still take: empty slots and emerald
     * slots count a full stack, stacks of [kind] their remaining headroom,
     * anything else nothing.
     */
    fun room(kind: ItemKind): Int {
        // Three empty slots with a max of 64 give 192.
        val max = catalog.maxStackSize(kind.id)
        return slots.sumOf { slot ->
            when {
                slot == null -> max
                // A stack already above the catalog max gives 0, not a negative amount.
                slot.kind == kind -> (max - slot.count).coerceAtLeast(0)
                slot.item == EMERALD -> max
                else -> 0
            }
        }
    }

    /** Number of empty slots. */
    val freeSlots: Int
        get() = slots.count { it == null }

    val emeralds: Int
        get() = slots.sumOf { if (it != null && it.item == EMERALD) it.count else 0 }

    /**
     * How much of [ref] could be taken from the slots, holding one back from
     * each matching stack when [keepLast] is set.
     */
    fun takeable(ref: ItemRef, keepLast: Boolean): Int = takeable(ref) { keepLast }

    /**
     * [takeable] against a kept list: a matching stack holds one back when its
     * kind matches any entry in [kept], and gives up everything otherwise.
     */
    fun takeable(ref: ItemRef, kept: List<ItemRef>): Int = takeable(ref) { itemKind ->
        kept.any { matches(catalog, itemKind, it) }
    }

    private fun takeable(ref: ItemRef, keeps: (ItemKind) -> Boolean): Int = slots.sumOf {
        if (it != null && matches(catalog, it.kind, ref)) {
            // With keeping, matching stacks of 5 and 3 give 6; a single item gives 0.
            if (keeps(it.kind)) it.count - 1 else it.count
        } else {
            0
        }
    }
}
