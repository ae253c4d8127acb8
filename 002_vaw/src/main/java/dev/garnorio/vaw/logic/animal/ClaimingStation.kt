package dev.garnorio.vaw.logic.animal

import dev.garnorio.vaw.logic.world.Pos

/** A station position and the animal kinds eligible to be claimed there. */
data class ClaimingStation(
    val station: Pos,
    val eligible: Set<String>,
)
