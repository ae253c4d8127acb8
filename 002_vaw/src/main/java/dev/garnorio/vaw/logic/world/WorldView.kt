package dev.garnorio.vaw.logic.world

/**
 * A minimal read-only view of the world that the shelf-routing logic needs.
 *
 * Implemented over real blocks in the Minecraft layer.
 */
interface WorldView {
    /** What the block at [pos] is, classified for routing. */
    fun kind(pos: Pos): BlockKind

    /** Number of armor stands at [pos]. */
    fun armorStandsAt(pos: Pos): Int
}
