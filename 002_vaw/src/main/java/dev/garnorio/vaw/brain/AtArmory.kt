package dev.garnorio.vaw.brain

/**
 * Arrived at an [armory]; whether it is a chest or a stand is for [armory] to say.
 */
data class AtArmory(val armory: Armory) : Arrival
