package dev.garnorio.vaw.logic.world

import dev.garnorio.vaw.logic.profession.Profession

/**
 * The subset of block identity the work-search planner acts on.
 */
sealed interface BlockKind {
    data object Shelf : BlockKind

    /** [storageTarget] tells whether the chest counts as storage. */
    data class Chest(val storageTarget: Boolean) : BlockKind

    data class Workstation(val profession: Profession) : BlockKind

    /**
     * This covers every block the planner does not act on.
     */
    data object Other : BlockKind
}
