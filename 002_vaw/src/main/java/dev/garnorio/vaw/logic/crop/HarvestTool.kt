/*
 * Represents a harvesting method as either a held item or the bare hand; being sealed, every
 * `when` over it must cover both cases.
 */
package dev.garnorio.vaw.logic.crop

import dev.garnorio.vaw.logic.requirement.ItemRef

/** What the bot harvests with. */
sealed interface HarvestTool {
    data class Held(val tool: ItemRef) : HarvestTool
    /**
     * A single shared instance, so `when` branches can match it by equality rather than by a type
     * test.
     */
    data object EmptyHand : HarvestTool

    companion object {
        const val EMPTY_HAND: String = "empty_hand"
    }
}
