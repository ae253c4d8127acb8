package dev.garnorio.vaw.logic.order

import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.requirement.RequirementSet
import dev.garnorio.vaw.logic.shelf.ShelfSnapshot
import dev.garnorio.vaw.logic.world.Pos

/**
 * One customer post: the station, the shelf it serves, the shelf's profession and contents,
 * what it requires, its per-item intake and its restock limits. Pure.
 */
data class CustomerShelf(
    val station: Pos,
    val shelf: Pos,
    val profession: Profession,
    val contents: ShelfSnapshot,
    val requirements: RequirementSet,
    /** Per-item intake; empty when none is known. */
    val intake: Map<ItemRef, Int> = emptyMap(),
    /** Restock limits; [RestockLimits.NONE] when none are known. */
    val limits: RestockLimits = RestockLimits.NONE,
)
