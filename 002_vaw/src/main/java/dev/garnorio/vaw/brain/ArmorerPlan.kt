package dev.garnorio.vaw.brain

import dev.garnorio.vaw.logic.world.Pos
import net.minecraft.world.item.Item

/**
 * The two jobs the armorer can be handed.
 */
internal sealed interface ArmorerPlan : JobPlan {

    /** Take [ingot] to the [shelf]. */
    data class Serve(val shelf: Pos, val ingot: Item) : ArmorerPlan

    /** Go restock. Carries no item. */
    data object Restock : ArmorerPlan
}
