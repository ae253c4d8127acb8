package dev.garnorio.vaw.data

import dev.garnorio.vaw.logic.requirement.ItemRef

// A farmed animal and the item used to breed it.
data class BreedingEntry(
    val entity: String,
    val food: ItemRef
)
