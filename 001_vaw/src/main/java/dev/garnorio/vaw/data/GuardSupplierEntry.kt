/*
 * Pairs a guard type name with the professions listed as its suppliers.
 */
package dev.garnorio.vaw.data

import dev.garnorio.vaw.logic.profession.Profession

data class GuardSupplierEntry(
    val guardType: String,
    val suppliers: List<Profession>
)
