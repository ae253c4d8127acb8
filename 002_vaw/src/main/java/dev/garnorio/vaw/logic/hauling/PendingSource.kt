/*
 * One candidate source; Hauling.next prefers full ones by since, distance, position.
 */
package dev.garnorio.vaw.logic.hauling

import dev.garnorio.vaw.logic.world.Pos

data class PendingSource(
    val pos: Pos,
    val since: Long,
    val distance: Double,
    val full: Boolean = false,
)
