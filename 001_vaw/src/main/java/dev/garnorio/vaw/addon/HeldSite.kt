package dev.garnorio.vaw.addon

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel

/**
 * Lets an add-on report that work at a station is still going on.
 */
@AddOnApi
interface HeldSite {
    /** True if the occupant at [station] is held by work there. */
    fun held(level: ServerLevel, station: BlockPos): Boolean
}
