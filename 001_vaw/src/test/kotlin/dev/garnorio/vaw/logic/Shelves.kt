package dev.garnorio.vaw.logic

import dev.garnorio.vaw.logic.item.ItemCatalog
import dev.garnorio.vaw.logic.item.Stack
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.shelf.ShelfSnapshot

/** An item catalog from a plain tag map, with stacks of 64 unless [maxStack] says otherwise. */
class TagCatalog(
    private val tags: Map<String, Set<String>> = emptyMap(),
    private val maxStack: Map<String, Int> = emptyMap(),
) : ItemCatalog {
    override fun isInTag(item: String, tag: String): Boolean = item in tags[tag].orEmpty()
    override fun maxStackSize(item: String): Int = maxStack[item] ?: 64
}

fun item(id: String) = ItemRef(id, isTag = false)
fun tag(id: String) = ItemRef(id, isTag = true)

/** A three-slot shelf; the slots given are filled from the left. */
fun shelf(catalog: ItemCatalog, vararg stacks: Pair<String, Int>): ShelfSnapshot =
    ShelfSnapshot(List(ShelfSnapshot.SLOTS) { i -> stacks.getOrNull(i)?.let { (id, n) -> Stack(id, n) } }, catalog)
