package dev.garnorio.vaw.logic.animal

import dev.garnorio.vaw.logic.world.Pos

/** A station that could take a species, with its squared distance. */
data class SpeciesCandidate(val station: Pos, val distanceSqr: Long)
