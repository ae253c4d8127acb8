package dev.garnorio.vaw.logic.tool

import dev.garnorio.vaw.logic.item.ItemCatalog
import dev.garnorio.vaw.logic.item.matches
import dev.garnorio.vaw.logic.requirement.ItemRef

object WorkingTool {
    /**
     * What to do about the held tool before walking to work.
     *
     * [tools] is what this station's recipes call for, or null for a station that takes none
     * — every held tool then belongs on the shelf.
     */
    fun next(held: String?, tools: List<ItemRef>?, catalog: ItemCatalog): HeldTool = when {
        // Nothing is held, so there is nothing to stow or put down.
        held == null -> HeldTool.KEEP
        // Must come before matching, since a station taking no tools has no list to match against.
        tools == null -> HeldTool.STOW
        tools.any { matches(catalog, held, it) } -> HeldTool.KEEP
        else -> HeldTool.PUT_DOWN
    }
}
