package dev.garnorio.vaw.data

import dev.garnorio.vaw.logic.armory.ArmoryPiece
import dev.garnorio.vaw.logic.profession.Profession

// The armory pieces stocked for a profession.
data class ArmoryStockEntry(
    val profession: Profession,
    val pieces: List<ArmoryPiece>
)
