package dev.garnorio.vaw.logic.item

/**
 * A kind of item as the engine must count it: the id, plus the components that tell one kind of
 * the same item from another.
 */
data class ItemKind(
    val id: String,
    val components: Map<String, String> = emptyMap(),
) {
    /**
     * Plain kinds print as the bare id; others append the map.
     */
    override fun toString(): String = if (components.isEmpty()) id else "$id$components"
}
