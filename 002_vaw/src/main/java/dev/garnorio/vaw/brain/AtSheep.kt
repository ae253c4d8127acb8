package dev.garnorio.vaw.brain

import java.util.UUID

/** Standing at the sheep [sheep]. */
data class AtSheep(val sheep: UUID) : Arrival
