package dev.garnorio.vaw.brain

/** Arrived at the loose chest. */
data object AtLoose : Arrival
