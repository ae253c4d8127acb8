package dev.garnorio.vaw.data

import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef

/** One workstation→tool entry. */
data class WorkstationToolEntry(
    val workstation: String,
    val toolTag: String,
    val madeBy: Profession,
    val prefer: List<ItemRef> = emptyList(),
)
