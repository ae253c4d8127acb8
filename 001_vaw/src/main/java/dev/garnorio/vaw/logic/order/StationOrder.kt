package dev.garnorio.vaw.logic.order

import dev.garnorio.vaw.logic.item.ItemKind
import dev.garnorio.vaw.logic.world.Pos

/** What one station needs: which station, for what, how much is on it, how much it can hold, and the minimum load. */
data class StationOrder(val station: Pos, val item: ItemKind, val held: Int, val room: Int, val minLoad: Int)
