package dev.garnorio.vaw.logic.crop

import dev.garnorio.vaw.logic.requirement.ItemRef

object HarvestTools {
    /**
     * The first of [tools] that can be used: a held tool the bot [carries], or
     * empty hand when [canEmptyHand]. null when none of them fits.
     */
    fun choose(tools: List<HarvestTool>, carries: (ItemRef) -> Boolean, canEmptyHand: Boolean): HarvestTool? =
        tools.firstOrNull {
            // The order of tools sets the preference. This when covers every sealed case, so a new
            // kind must be added here.
            when (it) {
                is HarvestTool.Held -> carries(it.tool)
                HarvestTool.EmptyHand -> canEmptyHand
            }
        }
}
