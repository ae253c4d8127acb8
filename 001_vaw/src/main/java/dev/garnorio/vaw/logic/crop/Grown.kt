package dev.garnorio.vaw.logic.crop

/** A crop found in the field. [onFarmland] is whether its own block rests on a farmland plot. */
data class Grown<C>(val seed: C, val onFarmland: Boolean)
