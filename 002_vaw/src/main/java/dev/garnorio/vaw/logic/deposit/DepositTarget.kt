/*
 * Result of DepositResolver.resolve; only StationChest and Storage carry a position.
 */
package dev.garnorio.vaw.logic.deposit

import dev.garnorio.vaw.logic.world.Pos

sealed interface DepositTarget {
    data class StationChest(val pos: Pos) : DepositTarget
    data object WorkstationContainer : DepositTarget
    data object Inventory : DepositTarget
    data class Storage(val pos: Pos) : DepositTarget
    /**
     * Returned when a terminal is present or no storage qualifies.
     */
    data object Blocked : DepositTarget
}
