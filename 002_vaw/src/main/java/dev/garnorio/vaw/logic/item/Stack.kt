package dev.garnorio.vaw.logic.item

/** A counted stack of [item], with its components. */
data class Stack(
    val item: String,
    val count: Int,
    val components: Map<String, String> = emptyMap(),
) {
    init {
        // Zero or negative counts throw.
        require(count > 0) { "a stack holds at least one item" }
    }

    /**
     * Stacks differing only in count share a kind.
     */
    val kind: ItemKind get() = ItemKind(item, components)
}
