package dev.garnorio.vaw.brain

import dev.garnorio.vaw.logic.order.StationOrder

/** Arrival that fills bottles at [spot] for [order]. */
data class ToFillBottles(val spot: FishingSpot, val order: StationOrder) : Arrival
