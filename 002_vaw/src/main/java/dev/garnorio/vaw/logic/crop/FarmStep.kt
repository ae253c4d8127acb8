package dev.garnorio.vaw.logic.crop

import dev.garnorio.vaw.logic.world.Pos

/**
 * Harvest reaches the crop through [Harvest.stand], which defaults to the crop itself.
 */
sealed interface FarmStep {
    /**
     * FarmPlan always passes an approach, so the pos default applies only to other callers.
     */
    data class Harvest(val pos: Pos, val stand: Pos = pos) : FarmStep
    data class Plant(val pos: Pos) : FarmStep
    data class Collect(val pos: Pos) : FarmStep
    data class Till(val pos: Pos) : FarmStep
    data object Compost : FarmStep
    data object Idle : FarmStep
}
