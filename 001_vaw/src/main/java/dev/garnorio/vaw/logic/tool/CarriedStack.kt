package dev.garnorio.vaw.logic.tool

/** A stack a villager is carrying, and whether it is food. */
data class CarriedStack(
    val item: String,
    val count: Int,
    val food: Boolean,
)
