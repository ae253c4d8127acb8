package dev.garnorio.vaw.logic.world

import dev.garnorio.vaw.logic.profession.Profession

/** What a block *is*, for routing purposes. Pure data; built from real block states in the MC layer. */
sealed interface BlockKind {
    /** A shelf block. */
    data object Shelf : BlockKind

    /** A chest; [storageTarget] tells whether it is a storage target. */
    data class Chest(
        val storageTarget: Boolean,
    ) : BlockKind

    /** A job-site block; [profession] is the profession it serves. */
    data class Workstation(
        val profession: Profession,
    ) : BlockKind

    /** Anything else (air, stone, ...). */
    data object Other : BlockKind
}
