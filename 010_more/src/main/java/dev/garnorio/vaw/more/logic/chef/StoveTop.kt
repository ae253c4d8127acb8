package dev.garnorio.vaw.more.logic.chef

/** The state of a stove top: the cookware on it and whether it is busy or free. */
data class StoveTop(
    val ware: Ware?,
    val busy: Boolean = false,
    val free: Boolean = false
)
