package dev.garnorio.vaw.brain

/** Arrived at the ingot shelf. */
data object AtShelfIngots : Arrival
