package dev.garnorio.vaw.data

import dev.garnorio.vaw.logic.crop.HarvestTool

// A crop the farmer harvests: the block, how it is worked, and the seed used to replant it.
//
// The PICK_IN_PLACE fields describe the block after a pick: which property changes, to which value,
// and the loot table and sound of the pick.
data class CropEntry(
    val block: String,
    val mode: CropMode,
    val seed: String?,
    // The block the crop becomes once planted, if any.
    val planted: String? = null,
    val stacking: Boolean = false,
    val pickLootTable: String? = null,
    val afterPickProperty: String? = null,
    val afterPickValue: String? = null,
    // The tools usable for the harvest; empty when none is listed.
    val tools: List<HarvestTool> = emptyList(),
    val pickSound: String? = null
)
