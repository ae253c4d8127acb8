package dev.garnorio.vaw.more.profession

import dev.garnorio.vaw.data.VawTags
import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.server.level.ServerLevel

/**
 * Whether a candidate POI is claimable as this profession's site.
 */
fun interface ClaimRule {
    /**
     * Returning false skips the candidate, and the villager keeps looking.
     */
    fun claimable(level: ServerLevel, pos: BlockPos): Boolean

    companion object {
        /** Claim any matching POI block. */
        val ALWAYS: ClaimRule = ClaimRule { _, _ -> true }

        /**
         * Claim only a POI block that touches a shelf on any side.
         */
        val SHELF_TOUCHING: ClaimRule = ClaimRule { level, pos ->
            Direction.entries.any { level.getBlockState(pos.relative(it)).`is`(VawTags.SHELVES) }
        }
    }
}
