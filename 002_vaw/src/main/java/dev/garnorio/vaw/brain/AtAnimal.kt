/*
 * Arrival at one animal, which is identified by its UUID.
 */
package dev.garnorio.vaw.brain

import java.util.UUID

/**
 * Lead is true unless the caller passes false.
 */
data class AtAnimal(val animal: UUID, val breeding: Boolean, val lead: Boolean = true) : Arrival
