package dev.garnorio.vaw.logic.item

import dev.garnorio.vaw.logic.requirement.ItemRef

/**
 * Looks up what the engine needs to know about items: tag membership and stack sizes.
 */
interface ItemCatalog {

    /** Whether [item] carries [tag]. */
    fun isInTag(item: String, tag: String): Boolean

    /** The most of [item] one stack may carry. */
    fun maxStackSize(item: String): Int
}

/**
 * Whether a produced [kind] is what a request's [ref] asks for: its id, or any member of its tag,
 * and every component the request names with exactly that value. [ItemRef.components] means "has
 * these", so components the request doesn't name are ignored.
 */
fun matches(catalog: ItemCatalog, kind: ItemKind, ref: ItemRef): Boolean {
    // A tag ref matches through catalog membership; a plain ref needs the exact id.
    val item = if (ref.isTag) catalog.isInTag(kind.id, ref.id) else kind.id == ref.id
    // A missing component reads as null and fails; with no named components, the item alone
    // decides.
    return item && ref.components.all { (key, value) -> kind.components[key] == value }
}

/** A bare item id, with no components. */
fun matches(catalog: ItemCatalog, item: String, ref: ItemRef): Boolean =
    matches(catalog, ItemKind(item), ref)
