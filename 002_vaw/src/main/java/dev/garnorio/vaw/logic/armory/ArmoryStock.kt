package dev.garnorio.vaw.logic.armory

/**
 * Pure restock comparison: given the shelf's sample loadout and a way to read how many of
 * each item the held party has, which piece (if any) is short.
 *
 * [held] is "how many of this piece's item the party holds"; a piece is short when that
 * number is below its count.
 */
object ArmoryStock {

    /** The first piece the held party is short on, or `null` when the loadout is complete. */
    fun missing(pieces: List<ArmoryPiece>, held: (ArmoryPiece) -> Int): ArmoryPiece? =
        pieces.firstOrNull { held(it) < it.count }

    /** Every missing piece, in loadout order. */
    fun allMissing(pieces: List<ArmoryPiece>, held: (ArmoryPiece) -> Int): List<ArmoryPiece> =
        pieces.filter { held(it) < it.count }

    /** True when there is nothing left to pull. */
    fun full(pieces: List<ArmoryPiece>, held: (ArmoryPiece) -> Int): Boolean =
        missing(pieces, held) == null
}
