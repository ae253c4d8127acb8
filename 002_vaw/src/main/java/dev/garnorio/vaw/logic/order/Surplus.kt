package dev.garnorio.vaw.logic.order

/** Where the units that no order takes go: to storage or held. */
internal enum class Surplus { STORE, HOLD }
