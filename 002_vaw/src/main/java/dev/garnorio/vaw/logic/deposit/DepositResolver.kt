package dev.garnorio.vaw.logic.deposit

import dev.garnorio.vaw.logic.world.Pos

/**
 * Picks where to deposit items: a station chest with room first, then the
 * workstation container, then the inventory, and finally the nearest
 * reachable storage within [range].
 */
object DepositResolver {
    fun resolve(station: StationStorage, inventoryHasRoom: Boolean, storage: List<StorageCandidate>, range: Int): DepositTarget = when {
        // The smallest Pos wins, so the chosen chest does not depend on list order.
        station.chestsWithRoom.minOrNull()?.let { DepositTarget.StationChest(it) } != null ->
            DepositTarget.StationChest(station.chestsWithRoom.minOrNull()!!)
        // A null containerHasRoom is treated like false.
        station.containerHasRoom == true -> DepositTarget.WorkstationContainer
        inventoryHasRoom -> DepositTarget.Inventory
        else -> walkTarget(station, storage, range)
    }

    fun walkTarget(station: StationStorage, storage: List<StorageCandidate>, range: Int): DepositTarget {
        // A station terminal blocks walking to storage, even with chests in range.
        if (station.hasTerminal) return DepositTarget.Blocked
        val chest = storage
            .filter { it.hasRoom && !it.unreachable && it.distance <= range }
            .minWithOrNull(compareBy<StorageCandidate> { it.distance }.thenBy { it.pos })
        return if (chest != null) DepositTarget.Storage(chest.pos) else DepositTarget.Blocked
    }
}
