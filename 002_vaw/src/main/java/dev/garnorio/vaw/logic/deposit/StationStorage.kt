/*
 * Station input to DepositResolver; a null containerHasRoom counts as no room.
 */
package dev.garnorio.vaw.logic.deposit

import dev.garnorio.vaw.logic.world.Pos

data class StationStorage(val chestsWithRoom: List<Pos>, val hasTerminal: Boolean, val containerHasRoom: Boolean?)
