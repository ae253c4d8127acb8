package dev.garnorio.vaw.logic.order

import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef
import dev.garnorio.vaw.logic.requirement.RequirementSet
import dev.garnorio.vaw.logic.shelf.ShelfSnapshot
import dev.garnorio.vaw.logic.world.Pos

/**
 * A customer's shelf, seen from that customer's [station]: the [shelf] it reads, the [profession]
 * it serves, the shelf's [contents] and its [requirements].
 */
data class CustomerShelf(
    val station: Pos,
    val shelf: Pos,
    val profession: Profession,
    val contents: ShelfSnapshot,
    val requirements: RequirementSet,
    /** Requests per kind. */
    val intake: Map<ItemRef, Int> = emptyMap(),
)
