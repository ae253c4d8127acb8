package dev.garnorio.vaw.data

import dev.garnorio.vaw.logic.crop.HarvestTool

/** One mature block of a farm and how to take it. */
data class CropEntry(
    /** The mature block a worker harvests. */
    val block: String,
    /** How the block is worked. */
    val mode: CropMode,
    /** What the plot's next cycle is planted from, if anything. */
    val seed: String?,
    /** The block left on the cell when planting. */
    val planted: String? = null,
    /** Whether the crop stacks upward. */
    val stacking: Boolean = false,
    /** The loot table a pick is taken from. */
    val pickLootTable: String? = null,
    /** The property a pick changes on the block. */
    val afterPickProperty: String? = null,
    /** The value the pick leaves behind. */
    val afterPickValue: String? = null,
    /** Tools a pick needs. */
    val tools: List<HarvestTool> = emptyList(),
    /** The sound a pick makes, by id. */
    val pickSound: String? = null,
    /** Tools that break the mature block. */
    val breakTools: List<HarvestTool> = emptyList(),
    /** The state at which the block counts as ripe. */
    val ripeAt: String? = null,
    /** The ground the crop stands on. */
    val soil: String? = null,
)
