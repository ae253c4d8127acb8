package dev.garnorio.vaw.logic.armory

import dev.garnorio.vaw.logic.requirement.ItemRef

/**
 * One cell of the shelf's sample loadout — the item identity and how many to compare.
 */
data class ArmoryPiece(val key: String, val items: ItemRef, val count: Int = 1)
