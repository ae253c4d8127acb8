package dev.garnorio.vaw.data

import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef

/** The items a profession's enchantable output covers. */
data class EnchantableOutputEntry(
    val profession: Profession,
    val items: List<ItemRef>,
)
