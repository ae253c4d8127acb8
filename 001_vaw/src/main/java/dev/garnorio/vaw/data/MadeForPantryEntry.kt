/*
 * Pairs an item name with the single profession recorded as making it.
 */
package dev.garnorio.vaw.data

import dev.garnorio.vaw.logic.profession.Profession

data class MadeForPantryEntry(
    val item: String,
    val madeBy: Profession
)
