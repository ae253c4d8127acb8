package dev.garnorio.vaw.logic.hauling

import dev.garnorio.vaw.logic.world.Pos

//Remembers since when each position has been holding cargo; a position without cargo is forgotten.
class PendingSince {

    private val since = HashMap<Pos, Long>()

    fun observe(pos: Pos, hasCargo: Boolean, now: Long): Long? {
        if (!hasCargo) {
            since.remove(pos)
            return null
        }
        // Keeps the first time cargo was seen; later calls with cargo return that time, not now.
        return since.getOrPut(pos) { now }
    }

    fun clear() = since.clear()
}
