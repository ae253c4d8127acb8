package dev.garnorio.vaw.logic.book

import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.RequirementSet
import dev.garnorio.vaw.logic.shelf.ShelfSnapshot
import dev.garnorio.vaw.logic.world.Pos

/** A book-only customer, as far as the standing printer must care. */
data class BookCustomer(
    val station: Pos,
    val shelf: Pos,
    val profession: Profession,
    val contents: ShelfSnapshot,
    val requirements: RequirementSet,
    /** Outputs the profession accepts; a customer is only fed when one of them fits. */
    val outputs: List<String>,
)
