package dev.garnorio.vaw.brain

/** Standing beside a furnace. */
data object AtFurnace : Arrival
