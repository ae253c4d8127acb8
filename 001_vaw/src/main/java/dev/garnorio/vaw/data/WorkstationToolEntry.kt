/*
 * Links a workstation to a tool tag, both held as strings, along with the profession that makes
 * the tool and an optional list of preferred items.
 */
package dev.garnorio.vaw.data

import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef

data class WorkstationToolEntry(
    val workstation: String,
    val toolTag: String,
    val madeBy: Profession,
    val prefer: List<ItemRef> = emptyList(),
)
