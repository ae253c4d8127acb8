package dev.garnorio.vaw.world

import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.ai.memory.WalkTarget
import net.minecraft.world.entity.npc.villager.Villager

/**
 * Where a villager actually stands when it heads for a block.
 */
object Standing {

    /**
     * [target] itself when it is open; otherwise the free square around it closest to the
     * villager, within [range] blocks sideways (one by default) and [across] blocks of
     * horizontal distance. Falls back to [target] when there is none.
     */
    fun aim(
        level: ServerLevel,
        target: BlockPos,
        villager: Villager,
        range: Int = 1,
        across: Double = Double.MAX_VALUE,
    ): BlockPos {
        // An open target is used even when the villager could not stand in it.
        if (open(level, target)) return target

        val from = villager.blockPosition()
        var best: BlockPos? = null
        var bestDistance = Long.MAX_VALUE

        // From two below to one above the target.
        for (pos in BlockPos.betweenClosed(
            target.offset(-range, -2, -range), target.offset(range, 1, range),
        )) {
            // across limits horizontal distance from the target. The box spans (2·range+1)²
            // columns, four blocks tall.
            val dx = (pos.x - target.x).toDouble()
            val dz = (pos.z - target.z).toDouble()
            if (dx * dx + dz * dz > across * across) continue
            if (!square(level, pos)) continue

            // Nearest to the villager wins; on a tie the square found first is kept.
            val distance = pos.distSqr(from).toLong()
            if (distance < bestDistance) {
                bestDistance = distance
                // Copied because betweenClosed hands back one mutable position it keeps changing.
                best = pos.immutable()
            }
        }
        return best ?: target
    }

    /** A walk target at the aimed square; close enough within one block only when the target itself is aimed at. */
    fun walkTarget(level: ServerLevel, target: BlockPos, villager: Villager, speed: Float): WalkTarget {
        val aim = aim(level, target, villager)
        // A distance of 0 makes the villager reach the aimed square exactly. 1 applies when the
        // target is open or no square was found.
        return WalkTarget(aim, speed, if (aim == target) 1 else 0)
    }

    /**
     * Somewhere to put his feet: two open blocks, over solid ground that is neither a block
     * entity nor a point of interest.
     */
    private fun square(level: ServerLevel, pos: BlockPos): Boolean {
        if (!level.isLoaded(pos) || !open(level, pos) || !open(level, pos.above())) return false
        val under = pos.below()
        // Ground holding a fluid counts as not open, so water can serve as footing.
        if (open(level, under) || level.getBlockEntity(under) != null) return false
        // No point of interest underfoot, so a workstation or bed is never stood on.
        return level.poiManager.getType(under).isEmpty
    }

    /**
     * A fluid blocks even without collision.
     */
    private fun open(level: ServerLevel, pos: BlockPos): Boolean =
        level.getBlockState(pos).getCollisionShape(level, pos).isEmpty && level.getFluidState(pos).isEmpty
}
