package dev.garnorio.vaw.logic.binding

import dev.garnorio.vaw.logic.world.Pos

/** The result of binding a team slot's station. */
sealed interface Binding {
    /** Nothing to bind. */
    data object Inert : Binding

    /** No shelf was found. */
    data object NoShelf : Binding

    /** Binding failed for the given [reason]. */
    data class Failed(val reason: BindingFailure) : Binding

    /** Bound, but maybe incomplete: [stand] and [standProblem] may be absent. */
    data class Bound(
        val shelf: Pos,
        val chests: List<BoundChest>,
        val stand: Pos? = null,
        val standProblem: StandProblem? = null,
    ) : Binding
}
