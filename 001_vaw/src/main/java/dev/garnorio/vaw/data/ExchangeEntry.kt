package dev.garnorio.vaw.data

import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef

/** An exchange a profession offers: `input` for `output`. */
data class ExchangeEntry(
    val profession: Profession,
    val input: ItemRef,
    val output: String,
)
