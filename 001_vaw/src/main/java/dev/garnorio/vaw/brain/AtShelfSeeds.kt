package dev.garnorio.vaw.brain

/** Arrived at the seed shelf. */
data object AtShelfSeeds : Arrival
