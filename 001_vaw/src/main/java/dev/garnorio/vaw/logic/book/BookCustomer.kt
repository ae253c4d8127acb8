package dev.garnorio.vaw.logic.book

import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.RequirementSet
import dev.garnorio.vaw.logic.shelf.ShelfSnapshot
import dev.garnorio.vaw.logic.world.Pos

/**
 * A book station and the shelf that belongs to it.
 *
 * @property station the station block.
 * @property shelf the shelf block paired with [station].
 * @property profession the profession this station serves.
 * @property contents what is on the shelf.
 * @property requirements the requirements read for this station.
 * @property outputs the output ids for this station.
 */
data class BookCustomer(
    val station: Pos,
    val shelf: Pos,
    val profession: Profession,
    val contents: ShelfSnapshot,
    val requirements: RequirementSet,
    val outputs: List<String>,
)
