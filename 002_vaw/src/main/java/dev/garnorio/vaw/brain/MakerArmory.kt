package dev.garnorio.vaw.brain

import dev.garnorio.vaw.logic.armory.ArmoryPiece

/**
 * A maker's two armories: [stand] for single pieces, [chest] for the rest.
 * Either may be `null`.
 */
data class MakerArmory(
    val stand: Armory.Stand?,
    val chest: Armory.Chest?,
) {
    /** The place for [piece]: a lone piece ([ArmoryPiece.count] 1) goes to the stand if there is one, else the chest. */
    fun forPiece(piece: ArmoryPiece): Armory? =
        if (stand != null && piece.count == 1) stand else chest

    /**
     * Stand first, then chest; absent armories are left out, so the list may be empty.
     */
    val places: List<Armory>
        get() = listOfNotNull(stand, chest)
}
