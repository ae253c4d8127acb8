package dev.garnorio.vaw.world

import net.minecraft.core.BlockPos
import net.minecraft.core.Direction
import net.minecraft.world.entity.npc.villager.Villager
import net.minecraft.world.level.pathfinder.PathType
import net.minecraft.world.level.pathfinder.PathfindingContext

/**
 * For a villager's own path search, an open or walkable node whose collision shape rises higher
 * than the villager can step counts as blocked. Other nodes keep their vanilla type.
 */
object FurniturePaths {
    fun nodeType(
        context: PathfindingContext,
        x: Int,
        y: Int,
        z: Int,
        type: PathType,
    ): PathType? {
        // Other types pass through untouched; null keeps the vanilla type.
        if (type != PathType.OPEN && type != PathType.WALKABLE) return null
        // Only a villager's own search is affected.
        val villager: Villager = OccupiedSeats.searcher(context) ?: return null

        val pos = BlockPos(x, y, z)
        val shape = context.getBlockState(pos).getCollisionShape(context.level(), pos)
        // Low shapes stay walkable: a top at 0.5 with a step of 0.6 is not blocked.
        if (shape.isEmpty || shape.max(Direction.Axis.Y) <= villager.maxUpStep()) return null

        return PathType.BLOCKED
    }
}
