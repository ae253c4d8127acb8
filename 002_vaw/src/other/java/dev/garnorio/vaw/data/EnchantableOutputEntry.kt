package dev.garnorio.vaw.data

import dev.garnorio.vaw.logic.profession.Profession
import dev.garnorio.vaw.logic.requirement.ItemRef

// The enchantable items a profession outputs.
data class EnchantableOutputEntry(
    val profession: Profession,
    val items: List<ItemRef>
)
