package dev.garnorio.vaw.brain

/** Arrived at a brewing stand. */
data object AtBrewingStand : Arrival
