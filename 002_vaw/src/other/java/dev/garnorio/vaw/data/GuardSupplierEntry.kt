package dev.garnorio.vaw.data

import dev.garnorio.vaw.logic.profession.Profession

// Which professions may supply a guard type.
data class GuardSupplierEntry(
    val guardType: String,
    val suppliers: List<Profession>
)
