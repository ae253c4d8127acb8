package dev.garnorio.vaw.logic.requirement

/**
 * A read-only view of a shelf: whether it holds at least one of an item.
 * Keeping it free of Minecraft's container classes lets the logic be tested
 * without a running game.
 */
interface ShelfContents {
    /**
     * True if at least one matching item is present; says nothing about how many.
     */
    fun has(item: ItemRef): Boolean

    /**
     * The members of [member]'s match class that are held only to be consumed
     * by a trade. Empty by default.
     */
    fun spent(member: ItemRef): List<ItemRef> = emptyList()
}
