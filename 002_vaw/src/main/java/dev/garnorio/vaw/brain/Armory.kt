package dev.garnorio.vaw.brain

import net.minecraft.core.BlockPos

/**
 * Where the armorer's armour is kept: a chest or a stand, at [pos].
 */
sealed interface Armory {
    /**
     * Both variants carry pos, so reading it needs no match.
     */
    val pos: BlockPos

    data class Chest(override val pos: BlockPos) : Armory
    data class Stand(override val pos: BlockPos) : Armory
}
