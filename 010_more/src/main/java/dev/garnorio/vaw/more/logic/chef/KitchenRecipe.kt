package dev.garnorio.vaw.more.logic.chef

/**
 * One way to make [output]: [count] of it from the [inputs] slots, plus an optional [container] slot.
 */
data class KitchenRecipe(
    /** Result item id. */
    val output: String,
    val count: Int,
    val method: Method,
    val inputs: List<Slot>,
    val container: Slot? = null,
) {
    /** All the slots this recipe uses: the inputs, followed by the container if there is one. */
    val slots: List<Slot> get() = if (container == null) inputs else inputs + container

    /** Every item any of the slots accepts. */
    val items: Set<String> get() = slots.flatMapTo(HashSet()) { it.items }
}
