package dev.garnorio.vaw.logic.order

/** A share of a delivery's load, and where it goes. */
data class Allocation(val destination: Destination, val count: Int)
