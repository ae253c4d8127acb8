package dev.garnorio.vaw.data

import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef

// One exchange offer of a profession: the item handed over and the item given for it.
data class ExchangeEntry(
    val profession: Profession,
    val input: ItemRef,
    val output: String
)
