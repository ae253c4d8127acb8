package dev.garnorio.vaw.more.logic.chef

/** How a [KitchenRecipe]'s output is made. */
enum class Method { CRAFT, GRILL, POT, CUT }
