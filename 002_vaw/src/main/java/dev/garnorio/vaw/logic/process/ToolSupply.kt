package dev.garnorio.vaw.logic.process

/**
 * How a worker gets a tool: holding one always wins, a spare on the shelf comes next, and only
 * failing both is one made.
 */
object ToolSupply {
    fun next(
        holding: Boolean,
        spareOnShelf: Boolean,
        canMake: Boolean,
    ): ToolStep =
        when {
            holding -> ToolStep.KEEP
            // A shelf spare wins even when canMake is true, so nothing is made while spares
            // remain.
            spareOnShelf -> ToolStep.TAKE_FROM_SHELF
            canMake -> ToolStep.MAKE
            else -> ToolStep.NONE
        }
}
